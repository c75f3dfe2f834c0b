/*
 * Holds a parameterization tree item together with the settings for turning it into a parameter: a
 * name, value type, substitute and assert flags, and the parameter object. Each of these starts as
 * null or false and changes only through its setter.
 */
package com.elridor.core.content;

import com.elridor.core.content.api.IParameterizationCandidate;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IValueType;

public class ParameterizationCandidateImpl extends ParameterizationTreeItemImpl implements IParameterizationCandidate {

	private String parameterName;
	private IValueType valueType;
	private boolean substitute;
	/**
	 * Named assertFlag because assert is a reserved word in Java; it is read and written through
	 * isAssert and setAssert.
	 */
	private boolean assertFlag;
	private IParameter parameter;

	public ParameterizationCandidateImpl(String type, String title, String value, int offset, int length) {
		super(type, title, value, offset, length);
	}

	/**
	 * Copies type, title, value, offset and length, and reuses the source's parent and its
	 * children list object, so children later added to a non-null list appear in both items.
	 */
	public ParameterizationCandidateImpl(ParameterizationTreeItemImpl treeItem) {
		super(treeItem.getItemType(), treeItem.getItemTitle(), treeItem.getItemValue(), treeItem.getOffset(),
				treeItem.getLength());
		setSubstitutionParent(treeItem.getParameterizationParent());
		setSubstitutionChidren(treeItem.getParameterizationChidren());
	}

	@Override
	public String getParameterName() {
		return parameterName;
	}

	@Override
	public void setParameterName(String name) {
		this.parameterName = name;
	}

	@Override
	public IValueType getValueType() {
		return valueType;
	}

	@Override
	public void setValueType(IValueType valueType) {
		this.valueType = valueType;
	}

	@Override
	public boolean isSubstitute() {
		return substitute;
	}

	@Override
	public void setSubstitute(boolean substitute) {
		this.substitute = substitute;
	}

	@Override
	public boolean isAssert() {
		return assertFlag;
	}

	@Override
	public void setAssert(boolean assertion) {
		this.assertFlag = assertion;
	}

	@Override
	public IParameter getParameter() {
		return parameter;
	}

	@Override
	public void setParameter(IParameter parameter) {
		this.parameter = parameter;
	}

}
