package com.elridor.core.model.base.api;

/**
 * Lists the element location strategies, each paired with an attribute string that getFindByAttr
 * returns.
 */
public enum FindByType {
    
    TagName("tagName"),
    Name("name"),
    Id("id"),
    NameOrId("nameId"),
    Css("css"),
    XPath("xpath"),
    LinkText("linkText"),
    ClassName("className"),
    JQuery("jquery"),
    Label("label"),
    Angular("angular"),
    Aura("aura"),
    IosClassChain("iosClassChain"),
    /**
     * The only constant without an attribute string, so getFindByAttr returns null for it.
     */
    VfComponentXpath(null),
    Block("block"),
    Javascript("javascript");
    
    private String findByAttr;
    
    FindByType(String findByAttr) {
        this.findByAttr = findByAttr;
    }

    /**
     * @return the findByAttr
     */
    public String getFindByAttr() {
        return findByAttr;
    }
    
}
