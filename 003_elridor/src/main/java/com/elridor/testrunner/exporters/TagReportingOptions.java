/*
 * Holds a flag for reporting tags and the list of tag types to include; the list is kept by
 * reference and may be null until addTagType creates it.
 */
package com.elridor.testrunner.exporters;

import com.elridor.core.model.base.api.ITagType;

import java.util.ArrayList;
import java.util.List;

public class TagReportingOptions {

    private boolean includeTags;
    private List<ITagType> includeTagTypes;

    public TagReportingOptions(boolean includeTags, List<ITagType> includeTagTypes) {
        super();
        this.includeTags = includeTags;
        this.includeTagTypes = includeTagTypes;
    }

    /**
     * @return the includeTags
     */
    public boolean isIncludeTags() {
        return includeTags;
    }

    /**
     * @param includeTags the includeTags to set
     */
    public void setIncludeTags(boolean includeTags) {
        this.includeTags = includeTags;
    }

    /**
     * @return the includeTagTypes
     */
    public List<ITagType> getIncludeTagTypes() {
        return includeTagTypes;
    }

    /**
     * @param includeTagTypes the includeTagTypes to set
     */
    public void setIncludeTagTypes(List<ITagType> includeTagTypes) {
        this.includeTagTypes = includeTagTypes;
    }

    /**
     * Creates an ArrayList on first use when none was set; a list supplied through the constructor
     * or setter is appended to directly, so it must accept add.
     */
    public void addTagType(ITagType value) {
        if (includeTagTypes == null)
            includeTagTypes = new ArrayList<>();
        includeTagTypes.add(value);
    }
}
