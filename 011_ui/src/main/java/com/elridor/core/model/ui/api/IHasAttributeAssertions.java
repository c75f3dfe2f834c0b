/*
 * Contract for objects holding an ordered list of UI attribute assertions. Assertions can be
 * looked up by name, appended, inserted or removed.
 */
package com.elridor.core.model.ui.api;

import java.util.List;

public interface IHasAttributeAssertions {
    public List<IUiAttributeAssertion> getAttributeAssertions();

    /**
     * Returns the assertion with the given name. What happens when no assertion matches is left to
     * implementations.
     */
    public IUiAttributeAssertion getAttributeAssertionWithAssertionName(final String assertionName);

    public void setAttributeAssertions(List<IUiAttributeAssertion> attributeAssertions);

    public void addAttributeAssertion(IUiAttributeAssertion attributeAssertion);

    /**
     * Inserts at a position instead of appending, so callers can control the order of assertions.
     */
    public void addAttributeAssertion(int index, IUiAttributeAssertion attributeAssertion);

    public void removeAttributeAssertion(IUiAttributeAssertion attributeAssertion);
}
