/*
 * Declares a fixed, ordered set of named constants with no fields or methods of their own.
 */
package com.elridor.core.model.ui.api;

public enum FindByLabelType {
	/**
	 * Auto is declared first, so its ordinal is zero.
	 */
	Auto,
	FormLabel,
	PrecedingCell,
	RelativeTo,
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
	SalesforceLightningDesignSystem,
}
