// Stand-in for the commercial licence library (com.license4j), which no registry serves. It
// stands for a licence server that always refuses: no licence is ever valid or activated.
package com.license4j;

import java.util.Collections;
import java.util.Map;

/**
 * The signed and unsigned features of a licence. A refused licence grants none.
 */
public class LicenseText {

	private final Map<String, String> signedFeatures;
	private final Map<String, String> unsignedFeatures;

	private LicenseText(Map<String, String> signedFeatures, Map<String, String> unsignedFeatures) {
		this.signedFeatures = signedFeatures;
		this.unsignedFeatures = unsignedFeatures;
	}

	static LicenseText none() {
		return new LicenseText(Collections.<String, String>emptyMap(), Collections.<String, String>emptyMap());
	}

	public String getCustomSignedFeature(String name) {
		return signedFeatures.get(name);
	}

	public String getCustomUnsignedFeature(String name) {
		return unsignedFeatures.get(name);
	}
}
