/*
 * Plain holder of a version's id and name; the id is an Integer, so it stays null until it is set.
 */
package com.elridor.integration.zephyr.model;

/**
 * A JIRA project version (release).
 */
public class Version {

    private Integer id;
    private String name;

    public Integer getId() {
        return id;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }
}
