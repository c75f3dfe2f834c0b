package com.elridor.core.model.base.api;

/**
 *
 *         An IValueHolder that maintains knowledge of whether its value has
 *         been resolved or not, either explicitly using one of its
 *         setValue...() methods (and hence knowing that null simply means no
 *         value as opposed to unknown string) or implicitly by resolveValue()
 *         and getValue() having been called, in which case the resolved value
 *         is cached in the standard valueSet/value fields.
 */
public interface IResolvableValueHolder extends IValueHolder {

    /**
     * Once true, a null value means no value rather than an unknown one.
     */
    boolean isResolved();

}
