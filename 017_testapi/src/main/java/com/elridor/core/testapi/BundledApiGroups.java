/*
 * Holds fixed group label strings such as "Design & Reporting" and "Read / Write" that other code
 * can share instead of repeating the literals.
 */
package com.elridor.core.testapi;

public class BundledApiGroups {

	public static final String GENERAL = "General";
	public static final String ASSERTIONS = "Assertions";
	public static final String CONTROL = "Control";
	/**
	 * Constant names need not match their values; REPORTING holds "Design & Reporting" and IO
	 * holds "Read / Write".
	 */
	public static final String REPORTING = "Design & Reporting";
	public static final String DATABASE = "Database";
	public static final String IO = "Read / Write";
	public static final String MESSAGING = "Messaging";
	public static final String STRING_APIS = "String APIs";
	public static final String UI = "UI Testing";
	public static final String WEB = "Web";
	public static final String LIST = "List";
	public static final String BDD = "BDD";

}
