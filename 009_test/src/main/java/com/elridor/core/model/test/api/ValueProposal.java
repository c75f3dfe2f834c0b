/*
 * Holds one suggested value for an input, together with its strength and where it came from. Each
 * constructor fills one kind of source: a test function, a test item with its argument and
 * parameter, or a test variable; the other source fields stay null. Function and variable
 * proposals are always marked as expressions, while the test item constructor takes the flag from
 * its caller.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.api.api.ITestApiParameter;
import com.elridor.core.model.api.api.ITestFunction;
import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.IParameter;

public class ValueProposal {
	public enum ProposalStrength {
		Untyped, Typed, UsageBased, DefaultValue
	}

	private ProposalStrength proposalStrength;
	private boolean expression;
	private String value;
	private IParameter sourceParameter;
	/**
	 * The field is typed as Object, though its setter accepts only an IArgument.
	 */
	private Object sourceArgument;
	private ITestItem sourceTestItem;
	private ITestFunction sourceTestFunction;
	private ITestVariable sourceTestVariable;

	/**
	 * Proposal from a test function: expression is set to true, and the item, argument, parameter
	 * and variable sources stay null.
	 */
	public ValueProposal(ProposalStrength matchLevel, String value, ITestFunction sourceTestFunction) {
		this.proposalStrength = matchLevel;
		this.value = value;
		expression = true;
		this.sourceTestFunction = sourceTestFunction;
	}

	/**
	 * Proposal tied to a test item: the expression flag comes from the argument, and the function
	 * and variable sources stay null.
	 */
	public ValueProposal(ProposalStrength matchLevel, String value, boolean expression,
			ITestItem sourceTestItem, Object sourceArgument, IParameter sourceParameter) {
		this.proposalStrength = matchLevel;
		this.value = value;
		this.expression = expression;
		this.sourceTestItem = sourceTestItem;
		this.sourceArgument = sourceArgument;
		this.sourceParameter = sourceParameter;
	}
	
	/**
	 * Proposal from a test variable: expression is set to true, and only the variable source is
	 * filled.
	 */
	public ValueProposal(ProposalStrength matchLevel, String value, ITestVariable sourceTestVariable) {
		this.proposalStrength = matchLevel;
		this.value = value;
		expression = true;
		this.sourceTestVariable = sourceTestVariable;
	}

	public ProposalStrength getProposalStrength() {
		return proposalStrength;
	}

	public void setProposalStrength(ProposalStrength proposalStrength) {
		this.proposalStrength = proposalStrength;
	}

	public IParameter getSourceParameter() {
		return sourceParameter;
	}

	public void setSourceParameter(ITestApiParameter sourceParameter) {
		this.sourceParameter = sourceParameter;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isExpression() {
		return expression;
	}

	public void setExpression(boolean expression) {
		this.expression = expression;
	}

	public Object getSourceArgument() {
		return sourceArgument;
	}

	public void setSourceArgument(IArgument sourceArgument) {
		this.sourceArgument = sourceArgument;
	}

	public ITestItem getSourceTestItem() {
		return sourceTestItem;
	}

	public void setSourceTestItem(ITestItem sourceTestItem) {
		this.sourceTestItem = sourceTestItem;
	}

	/**
	 * The source test function and variable have no setters, so only the constructor sets them.
	 */
	public ITestFunction getSourceTestFunction() {
		return sourceTestFunction;
	}
	
	public ITestVariable getSourceTestVariable() {
		return sourceTestVariable;
	}
	
}
