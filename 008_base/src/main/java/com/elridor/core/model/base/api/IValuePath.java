/*
 * Declares an indexed path of IValuePathElement entries. Its extend, getSubPath, setLastIndex,
 * adjustLastIndex and popElement methods all return an IValuePath, and asString gives its text
 * form.
 */
package com.elridor.core.model.base.api;

import java.util.List;

public interface IValuePath {

    List<IValuePathElement> getElements();
    IValuePathElement getElement(int i);
    
    boolean isEmpty();
    int size();
    boolean hasMoreElements(int i);

    IValuePath extend(String name);
    IValuePath extend(String name, int index);
    IValuePath extend(IValuePathElement element);

    String asString();

    IValuePath getSubPath(int fromIndex);

    IValuePathElement lastElement();
    IValuePath setLastIndex(int i);
    IValuePath adjustLastIndex(int delta);

    IValuePath popElement();
}
