// Stand-in for the commercial licence library (com.license4j), which no registry serves. It
// stands for a licence server that always refuses: no licence is ever valid or activated.
package com.license4j;

/**
 * The periodic re-check of a floating licence, given the licence it checks. As the stand-in
 * server never grants a seat, nothing schedules it.
 */
public abstract class FloatingLicenseCheckTimerHandler implements Runnable {

	private License license;

	public License getLicense() {
		return license;
	}

	void setLicense(License license) {
		this.license = license;
	}
}
