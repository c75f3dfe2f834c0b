/*
 * Associates the implementing object with a reflected java.lang.reflect.Field.
 */
package com.elridor.core.model.ui.api;

import java.lang.reflect.Field;

public interface IHasField {
    public Field getField();
    public void setField(Field field);
}
