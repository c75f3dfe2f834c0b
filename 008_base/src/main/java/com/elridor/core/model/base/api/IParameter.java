package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

/**
 * A parameter of an IHasParameters object.
 * 
 */
public interface IParameter extends IHasName, IHasTitle, IHasDocumentation, IHasSequenceNumber, 
		ITypedValue, IWithPropertyChangeSupport, IPortable {

	/**
	 * Get the parameter-holding parent object.
	 * 
	 * @return The parameter-holding parent object.
	 */
	IHasParameters getParent();

	void setParent(IHasParameters parent);
	
	/**
	 * @return True if this field is internal to the method. In the UI, internal parameters are added to provide
	 * named access to internally generated values such as the schema name, cast etc. so that the current 
	 * internal working parameter values may be checked at runtime.
	 */
	boolean isInternal();

	void setInternal(boolean internal);

	boolean isMandatory();

	void setMandatory(boolean mandatory);

	/**
	 * Read-only here; this interface has no matching setter.
	 */
	boolean isPassword();

	/**
	 * Current value scope of the parameter.
	 */
	ValueScope getDefaultValueScope();

	void setDefaultValueScope(ValueScope defaultValueScope);

	/**
	 * Get the default value for the parameter. 
	 * 
	 * @return Default value for the parameter. 
	 */
	String getDefaultValue();

	void setDefaultValue(String defaultValue);

	/**
	 * Get the name of this parameter's group. All parameters of an IHasParameters object having the same parameter
	 * group name belong to the same group.
	 * 
	 * @return The name of this parameter's group.
	 */
	String getParameterGroupName();

	void setParameterGroupName(String parameterGroupName);

	/**
	 * The group object named by getParameterGroupName; parameters sharing that name share this
	 * group.
	 */
	IParameterGroup getParameterGroup();

	/**
	 * Is the parameter linked?
	 * 
	 * @return True if the parameter is linked
	 */
	boolean isLinked();

	/**
	 * Linking is described by getLinkedToUrl and getSourceValue, which are both null when the
	 * parameter is not linked.
	 */
	void setLinked(boolean linked);

	/**
	 * Get the url to be linked to
	 * 
	 * @return The url to be linked to. Null if not linked.
	 */
	String getLinkedToUrl();

	void setLinkedToUrl(String linkedToUrl);

	/**
	 * Get the value to be linked to
	 * 
	 * @return The value to be linked to. Null if not linked.
	 */
	IValue getSourceValue();

	/**
	 * Pairs with getSourceValue; set it together with setLinked so the two stay consistent.
	 */
	void setSourceValue(IValue linkedToValue);

	ParameterDirection getParameterDirection();

	void setParameterDirection(ParameterDirection parameterDirection);

	/**
	 * Is this parameter mandatory for a manually resolvable and therefore a manually resolved parameter?
	 * 
	 * @return True if this parameter is mandatory for a manually resolvable and therefore a manually resolved 
	 * parameter.
	 */
	boolean isManuallyResolved();

	void setManuallyResolved(boolean manuallyResolved);

	String getModelBinding();

	void setModelBinding(String modelBinding);

	String getScreenBinding();

	void setScreenBinding(String screenBinding);

	/**
	 * Data flow of the parameter: In is supplied to the method, Out is produced by it, InOut is
	 * both.
	 */
	public enum ParameterDirection {
		In, 
		Out, 
		InOut
	}
}
