package com.elridor.core.model.base.api;

/**
 * Interface to identify an item that has an item title.
 * @see IHasDocumentation
 */
public interface IHasTitle {
    
    public String getTitle();
    public void setTitle(String title);

    // Allows an item to return a different 'title' value that can be used to identify the item in data definitions
    default public String getOriginalTitle() {
        // The default of null means the item has no separate identifying title.
        return null;
    }

}
