/*
 * Names the choices for secrets encryption, each with a display title; NULL has an empty title.
 */
package com.elridor.core.model.base.api;

public enum SecretsEncryption {

    NULL(""),

    JASYPT("Jasypt");

    private String title;

    private SecretsEncryption(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
