package com.elridor.core.model.base.api;

/**
 *
 *         A GUI model element that provides a way for the user to edit the
 *         Value Type model elements of a selected Input Argument.
 */
public interface IValueTypeEditor {

}
