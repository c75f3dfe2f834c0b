/*
 * Wraps one Selenium row element and its cells, and exposes the cells through a raw Map view keyed
 * by column name or alias. get, containsKey and getCell scan the cell list in order. keySet,
 * values, size and isEmpty reflect the same list, and clear is the only Map method here that
 * changes it; put, putAll, remove and entrySet leave it untouched. When a search context and
 * locator are known, refreshWebElement re-runs the row query, and WebElementCell calls it after a
 * stale reference so the cell can search again under the fresh row.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.ui.api.IHasWebElement;
import com.elridor.core.support.java.CollectionSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openqa.selenium.By;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class WebElementRow implements IHasWebElement, Map {

	private WebElement webElement;
	private List<WebElementCell> cells;
	private SearchContext searchContext;
	private By findBy;
	// -1 means no known position, and refreshWebElement then falls back to the first row found.
	private int rowIndex = -1;
	private boolean isNestedTable = false;

	public WebElementRow(WebElement webElement) {
		this.webElement = webElement;
	}

	public WebElementRow(WebElement webElement, SearchContext searchContext, By findBy, int rowIndex) {
		this.webElement = webElement;
		this.searchContext = searchContext;
		this.findBy = findBy;
		this.rowIndex = rowIndex;
	}

	public WebElementRow(WebElement webElement, SearchContext searchContext, By findBy, int rowIndex,
			boolean isNestedTable) {
		this.webElement = webElement;
		this.searchContext = searchContext;
		this.findBy = findBy;
		this.rowIndex = rowIndex;
		this.isNestedTable = isNestedTable;
	}

	@Override
	public WebElement getWebElement() {
		return webElement;
	}

	@Override
	public WebElement getWebElement(boolean populate) {
		return getWebElement();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elridor.core.model.ui.api.IHasWebElement#setWebElement(org.
	 * openqa.selenium.WebElement)
	 */
	@Override
	public void setWebElement(WebElement webElement) {
		this.webElement = webElement;
	}

	/**
	 * Finds the cell whose column name or alias matches the given name.
	 */
	public WebElementCell getCell(String columnName) {
		// A null list or a null name gives null rather than an exception.
		if (cells == null || columnName == null) {
			return null;
		}
		for (WebElementCell cell : cells) {
			// Each cell is checked by column name and then by alias before moving on, so the first
			// cell matching either wins. For example, with cell A (alias x) listed before a cell
			// named x, asking for x returns cell A.
			if (columnName.equals(cell.getColumnName())) {
				return cell;
			}
			if (columnName.equals(cell.getAlias())) {
				return cell;
			}
		}
		return null;
	}

	public List<WebElementCell> getCells() {
		return cells;
	}

	public void setCells(List<WebElementCell> cells) {
		this.cells = cells;
	}

	public void addCell(WebElementCell cell) {
		if (cells == null) {
			cells = new ArrayList<WebElementCell>();
		}
		cells.add(cell);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#clear()
	 */
	@Override
	public void clear() {
		// Empties the list in place; a null list stays null.
		if (cells != null) {
			cells.clear();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#containsKey(java.lang.Object)
	 */
	@Override
	public boolean containsKey(Object key) {
		// True exactly when get would find a cell for the key.
		return this.get(key) != null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#containsValue(java.lang.Object)
	 */
	@Override
	public boolean containsValue(Object value) {
		// The argument is compared against the cells, which are the values.
		if (cells != null && cells.contains(value)) {
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#entrySet()
	 */
	@Override
	public Set entrySet() {
		// No entry view is built and the result is null, so entries must be reached through keySet
		// or values.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#get(java.lang.Object)
	 */
	@Override
	public Object get(Object key) {
		if (key == null) {
			return null;
		}
		// Any key is turned into a string, so a non-string key matches a cell whose column name or
		// alias equals its toString.
		return getCell(key.toString());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return CollectionSupport.isNullOrEmpty(cells);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#keySet()
	 */
	@Override
	public Set keySet() {
		// Only column names are collected, not aliases, although get also matches aliases.
		// Duplicate names collapse into one entry, so keySet can be smaller than size.
		Set result = new HashSet();
		if (cells != null) {
			for (WebElementCell cell : cells) {
				result.add(cell.getColumnName());
			}
		} else {
			return result;
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#put(java.lang.Object, java.lang.Object)
	 */
	@Override
	public Object put(Object key, Object value) {
		// Cells are not added through the Map interface; the row is unchanged and null is
		// returned, while addCell is the way to add a cell.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#putAll(java.util.Map)
	 */
	@Override
	public void putAll(Map m) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#remove(java.lang.Object)
	 */
	@Override
	public Object remove(Object key) {
		// Leaves the cells untouched and returns null whatever the key.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#size()
	 */
	@Override
	public int size() {
		// Counts cells, including ones that share a column name.
		return CollectionSupport.size(cells);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Map#values()
	 */
	@Override
	public Collection values() {
		// Returns the cell list itself, which is null when no cell was ever added or set.
		return cells;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public SearchContext getSearchContext() {
		return searchContext;
	}

	public void setSearchContext(SearchContext searchContext) {
		this.searchContext = searchContext;
	}

	public By getFindBy() {
		return findBy;
	}

	public void setFindBy(By findBy) {
		this.findBy = findBy;
	}

	public void refreshWebElement() {
		// Without both a search context and a locator, as with the single-argument constructor,
		// the current element is kept.
		if (searchContext != null && findBy != null) {
			List<WebElement> newRows = searchContext.findElements(findBy);
			// An empty result also keeps the current element rather than clearing it.
			if (!CollectionSupport.isNullOrEmpty(newRows)) {
				// first try and match based on original index
				if (rowIndex > -1 && rowIndex < newRows.size()) {
					// With rowIndex 2 and five rows found, the third row is taken. With rowIndex
					// -1 or 7, the first row is used instead.
					WebElement element = newRows.get(rowIndex);
					this.webElement = element;
				} else {
					WebElement element = CollectionSupport.first(newRows);
					this.webElement = element;
				}
			}
		}

	}

	public boolean isNestedTable() {
		return isNestedTable;
	}

	public void setNestedTable(boolean isNestedTable) {
		this.isNestedTable = isNestedTable;
	}
}
