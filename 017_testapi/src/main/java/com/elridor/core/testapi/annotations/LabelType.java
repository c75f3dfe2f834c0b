/*
 * Lists the label kinds that FindByLabel.labelType can select; that attribute defaults to Auto.
 * The constants carry no fields or behaviour, so their meaning lies with whatever code switches on
 * them, and renaming one changes what a name-based lookup finds.
 */
package com.elridor.core.testapi.annotations;

public enum LabelType
{
    /**
     * The normal default for labels
     */
    Auto,
    FormLabel,
    RelativeTo,
    PrecedingCell,
    ColumnHeader,
    ServiceMaxField,
    ServiceMaxButton,
    ServiceMaxSplitButton,
    ServiceMaxPanel,
    ServiceMaxTab,
    ServiceMaxTable,
    VlocityBlock,
    VlocityPanel,
    VlocityField,
    VlocityAction,
    OrchestraSideBarAction,
    OrchestraSideBarActionMenu,
    /**
     * SalesforceLightningDesignSystem type labels
     */
    SalesforceLightningDesignSystem
}
