/*
 * Identifies a test API within a test execution container by holding only the two identifiers. It
 * can be built from the objects or from their ids, or filled by deserialization, and it reads and
 * writes both ids under fixed ids 1 and 2. Equality and hashing use both ids, so equal pairs work
 * as the same key in hash-based collections.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.testexecution.common.api.ITestApiReference;
import com.elridor.core.testexecution.common.api.ITestExecutionContainer;

public class TestApiReferenceImpl implements ITestApiReference, IPortable {
	public static final String PORTABLE_TAG = "apiRef";
	
	private IIdentifier testApiId;
	private IIdentifier testExecutionContainerId;

	/** No-argument constructor for deserialisation. */
	public TestApiReferenceImpl() {
	}
	
	/**
	 * Keeps only the ids, so the reference does not hold on to the container or API objects.
	 */
	public TestApiReferenceImpl(final ITestExecutionContainer forTec, final ITestApi forApi){
		assert forTec != null;
		assert forApi != null;
		this.testExecutionContainerId = forTec.getId();
		this.testApiId = forApi.getId();
	}
	
	public TestApiReferenceImpl(final IIdentifier forTecId, final IIdentifier forApiId){
		assert forTecId != null;
		assert forApiId != null;
		this.testExecutionContainerId = forTecId;
		this.testApiId = forApiId;
	}
	
	@Override
	public IIdentifier getTestApiId() {
		return testApiId;
	}

	@Override
	public IIdentifier getTestExecutionContainerId() {
		return testExecutionContainerId;
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		// A missing value is read as null; ids and names must match toPortable.
		this.testApiId = (IIdentifier) serializer.getPortable(1, "apiId", "id", FieldPlacement.AsAttribute, null);
		this.testExecutionContainerId = (IIdentifier) serializer.getPortable(2, "containerId", "id", FieldPlacement.AsAttribute, null);
		
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		serializer.put(this.testApiId, 1, "apiId", FieldPlacement.AsAttribute, null);
		serializer.put(this.testExecutionContainerId, 2, "containerId", FieldPlacement.AsAttribute, null);
	}

	@Override
	public String toString() {
		return "TestApiReferenceImpl{" +
				"testApiId=" + testApiId +
				", testExecutionContainerId=" + testExecutionContainerId +
				'}';
	}

	@Override
	public int hashCode() {
		// Combines both hashes as 31 * (31 + apiHash) + containerHash, with 0 for a null id; for
		// example, hashes 2 and 3 give 31 * 33 + 3 = 1026.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((testApiId == null) ? 0 : testApiId.hashCode());
		result = prime * result + ((testExecutionContainerId == null) ? 0 : testExecutionContainerId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so an instance of a subclass never equals an instance of
		// this class; a null id matches only a null id.
		if (getClass() != obj.getClass())
			return false;
		TestApiReferenceImpl other = (TestApiReferenceImpl) obj;
		if (testApiId == null) {
			if (other.testApiId != null)
				return false;
		} else if (!testApiId.equals(other.testApiId))
			return false;
		if (testExecutionContainerId == null) {
			if (other.testExecutionContainerId != null)
				return false;
		} else if (!testExecutionContainerId.equals(other.testExecutionContainerId))
			return false;
		return true;
	}

}
