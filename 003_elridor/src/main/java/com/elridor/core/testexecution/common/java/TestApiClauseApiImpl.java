/*
 * Holds one permitted API of a test API clause together with how many times it may occur. It is
 * built from a TestApiClauseApi annotation or filled by the serializer, and reads and writes use
 * the same indices, names and defaults.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.api.api.ITestApiClauseApi;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.java.BaseModelFactory;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.testapi.annotations.TestApiClauseApi;

/**
 * I implement test API clause metadata for a permitted API
 */
public class TestApiClauseApiImpl implements ITestApiClauseApi {
	//
	/// Constants
	//
	public static final String PORTABLE_TAG = "apiClauseApi";
	
	//
	/// Fields
	//
	private IIdentifier apiId;
	private int minOccurances;
	private int maxOccurances;
	
	//
	/// Construction
	//

	/**
	 * Deserialisation constructor
	 */
	public TestApiClauseApiImpl() {
		// Constructed by serializer
	}
	
	/**
	 * Construct from clause annotation metadata
	 * @param anno
	 */
	public TestApiClauseApiImpl(TestApiClauseApi anno) {
		// The API is identified by the canonical name of the permitted class; Java gives null for
		// local or anonymous classes.
		this.apiId = BaseModelFactory.makeIdentifier(anno.permittedApi().getCanonicalName());
		this.minOccurances = anno.minOccurances();
		this.maxOccurances = anno.maxOccurances();
	}
	
	//
	/// ITestApiClauseApi Implementation
	//

	@Override
	public int getMinOccurances() {
		return this.minOccurances;
	}

	@Override
	public int getMaxOccurances() {
		return this.maxOccurances;
	}

	@Override
	public IIdentifier getApiId() {
		return this.apiId;
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		this.apiId = serializer.getPortable(1, "apiId", "id", IPortable.FieldPlacement.AsAttribute, null);
		// A missing min or max attribute reads as 1, so a clause stored without them allows
		// exactly one occurrence.
		this.minOccurances = serializer.getInt(2, "min", IPortable.FieldPlacement.AsAttribute, 1);
		this.maxOccurances = serializer.getInt(3, "max", IPortable.FieldPlacement.AsAttribute, 1);
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		// The id is written under the name apiId with tag id, matching the getPortable call in
		// fromPortable.
		serializer.put(this.apiId, 1, "apiId", "id", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.minOccurances, 2, "min", IPortable.FieldPlacement.AsAttribute, 1);
		serializer.put(this.maxOccurances, 3, "max", IPortable.FieldPlacement.AsAttribute, 1);
	}
	
}
