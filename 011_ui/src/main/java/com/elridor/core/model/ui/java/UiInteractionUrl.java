package com.elridor.core.model.ui.java;

/**
 * Bean form of an interaction url ("ui:interaction?name=..."). UiInteractionSupport passes it to
 * UrlSupport to convert it to and from its url.
 */
public class UiInteractionUrl
{
    private String name;

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }
}
