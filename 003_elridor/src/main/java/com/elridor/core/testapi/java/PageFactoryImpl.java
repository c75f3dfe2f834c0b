package com.elridor.core.testapi.java;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.testapi.IPageFactory;
import com.elridor.core.testapi.ProvarSeleniumDriver;
import com.elridor.core.testapi.annotations.PageControl;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.PageFactory;
import org.openqa.selenium.support.pagefactory.DefaultElementLocatorFactory;
import org.openqa.selenium.support.pagefactory.DefaultFieldDecorator;
import org.openqa.selenium.support.pagefactory.ElementLocator;

/**
 * Binds the fields of a page object to the page with Selenium's PageFactory: WebElement fields
 * (and lists of them) become proxies that find their element by the field's FindBy annotations on
 * each use. A field whose type is a PageControl gets an instance of that control, built around
 * such a proxy through its (IRuntimeConfiguration, ProvarSeleniumDriver, WebElement) or
 * (WebDriver, WebElement) constructor. Other fields are left alone.
 */
public class PageFactoryImpl implements IPageFactory {

	private IRuntimeConfiguration runtimeConfiguration;

	public PageFactoryImpl(IRuntimeConfiguration runtimeConfiguration) {
		this.runtimeConfiguration = runtimeConfiguration;
	}

	@Override
	public void initialisePageObject(final ProvarSeleniumDriver selenium, SearchContext searchContext, Object pageObject) {
		PageFactory.initElements(new DefaultFieldDecorator(new DefaultElementLocatorFactory(searchContext)) {
			@Override
			public Object decorate(ClassLoader loader, Field field) {
				if (!field.getType().isAnnotationPresent(PageControl.class)) {
					return super.decorate(loader, field);
				}
				ElementLocator locator = factory.createLocator(field);
				if (locator == null) {
					return null;
				}
				return newPageControl(selenium, field.getType(), proxyForLocator(loader, locator));
			}
		}, pageObject);
	}

	private Object newPageControl(ProvarSeleniumDriver selenium, Class<?> pageControlClass, WebElement webElement) {
		try {
			try {
				Constructor<?> ctor = pageControlClass.getConstructor(IRuntimeConfiguration.class, ProvarSeleniumDriver.class, WebElement.class);
				return ctor.newInstance(runtimeConfiguration, selenium, webElement);
			} catch (NoSuchMethodException e) {
				Constructor<?> ctor = pageControlClass.getConstructor(WebDriver.class, WebElement.class);
				return ctor.newInstance(selenium.getWebDriver(), webElement);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(new StringBuilder("The PageControl cannot be created.  Class Name: ").append(pageControlClass.getName()).toString(), e);
		}
	}
}
