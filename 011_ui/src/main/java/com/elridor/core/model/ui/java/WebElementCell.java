/*
 * Represents one cell of a table row as a lazily located Selenium element, using an XPath
 * evaluated relative to its owning WebElementRow's element. getWebElement finds the element and,
 * when caching is on, keeps it. On a stale reference it asks the row to re-locate itself and
 * searches once more. The cell also carries a column name and alias, which the row matches in
 * getCell, plus a locator extension, an attribute accessor and an optional property map created on
 * first write.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.ui.api.IHasLocatorExtension;
import com.elridor.core.model.ui.api.IHasWebElement;
import com.elridor.core.model.ui.api.IHasWebElementAttributeAccessor;

import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.By;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebElement;

public class WebElementCell implements IHasWebElement, IHasLocatorExtension, IHasWebElementAttributeAccessor {

	private String columnName;
	private String alias;
	private WebElementRow row;
	private WebElement webElement;
	private String xpath;
	private String locatorExtension;
	private IWebElementAttributeAccessor webElementAttributeAccessor;
	/**
	 * True by default, so the element is located once and reused until setWebElement replaces it.
	 * False forces a fresh lookup on every call.
	 */
	private boolean cache = true;
	private Map<Object, Object> properties;

	public WebElementCell(String columnName, String alias, WebElementRow row, String findBy, String locatorExtension) {
		this.columnName = columnName;
		this.alias = alias;
		this.row = row;
		// The findBy argument is stored as the XPath searched relative to the row's element.
		this.xpath = findBy;
		this.locatorExtension = locatorExtension;
	}

	public WebElementCell(String columnName, String alias, WebElementRow row, String findBy, String locatorExtension,
			boolean cache) {
		this(columnName, alias, row, findBy, locatorExtension);
		this.cache = cache;
	}

	public WebElementCell(String columnName, String alias, WebElementRow row, String findBy, String locatorExtension,
			Map<Object, Object> properties) {
		this(columnName, alias, row, findBy, locatorExtension);
		this.properties = properties;

	}

	@Override
	public WebElement getWebElement() {
		// A lookup happens when caching is off or when no element has been found or set yet.
		if (!cache || webElement == null) {
			try {
				webElement = row.getWebElement().findElement(By.xpath(xpath));
			} catch (StaleElementReferenceException e) {
				// Only one retry is made. If the second search also fails, its exception reaches
				// the caller.
				row.refreshWebElement();
				webElement = row.getWebElement().findElement(By.xpath(xpath));
			}
		}
		return webElement;
	}
	
	@Override
	public WebElement getWebElement(boolean populate) {
		// The populate flag has no effect here.
		return getWebElement();
	}

	/* (non-Javadoc)
	 * @see com.elridor.core.model.ui.api.IHasWebElement#setWebElement(org.openqa.selenium.WebElement)
	 */
	@Override
	public void setWebElement(WebElement webElement) {
		this.webElement = webElement;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public WebElementRow getRow() {
		return row;
	}

	public void setRow(WebElementRow row) {
		this.row = row;
	}

	@Override
	public String getLocatorExtension() {
		return this.locatorExtension;
	}

	@Override
	public void setLocatorExtension(String locatorExtension) {
		this.locatorExtension = locatorExtension;
	}
	
	@Override
	public IWebElementAttributeAccessor getWebElementAttributeAccessor() {
		return webElementAttributeAccessor;
	}

	@Override
	public void setWebElementAttributeAccessor(IWebElementAttributeAccessor webElementAttributeAccessor) {
		this.webElementAttributeAccessor = webElementAttributeAccessor;
	}

	public String getXpath() {
		return xpath;
	}

	public void setXpath(String xpath) {
		this.xpath = xpath;
	}

	public boolean isCache() {
		return cache;
	}

	public void setCache(boolean cache) {
		this.cache = cache;
	}

	public Map<Object, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<Object, Object> properties) {
		this.properties = properties;
	}

	public void addProperty(Object key, Object value) {
		// The map is created on first write, so a cell built without properties can still be given
		// some.
		if (this.properties == null) {
			this.properties = new HashMap<Object, Object>();
		}
		this.properties.put(key, value);
	}

	public Object getProperty(Object key) {
		// Returns null both when no map exists and when the key is absent.
		if (this.properties == null) {
			return null;
		}
		return this.properties.get(key);
	}
}
