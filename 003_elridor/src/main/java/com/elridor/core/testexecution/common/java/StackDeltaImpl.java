/*
 * Records one change to a layered value stack: the sequence at which it changed, the level number,
 * the kind of change, the kind of value, and either the value's name and id or, for a whole scope
 * level, its scope. The two constructors fill these fields for those two cases. fromPortable and
 * toPortable move all seven fields to and from attribute form, using matching indices, names and
 * defaults.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.api.IStackDelta;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

/**
 * I implement stack change interface
 */
public class StackDeltaImpl implements IStackDelta, IPortable {
	public static final String PORTABLE_TAG = "stackDelta";
	
	private int lastChangedSeq;
	private int levelNumber;
	private DeltaType deltaType;
	private ValueType valueType;
	private String valueName;
	private Long valueId;
	private ValueScope valueScope;
	
	//
	/// Construction
	//
	
	/**
	 * Deserialisation constructor
	 */
	public StackDeltaImpl() {
		// Nothing needed
	}
	
	/**
	 * Initialise instance for a scope level change
	 * @param lastChangedSeq
	 * @param levelNumber
	 * @param deltaType
	 * @param valueScope
	 */
	public StackDeltaImpl(int lastChangedSeq, int levelNumber, DeltaType deltaType, ValueScope valueScope) {
		// Used for a scope-level change: valueType is forced to ScopeLevel, and valueName and
		// valueId stay null.
		this.lastChangedSeq = lastChangedSeq;
		this.levelNumber = levelNumber;
		this.deltaType = deltaType;
		this.valueType = ValueType.ScopeLevel;
		this.valueScope = valueScope;
	}
	
	/**
	 * Initialise instance
	 * @param lastChangedSeq
	 * @param levelNumber
	 * @param deltaType
	 * @param valueType
	 * @param valueName
	 * @param valueId
	 */
	public StackDeltaImpl(int lastChangedSeq, int levelNumber, DeltaType deltaType, ValueType valueType, String valueName, Long valueId) {
		// Used for a change to a named value; valueScope stays null here, and toPortable writes a
		// null scope as Test.
		this.lastChangedSeq = lastChangedSeq;
		this.levelNumber = levelNumber;
		this.deltaType = deltaType;
		this.valueType = valueType;
		this.valueName = valueName;
		this.valueId = valueId;
	}
	
	//
	/// Accessors
	//
	
	@Override
	public int getLastChangedSeq() {return this.lastChangedSeq;}
	
	@Override
	public int getLevelNumber() {return this.levelNumber;}
	
	@Override
	public DeltaType getDeltaType() {return this.deltaType;}
	
	@Override
	public ValueType getValueType() {return this.valueType;}
	
	@Override
	public ValueScope getValueScope() {return this.valueScope;}
	
	@Override
	public String getValueName() {return this.valueName;}
	
	@Override
	public Long getValueId() {return this.valueId;}
	
	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		this.lastChangedSeq = serializer.getInt(1, "changed", FieldPlacement.AsAttribute, 0);
		this.levelNumber = serializer.getInt(2, "level", FieldPlacement.AsAttribute, 0);		
		// Missing attributes fall back to Created, Substitution and Test; an attribute holding a
		// name that no constant matches makes valueOf throw IllegalArgumentException.
		this.deltaType = DeltaType.valueOf(serializer.getString(3, "deltaType", FieldPlacement.AsAttribute, DeltaType.Created.name()));
		this.valueType = ValueType.valueOf(serializer.getString(4, "valueType", FieldPlacement.AsAttribute, ValueType.Substitution.name()));
		this.valueName = serializer.getString(5, "name", FieldPlacement.AsAttribute, null);
		this.valueId = serializer.getLong(6, "valueId", FieldPlacement.AsAttribute, null);
		this.valueScope = ValueScope.valueOf(serializer.getString(7, "valueScope", FieldPlacement.AsAttribute, ValueScope.Test.name()));		
		
		return this;
	}
	@Override
	public void toPortable(IPortableSerializer serializer) {
		serializer.put(this.lastChangedSeq, 1, "changed", FieldPlacement.AsAttribute, 0);
		serializer.put(this.levelNumber, 2, "level", FieldPlacement.AsAttribute, 0);		
		// deltaType and valueType must be set before writing, since name() is called on them; an
		// instance from the no-argument constructor has neither.
		serializer.put(this.deltaType.name(), 3, "deltaType", FieldPlacement.AsAttribute, DeltaType.Created.name());
		serializer.put(this.valueType.name(), 4, "valueType", FieldPlacement.AsAttribute, ValueType.Substitution.name());
		serializer.put(this.valueName, 5, "name", FieldPlacement.AsAttribute, null);
		serializer.put(this.valueId, 6, "valueId", FieldPlacement.AsAttribute, null);
		// A null scope is written as Test, so a named-value delta read back gets Test instead of
		// null.
		serializer.put(this.valueScope == null ? ValueScope.Test.name() : this.valueScope.name(), 7, "valueScope", FieldPlacement.AsAttribute, ValueScope.Test.name());
	}
	
}
