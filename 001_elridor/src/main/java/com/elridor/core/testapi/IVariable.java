package com.elridor.core.testapi;

import com.elridor.core.model.base.api.INamed;
import com.elridor.core.model.base.api.IReference;
import com.elridor.core.model.base.api.IScopedObject;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.testapi.exceptions.AnchoredValueAccessError;

/**
 * A named, scoped variable. Before reading it, check isAnchoredToOwningTestExecutionContainer. An
 * anchored value belongs to one iteration of its owning container, such as a pattern container,
 * and getValue throws AnchoredValueAccessError if it is read before that iteration makes it
 * available. getCreatedByTestApiReference is set only for reference values.
 */
public interface IVariable extends INamed, IScopedObject
{
    /**
     * Identifies the TestApiReference that created the value.
     *
     * This is only set for IReferenceValues.
     *
     * @return the TestApiReference that created this variable.
     */
    IReference getCreatedByTestApiReference();

    /**
     * @return the mutability of this variable.
     */
    ValueMutability getMutability();

    /**
     * @return whether the value of this variable is anchored to its owning test execution container.
     *
     * Specifically, a value is said to be anchored if its value cannot be accessed at the point where the
     * value reference is created.
     *
     * For example, a pattern execution container may recompute the value of a variable created within
     * the scope of the container on each iteration.  In order to respond to the value of the variable
     * being computed on the next iteration, the value must not be accessible at the point
     * where the value is first created.  In other words, a value produced for an iteration is anchored to that
     * particular iteration of the pattern execution container.
     *
     * @see #getOwningTestExecutionContainerReference()
     */
    boolean isAnchoredToOwningTestExecutionContainer();

	/**
	 * @return the value anchor to which this variable is anchored.
	 *
	 * @see #isAnchoredToOwningTestExecutionContainer()
	 */
	IReference getOwningTestExecutionContainerReference();

	/**
	 * @return a copy of the variable value.
	 * @throws AnchoredValueAccessError if this variable may not be accessed at this point.
	 *
	 * @see #isAnchoredToOwningTestExecutionContainer()
	 */
	IValue getValue() throws AnchoredValueAccessError;
}
