package com.elridor.core.model.ui.java;

import com.elridor.core.model.ui.api.IUiLabelMapping;

/**
 * A label: only the fields of AbstractUiComponentMapping, saved under its own tag.
 */
public class UiLabelMappingImpl extends AbstractUiComponentMapping implements IUiLabelMapping
{
    public static final String PORTABLE_TAG = "uiLabel";
}
