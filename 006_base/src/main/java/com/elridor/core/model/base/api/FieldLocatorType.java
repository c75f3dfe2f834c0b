package com.elridor.core.model.base.api;

/**
 * ordinal() follows declaration order, so inserting a constant shifts the ordinal of every later
 * one.
 */
public enum FieldLocatorType {
    
    SF,             // Salesforce 'findBy'
    VF,             // Salesforce VF 'findBy' 
    AURA,           // Salesforce Aura 'findBy' 
    LWC,            // Lightning Web Component
    STEELBRICK,     // Steelbrick 'findBy' 
    LABEL,
    JAVASCRIPT,
    XPATH,          
    NAME,           
    CSS,
    ID,
    LINKTEXT,
    NGCLICK,        // NG click location
    NGMODEL;        // NG model location
    

}
