/*
 * Models a path to a value inside a test item tree as an ordered list of name/index elements,
 * written as strings such as testSteps[2]/arguments. A path is built either by parsing a
 * slash-separated string or by extending a parent path. extend, setLastIndex, adjustLastIndex and
 * popElement each return a new path with its own copied list and leave this one unchanged. Indexes
 * are zero-based inside the path and one-based in the string form, and -1 means no index.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IValuePath;
import com.elridor.core.model.base.api.IValuePathElement;
import com.elridor.core.support.java.StringSupport;

import java.util.ArrayList;
import java.util.List;

public class TestItemPathImpl implements IValuePath {

    /**
     * Stores the given list itself rather than a copy, so later changes the caller makes to it
     * show up in this path.
     */
    public void setElements(List<IValuePathElement> elements) {
		this.elements = elements;
	}
    private List<IValuePathElement> elements = new ArrayList<IValuePathElement>();

    /**
     * Construct an empty test value path.
     */
    public TestItemPathImpl() {
        super();
    }

    public TestItemPathImpl(String pathString) {
        this();
        if (StringSupport.isNullOrEmpty(pathString)) {
            return;
        }
        // Each slash-separated segment becomes one element. A leading slash yields a first element
        // with an empty name, and split drops trailing empty segments.
        String[] elementStrings = pathString.split("/");
        for(String elementString : elementStrings) {
            String elementName = elementString;  
            int elementIndex = -1;
            int openPos = elementString.indexOf('[');
            int closePos = elementString.indexOf(']');
            // An index is taken only when '[' is present and the first ']' is the last character.
            // Otherwise the whole segment, brackets included, becomes the name with index -1.
            if (openPos >= 0 && closePos == elementString.length()-1) {
                String indexString = elementString.substring(openPos+1, closePos);
                // Converts the one-based text index to zero-based, so "step[3]" gives name "step"
                // and index 2. A non-numeric index throws NumberFormatException.
                elementIndex = Integer.parseInt(indexString) - 1;
                elementName = elementString.substring(0, openPos);
            }
            elements.add(new TestItemPathElementImpl(elementName, elementIndex));
        }
    }
    
    /**
     * Construct a concrete test value path consisting of just the given element.
     */
    public TestItemPathImpl(IValuePathElement element) {
        this(null, element);
    }

    /**
     * Construct a concrete test value path consisting of the parent path plus the given element.
     */
    public TestItemPathImpl(TestItemPathImpl parentPath, IValuePathElement element) {
        super();
        if (parentPath != null) {
            // Copies the parent's element references into this path's own list, so extending a
            // path never alters the parent.
            elements.addAll(parentPath.getElements());
        }
        if (element != null) {
            elements.add(element);
        }
    }

    /**
     * Construct a concrete test value path consisting of the parent path starting from given start index to the end.
     */
    public TestItemPathImpl(TestItemPathImpl parentPath, int fromIndex) {
        super();
        // A fromIndex at or beyond the parent's size gives an empty path. For a parent with 3
        // elements, fromIndex 1 keeps elements 1 and 2.
        if (parentPath != null && parentPath.size() > fromIndex) {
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

    public String asString() {
        StringBuilder resultBuilder = new StringBuilder();
        for(IValuePathElement element : elements) {
            if (resultBuilder.length() > 0) {
                resultBuilder.append('/');
            }
            resultBuilder.append(element.getElementName());
            if (element.getElementIndex() >= 0) {
                // Writes index + 1, so a stored index of 0 prints as [1], which matches what the
                // parser expects.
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

    public boolean hasMoreElements(int belowIndex) {
        // True when an element exists after belowIndex. With 3 elements, belowIndex 1 gives true
        // and belowIndex 2 gives false.
        if (belowIndex+1 < elements.size()) {
            return true;
        }
        return false;
    }

    @Override
    public IValuePathElement getElement(int atIndex) {
        // An index at or past the end gives null instead of an exception.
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
        // Hash and equality depend only on the element list, so two paths match when their
        // elements compare equal in the same order.
        result = prime * result + ((elements == null) ? 0 : elements.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TestItemPathImpl other = (TestItemPathImpl) obj;
        if (elements == null) {
            if (other.elements != null)
                return false;
        }
        else if (!elements.equals(other.elements))
            return false;
        return true;
    }
    
    public IValuePath setLastIndex(int index) {
        // The null element makes this a plain copy, so replacing the last element below touches
        // only the new path.
        TestItemPathImpl newPath = new TestItemPathImpl(this, (IValuePathElement)null);
        if (!newPath.isEmpty()) {
            IValuePathElement lastElement = newPath.lastElement();
            newPath.elements.set(newPath.size()-1, new TestItemPathElementImpl(lastElement.getElementName(), index));
        }
        return newPath;
    }
    
    public IValuePath adjustLastIndex(int adjustment) {
        TestItemPathImpl newPath = new TestItemPathImpl(this, (IValuePathElement)null);
        if (!newPath.isEmpty()) {
            IValuePathElement lastElement = newPath.lastElement();
            // Clamps the result at 0. Index 2 with adjustment -5 gives 0, and an unindexed element
            // (-1) with adjustment 0 also becomes index 0.
            int indexAdj = Math.max(0, lastElement.getElementIndex() + adjustment);
            newPath.elements.set(newPath.size()-1, new TestItemPathElementImpl(lastElement.getElementName(), indexAdj));
        }
        return newPath;
    }
    
    public IValuePath popElement() {
        // Returns null rather than an empty path when there is nothing to remove.
        if (isEmpty()) {
            return null;
        }
        TestItemPathImpl newPath = new TestItemPathImpl(this, (IValuePathElement)null);
        newPath.elements.remove(newPath.elements.size()-1);
        return newPath;
    }


}
