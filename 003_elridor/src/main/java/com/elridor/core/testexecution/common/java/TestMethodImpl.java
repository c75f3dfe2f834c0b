/*
 * Builds a test-method model from a reflected Java method and moves it through the portable
 * serializer. The reflection constructor reads the method name and its PageOperation annotation,
 * then takes parameter names from the bytecode through Paranamer. From these it adds one In
 * parameter per Java argument and, for simple or list return types, two Out parameters for the
 * result name and result scope. Parameters live in a lazily created list, and each add call and
 * setParameters points the parameter's parent at this object. fromPortable and toPortable use the
 * same field numbers and names, so the two must change together.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.IHasTestMethods;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.ITestMethod;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.model.base.java.IdentifierImpl;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.annotations.PageOperation;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.thoughtworks.paranamer.BytecodeReadingParanamer;
import com.thoughtworks.paranamer.Paranamer;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TestMethodImpl extends PropertyChangeBase implements ITestMethod
{
	private String name;
	private String title;
	private IFormattedContent summary;
	private IFormattedContent remarks;
	private String defaultValue;
	private String apiCallTitleExpression;
	private String binding;
	/**
	 * Null until the first addParameter or setParameters call, so getParameters returns null for
	 * an instance built by the no-argument constructor or for a reflected method with no arguments
	 * and no result parameters.
	 */
	private List<IParameter> parameters;

	public TestMethodImpl()
	{
	}

	/**
	 * Only the method is read here; every field is filled by populateFromAnnotation.
	 */
	public TestMethodImpl(IHasTestMethods parent, Method method)
	{
		populateFromAnnotation(method);
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	@Override
	public void setName(String name)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	@Override
	public void setTitle(String title)
	{
		this.title = title;
	}

	@Override
	public IFormattedContent getSummary()
	{
		return summary;
	}

	@Override
	public void setSummary(IFormattedContent summary)
	{
		this.summary = summary;
	}

	@Override
	public IFormattedContent getRemarks()
	{
		return remarks;
	}

	@Override
	public void setRemarks(IFormattedContent remarks)
	{
		IFormattedContent oldData = this.remarks;
		this.remarks = remarks;
		// Among the setters in this class, only remarks fires a property-change event; the others
		// assign silently.
		firePropertyChange("remarks", oldData, this.remarks);
	}

	@Override
	public String getDocumentationUrlString()
	{
		return null;
	}

	@Override
	public void setDocumentationUrlString(String urlString)
	{
	}

	public String getDefaultValue()
	{
		return defaultValue;
	}

	public String getBinding()
	{
		return binding;
	}

	public void setBinding(String binding)
	{
		this.binding = binding;
	}

	@Override
	public String getApiCallTitleExpression()
	{
		return apiCallTitleExpression;
	}

	public void setApiCallTitleExpression(String apiCallTitleExpression)
	{
		this.apiCallTitleExpression = apiCallTitleExpression;
	}

	@Override
	public List<IParameter> getParameters()
	{
		return parameters;
	}

	@Override
	public void addParameter(IParameter param)
	{
		if (parameters == null)
		{
			// Created on first use, so a method that never gets parameters keeps a null list.
			parameters = new ArrayList<>();
		}

		parameters.add(param);
		param.setParent(this);
	}

	@Override
	public void addParameter(int atIndex, IParameter param)
	{
		if (parameters == null)
		{
			parameters = new ArrayList<>();
		}

		// List.add throws IndexOutOfBoundsException when atIndex is negative or greater than the
		// current size; on a freshly created list only 0 is accepted.
		parameters.add(atIndex, param);
		param.setParent(this);
	}

	@Override
	public void removeParameter(IParameter parameter)
	{
		if (parameters == null)
		{
			return;
		}

		// indexOf matches with equals, and an absent list or unknown parameter makes the call a
		// no-op.
		int atIndex = parameters.indexOf(parameter);
		if (atIndex < 0)
		{
			return;
		}

		parameters.remove(atIndex);
	}

	@Override
	public IParameter getParameter(String paramName)
	{
		// parameters may still be null at this point when no parameter has been added.
		return CollectionSupport.findNamedEntry(parameters, paramName);
	}

	@Override
	public IParameter getParameter(IIdentifier paramId)
	{
		assert paramId != null;

		String paramName;
		// An IdentifierImpl supplies its raw id as the name; any other identifier falls back to
		// its toString text.
		if (paramId instanceof IdentifierImpl)
		{
			paramName = ((IdentifierImpl)paramId).getId();
		}
		else
		{
			paramName = paramId.toString();
		}

		return getParameter(paramName);
	}

	@Override
	public void setParameters(List<IParameter> parameters)
	{
		// The caller's list itself is stored, so later add and remove calls change that list;
		// passing null clears all parameters.
		this.parameters = parameters;

		if (this.parameters != null)
		{
			for (IParameter parameter : this.parameters)
			{
				parameter.setParent(this);
			}
			return;
		}

	}

	private void populateFromAnnotation(Method method)
	{
		this.name = method.getName();

		PageOperation pageOperationAnno = method.getAnnotation(PageOperation.class);
		// Falls back to the Java method name when there is no PageOperation or its title is empty;
		// for example, an unannotated method clickSave gets the title clickSave.
		this.title = (pageOperationAnno == null || StringUtils.isEmpty(pageOperationAnno.title())) ? method.getName() : pageOperationAnno.title();
		// Null whenever the method has no PageOperation annotation.
		this.apiCallTitleExpression = (pageOperationAnno == null) ? null : StringSupport.nullIfEmpty(pageOperationAnno.apiCallTitleExpression());

		Annotation[] methodAnnos = method.getAnnotations();
		Class<?>[] paramTypes = method.getParameterTypes();
		// Indexed in step with paramTypes, so annos[i] holds the annotations of the i-th Java
		// argument.
		Annotation[][] annos = method.getParameterAnnotations();

		Paranamer paranamer = new BytecodeReadingParanamer();
		// With false as the second argument the lookup does not throw when names are missing; the
		// null and length checks below cover that case.
		String[] parameterNames = paranamer.lookupParameterNames(method, false);
		
		int paramIndex = 0;
		for (Class<?> paramType : paramTypes)
		{
			Annotation[] paramAnnos = annos[paramIndex];
			TestApiParameter testApiParamAnno = null;
			// The first TestApiParameter found wins; without one, testApiParamAnno stays null and
			// the title is derived from the name.
			for (Annotation paramAnno : CollectionSupport.safeIterable(paramAnnos))
			{
				if (paramAnno instanceof TestApiParameter)
				{
					testApiParamAnno = (TestApiParameter)paramAnno;
					break;
				}
			}

			String parameterName;
			// Example: when names cannot be read, the argument at index 2 is named arg2.
			if (parameterNames == null || parameterNames.length <= paramIndex)
			{
				parameterName = "arg" + paramIndex;
			}
			else
			{
				parameterName = parameterNames[paramIndex];
			}

			String parameterTitle;
			if ((testApiParamAnno == null) || StringUtils.isEmpty(testApiParamAnno.title()))
			{
				parameterTitle = StringSupport.toDisplayName(parameterName);
			}
			else
			{
				parameterTitle = testApiParamAnno.title();
			}

			// Every Java argument becomes an In parameter, whether or not it carries
			// TestApiParameter.
			final TestApiParameterImpl inputParam = new TestApiParameterImpl(this, paramType, parameterName, parameterTitle, testApiParamAnno, paramAnnos, IParameter.ParameterDirection.In);
			// Input sequence numbers follow Java argument order from 0, below the 1001 and 1002
			// used for the result parameters.
			inputParam.setSequenceNumber(paramIndex);
			addParameter(inputParam);
			
			paramIndex++;
		}

		Class<?> returnType = method.getReturnType();
		// Void methods get no result parameters.
		if (returnType != null && !void.class.equals(returnType))
		{
			// Result parameters are only added for simple return types and lists
			if (String.class.equals(returnType) || returnType.isPrimitive() || Number.class.isAssignableFrom(returnType) || Date.class.isAssignableFrom(returnType) || (Boolean.class.isAssignableFrom(returnType)) || List.class.isAssignableFrom(returnType))
			{
				// The result parameters take their TestApiParameter from the method's own
				// annotations, not from any argument.
				TestApiParameter testApiParamAnno = null;
				if (methodAnnos != null)
				{
					for (Annotation paramAnno : methodAnnos)
					{
						if (paramAnno instanceof TestApiParameter)
						{
							testApiParamAnno = (TestApiParameter)paramAnno;
							break;
						}
					}
				}

				TestApiParameterImpl resultNameParam = new TestApiParameterImpl(this, returnType, "resultName", "Result Name", testApiParamAnno, methodAnnos, IParameter.ParameterDirection.Out);
				// For example, a two-argument method returning String ends up with sequence
				// numbers 0, 1, 1001 and 1002.
				resultNameParam.setSequenceNumber(1001);
				resultNameParam.setParameterDirection(IParameter.ParameterDirection.Out);
				resultNameParam.setResultNameParameter(true);

				addParameter(resultNameParam);

				// The scope parameter is typed as ValueScope rather than the return type, and its
				// default is the name of ValueScope.Test.
				TestApiParameterImpl resultScopeParam = new TestApiParameterImpl(this, ValueScope.class, "resultScope", "Result Scope", testApiParamAnno, methodAnnos, IParameter.ParameterDirection.Out);
				resultScopeParam.setSequenceNumber(1002);
				resultScopeParam.setParameterDirection(IParameter.ParameterDirection.Out);
				resultScopeParam.setDefaultValue(ValueScope.Test.name());

				resultScopeParam.setResultScopeParameter(true);

				addParameter(resultScopeParam);
			}
		}
	}

	// ----------------------------------------------------
	// Portable implementations
	// ----------------------------------------------------

	@Override
	public Object fromPortable(IPortableSerializer serializer)
	{
		// Field numbers and names mirror toPortable; parameters sit apart at 21.
		name = serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);
		title = serializer.getString(2, "title", IPortable.FieldPlacement.AsAttribute, null);
		summary = (IFormattedContent)serializer.getPortable(3, "summary", "content", IPortable.FieldPlacement.AsElement, null);

		remarks = (IFormattedContent)serializer.getPortable(4, "remarks", "content", IPortable.FieldPlacement.AsElement, null);
		binding = serializer.getString(5, "binding", IPortable.FieldPlacement.AsAttribute, null);
		apiCallTitleExpression = serializer.getString(6, "apiCallTitleExpression", IPortable.FieldPlacement.AsAttribute, null);

		// Goes through setParameters so that each deserialized parameter gets this object as its
		// parent.
		this.setParameters(serializer.getList(21, "params", IPortable.FieldPlacement.AsElement, null));

		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer)
	{
		serializer.put(name, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(title, 2, "title", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(summary, 3, "summary", IPortable.FieldPlacement.AsElement, null);
		serializer.put(remarks, 4, "remarks", IPortable.FieldPlacement.AsElement, null);
		serializer.put(binding, 5, "binding", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(apiCallTitleExpression, 6, "apiCallTitleExpression", IPortable.FieldPlacement.AsAttribute, null);

		// Written as one list under number 21, which fromPortable reads back through
		// setParameters.
		serializer.put(parameters, 21, "params", IPortable.FieldPlacement.AsElement, null);
	}
}
