/*
 * Portable, documented, typed parameter owned by an IHasParameters. It carries internal, mandatory
 * and password flags, a default value with a default scope, group membership, linking to a URL, a
 * source value, a direction and a manual-resolution flag.
 */
package com.elridor.core.model.base.api;

public interface IParameter extends INamed, ITitled, IDocumented, ITypedValue, IWithPropertyChangeSupport, IPortable {

	public static enum ParameterDirection {
		In, Out, InOut;
	}

	public IHasParameters getParent();

	public void setParent(IHasParameters parent);

	public boolean isInternal();

	public boolean isMandatory();

	public boolean isPassword();

	public ValueScope getDefaultValueScope();

	public void setDefaultValueScope(ValueScope defaultValueScope);

	public String getDefaultValue();

	public void setDefaultValue(String defaultValue);

	/**
	 * Group membership is stored as a name. getParameterGroup returns the group object itself and
	 * has no matching setter.
	 */
	public String getParameterGroupName();

	public void setParameterGroupName(String parameterGroupName);

    public IParameterGroup getParameterGroup();

	/**
	 * The linked flag and the linked URL are set separately, so an implementation can hold one
	 * without the other.
	 */
	public boolean isLinked();

	public void setLinked(boolean linked);

	public String getLinkedToUrl();

	public void setLinkedToUrl(String linkedToUrl);

	public IValue getSourceValue();

	public void setSourceValue(IValue sourceValue);

	ParameterDirection getParameterDirection();

	void setParameterDirection(ParameterDirection parameterDirection);

	boolean isManuallyResolved();

	void setManuallyResolved(boolean manuallyResolved);
}
