package com.elridor.core.model.test.java.testplan;

import org.apache.commons.lang3.StringUtils;

public enum TestPlanStandardSettings {

	/**
	 * The configured mechanism for Test Case Worker Threads for a Plan Item to
	 * create and manage Web Browsers.
	 * <p/>
	 * Examples:-
	 * <ul>
	 * <li>Local</li>
	 * <li>SauceLabs</li>
	 * <li>BrowserStack</li>
	 * </ul>
	 */
	BROWSER_PROVIDER("browserProvider"),

	/**
	 * The Test Environment selected for the Plan Item to be run in. This setting
	 * references a Test Environment from the Model.
	 * <p/>
	 * Example: - 'PROD', 'SCRATCH'
	 */
	TEST_ENVIRONMENT("testEnvironment"),

	/**
	 * The default Web Browser associated with a Plan Item determining the
	 * synchronized WebBrowserType in the Model and Test Case Worker Threads. Valid
	 * values are constrained by the WebBrowserType enum.
	 * <p/>
	 * Examples:-
	 * <ul>
	 * <li>chrome</li>
	 * <li>fireFox</li>
	 * <li>safari</li>
	 * <li>edge</li>
	 * </ul>
	 */
	WEB_BROWSER("webBrowser");

	private String settingName;

	TestPlanStandardSettings(String settingName) {
		this.settingName = settingName;
	}

	public String getSettingName(){
		return this.settingName;
	}

	/**
	 * This is an instance method, so it needs some constant to call it on. Matching ignores case:
	 * "webbrowser" returns WEB_BROWSER. Empty or unknown names return null.
	 */
	public TestPlanStandardSettings valueOfSettingName(String settingName){
		if(StringUtils.isEmpty(settingName)) {
			return null;
		}
		for(TestPlanStandardSettings setting : TestPlanStandardSettings.values()) {
			if(setting.getSettingName().equalsIgnoreCase(settingName)) {
				return setting;
			}
		}
		return null;
	}
}
