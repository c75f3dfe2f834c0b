/*
 * Plain holder of one test step's id, step, data and result texts, all kept as strings with a
 * getter and a setter each and no checks, so any field may be null.
 */
package com.elridor.integration.zephyr.model;

/**
 * A Zephyr test step of a test issue.
 */
public class Teststep {

    private String id;
    private String step;
    private String data;
    private String result;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getStep() {
        return step;
    }

    public void setStep(final String step) {
        this.step = step;
    }

    public String getData() {
        return data;
    }

    public void setData(final String data) {
        this.data = data;
    }

    public String getResult() {
        return result;
    }

    public void setResult(final String result) {
        this.result = result;
    }
}
