package com.elridor.core.serialization.java;

import com.elridor.core.serialization.api.IPortableClassRegistry;
import com.elridor.core.serialization.api.IPortableSerializer;

/**
 * Abstract class to support {@link IPortableSerializer} interface for both
 * binary and XML serializers.
 */
public abstract class AbstractSerializer implements IPortableSerializer {

	/**
	 * The registry for class <> tag <> id mapping.
	 */
	protected IPortableClassRegistry portableClassRegistry;
	
	/**
	 * Only the reference is kept, so classes registered on the registry later are also seen by
	 * this serializer.
	 */
	public AbstractSerializer(IPortableClassRegistry portableClassRegistry) {
		this.portableClassRegistry = portableClassRegistry;
	}

	/**
	 * Read by portables that leave their secrets, or their test-execution state, out of the
	 * output. No serializer is asked to, so both are off.
	 */
	@Override
	public boolean isExcludeSecrets() {
		return false;
	}

	@Override
	public boolean isExcludeTestExecutionStateParams() {
		return false;
	}
}
