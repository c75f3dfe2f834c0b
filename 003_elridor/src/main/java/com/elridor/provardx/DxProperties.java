/*
 * Holds run settings that DxCommandExecuter reads from the first command-line argument with a
 * default Gson, so each JSON key must equal a field name exactly, spellings such as
 * exculdeCallable and pluginOutputlevel included. DxLoggingService uses provarHome for the log
 * location, and DxCompiler uses projectPath to find src, bin and lib. The other values are exposed
 * through plain getters and setters.
 */
package com.elridor.provardx;

import com.elridor.testrunner.ant.PlanFeature;
import com.elridor.testrunner.ant.TestEnvironments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DxProperties {
	/**
	 * Base folder for the provardx log file; it must be set before DxLoggingService configures a
	 * logger.
	 */
	private String provarHome;
	/**
	 * Test project root; DxCompiler reads src, writes bin and collects jars from lib beneath it.
	 */
	private String projectPath;
	private String resultsPath;
	private String resultsPathDisposition;
	private String testOutputLevel;
	private String pluginOutputlevel;
	private String smtpPath;
	/**
	 * The JSON key must use this exact spelling, or the flag stays false.
	 */
	private boolean exculdeCallable;
	private boolean lightningMode;
	private boolean stopOnError;
	private String connectionRefreshType;
	private Map<String,String> metadata;
	private Map<String,String> environment;
	private Email email;
	private List<String> testCase;
	private List<String> testPlan;
	private List<Map<String,String>> connectionOverride;
	private String connectionName;
	private String testprojectSecrets;
	private List<TestEnvironments> environmentsSecrets;
	private List<PlanFeature> testplanFeatures;
	
	/**
	 * Gson builds the object with this no-argument constructor, so a key missing from the JSON
	 * leaves its collection empty instead of null; omitted booleans stay false, and omitted
	 * strings and email stay null.
	 */
	public DxProperties(){
		this.metadata = new HashMap<String,String>();
		this.environment = new HashMap<String,String>();
		this.testCase = new ArrayList<String>();
		this.testPlan = new ArrayList<String>();
		this.connectionOverride = new ArrayList<Map<String,String>>();
		this.environmentsSecrets = new ArrayList<TestEnvironments>();
		this.testplanFeatures = new ArrayList<PlanFeature>();
	}
	
	public String getProvarHome() {
		return provarHome;
	}
	public void setProvarHome(String provarHome) {
		this.provarHome = provarHome;
	}
	public String getProjectPath() {
		return projectPath;
	}
	public void setProjectPath(String projectPath) {
		this.projectPath = projectPath;
	}
	public String getResultsPath() {
		return resultsPath;
	}
	public void setResultsPath(String resultsPath) {
		this.resultsPath = resultsPath;
	}
	public String getResultsPathDisposition() {
		return resultsPathDisposition;
	}
	public void setResultsPathDisposition(String resultsPathDisposition) {
		this.resultsPathDisposition = resultsPathDisposition;
	}
	public String getPluginOutputlevel() {
		return pluginOutputlevel;
	}
	public void setPluginOutputlevel(String pluginOutputlevel) {
		this.pluginOutputlevel = pluginOutputlevel;
	}
	public String getTestOutputLevel() {
		return testOutputLevel;
	}
	public void setTestOutputLevel(String testOutputLevel) {
		this.testOutputLevel = testOutputLevel;
	}

	public boolean isExculdeCallable() {
		return exculdeCallable;
	}

	public void setExculdeCallable(boolean exculdeCallable) {
		this.exculdeCallable = exculdeCallable;
	}

	public boolean isStopOnError() {
		return stopOnError;
	}

	public void setStopOnError(boolean stopOnError) {
		this.stopOnError = stopOnError;
	}

	/**
	 * Getters return the stored collection itself, so changes made by a caller are seen by every
	 * later reader.
	 */
	public Map<String,String> getMetadata() {
		return metadata;
	}

	/**
	 * Setters store the reference they are given, null included, without copying.
	 */
	public void setMetadata(Map<String,String> metadata) {
		this.metadata = metadata;
	}

	public Map<String, String> getEnvironment() {
		return environment;
	}

	public void setEnvironment(Map<String, String> environment) {
		this.environment = environment;
	}

	public Email getEmail() {
		return email;
	}

	public void setEmail(Email email) {
		this.email = email;
	}

	public List<String> getTestCase() {
		return testCase;
	}

	public void setTestCase(List<String> testCase) {
		this.testCase = testCase;
	}

	public List<String> getTestPlan() {
		return testPlan;
	}

	public void setTestPlan(List<String> testPlan) {
		this.testPlan = testPlan;
	}

	public List<Map<String, String>> getConnectionOverride() {
		return connectionOverride;
	}

	public void setConnectionOverride(List<Map<String, String>> connectionOverride) {
		this.connectionOverride = connectionOverride;
	}

	public boolean isLightningMode() {
		return lightningMode;
	}

	public void setLightningMode(boolean lightningMode) {
		this.lightningMode = lightningMode;
	}

	public String getConnectionRefreshType() {
		return connectionRefreshType;
	}

	public void setConnectionRefreshType(String connectionRefreshType) {
		this.connectionRefreshType = connectionRefreshType;
	}

	public String getConnectionName() {
		return connectionName;
	}

	public void setConnectionName(String connectionName) {
		this.connectionName = connectionName;
	}

	public String getTestprojectSecrets() {
		return testprojectSecrets;
	}

	public void setTestprojectSecrets(String testprojectSecrets) {
		this.testprojectSecrets = testprojectSecrets;
	}

	public List<TestEnvironments> getEnvironmentsSecrets() {
		return environmentsSecrets;
	}

	public void setEnvironmentsSecrets(List<TestEnvironments> environmentsSecrets) {
		this.environmentsSecrets = environmentsSecrets;
	}

	public List<PlanFeature> getTestplanFeatures() {
		return testplanFeatures;
	}

	public void setTestplanFeatures(List<PlanFeature> testplanFeatures) {
		this.testplanFeatures = testplanFeatures;
	}

	public String getSmtpPath() {
		return smtpPath;
	}

	public void setSmtpPath(String smtpPath) {
		this.smtpPath = smtpPath;
	}

}
