/*
 * Runs one JUnit 4 check that the XML content type turns a sample XML resource into a non-null
 * value. Before each test, setUp builds a Logger that prints to the console and an anonymous
 * ITestExecutionContext stub that hands out that logger. The test then opens the resource from the
 * classpath and passes both the stub and the stream to XmlContentType.INSTANCE.parseContent.
 * Almost every stub method is a no-op or returns null, zero or false. Any context service the
 * parser asks for, other than the logger, the run mode and the update sequence, therefore comes
 * back empty.
 */
package com.elridor.core.content.xml;

import com.elridor.core.model.base.api.FailureBehaviour;
import com.elridor.core.model.base.api.IBrowserToolingManager;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionState;
import com.elridor.core.model.base.api.IEffectiveTestVariableProvider;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IManagedResource;
import com.elridor.core.model.base.api.INetworkSettingsProvider;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IProvarValueAdapter;
import com.elridor.core.model.base.api.IResourceUrlProvider;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.base.api.ISecretsPasswordProvider;
import com.elridor.core.model.base.api.ISelectedBrowserConfiguration;
import com.elridor.core.model.base.api.IUiLocatorValue;
import com.elridor.core.model.base.api.IUiTargetValue;
import com.elridor.core.model.base.api.IUrlTargetValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.TestArtifactType;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.lockmanager.api.ILockManager;
import com.elridor.core.model.base.logging.TestExecutionState;
import com.elridor.core.model.ui.api.IUiLocatorResolution;
import com.elridor.core.model.ui.api.IUiLocatorResolutionContext;
import com.elridor.core.model.ui.api.IUiScreenMapping;
import com.elridor.core.model.ui.api.IUiScreenMappingManager;
import com.elridor.core.support.api.IMessageSupport;
import com.elridor.core.testapi.IConnectionDetailsProvider;
import com.elridor.core.testapi.ITestArtifactManager;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.RunMode;

import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import junit.framework.Assert;

import org.junit.Before;
import org.junit.Test;

public class XmlContentTypeTest {
	
	/**
	 * Execution context handed to the parser; setUp replaces it before every test method.
	 */
	ITestExecutionContext tec;
	
	/**
	 * The stub's getTestLogger reads this field when it is called rather than capturing it, so
	 * reassigning the field changes what the context returns.
	 */
	Logger testLogger;
	
	@Before
	public void setUp() {
		// Logger that simply echoes each record to standard output
		testLogger = new Logger("Logger", null){
	        // This override never calls super, so records never reach any handler. It prints the
	        // level and the raw, unformatted message, which leaves {0}-style parameters
	        // unsubstituted; a WARNING record with message "bad" prints "WARNING: bad".
	        @Override
	        public void log(LogRecord record) {
	            System.out.println(record.getLevel() + ": " + record.getMessage());
	        }
	    };
	    // Minimal execution context stub: only the test logger, run mode and update sequence carry values
	    tec = new ITestExecutionContext() {
			
			// The artifact bytes are discarded, so nothing is written anywhere.
			@Override
			public void writeTestArtifact(TestArtifactType type, String mimeContentType, String name, String title,
					long timestamp, byte[] data) {
			}
			
			@Override
			public void updateConnectionState(int runId, IConnectionState connectionState) {
			}
			
			@Override
			public void setValue(String name, Object value, ValueScope scope) {
			}
			
			@Override
			public void setChildParameter(String name, Object value) {
			}
			
			@Override
			public void setConnectionDetailProvider(IConnectionDetailsProvider connectionDetailsProvider) {
			}
			
			@Override
			public void setSelectedBrowserConfiguration(ISelectedBrowserConfiguration selectedBrowserConfiguration) {
			}
			
			@Override
			public ISecretsPasswordProvider getSecretsPasswordProvider() {
				return null;
			}
			
			@Override
			public ISelectedBrowserConfiguration getSelectedBrowserConfiguration() {
				return null;
			}
			
			@Override
			public ISelectedBrowserConfiguration getWebBrowserConfiguration(String browserProviderName,
					String browserProviderDeviceName, String browserApplicationName) {
				return null;
			}
			
			@Override
			public String getSelectedTestEnvironmentName() {
				return null;
			}
			
			@Override
			public String getSeleniumLibPath() {
				return null;
			}
			
			@Override
			public IUiScreenMappingManager getUiScreenMappingManager() {
				return null;
			}
			
			@Override
			public String getTestProjectPath() {
				return null;
			}
			
			@Override
			public String getTestProjectName() {
				return null;
			}
			
			@Override
			public TestExecutionState getParentLogRecordState(long parentLogRecordSequenceNumber) {
				return null;
			}
			
			@Override
			public long getParentLogRecordSequenceNumber() {
				return 0;
			}
			
			// getPageLoadTimeoutMs, getDefaultWaitTimeoutMs and getScriptTimeoutMs all return 0,
			// so every timeout read from this context is zero.
			@Override
			public long getPageLoadTimeoutMs() {
				return 0;
			}
			
			@Override
			public String getProjectPath() {
				return null;
			}
			
			@Override
			public IParameter getParameterDetails(String forParameterName) {
				return null;
			}
			
			// The default is ignored: getValue("x", "fallback") yields null rather than
			// "fallback".
			@Override
			public Object getValue(String name, Object defaultValue) {
				return null;
			}
			
			// The logger is the only live object the context hands out; it is the outer testLogger
			// field.
			@Override
			public Logger getTestLogger() {
				return testLogger;
			}
			
			@Override
			public ITestArtifactManager getTestArtifactManager() {
				return null;
			}
			
			// A caller that synchronizes on this mutex would get a NullPointerException, because
			// synchronizing on null throws.
			@Override
			public Object getTestExecutionMutex() {
				return null;
			}
			
			@Override
			public Map<String, String> getRunTimeConfigurationProperties() {
				return null;
			}
			
			// Fixed to RunMode.Run, so code that branches on the run mode always takes the Run
			// branch.
			@Override
			public RunMode getRunMode() {
				return RunMode.Run;
			}
			
			@Override
			public int getRunId() {
				return 0;
			}
			
			@Override
			public IMessageSupport getMessageSupport() {
				return null;
			}
			
			@Override
			public String getCoreBundlePath() {
				return null;
			}
			
			// Returns null even though the test loads its resource through the test class's own
			// class loader; the two are unrelated.
			@Override
			public ClassLoader getClassLoader() {
				return null;
			}
			
			@Override
			public FailureBehaviour getFailureBehaviour() {
				return null;
			}
			
			// Returns null whatever failIfNotFound or searchParentScopes say, so a missing
			// connection is never reported as an error.
			@Override
			public <T extends IRuntimeConnection> T getRuntimeConnection(String connectionName, boolean failIfNotFound,
					boolean searchParentScopes) {
				return null;
			}
			
			@Override
			public IUiScreenMapping getScreenMapping(String resourcesRelativePath) {
				return null;
			}
			
			// Returns null rather than an empty list, so iterating the result directly would throw
			// a NullPointerException.
			@Override
			public List<String> getManagedResources() {
				return null;
			}
			
			@Override
			public long getDefaultWaitTimeoutMs() {
				return 0;
			}
			
			@Override
			public Object getIUiScreenMappingManager() {
				return null;
			}
			
			@Override
			public Object getIConnectionDetailsProvider() {
				return null;
			}
			
			@Override
			public ILockManager getLockManager() {
				return null;
			}
			
			// errorEncountered below records nothing, so this stays false even after an error is
			// signalled.
			@Override
			public boolean isErrorsEncountered() {
				return false;
			}
			
			@Override
			public IEffectiveTestVariableProvider getTestVariableProvider() {
				return null;
			}
			
			@Override
			public IResourceUrlProvider getResourceUrlProvider() {
				return null;
			}
			
			@Override
			public String getTestProjectCachePath() {
				return null;
			}
			
			@Override
			public String getSelectedTestCycleFolderPath() throws Exception {
				return null;
			}
			
			@Override
			public List<String> getCurrentTestCaseErrors() {
				return null;
			}
			
			@Override
			public long getScriptTimeoutMs() {
				return 0;
			}
			
			@Override
			public List<List<String>> getTestRunErrors() {
				return null;
			}
			
			@Override
			public String getTableMappingExtensionPath() {
				return null;
			}
			
			@Override
			public Set<String> getAvailableChromeProfiles() {
				return null;
			}
			
			@Override
			public String getChromeExecutablePath() {
				return null;
			}
			
			@Override
			public String getChromeExtensionPath() {
				return null;
			}
			
			@Override
			public String getChromeExtensionConnectUrl() {
				return null;
			}
			
			// Returns the constant 123 rather than the zero most numeric stubs here return; every
			// call sees the same sequence value.
			@Override
			public int getCurrentUpdateSeq() {
				return 123;
			}
			
			// No id is issued and referencing or releasing does nothing. getManagedResource
			// therefore returns null for any id, including one passed back from here.
			@Override
			public String registerManagedResource(IManagedResource managedResource) {
				return null;
			}
			
			@Override
			public void referenceManagedResource(IManagedResource managedResource) {
			}
			
			@Override
			public void releaseManagedResource(IManagedResource managedResource) {
			}
			
			@Override
			public void addConnectionRefreshPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
			}
			
			@Override
			public void removeConnectionRefreshPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
			}
			
			@Override
			public IManagedResource getManagedResource(String managedResourceId) {
				return null;
			}
			
			@Override
			public void errorEncountered() {
			}
			
			@Override
			public List<String> readTestArtifactLines(String relativePath) {
				return null;
			}
			
			@Override
			public void openParentLogRecord(long parentLogRecordSequenceNumber) {
			}
			
			// Reports false while isErrorsEncountered also reports false; the two are independent
			// constants, not derived from each other.
			@Override
			public boolean isTestCaseSuccessful() {
				return false;
			}
			
			// Reports that expression support is unavailable.
			@Override
			public boolean isExpressionSupportAvailable() {
				return false;
			}
			
			@Override
			public String writeTestArtifactLine(String relativePath, String data, boolean append) {
				return null;
			}
			
			@Override
			public void updateParentLogRecordState(long parentLogRecordSequenceNumber, TestExecutionState testExecutionState) {
			}
			
			@Override
			public IUiLocatorResolution resolveLocator(IUiLocatorResolutionContext locatorResolutionContext,
					IConnectionDetails connectionDetails, IUiTargetValue target, IUiLocatorValue locator, String operation,
					Map<String, IValue> apiArguments, Map<String, Object> additionalArguments) {
				return null;
			}
			
			@Override
			public Object doUrlOperation(IUrlTargetValue urlTarget, String operation, Map<String, Object> additionalArguments) {
				return null;
			}
			
			// Returns null instead of throwing TestError, so this stub cannot simulate a failed
			// URL fetch.
			@Override
			public byte[] fetchUrlContents(String url) throws TestError {
				return null;
			}
			
			@Override
			public void doUiOperation(String operation, String targetUrl, String data,
					Map<String, Object> additionalArguments) {
			}
			
			@Override
			public Object doConnectionOperation(IRuntimeConnection runtimeConnection, String connectionName, String operation,
					Map<String, Object> additionalArguments) {
				return null;
			}
			
			@Override
			public Object doConnectionOperation(String connectionName, boolean isVariableName, String operation,
					Map<String, Object> additionalArguments) {
				return null;
			}
			
			@Override
			public IConnectionState createConnectionState(IConnectionDetails connectionDetails, String title,
					IConnectionState.ConnectionStatus connectionStatus, String statusString,
					IConnectionState.Counter[] counters, String[] customCounterNames) {
				return null;
			}
			
			@Override
			public void closeParentLogRecordState(long parentLogRecordSequenceNumber) {
			}
			
			@Override
			public void closeParentLogRecord(long parentLogRecordSequenceNumber) {
			}
			
			@Override
			public void closeManagedResource(ITestExecutionContext testExecutionContext, String managedResourceId) {
			}
			
			@Override
			public void addTestRunErrors(Collection<String> errors) {
			}
			
			@Override
			public INetworkSettingsProvider getNetworkSettingsProvider(String targetUrl) {
				return null;
			}
			
			@Override
			public IConnectionDetails getConnectionDetails(IIdentifier forConnectionId,
					boolean withTransientProperties) {
				return null;
			}
			
			@Override
			public IConnectionDetails getConnectionDetails(String forConnectionName, String testEnvName) {
				return null;
			}
			
			@Override
			public IConnectionDetails getConnectionDetails(String forConnectionName) {
				return null;
			}
			
			@Override
			public IConnectionDetails getConnectionDetails(String forConnectionName,
					boolean withTransientProperties) {
				return null;
			}
			
			@Override
			public IBrowserToolingManager getBrowserToolingManager() {
				return null;
			}
			
			// Returns null regardless of trace, normaliseStrings, stopAfterFirstMatch or the
			// adapters passed, and the overload with alreadyTestedRowCount does the same.
			@Override
			public Object applyRowLocator(IValue rowLocator, Object toValue, boolean trace,
					boolean normaliseStrings, boolean stopAfterFirstMatch, IProvarValueAdapter... valueAdapters) {
				return null;
			}
			
			// Both toString overloads return null instead of a text form of value, and maxLength
			// is ignored.
			@Override
			public String toString(Object value) {
				return null;
			}
			
			@Override
			public IConnectionState createConnectionState(IConnectionDetails connectionDetails, String title,
					String msgTitle, IConnectionState.ConnectionStatus connectionStatus, String statusString,
					IConnectionState.Counter[] counters, String[] customCounterNames) {
				return null;
			}
			
			@Override
			public String toString(Object value, int maxLength) {
				return null;
			}
			
			@Override
			public Object applyRowLocator(int alreadyTestedRowCount, IValue rowLocator, Object toValue,
					boolean trace, boolean normaliseStrings, boolean stopAfterFirstMatch,
					IProvarValueAdapter... valueAdapters) {
				return null;
			}
			
			// Returns null instead of echoing the argument, so any value resolved through this
			// context comes back null.
			@Override
			public IValue resolveValue(IValue argument) throws ValueResolutionFailure, InterruptedException {
				return null;
			}
		};
		
	}
	
	@Test
	public void test() {
	    // The path is resolved from the classpath root; ClassLoader.getResourceAsStream returns
	    // null when sample.xml is not on the test classpath.
	    InputStream is = getClass().getClassLoader().getResourceAsStream("XmlContentType/sample.xml");
	    // XmlContentType is used through its shared INSTANCE: the stub supplies the context
	    // services and the stream supplies the XML.
	    IValue result = XmlContentType.INSTANCE.parseContent(tec, is );
		// Only checks that a value came back, not its structure or content.
		Assert.assertNotNull(result);
	}
	
}
