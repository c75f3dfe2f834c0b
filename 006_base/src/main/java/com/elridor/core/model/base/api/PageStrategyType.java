/*
 * Lists the page strategy kinds, each with a short id and a display title, and maps an id string
 * back to its constant.
 */
package com.elridor.core.model.base.api;

public enum PageStrategyType {
    LABEL("label", "Label Strategy"), BLOCK("block", "Block Strategy"), DIALOG("dialog",
            "Dialog Strategy"), SECTION("section", "Section Strategy"), TAB("tab", "Tab Strategy");

    private String id;
    private String title;

    PageStrategyType(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public static PageStrategyType getTypeFromId(String id) {
    	// A null, empty or whitespace-only id returns null before any scan.
    	if (id == null || id.trim().isEmpty()) {
    		return null;
    	}
        for (PageStrategyType pageStrategyType : values()) {
            // The comparison is exact and case-sensitive and does not trim: "tab" gives TAB, but
            // "Tab" or " tab" gives null.
            if (pageStrategyType.getId().equals(id)) {
                return pageStrategyType;
            }
        }

        return null;
    }
}
