package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IValuePathElement;

import java.util.Objects;

/**
 * One element of a TestItemPathImpl: a name and a 0-based index, -1 meaning no index. Equal by
 * name and index, so paths compare by their elements.
 */
public class TestItemPathElementImpl implements IValuePathElement {

    private final String elementName;
    private int elementIndex;

    public TestItemPathElementImpl(String elementName, int elementIndex) {
        this.elementName = elementName;
        this.elementIndex = elementIndex;
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public int getElementIndex() {
        return elementIndex;
    }

    @Override
    public void setElementIndex(int elementIndex) {
        this.elementIndex = elementIndex;
    }

    @Override
    public int hashCode() {
        return Objects.hash(elementName, elementIndex);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TestItemPathElementImpl)) {
            return false;
        }
        TestItemPathElementImpl other = (TestItemPathElementImpl) obj;
        return elementIndex == other.elementIndex && Objects.equals(elementName, other.elementName);
    }
}
