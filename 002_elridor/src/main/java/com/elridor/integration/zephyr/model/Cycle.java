/*
 * Carries the fields of a Zephyr test cycle with plain accessors and no logic. Every value is
 * stored and returned as given.
 */
package com.elridor.integration.zephyr.model;

/**
 * A Zephyr test cycle of a project version.
 */
public class Cycle {

    private String id;
    private String name;
    /**
     * projectId is an int, so it reads 0 when never set.
     */
    private int projectId;
    /**
     * versionId is an Integer, so null can mark it as unset, which an int could not.
     */
    private Integer versionId;
    private String description;
    private String build;
    private String environment;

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

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(final int projectId) {
        this.projectId = projectId;
    }

    public Integer getVersionId() {
        return versionId;
    }

    public void setVersionId(final Integer versionId) {
        this.versionId = versionId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getBuild() {
        return build;
    }

    public void setBuild(final String build) {
        this.build = build;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(final String environment) {
        this.environment = environment;
    }
}
