/*
 * Implements WebElement so that a failed lookup can still be returned where an element is
 * expected; the failure surfaces only when the element is used, not when it is handed out.
 */
package com.elridor.core.model.ui.java;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.Rectangle;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;

/**
 * Stands in for an element that could not be found. It carries the lookup failure, which every
 * element operation rethrows; callers that check for it can skip the element or throw getCause().
 */
public class NullWebElement implements WebElement {

	/**
	 * WebDriverException is unchecked, so every override can throw it without a throws clause;
	 * each call throws this same instance, whose stack trace was recorded when it was created, so
	 * it points at the failed lookup rather than at the later use.
	 */
	private final WebDriverException cause;

	public NullWebElement(WebDriverException cause) {
		this.cause = cause;
	}

	/**
	 * Lets a caller inspect or rethrow the failure without touching the element.
	 */
	public WebDriverException getCause() {
		return cause;
	}

	@Override
	public void click() {
		throw cause;
	}

	@Override
	public void submit() {
		throw cause;
	}

	@Override
	public void sendKeys(CharSequence... keysToSend) {
		throw cause;
	}

	@Override
	public void clear() {
		throw cause;
	}

	@Override
	public String getTagName() {
		throw cause;
	}

	@Override
	public String getAttribute(String name) {
		throw cause;
	}

	@Override
	public boolean isSelected() {
		throw cause;
	}

	@Override
	public boolean isEnabled() {
		throw cause;
	}

	@Override
	public String getText() {
		throw cause;
	}

	@Override
	public List<WebElement> findElements(By by) {
		throw cause;
	}

	@Override
	public WebElement findElement(By by) {
		throw cause;
	}

	@Override
	public boolean isDisplayed() {
		throw cause;
	}

	@Override
	public Point getLocation() {
		throw cause;
	}

	@Override
	public Dimension getSize() {
		throw cause;
	}

	@Override
	public Rectangle getRect() {
		throw cause;
	}

	@Override
	public String getCssValue(String propertyName) {
		throw cause;
	}

	@Override
	public <X> X getScreenshotAs(OutputType<X> target) {
		throw cause;
	}
}
