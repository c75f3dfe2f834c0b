/*
 * Lists three value formats, Text, Parsed and Raw, each with a description equal to its constant
 * name.
 */
package com.elridor.core.model.base.api;

public enum ValueFormat {
    Text("Text"),
    Parsed("Parsed"),
    Raw("Raw"),
    ;

    private String description;

    ValueFormat(String descr){
        this.description = descr;
    }

    public String getDescription(){
        return description;
    }

}
