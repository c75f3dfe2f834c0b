package com.elridor.integration.zephyr.model;

/**
 * The status of an execution or step result, by its Zephyr id (1 pass, 2 fail, -1 unexecuted).
 */
public class ExecutionStatus {

    private int id;

    public int getId() {
        return id;
    }

    public void setId(final int id) {
        this.id = id;
    }
}
