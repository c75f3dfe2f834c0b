package com.elridor.core.model.base.api;

/**
 * An IVersionRequirement specifies some form of minimum requirement on an
 * IVersion. The form of the requirement is determined by the version requirement
 * qualifiers, comprising EXACT, SAME_OR_LATER and ANY.
 */
public interface IVersionRequirement {
	
	/**
	 * ANY accepts every version; EXACT needs equality; SAME_OR_LATER needs compareTo at or above
	 * the required one.
	 */
	public static enum RequiredVersionQualifier {
		
		ANY,
		EXACT,
		SAME_OR_LATER
		
	};
	
	IVersion getRequiredVersion();
	
	/**
	 * Retrieve the version requirement qualifiers that determine the form of version
	 * requirement that the required version imposes, i.e. EXACT, SAME_OR_LATER.
	 * 
	 * @return The requirement qualifiers as RequiredVersionQualifier values.
	 */
	RequiredVersionQualifier[] getRequiredVersionQualifiers();

}
