/*
 * Checks that XmlContentType.INSTANCE can turn a sample XML resource from the test classpath into
 * a non-null value. Before each test, setUp builds a Logger that prints to the console and a stub
 * ITestExecutionContext that hands that logger out, so anything the parser logs through the
 * context appears on standard output. The test passes the stub and a resource stream to
 * parseContent and asserts only on the result. Apart from the logger, the update sequence and the
 * run mode, every context method returns null, zero or false or does nothing. The parse therefore
 * gets no connections, variables, artifacts, screen mappings or fetched URLs from the context.
 */
package com.elridor.core.content.xml;

import com.elridor.core.model.base.api.FailureBehaviour;
import com.elridor.core.model.base.api.IBrowserToolingManager;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionState;
import com.elridor.core.model.base.api.IEffectiveTestVariableProvider;
import com.elridor.core.model.base.api.IManagedResource;
import com.elridor.core.model.base.api.INetworkSettingsProvider;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IProvarValueAdapter;
import com.elridor.core.model.base.api.IResourceUrlProvider;
import com.elridor.core.model.base.api.IRuntimeConnection;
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
import com.elridor.core.model.ui.api.IUiLocatorResolution;
import com.elridor.core.model.ui.api.IUiLocatorResolutionContext;
import com.elridor.core.model.ui.api.IUiScreenMapping;
import com.elridor.core.model.ui.api.IUiScreenMappingManager;
import com.elridor.core.support.api.IMessageSupport;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.RunMode;

import java.beans.PropertyChangeListener;
import java.io.InputStream;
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
	 * Context handed to the parser; setUp replaces it with a fresh anonymous stub before every
	 * test method.
	 */
	ITestExecutionContext tec;
	/**
	 * getTestLogger reads this field when it is called, so it returns whatever logger setUp last
	 * assigned.
	 */
	Logger testLogger;
	
	@Before
	public void setUp() {
		// Logger's constructor is protected, so an anonymous subclass is needed; the null resource
		// bundle name means messages are never localised.
		testLogger = new Logger("Logger", null) {
			// Overriding log(LogRecord) also covers the level helpers such as info or warning,
			// because they build a LogRecord and pass it here once their level check passes.
			@Override
			public void log(LogRecord record) {
				// getMessage returns the raw message text, so placeholders such as {0} print
				// unsubstituted, and no handlers or formatters are involved.
				System.out.println(record.getLevel() + ": " + record.getMessage());
			}
		};
		// Anonymous implementation of the whole interface, kept inert so the test exercises
		// parsing alone.
		tec = new ITestExecutionContext() {
			@Override
			public String getProjectPath() {
				return null;
			}
			
			@Override
			public String registerManagedResource(IManagedResource managedResource) {
				return null;
			}
			
			@Override
			public List<String> getManagedResources() {
				return null;
			}
			
			@Override
			public void closeManagedResource(ITestExecutionContext testExecutionContext, String managedResourceId) {
			}
			
			@Override
			public IConnectionDetails getConnectionDetails(String forConnectionName) {
				return null;
			}
			
			@Override
			public IConnectionDetails getConnectionDetails(String forConnectionName, boolean withTransientProperties) {
				return null;
			}
			
			@Override
			public String writeTestArtifactLine(String relativePath, String data, boolean append) {
				return null;
			}
			
			@Override
			public void updateConnectionState(int runId, IConnectionState connectionState) {
			}
			
			@Override
			public String toString(Object value, int maxLength) {
				return null;
			}
			
			@Override
			public String toString(Object value) {
				return null;
			}
			
			@Override
			public void setValue(String name, Object value, ValueScope scope) {
			}
			
			@Override
			public void setChildParameter(String name, Object value) {
			}
			
			@Override
			public List<String> readTestArtifactLines(String relativePath) {
				return null;
			}
			
			@Override
			public Object getValue(String name, Object defaultValue) {
				return null;
			}
			
			// The one stub that returns a live object, and the route by which the parser's log
			// output reaches the console.
			@Override
			public Logger getTestLogger() {
				return testLogger;
			}
			
			@Override
			public int getRunId() {
				return 0;
			}
			
			@Override
			public IMessageSupport getMessageSupport() {
				return null;
			}
			
			// Fixed nonzero value, unlike getRunId, getParentLogRecordSequenceNumber and the
			// timeout getters, which all return 0.
			@Override
			public int getCurrentUpdateSeq() {
				return 123;
			}
			
			@Override
			public ClassLoader getClassLoader() {
				return null;
			}
			
			// No bytes are fetched here, so the XML can only come from the stream passed to
			// parseContent.
			@Override
			public byte[] fetchUrlContents(String url) throws TestError {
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
			public IConnectionState createConnectionState(IConnectionDetails connectionDetails, String title,
					String msgTitle, IConnectionState.ConnectionStatus connectionStatus, String statusString,
					IConnectionState.Counter[] counters, String[] customCounterNames) {
				return null;
			}
			
			@Override
			public IManagedResource getManagedResource(String managedResourceId) {
				return null;
			}
			
			@Override
			public void doUiOperation(String operation, String targetUrl, String data,
					Map<String, Object> additionalArguments) {
			}
			
			@Override
			public IUiScreenMapping getScreenMapping(String resourcesRelativePath) {
				return null;
			}
			
			@Override
			public <T extends IRuntimeConnection> T getRuntimeConnection(String connectionName, boolean failIfNotFound,
					boolean searchParentScopes) {
				return null;
			}
			
			@Override
			public IUiScreenMappingManager getUiScreenMappingManager() {
				return null;
			}

			@Override
			public Object getIConnectionDetailsProvider() {
				return null;
			}
			
			@Override
			public String getTestProjectName() {
				return null;
			}
			
			@Override
			public String getTestProjectPath() {
				return null;
			}
			
			@Override
			public Object getIUiScreenMappingManager() {
				return null;
			}
			
			@Override
			public String getTestProjectCachePath() {
				return null;
			}
			
			@Override
			public void writeTestArtifact(TestArtifactType type, String mimeContentType, String name, String title,
					long timestamp, byte[] data) {
			}
			
			@Override
			public FailureBehaviour getFailureBehaviour() {
				return null;
			}
			
			@Override
			public IParameter getParameterDetails(String forParameterName) {
				return null;
			}
			
			@Override
			public Object applyRowLocator(IValue rowLocator, Object toValue, boolean trace, boolean normaliseStrings,
					boolean stopAfterFirstMatch, IProvarValueAdapter... valueAdapters) {
				return null;
			}
			
			@Override
			public Object applyRowLocator(int alreadyTestedRowCount, IValue rowLocator, Object toValue, boolean trace,
					boolean normaliseStrings, boolean stopAfterFirstMatch, IProvarValueAdapter... valueAdapters) {
				return null;
			}
			
			@Override
			public String getChromeExecutablePath() {
				return null;
			}
			
			// Reports expression support as unavailable.
			@Override
			public boolean isExpressionSupportAvailable() {
				return false;
			}
			
			@Override
			public boolean isErrorsEncountered() {
				return false;
			}
			
			@Override
			public void errorEncountered() {
			}
			
			@Override
			public String getCoreBundlePath() {
				return null;
			}
			
			@Override
			public String getSeleniumLibPath() {
				return null;
			}
			
			@Override
			public void referenceManagedResource(IManagedResource managedResource) {
			}
			
			@Override
			public void releaseManagedResource(IManagedResource managedResource) {
			}
			
			// Returns a real enum constant rather than null, reporting an ordinary run.
			@Override
			public RunMode getRunMode() {
				return RunMode.Run;
			}
			
			@Override
			public void openParentLogRecord(long parentLogRecordSequenceNumber) {
			}
			
			@Override
			public void closeParentLogRecord(long parentLogRecordSequenceNumber) {
			}
			
			@Override
			public long getParentLogRecordSequenceNumber() {
				return 0;
			}
			
			@Override
			public Object doUrlOperation(IUrlTargetValue urlTarget, String operation,
					Map<String, Object> additionalArguments) {
				return null;
			}
			
			@Override
			public boolean isTestCaseSuccessful() {
				return false;
			}
			
			@Override
			public IValue resolveValue(IValue argument) throws ValueResolutionFailure, InterruptedException {
				return null;
			}
			
			@Override
			public ISelectedBrowserConfiguration getSelectedBrowserConfiguration() {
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
			
			@Override
			public long getPageLoadTimeoutMs() {
				return 0;
			}
			
			@Override
			public long getScriptTimeoutMs() {
				return 0;
			}
			
			@Override
			public long getDefaultWaitTimeoutMs() {
				return 0;
			}
			
			@Override
			public IUiLocatorResolution resolveLocator(IUiLocatorResolutionContext locatorResolutionContext,
					IConnectionDetails connectionDetails, IUiTargetValue target, IUiLocatorValue locator,
					String operation, Map<String, IValue> apiArguments, Map<String, Object> additionalArguments) {
				return null;
			}
			
			@Override
			public Object getTestExecutionMutex() {
				return null;
			}
			
			@Override
			public IEffectiveTestVariableProvider getTestVariableProvider() {
				return null;
			}
			
			@Override
			public Map<String, String> getRunTimeConfigurationProperties() {
				return null;
			}
			
			@Override
			public String getTableMappingExtensionPath() {
				return null;
			}
			
			@Override
			public String getSelectedTestCycleFolderPath() throws Exception {
				return null;
			}
			
			@Override
			public Set<String> getAvailableChromeProfiles() {
				return null;
			}
			
			@Override
			public Object doConnectionOperation(IRuntimeConnection runtimeConnection, String connectionName,
					String operation, Map<String, Object> additionalArguments) {
				return null;
			}
			
			@Override
			public ILockManager getLockManager() {
				return null;
			}
			
			@Override
			public void addConnectionRefreshPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
			}
			
			@Override
			public void removeConnectionRefreshPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
			}
			
			@Override
			public IResourceUrlProvider getResourceUrlProvider() {
				return null;
			}
			
			@Override
			public IConnectionDetails getConnectionDetails(String forConnectionName, String testEnvName) {
				return null;
			}
			@Override
			public ISelectedBrowserConfiguration getWebBrowserConfiguration(String browserProviderName,
					String browserProviderDeviceName, String browserApplicationName)
			{
				return null;
			}
			@Override
			public IBrowserToolingManager getBrowserToolingManager() {
				return null;
			}

			@Override
			public INetworkSettingsProvider getNetworkSettingsProvider(String targetUrl) {
				return null;
			}
		};
	}

	/**
	 * Runs the bundled sample through the shared INSTANCE with the stub context; the result's
	 * structure is not inspected, only that one was produced.
	 */
	@Test
	public void test() {
		// ClassLoader resource names resolve from the classpath root and take no leading slash; if
		// the file is missing, getResourceAsStream returns null and that null is passed on
		// unchanged.
		InputStream is = getClass().getClassLoader().getResourceAsStream("XmlContentType/sample.xml");
		// The stub context supplies only the console logger; the stream is the sole source of the
		// XML text.
		IValue result = XmlContentType.INSTANCE.parseContent(tec, is);
		// junit.framework.Assert is the JUnit 3 assertion class, used here alongside the JUnit 4
		// @Before and @Test annotations.
		Assert.assertNotNull(result);
	}

}
