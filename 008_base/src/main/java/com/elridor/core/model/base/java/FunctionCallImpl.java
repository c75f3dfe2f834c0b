/*
 * Represents a call to a function, given by an identifier and a list of arguments, as a value that
 * is neither anchored nor a reference. Arguments can be looked up by parameter name, added and
 * removed. The call is evaluated by handing the identifier and arguments to the resolution
 * context. The identifier and arguments are written through the portable serializer after the base
 * value fields.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.IFunctionCall;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.util.ArrayList;
import java.util.List;

public class FunctionCallImpl extends AbstractValue implements IFunctionCall
{
	public static final String PORTABLE_TAG = "funcCall";

	private IIdentifier id;
	private List<IArgument> arguments;
	
	/**
	 * Constructor for use in portable framework.
	 */
	public FunctionCallImpl()
	{
		// Sequence numbers of -1 and Immutable are the same defaults the two-argument constructor
		// uses.
		this(null, null, -1, -1, ValueMutability.Immutable);
	}

	public FunctionCallImpl(String name, List<IArgument> arguments)
	{
		this(name, arguments, -1, -1, ValueMutability.Immutable);
	}

	public FunctionCallImpl(String name, List<IArgument> arguments, int createdUpdateSeq, int updatedUpdateSeq, ValueMutability valueMutability)
	{
		this.id = BaseModelFactory.makeIdentifier(name);
		this.arguments = arguments;
		setCreatedUpdateSeq(createdUpdateSeq);
		setUpdatedUpdateSeq(updatedUpdateSeq);
		setValueMutability(valueMutability);
	}

	@Override
	public boolean isAnchored()
	{
		return false;
	}
	
	@Override
	public boolean isReference()
	{
		return false;
	}

	@Override
	public List<IArgument> getArguments()
	{
		return arguments;
	}

	@Override
	public void setArguments(List<IArgument> arguments)
	{
		this.arguments = arguments;
	}

	@Override
	public IArgument getArgument(String forName)
	{
		if (this.arguments == null)
		{
			return null;
		}
		for (IArgument arg : this.arguments)
		{
			// Only arguments whose parameter id is an IdentifierImpl can match; others are
			// skipped, and the first argument with an equal id string is returned.
			if (!(arg.getParameterId() instanceof IdentifierImpl))
			{
				continue;
			}
			IdentifierImpl argId = (IdentifierImpl)arg.getParameterId(); 
			if (forName.equals(argId.getId()))
			{
				return arg;
			}
		}
		return null;
	}

	@Override
	public IArgument getArgument(IParameter forParameter)
	{
		return getArgument(forParameter.getName());
	}

	@Override
	public void addArgument(IArgument argument)
	{
		// The list is created lazily, so getArguments may return null until the first addArgument.
		if (this.arguments == null)
		{
			this.arguments = new ArrayList<>();
		}
		this.arguments.add(argument);
	}

	@Override
	public void removeArgument(IArgument argument)
	{
		if (this.arguments == null)
		{
			return;
		}
		this.arguments.remove(argument);
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer)
	{
		super.fromPortable(serializer);
		// Field ids 20 and 21 are read after the base fields, in the same order toPortable writes
		// them.
		this.id = (IIdentifier)serializer.getPortable(20, "id", "id", IPortable.FieldPlacement.AsAttribute, null); 
		this.arguments = (List<IArgument>)serializer.getList(21, "arguments", IPortable.FieldPlacement.AsContent, null);
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer)
	{
		super.toPortable(serializer);
		serializer.put(id, 20, "id", "id", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(arguments, 21, "arguments", IPortable.FieldPlacement.AsContent, null);
	}

	@Override
	public IValue resolve(IValueResolutionContext context) throws ValueResolutionFailure, InterruptedException
	{
		try
		{
			return context.invokeFunctionCall(this.id, this.arguments);
		}
		catch (ValueResolutionFailure vrf)
		{
			// Only a failure that has no value yet is tagged with this call, so a failure raised
			// by a nested value keeps pointing at that value.
			if (vrf.getResolvableValue() == null)
			{
				vrf.setResolvableValue(this);
			}
			throw vrf;
		}
	}

	@Override
	public IIdentifier getTestFunctionId()
	{
		return this.id;
	}
	
	@Override
	public void setTestFunctionId(IIdentifier id)
	{
		this.id = id;
	}

}
