/*
 * Models a path of named elements joined by '/', where each element may carry an index that is
 * kept 0-based in memory and shown 1-based in text, as in "a/b[2]". The string constructor parses
 * that text and asString writes it back. The extend, sub-path, index-change and pop methods each
 * return a new path whose list is filled through the parent-path constructors, so the path they
 * start from keeps its own list. Equality and hash code depend only on the element list.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IValuePath;
import com.elridor.core.model.base.api.IValuePathElement;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TestItemPathImpl implements IValuePath {

    /**
     * Stores the given list itself, not a copy, so later changes made through the caller's
     * reference show up in this path and in its equals and hashCode.
     */
    public void setElements(List<IValuePathElement> elements) {
        this.elements = elements;
    }

    private List<IValuePathElement> elements = new ArrayList<>();

    public TestItemPathImpl() {
    }

    /**
     * Splits on '/' and makes one element per segment; a null or empty string gives an empty path.
     * A segment gets an index only when it has a '[' and its first ']' is its last character:
     * "b[2]" becomes name "b" with index 1, while "b[2]x" stays a whole name with index -1.
     * Non-integer text between the brackets makes Integer.parseInt throw NumberFormatException.
     */
    public TestItemPathImpl(String pathString) {

        if (StringUtils.isEmpty(pathString)) {
            return;
        }

        // Parse elements one-by-one
        String []
                elementStrings = pathString.split("/");

        for (String elementString : elementStrings) {
            String elementName = elementString;
            int elementIndex = -1; // -1 == no index

            int openPos = elementString.indexOf('[');
            int closePos = elementString.indexOf(']');

            if (openPos >= 0 && closePos == elementString.length() - 1) {
                // We have a "name[index]" element
                String indexString = elementString.substring(openPos + 1, closePos);
                elementIndex = Integer.parseInt(indexString) - 1; // We use 0-based internally
                elementName = elementString.substring(0, openPos);
            }

            elements.add(new TestItemPathElementImpl(elementName, elementIndex));
        }


    }

    // Construct from only a single element
    public TestItemPathImpl(IValuePathElement element) {
        // Delegates with no parent, giving a one-element path, or an empty path if the element is
        // null.
        this(null, element);
    }


    // Construct by appending another element to the supplied parent path
    public TestItemPathImpl(TestItemPathImpl parentPath, IValuePathElement element) {
        // Copies the parent's elements into this path's own list, so adding, setting or removing
        // here leaves the parent's list unchanged.
        if (parentPath != null) {
            elements.addAll(parentPath.getElements());
        }

        if (element != null) {
            elements.add(element);
        }
    }

    /**
     * Keeps the parent's elements from fromIndex to the end: a/b/c with fromIndex 1 gives b/c. A
     * null parent or a fromIndex at or past the parent's size gives an empty path; a negative
     * fromIndex passes the size check and makes subList throw.
     */
    public TestItemPathImpl(TestItemPathImpl parentPath, int fromIndex) {

        // Start element list with the items in the parent list
        if (parentPath != null && parentPath.size() > fromIndex) {
            // Build a path of all elements from the given index upwards
            elements.addAll(parentPath.getElements().subList(fromIndex, parentPath.getElements().size()));
        }
    }

    public List<IValuePathElement> getElements() {
        return elements;
    }

    @Override
    public IValuePath extend(String elementName) {
        return new TestItemPathImpl(this, new TestItemPathElementImpl(elementName, -1));
    }

    @Override
    public IValuePath extend(String elementName, int elementIndex) {
        return new TestItemPathImpl(this, new TestItemPathElementImpl(elementName, elementIndex));
    }

    @Override
    public IValuePath extend(IValuePathElement element) {
        return new TestItemPathImpl(this, element);
    }

    /**
     * Adds the bracketed index, plus one, only when it is 0 or more: elements ("a", -1) and ("b",
     * 1) give "a/b[2]", which the string constructor parses back to the same elements.
     */
    public String asString() {
        StringBuilder resultBuilder = new StringBuilder();
        for (IValuePathElement element : elements) {
            if (resultBuilder.length() > 0) {
                resultBuilder.append('/');
            }

            // Append element name
            resultBuilder.append(element.getElementName());
            if (element.getElementIndex() >= 0) {
            // Append element index if present (converted to 1-based)
            resultBuilder.append('[').append(element.getElementIndex() + 1).append(']');
            }
        }
        return resultBuilder.toString();
    }

    @Override
    public int size() {
        return elements.size();
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    /**
     * True when an element exists after position belowIndex: with three elements, belowIndex 1
     * gives true and belowIndex 2 gives false.
     */
    public boolean hasMoreElements(int belowIndex) {
        if (belowIndex + 1 < elements.size()) {
            return true;
        }

        return false;
    }

    @Override
    public IValuePathElement getElement(int atIndex) {
        // Returns null at or past the end instead of throwing; a negative index still reaches
        // List.get and throws.
        if (elements.size() <= atIndex) {
            return null;
        }

        return elements.get(atIndex);
    }

    @Override
    public IValuePath getSubPath(int fromIndex) {
        return new TestItemPathImpl(this, fromIndex);
    }

    public IValuePathElement lastElement() {
        if (elements.isEmpty()) {
            return null;
        }

        return elements.get(elements.size() - 1);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((elements == null) ? 0 : elements.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        TestItemPathImpl other = (TestItemPathImpl)obj;
        if (elements == null) {
            if (other.elements != null) {
                return false;
            }
        } else if (!elements.equals(other.elements)) {
            return false;
        }
        return true;
    }

    /**
     * Returns a copy whose last element is replaced by a new element with the same name and the
     * given 0-based index; an empty path comes back as an empty copy.
     */
    public IValuePath setLastIndex(int index) {
        TestItemPathImpl newPath = new TestItemPathImpl(this, null);
        if (!newPath.isEmpty()) {
            IValuePathElement lastElement = newPath.lastElement();

            newPath.elements.set(newPath.size() - 1, new TestItemPathElementImpl(lastElement.getElementName(), index));
        }
        return newPath;
    }

    public IValuePath adjustLastIndex(int delta) {
        TestItemPathImpl newPath = new TestItemPathImpl(this, null);
        if (!newPath.isEmpty()) {
            IValuePathElement lastElement = newPath.lastElement();

            // Clamps at 0: index 2 with delta -5 gives 0, and an element with no index (-1) and
            // delta 1 also gets 0, written as [1].
            int indexAdj = Math.max(0, lastElement.getElementIndex() + delta);

            newPath.elements.set(newPath.size() - 1, new TestItemPathElementImpl(lastElement.getElementName(), indexAdj));
        }
        return newPath;
    }

    /**
     * Returns null rather than an empty path when there is nothing to pop; otherwise a copy
     * without the last element, leaving this path as it was.
     */
    public IValuePath popElement() {
        if (isEmpty()) {
            return null;
        }

        TestItemPathImpl newPath = new TestItemPathImpl(this, null);
        newPath.elements.remove(newPath.elements.size() - 1);

        return newPath;
    }
}
