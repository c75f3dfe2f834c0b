/*
 * Carries a folder's fields and its parent cycle id with plain accessors and no logic.
 */
package com.elridor.integration.zephyr.model;

/**
 * A folder inside a Zephyr test cycle.
 */
public class Folder {

    private String id;
    private String name;
    /**
     * projectId is an int, so it reads 0 when unset.
     */
    private int projectId;
    /**
     * versionId is an Integer, so it can be null.
     */
    private Integer versionId;
    private String cycleId;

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

    public String getCycleId() {
        return cycleId;
    }

    public void setCycleId(final String cycleId) {
        this.cycleId = cycleId;
    }
}
