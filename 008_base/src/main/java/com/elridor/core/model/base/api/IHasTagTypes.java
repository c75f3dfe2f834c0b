/*
 * Keeps a list of ITagType entries, looked up by name and changed by append, insert at an index or
 * removal.
 */
package com.elridor.core.model.base.api;

import java.util.List;

public interface IHasTagTypes {

    List<ITagType>    getTagTypes();
    ITagType          getTagType(String name);

    void              setTagTypes(List<ITagType> tagTypes);
    void              addTagType(ITagType tagType);
    void              addTagType(int i, ITagType tagType);
    void              removeTagType(ITagType tagType);

}
