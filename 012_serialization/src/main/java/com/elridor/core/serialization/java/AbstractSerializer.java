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
	 * Read by portables that leave their secrets, or their test-execution state, out of the
	 * output. Off unless a subclass sets them.
	 */
	protected boolean excludeSecrets;
	protected boolean excludeTestExecutionStateParams;
	
	/**
	 * Only the reference is kept, so classes registered on the registry later are also seen by
	 * this serializer.
	 */
	public AbstractSerializer(IPortableClassRegistry portableClassRegistry) {
		this.portableClassRegistry = portableClassRegistry;
	}

	@Override
	public boolean isExcludeSecrets() {
		return excludeSecrets;
	}

	@Override
	public boolean isExcludeTestExecutionStateParams() {
		return excludeTestExecutionStateParams;
	}
}
