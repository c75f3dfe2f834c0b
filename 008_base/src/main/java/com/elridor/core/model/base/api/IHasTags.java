/*
 * Keeps a list of ITag entries, looked up by name and changed by append, insert at an index or
 * removal.
 */
package com.elridor.core.model.base.api;

import java.util.List;

public interface IHasTags {

    List<ITag>    getTags();
    ITag          getTag(String name);

    void          setTags(List<ITag> tags);
    void          addTag(ITag tag);
    void          addTag(int i, ITag tag);
    void          removeTag(ITag tag);

}
