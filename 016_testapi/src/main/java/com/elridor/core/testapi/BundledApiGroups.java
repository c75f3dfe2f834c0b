/*
 * String labels for grouping the bundled APIs, general categories first and then platform groups;
 * DESIGN_REPORTING_BDD holds just "Design".
 */
package com.elridor.core.testapi;

public class BundledApiGroups{
	public static final String GENERAL = "General";
	public static final String ASSERTIONS = "Assertions";
	public static final String CONTROL = "Control";
	public static final String DESIGN_REPORTING_BDD = "Design";
	public static final String DATA = "Data";
	public static final String UTILITY = "Utility";
	public static final String UI = "UI";
	
	public static final String SALESFORCE = "Salesforce";
	public static final String SERVICEMAX = "ServiceMax";
}
