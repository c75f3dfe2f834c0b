/*
 * Holds an issue type's id and name as strings with plain accessors.
 */
package com.elridor.integration.zephyr.model;

/**
 * A JIRA issue type of a project.
 */
public class IssueType {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }
}
