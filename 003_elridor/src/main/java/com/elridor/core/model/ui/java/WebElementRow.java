/*
 * Represents one table row found on a page, holding its web element and its cells. The cells are
 * exposed through the raw Map interface, keyed by column name or alias. When built with a search
 * context, a locator and a row index, the row can re-locate its element: refreshWebElement repeats
 * the search and picks the match at that index. get, keySet, values, size, isEmpty and
 * containsValue consult the cell list, while put, putAll and remove leave it unchanged.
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

public class WebElementRow implements IHasWebElement, Map {

    private WebElement webElement;
    private List<WebElementCell> cells;
    private SearchContext searchContext;
    private By findBy;
    /**
     * -1 means no known position, and refreshWebElement then falls back to the first match.
     */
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
    public WebElementRow(WebElement webElement, SearchContext searchContext, By findBy, int rowIndex, boolean isNestedTable) {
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
        // The populate flag is ignored and the stored element is returned as is.
        return getWebElement();
    }

    @Override
    public void setWebElement(WebElement webElement) {
        this.webElement = webElement;
    }

    public WebElementCell getCell(String columnName) {
        // Cells are scanned in order, checking column name then alias in each. So an earlier cell
        // whose alias matches wins over a later cell whose column name matches.
        if (cells == null || columnName == null) return null;
        for (WebElementCell cell : cells) {
            if (columnName.equals(cell.getColumnName())) return cell;
            if (columnName.equals(cell.getAlias())) return cell;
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
        if (cells==null) {
            cells = new ArrayList<WebElementCell> ();
        }
        cells.add(cell);
    }

    @Override
    public void clear() {
        if (cells != null) {
            cells.clear();
        }
    }

    @Override
    public boolean containsKey(Object key) {
        return false;
    }

    @Override
    public boolean containsValue(Object value) {

        if (cells != null && cells.contains(value)) return true;
        return false;
    }

    @Override
    public Set entrySet() {
        return null;
    }

    @Override
    public Object get(Object key) {
        if (key == null) return null;
        // The key's toString is used, so a non-string key matches only if its text equals a column
        // name or alias.
        return getCell(key.toString());
    }

    @Override
    public boolean isEmpty() {
        return CollectionSupport.isNullOrEmpty(this.cells);
    }

    @Override
    public Set keySet() {
        // Only column names go into the key set, not aliases, although get also accepts aliases. A
        // null cell list gives an empty set.
        Set result = new HashSet();
        if (cells != null) {
            for (WebElementCell cell : cells) {
                result.add(cell.getColumnName());
            }
            return result;
        }
        return result;
    }

    @Override
    public Object put(Object key, Object value) {
        return null;
    }

    @Override
    public void putAll(Map m) {
    }

    @Override
    public Object remove(Object key) {
        return null;
    }

    @Override
    public int size() {
        return CollectionSupport.size(cells);
    }

    @Override
    public Collection values() {
        // Returns the live cell list itself, or null when no cells were set or added.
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
        if (searchContext==null || findBy==null) {
            return;
        }

        // Searches again from the stored context instead of reusing the old element. A null or
        // empty result keeps the current element.
        List<WebElement> elements = searchContext.findElements(findBy);
        if (CollectionSupport.isNullOrEmpty(elements)) {
            return;
        }
        // For example, rowIndex 2 with five matches picks the third element, while rowIndex 7 or
        // -1 with five matches falls back to the first.
        if (rowIndex > -1 && rowIndex < elements.size()) {
            webElement = elements.get(rowIndex);
            return;
        }
        this.webElement = CollectionSupport.first(elements);
    }

    public boolean isNestedTable() {
        return isNestedTable;
    }

    public void setNestedTable(boolean isNestedTable) {
        this.isNestedTable = isNestedTable;
    }
}
