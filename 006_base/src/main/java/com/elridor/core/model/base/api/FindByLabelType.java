package com.elridor.core.model.base.api;

/**
 * Names the ways a field can be found from its label: general page layouts first, then groups for
 * ServiceMax and Vlocity components and one for Salesforce Lightning Design System components. The
 * constants carry no data.
 */
public enum FindByLabelType {
    
    Auto,
    FormLabel,
    PrecedingCell,
    RelativeTo,
    ColumnHeader,
    
    /*
     * ServiceMax
     */
    ServiceMaxField,
    ServiceMaxButton,
    ServiceMaxSplitButton,
    ServiceMaxPanel,
    ServiceMaxTab,
    ServiceMaxTable,
    
    /*
     * Vlocity
     */
    VlocityBlock,              // Vlocity
    VlocityPanel,              // Vlocity
    VlocityField,               // Vlocity
    VlocityAction,              // Vlocity
    OrchestraSideBarAction,     // Vlocity
    OrchestraSideBarActionMenu, // Vlocity
    SalesforceLightningDesignSystem, //Salesforce Component
    
    ;

}
