package com.elridor.integration.zephyr.model;

import java.util.List;

import com.google.gson.JsonElement;

/**
 * A JIRA issue with the fields that are read (summary and description) and, once loaded, its
 * Zephyr test steps.
 */
public class Issue {

    private String id;
    private String key;
    private Fields fields;
    private List<Teststep> teststeps;

    /**
     * The issue fields. The description is kept as JSON, since JIRA sends it as text or as a
     * document.
     */
    public static class Fields {

        private String summary;
        private JsonElement description;

        public String getSummary() {
            return summary;
        }

        public void setSummary(final String summary) {
            this.summary = summary;
        }

        public JsonElement getDescription() {
            return description;
        }

        public void setDescription(final JsonElement description) {
            this.description = description;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public Fields getFields() {
        return fields;
    }

    public void setFields(final Fields fields) {
        this.fields = fields;
    }

    public List<Teststep> getTeststeps() {
        return teststeps;
    }

    public void setTeststeps(final List<Teststep> teststeps) {
        this.teststeps = teststeps;
    }
}
