package com.elridor.testrunner.tags;

import com.elridor.core.model.base.api.ITag;

import java.util.ArrayList;
import java.util.List;

/**
 * The figures gathered for one tag over a run: the tagged items.
 */
public class TagAnalysis {
    private ITag tag;
    private List<TagAnalysisItem> items = new ArrayList<>();

    public TagAnalysis(ITag tag) {
        this.tag = tag;
    }

    public ITag getTag() {
        return tag;
    }

    public List<TagAnalysisItem> getItems() {
        return items;
    }
}
