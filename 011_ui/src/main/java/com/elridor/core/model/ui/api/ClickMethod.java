/*
 * Lists the ways a click can be carried out. Each constant carries a display title and a one-line
 * summary, so the choice can be shown to a user.
 */
package com.elridor.core.model.ui.api;

public enum ClickMethod {
    /**
     * Default leaves the technique unchosen. Every other constant fixes one technique through
     * Selenium, JavaScript or Appium.
     */
    Default("Default", "Provar chooses the best way of doing the click."),
    SeleniumClick("Do Click via Selenium", "Executes WebElement.click() via Selenium."),
    JavascriptClick("Do Click via Javascript",
            "Executes Element.click() via Javascript.  If the element does have a click() function then a Selenium Click is used instead."),
    SeleniumEnter("Send Enter Key via Selenium", "Sends the ENTER key to the WebElement via Selenium."),
    SeleniumSpace("Send Space Key via Selenium", "Focuses the WebElement and sends the SPACE key via Selenium."),
    JavascriptEvent("Send Click Event via Javascript", "Sends a click event to the element via Javascript."),
    AppiumClick("Do click via Appium", "Executes WebElement.click() via Appium");
    
    
    private String title;
    private String summary;
    
    /**
     * Enum constants can only be built through this constructor. No setters exist, so title and
     * summary keep their initial values.
     */
    private ClickMethod(final String title, final String summary) {
        this.title = title;
        this.summary = summary;
    };

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }
}
