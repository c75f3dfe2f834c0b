/*
 * Gives access to a Selenium WebElement. One overload takes a flag about waiting for the element's
 * presence.
 */
package com.elridor.core.model.ui.api;

import org.openqa.selenium.WebElement;

public interface IHasWebElement {
    public WebElement getWebElement();

    public WebElement getWebElement(boolean waitForPresence);

    public void setWebElement(WebElement webElement);
}
