/*
 * Reports each finished test plan instance to Zephyr once for every connection that has an enabled
 * Zephyr reporting feature on the execution item or any of its ancestors. For each connection,
 * reportExecution resolves the client, project, version, cycle, optional folder and the Zephyr
 * test linked to the instance's first test case, in that order. It then creates an execution,
 * attaches a generated PDF report and updates the execution's step results. Client and lookup
 * results are cached per connection id in ConnectionCache for the provider's lifetime, so later
 * instances reuse them. Failures are turned into MessageWrapperException and logged per
 * connection, so one failing connection does not stop the others.
 */
package com.elridor.integration.zephyr;

import com.elridor.core.model.base.api.IAssociation;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.exceptions.MessageWrapperException;
import com.elridor.core.model.base.java.BaseModelFactory;
import com.elridor.core.model.base.java.BaseModelSupport;
import com.elridor.core.model.test.api.IApiCall;
import com.elridor.core.model.test.api.ITestCase;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.model.test.api.ITestStep;
import com.elridor.core.model.test.api.testplan.ITestPlanFeature;
import com.elridor.core.model.test.java.testplan.TestPlanFeatureImpl;
import com.elridor.core.model.test.java.testplan.TestPlanFeatureType;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.LoggingSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.integration.core.api.IntegrationSupport;
import com.elridor.integration.zephyr.model.Cycle;
import com.elridor.integration.zephyr.model.Execution;
import com.elridor.integration.zephyr.model.ExecutionStatus;
import com.elridor.integration.zephyr.model.Folder;
import com.elridor.integration.zephyr.model.Issue;
import com.elridor.integration.zephyr.model.Project;
import com.elridor.integration.zephyr.model.StepResult;
import com.elridor.integration.zephyr.model.Teststep;
import com.elridor.integration.zephyr.model.Version;
import com.elridor.testrunner.api.IExecutionItem;
import com.elridor.testrunner.api.IExecutionItemLogEntry;
import com.elridor.testrunner.api.ITestPlanFeatureProvider;
import com.elridor.testrunner.exporters.PdfExporter;
import com.elridor.testrunner.exporters.TagReportingOptions;
import com.elridor.testrunner.exporters.TestCaseReportingOptions;
import com.elridor.testrunner.java.IExecutionItemVisitor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps state across callbacks in connectionCache. Only testPlanInstanceRunCompleted does any
 * work; the other three lifecycle callbacks are empty.
 */
public class ZephyrTestPlanFeatureProvider implements ITestPlanFeatureProvider {

	private static final boolean TRACE_TIMINGS = false;
	
	private static final String ZEPHYR_TEST_PLAN_RELEASE_ENVIRONMENT_VARIABLE_NAME = "ZephyrTestPlanRelease";
	/**
	 * Read once when the class loads. firstNotNull prefers the system property, so it wins over an
	 * environment variable of the same name. resolveSetting uses it to replace the configured
	 * Version name.
	 */
	private static final String ZEPHYR_TEST_PLAN_RELEASE_ENVIRONMENT_VARIABLE_VALUE = StringSupport.firstNotNull(
		System.getProperty(ZEPHYR_TEST_PLAN_RELEASE_ENVIRONMENT_VARIABLE_NAME),
		System.getenv(ZEPHYR_TEST_PLAN_RELEASE_ENVIRONMENT_VARIABLE_NAME));
	
	/**
	 * Maps a connection id string to its cached client and lookups. Entries are created on first
	 * use and never removed, so projects, versions, cycles and folders fetched for one instance
	 * are reused by later instances handled by this provider.
	 */
	private Map<String, ConnectionCache> connectionCache = new HashMap<String, ConnectionCache>();


	@Override
	public void testPlanRunStarting(
			ITestExecutionContext testExecutionContext,
			IExecutionItem executionItem) {
		// Do nothing
	}

	@Override
	public void testPlanInstanceRunStarting(
			ITestExecutionContext testExecutionContext,
			IExecutionItem executionItem) {
		// Do nothing
	}

	@Override
	public void testPlanInstanceRunCompleted(
			ITestExecutionContext testExecutionContext,
			IExecutionItem executionItem) {
		// Reporting is done per instance, after the instance has run, so the failure and skip
		// counts read later are final.
		reportExecution(testExecutionContext, executionItem);
	}

	@Override
	public void testPlanRunCompleted(
			ITestExecutionContext testExecutionContext,
			IExecutionItem executionItem) {
		// Do nothing
	}

	/**
	 * For each connection id, runs the whole reporting sequence inside one try. A
	 * MessageWrapperException thrown at any stage ends only that connection's report, and the loop
	 * moves on to the next connection.
	 */
	private void reportExecution(ITestExecutionContext testExecutionContext,
			IExecutionItem executionItem) {
		
		// Features are grouped by connection id, so several features for the same connection
		// produce a single execution, with their settings merged by findSetting.
		Map<String, List<ITestPlanFeature>> zephyrFeatures = getApplicableFeatures(executionItem);

		
		for(Map.Entry<String, List<ITestPlanFeature>> entry: zephyrFeatures.entrySet()) {
			String connectionId = entry.getKey();
			List<ITestPlanFeature> testPlanFeatures = entry.getValue();
			
			long startUtc = System.currentTimeMillis();

			// Both start in "not reached yet" states, so the catch block can tell how far the
			// sequence got. A logRecordId of -1 means no log record exists yet.
			ConnectionCache cache = null;
			long logRecordId = -1;
			try {
				// Must come first. The following call fills cache.connectionDetails and
				// cache.zephyrClient, which every later step dereferences. Its return value is not
				// needed here.
				cache = getConnectionCache(connectionId);

				getZephyrClient(testExecutionContext, cache, connectionId);
				
				logRecordId = LoggingSupport.info(testExecutionContext, null,
						new StringBuilder("Reporting Test Execution to Zephyr." +
							"  Zephyr Connection: ").append(cache.connectionDetails.getName()).append(" ... ").toString());
				
				// Takes the first child of the instance item as the test case. The cast assumes
				// that child's test item is an ITestCase.
				IExecutionItem testCaseExecutionItem = CollectionSupport.first(executionItem.getChildItems());
				ITestCase testCase = (ITestCase)testCaseExecutionItem.getTestItem();
				// Finds the Zephyr test linked to this test case for this specific connection. Its
				// entity key is later used to fetch the issue.
				IAssociation association = testCase.getAssociation("ZEPHYR.TEST", cache.connectionDetails.getId(), null);
				if (association == null) {
					throw new MessageWrapperException(
							new StringBuilder("No Zephyr Test is associated with the Test Case." +
								"  Test Case: ").append(testCase.getName())
							.toString());
				}
				
				// Called only for its side effect of filling cache.zephyrProject. Cycle and folder
				// creation read the project id from it.
				getZephyrProject(testExecutionContext, cache);
				// The order matters. The cycle lookup is scoped by the version, and the folder
				// lookup by both the version and the cycle. A missing version or cycle throws
				// before anything is created in Zephyr.
				Version zephyrVersion = getZephyrVersion(testExecutionContext, cache, testPlanFeatures);
				Cycle zephyrCycle = getZephyrCycle(testExecutionContext, cache, testPlanFeatures, zephyrVersion);
				Folder zephyrFolder = getZephyrFolder(testExecutionContext, cache, testPlanFeatures, zephyrVersion, zephyrCycle);
				Issue zephyrIssue = getZephyrIssue(testExecutionContext, cache, association);

				Execution zephyrExecution = createZephyrExecution(testExecutionContext, cache,
									executionItem, zephyrVersion, zephyrCycle, zephyrFolder, zephyrIssue);

				// Runs before step results. A failed export or upload throws, so step results are
				// then not updated for this connection.
				attachPdfExecutionReport(testExecutionContext, cache, testCaseExecutionItem, testCase, zephyrIssue, zephyrExecution);

				// createStepResults logs its own Zephyr errors and does not throw. Because of
				// that, the success message below is written even when some step updates failed.
				createStepResults(testExecutionContext, cache, testCaseExecutionItem, testCase, zephyrIssue, zephyrExecution);
				
				LoggingSupport.update(testExecutionContext, logRecordId,
						new StringBuilder("Test Execution successfully reported against Zephyr." +
							"  Connection: ").append(cache.connectionDetails.getName()).append("").toString());
				
			} catch(MessageWrapperException ex) {
				// Names the connection when its details were loaded, and otherwise falls back to
				// the raw id. For example, if the details lookup failed, the message shows the id
				// string.
				String message = new StringBuilder("Failed to report Test Execution against Zephyr." +
					"  Connection: ").append(cache == null ? connectionId : cache.connectionDetails == null ? connectionId : cache.connectionDetails.getName()).append("")
					.append(", cause: ").append(MessageSupport.getExceptionClassesAndMessages(ex)).toString();
				
				// Rewrites the pending "Reporting ..." record when one was created; otherwise the
				// failure goes to the test logger as a warning.
				if (logRecordId >= 0) {
					LoggingSupport.update(testExecutionContext, logRecordId, message);
				} else {
					testExecutionContext.getTestLogger().warning(message);
				}
			}
		}
	}

	/**
	 * Walks from the given item up through every parent. It collects REPORTING features named
	 * ZEPHYR.CLOUD or ZEPHYR.SERVER that are enabled and have a connection id. The nearest item's
	 * features come first in each list. For example, if an instance has feature A and its parent
	 * plan has feature B on the same connection, the list is [A, B], so A's settings win in
	 * findSetting.
	 */
	private Map<String, List<ITestPlanFeature>> getApplicableFeatures(IExecutionItem executionItem) {
		Map<String, List<ITestPlanFeature>> result = new HashMap<String, List<ITestPlanFeature>>();
		
		while (executionItem != null) {
			
			for (ITestPlanFeature testPlanFeature: CollectionSupport.safeIterable(executionItem.getTestPlanFeatures())) {
				if ((testPlanFeature.getPlanFeatureType() == TestPlanFeatureType.REPORTING) && 
						(("ZEPHYR.CLOUD".equals(testPlanFeature.getName())) ||
						("ZEPHYR.SERVER".equals(testPlanFeature.getName())))) {
					
					if ((testPlanFeature.getConnectionId() != null) && (testPlanFeature.isEnabled())) {
						List<ITestPlanFeature> connectionFeatureList = result.get(testPlanFeature.getConnectionId().asString());
						if (connectionFeatureList == null) {
							connectionFeatureList = new ArrayList<ITestPlanFeature>();
							result.put(testPlanFeature.getConnectionId().asString(), connectionFeatureList);
						}
						connectionFeatureList.add(testPlanFeature);
					}
				}
			}
		
			executionItem = executionItem.getParent();
		}
		
		return result;
	}
	
	/**
	 * Creates and stores an empty cache on first request. Its fields are filled lazily by the
	 * getZephyr* methods.
	 */
	private ConnectionCache getConnectionCache(String connectionId) {
		ConnectionCache cache = connectionCache.get(connectionId);
		if (cache == null) {
			cache = new ConnectionCache();
			connectionCache.put(connectionId, cache);
		}
		return cache;
	}
	
	/**
	 * Builds the client only when none is cached. If the connection details are missing, it throws
	 * before a client is stored, so the next instance retries the lookup.
	 */
	private ZephyrClientImpl getZephyrClient(ITestExecutionContext testExecutionContext, ConnectionCache cache, String connectionId)
			throws MessageWrapperException {
		
		if (cache.zephyrClient == null) {
			cache.connectionDetails = testExecutionContext.getConnectionDetails(BaseModelFactory.makeIdentifier(connectionId), false);
			if (cache.connectionDetails == null) {
				throw new MessageWrapperException(
						new StringBuilder("Connection details not found for Zephyr reporting." +
								"  Connection ID: ").append(connectionId)
								.toString());
			}
			cache.zephyrUrl = ZephyrSupport.getZephyrUrl(cache.connectionDetails);
			cache.zephyrClient = new ZephyrClientImpl(testExecutionContext, cache.zephyrUrl);
		}
		
		return cache.zephyrClient;
	}
	
	/**
	 * Fetched once per connection. If the fetch fails, the field stays null and the next instance
	 * tries again.
	 */
	private Project getZephyrProject(ITestExecutionContext testExecutionContext, ConnectionCache cache)
			throws MessageWrapperException {
		if (cache.zephyrProject == null) {
			try {
				long startUtc = System.currentTimeMillis();
				
				cache.zephyrProject = cache.zephyrClient.getProject();
			} catch (ZephyrConnectionException e) {
				throw new MessageWrapperException(new StringBuilder("Failed to get Project from Zephyr." +
					"  Cause: ").append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
			}
		}
		
		return cache.zephyrProject;
	}

	/**
	 * Fetches the version list once per connection and returns the first version whose name equals
	 * the resolved Version setting. When no setting exists the name is null. Any mismatch throws,
	 * naming the requested version.
	 */
	private Version getZephyrVersion(ITestExecutionContext testExecutionContext, ConnectionCache cache, List<ITestPlanFeature> testPlanFeatures)
			throws MessageWrapperException {
		
		String versionName = resolveSetting(testExecutionContext, testPlanFeatures, ZephyrProperty.VERSION, null);
		
		Version zephyrVersion = null;
		try {
			if (cache.zephyrVersions == null) {
				long startUtc = System.currentTimeMillis();
				
				cache.zephyrVersions = cache.zephyrClient.getVersions();
			}
			for (Version version: cache.zephyrVersions) {
				if (StringSupport.equals(versionName, version.getName())) {
					zephyrVersion = version;
					break;
				}
			}
		} catch (ZephyrConnectionException e) {
			throw new MessageWrapperException(new StringBuilder("Failed to get Versions from Zephyr." +
				"  Cause: ").append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
		}

		if (zephyrVersion == null) {
			throw new MessageWrapperException(
					new StringBuilder("Requested Version not found in Zephyr." +
							"  Version: ").append(versionName)
						.toString());
		}
		
		return zephyrVersion;
	}

	/**
	 * Cycles are cached per version id. When no cycle has the requested name, it creates one only
	 * if the Create Missing Cycles setting resolves to true; otherwise it throws.
	 */
	private Cycle getZephyrCycle(ITestExecutionContext testExecutionContext, ConnectionCache cache, List<ITestPlanFeature> testPlanFeatures, Version zephyrVersion)
			throws MessageWrapperException {
		
		String cycleName = resolveSetting(testExecutionContext, testPlanFeatures, ZephyrProperty.CYCLE, null);
		
		Cycle zephyrCycle = null;
		// Read outside the try. A null result means the cycles for this version have not been
		// fetched yet.
		List<Cycle> cycles = cache.zephyrCycleMap.get(zephyrVersion.getId());
		try {
			if (cycles == null) {
				long startUtc = System.currentTimeMillis();
				
				cycles = cache.zephyrClient.getCycles(zephyrVersion);
				cache.zephyrCycleMap.put(zephyrVersion.getId(), cycles);
			}
			for (Cycle cycle: cycles) {
				if (StringSupport.equals(cycleName, cycle.getName())) {
					zephyrCycle = cycle;
					break;
				}
			}
		} catch (ZephyrConnectionException e) {
			throw new MessageWrapperException(new StringBuilder("Failed to get Test Cycles from Zephyr." +
				"  Version: ")
				.append(zephyrVersion.getName())
				.append(", cause: ")
				.append(MessageSupport.getExceptionClassesAndMessages(e))
				.toString());
		}

		if (zephyrCycle == null) {
			boolean createIfNotFound = resolveSetting(testExecutionContext, testPlanFeatures, ZephyrProperty.CREATE_MISSING_CYCLES, false);
			if (!createIfNotFound) {
				throw new MessageWrapperException(
						new StringBuilder("Requested Test Cycle not found in Zephyr." +
								"  Version: ")
								.append(zephyrVersion.getName())
								.append(", cycle: ")
								.append(cycleName)
							.toString());
			}
			
			zephyrCycle = new Cycle();
			// Relies on getZephyrProject having already filled cache.zephyrProject.
			// reportExecution guarantees this by calling it first.
			zephyrCycle.setProjectId(cache.zephyrProject.getId());
			zephyrCycle.setVersionId(zephyrVersion.getId());
			zephyrCycle.setName(cycleName);
			zephyrCycle.setDescription("");
			zephyrCycle.setBuild("");
			zephyrCycle.setEnvironment("");
			try {
				zephyrCycle = cache.zephyrClient.createCycle(zephyrCycle);
			} catch (Exception e) {
				throw new MessageWrapperException(new StringBuilder("Failed to create Test Cycle in Zephyr." +
			"  Version: ")
			.append(zephyrVersion.getName())
			.append(", cycle name: ")
			.append(cycleName)
			.append(", cause: ")
			.append(MessageSupport.getExceptionClassesAndMessages(e))
			.toString());
			}
			
			// Appends to the list held in zephyrCycleMap, so later instances on the same version
			// find the new cycle by name without creating it again.
			cycles.add(zephyrCycle);
		}

		return zephyrCycle;
	}

	/**
	 * Folders are optional. With no Folder setting, null is returned and the execution is created
	 * without one. Otherwise folders are cached per cycle id, and a missing one is created only
	 * when Create Missing Folders is true.
	 */
	private Folder getZephyrFolder(ITestExecutionContext testExecutionContext, ConnectionCache cache, List<ITestPlanFeature> testPlanFeatures, Version zephyrVersion, Cycle zephyrCycle)
			throws MessageWrapperException {
		
		String folderName = resolveSetting(testExecutionContext, testPlanFeatures, ZephyrProperty.FOLDER, null);
		if (StringUtils.isEmpty(folderName)) {
			//// Folder is optional, user can enable folders by specifying a folder name.
			return null;		// <<== EXIT POINT
		}
		
		Folder zephyrFolder = null;
		List<Folder> folders = null;
		try {
			folders = cache.zephyrFolderMap.get(zephyrCycle.getId());
			if (folders == null) {
				long startUtc = System.currentTimeMillis();
				
				folders = cache.zephyrClient.getFolders(zephyrVersion, zephyrCycle);
				cache.zephyrFolderMap.put(zephyrCycle.getId(), folders);
			}
			// safeIterable lets a null list from the client behave as an empty one, which leads to
			// the not-found branch.
			for (Folder folder: CollectionSupport.safeIterable(folders)) {
				if (StringSupport.equals(folderName, folder.getName())) {
					zephyrFolder = folder;
					break;
				}
			}
		} catch (ZephyrConnectionException e) {
			throw new MessageWrapperException(new StringBuilder("Failed to get Folders from Zephyr." +
				"  Version: ")
				.append(zephyrVersion.getName())
				.append(", cause: ")
				.append(MessageSupport.getExceptionClassesAndMessages(e))
				.toString());
		}

		if (zephyrFolder == null) {
			boolean createIfNotFound = resolveSetting(testExecutionContext, testPlanFeatures, ZephyrProperty.CREATE_MISSING_FOLDERS, false);
			if (!createIfNotFound) {
				throw new MessageWrapperException(
						new StringBuilder("Requested Folder not found in Zephyr." +
								"  Version: ").append(zephyrVersion.getName()).append(", cycle: ").append(zephyrCycle.getName())
								.append(", folder name: ").append(folderName)
							.toString());
			}
			
			zephyrFolder = new Folder();
			zephyrFolder.setProjectId(cache.zephyrProject.getId());
			zephyrFolder.setVersionId(zephyrVersion.getId());
			zephyrFolder.setCycleId(zephyrCycle.getId());
			zephyrFolder.setName(folderName);
			try {
				zephyrFolder = cache.zephyrClient.createFolder(zephyrFolder);
			} catch(Exception ex) {
				throw new MessageWrapperException(new StringBuilder("Failed to create Folder in Zephyr." +
						"  Version: ").append(zephyrVersion.getName()).append(", cycle: ").append(zephyrCycle.getName())
						.append(", folder name: ").append(folderName)
						.append(", cause: ").append(MessageSupport.getExceptionClassesAndMessages(ex))
						.toString());
			}
			
			//// If the name is not set, then use the one requested.
			if (zephyrFolder != null) {
				// If the created folder comes back without a name, the requested name is stored.
				// Later name lookups in the cached list can then still match it.
				if (StringUtils.isEmpty(zephyrFolder.getName())) {
					zephyrFolder.setName(folderName);
				}
			}
			
			if (folders == null) {
				folders = new ArrayList<Folder>();
			}
			// When the list came from zephyrFolderMap, appending here makes the new folder visible
			// to later lookups on the same cycle.
			folders.add(zephyrFolder);

		}
		
		return zephyrFolder;
	}

	/**
	 * Not cached. The issue is fetched on every call, and its test steps are loaded into it,
	 * because createStepResults reads them from the issue.
	 */
	private Issue getZephyrIssue(ITestExecutionContext testExecutionContext, ConnectionCache cache, IAssociation association)
			throws MessageWrapperException {

		Issue zephyrIssue = null;

		try {
			long startUtc = System.currentTimeMillis();
			zephyrIssue = cache.zephyrClient.getIssue(association.getEntityKey());
			startUtc = System.currentTimeMillis();
			cache.zephyrClient.loadTeststeps(zephyrIssue);
			
		} catch (ZephyrConnectionException e) {
			throw new MessageWrapperException(new StringBuilder("Failed to get Test from Zephyr." +
				"  Issue: ").append(association.getEntityKey()).append(", cause: ")
				.append(MessageSupport.getExceptionClassesAndMessages(e))
				.toString());
		}
		
		if (zephyrIssue == null) {
			throw new MessageWrapperException(
					new StringBuilder("Failed to get Test from Zephyr." +
							"  Key: ").append(association.getEntityKey())
						.toString());
		}

		return zephyrIssue;
	}

	private Execution createZephyrExecution(ITestExecutionContext testExecutionContext,
				ConnectionCache cache, IExecutionItem executionItem,
				Version zephyrVersion, Cycle zephyrCycle, Folder zephyrFolder, Issue zephyrIssue)
			throws MessageWrapperException {
		
		// The status is taken from the instance item, not the test case item, using
		// getExecutionStatus. Only a failure gets the collected error text as its comment; pass
		// and unexecuted get the fixed text.
		int zephyrExecutionStatus = getExecutionStatus(executionItem);
		String comment;
		if (zephyrExecutionStatus == STATUS_FAIL) {
			comment = getFailureComment(executionItem, cache.zephyrUrl);
		} else {
			comment = "Executed via Provar";
		}
		
		Execution zephyrExecution;
		try {
			long startUtc = System.currentTimeMillis();

			zephyrExecution = cache.zephyrClient.createExecution(zephyrVersion, zephyrCycle, zephyrFolder,
																 zephyrIssue, zephyrExecutionStatus, comment);
		} catch (ZephyrConnectionException e) {
			throw new MessageWrapperException(new StringBuilder("Failed to create execution in Zephyr." +
				"  Issue: ").append(zephyrIssue.getKey())
				.append(", cause: ")
				.append(MessageSupport.getExceptionClassesAndMessages(e))
				.toString());
		}

		// Creation may return an execution whose status or comment differs from what was
		// requested. In that case both are set and sent in a second update. For example, if
		// STATUS_FAIL (2) was requested and the response carries status id 1, the update is
		// triggered.
		if ((zephyrExecution.getStatus() == null) ||
				(zephyrExecution.getStatus().getId() != zephyrExecutionStatus) ||
				(!StringSupport.equals(zephyrExecution.getComment(), comment))) {
			try {
				ExecutionStatus executionStatus = zephyrExecution.getStatus();
				if (executionStatus == null) {
					executionStatus = new ExecutionStatus();
					zephyrExecution.setStatus(executionStatus);
				}
				executionStatus.setId(zephyrExecutionStatus);
				zephyrExecution.setComment(comment);
				
				long startUtc = System.currentTimeMillis();

				cache.zephyrClient.updateExecution(zephyrExecution);
			} catch (ZephyrConnectionException e) {
				throw new MessageWrapperException(new StringBuilder("Failed to update execution in Zephyr." +
					"  Issue: ").append(zephyrIssue.getKey())
					.append(", cause: ")
					.append(MessageSupport.getExceptionClassesAndMessages(e))
					.toString());
			}
		}

		return zephyrExecution;
	}

	/**
	 * Exports the test case's execution to a temporary PDF named after the test case, then uploads
	 * it as a "report" attachment on the execution. Any exception is wrapped, and the finally
	 * block deletes the temporary file in every case once it exists.
	 */
	private void attachPdfExecutionReport(ITestExecutionContext testExecutionContext,
			ConnectionCache cache, IExecutionItem executionItem,
			ITestCase testCase, Issue zephyrIssue, Execution zephyrExecution)
			throws MessageWrapperException {
		PdfExporter pdfExporter = new PdfExporter();
		
		File tempFile = null;
		try {
			// File.createTempFile requires a prefix of at least three characters. A shorter test
			// case name throws IllegalArgumentException, which the catch below wraps.
			tempFile = File.createTempFile(testCase.getName(), ".pdf");
			TestCaseReportingOptions testCaseReportingOptions = new TestCaseReportingOptions(true, false, true,
					true, false, true, false, false, true);
			TagReportingOptions slaReportingOptions = new TagReportingOptions(false, null);
			
			// Cut the artifacts path just before its "root" folder
			String artifactPath = executionItem.getArtifactsFolder().getAbsolutePath();
			// Drops "root" and the separator before it, for example "/work/artifacts/root/tc1"
			// becomes "/work/artifacts". The last "root" folder is used. Without "root",
			// lastIndexOf gives -1 and substring throws, which the catch below wraps.
			String rootMarker = File.separator + "root" + File.separator;
			artifactPath = artifactPath.substring(0, (artifactPath + File.separator).lastIndexOf(rootMarker));
			
			// The runtime configuration is taken from the context's screen mapping manager cast to
			// ITestProject. A failed cast is wrapped by the catch like any other export error.
			pdfExporter.exportExecutionItem(((ITestProject) testExecutionContext.getIUiScreenMappingManager()).getRuntimeConfiguration(),
										tempFile.getAbsolutePath(), executionItem, artifactPath,
										testCaseReportingOptions, slaReportingOptions, true, "pdf", null, null, 0);
			long startUtc = System.currentTimeMillis();

			// Runs only after the export returns, so the attachment is the fully written file.
			cache.zephyrClient.createAttachment(zephyrExecution, tempFile, "report");
		} catch(Exception e) {
			throw new MessageWrapperException(new StringBuilder("Failed to attach PDF report to Zephyr execution." +
					"  Issue: ").append(zephyrIssue.getKey())
					.append(", cause: ")
					.append(MessageSupport.getExceptionClassesAndMessages(e))
					.toString());
		} finally {
			if (tempFile != null) {
				tempFile.delete();
			}
		}
	}

	/**
	 * Walks the test case's steps in order and keeps only BDD and design step API calls. Each one
	 * is paired by text with a Zephyr test step, then with that step's result, then with its own
	 * execution item. The result's status and comment are then updated. A
	 * ZephyrConnectionException is logged as severe and stops the remaining steps without failing
	 * the report.
	 */
	private void createStepResults(ITestExecutionContext testExecutionContext, ConnectionCache cache,
			IExecutionItem testCaseExecutionItem, ITestCase testCase,
			Issue zephyrIssue, Execution zephyrExecution) {

		Logger testLogger = testExecutionContext.getTestLogger();
		
		try {
			List<Teststep> testSteps = zephyrIssue.getTeststeps();
			
			long startUtc = System.currentTimeMillis();
			
			// Step results are fetched once per execution and then matched in memory for every
			// step.
			List<StepResult> stepResults = cache.zephyrClient.getStepResults(zephyrExecution);

			// Records Zephyr step ids already paired, so repeated step texts map to successive
			// Zephyr steps. For example, two "Login" steps pair with the first and second Zephyr
			// "Login" steps, in that order.
			List<String> alreadyMatchedZephyrTeststepIds = new ArrayList<String>();

			for (ITestStep testStep: testCase.getTestSteps()) {
				if (!IntegrationSupport.isBddOrDesignStepApiCall(testStep)) {
					continue;
				}
				
				IApiCall provarTestStep = (IApiCall)testStep;
				
				String stepName;
				boolean isBddStep;
				// BDD steps match on their description with the BDD verb prepended. Design steps
				// match on their name argument.
				if (IntegrationSupport.isBddApiCall(testStep)) {
					stepName = IntegrationSupport.getArgumentValueAsExpressionString(provarTestStep, "description");
					stepName = IntegrationSupport.prependBddVerb(provarTestStep.getApiRegistryId(), stepName);
					isBddStep = true;
				} else {
					stepName = IntegrationSupport.getArgumentValueAsExpressionString(provarTestStep, "name");
					isBddStep = false;
				}
				
				Teststep matchedTeststep = findMatchingTeststep(stepName, testSteps, alreadyMatchedZephyrTeststepIds);

				if (matchedTeststep == null) {
					if (isBddStep) {
						testLogger.warning(
							new StringBuilder("No match found for BDD Step: ").append(stepName).toString());
					} else {
						testLogger.warning(
								new StringBuilder("No match found for Design Step: ").append(stepName).toString());
					}
				} else {
					StepResult stepResult = findStepResult(stepResults, matchedTeststep);

					if (stepResult == null) {
						if (isBddStep) {
							testLogger.warning(
								new StringBuilder("No matching Step Result found for BDD Step: ").append(stepName).toString());
						} else {
							testLogger.warning(
									new StringBuilder("No matching Step Result found for Design Step: ").append(stepName).toString());
						}
					} else {
						// Searches only the direct children of the test case item. If the step has
						// no execution item, it is skipped with a warning and its result is left
						// unchanged.
						IExecutionItem designStepExecutionItem = findTestStepExecutionItem(testCaseExecutionItem, provarTestStep);
						if (designStepExecutionItem == null) {
							testLogger.warning(
									new StringBuilder("No execution found for Step: ").append(stepName).toString());
							continue;
						}

						int teststepExecutionStatus = getExecutionStatus(designStepExecutionItem);
						stepResult.getStatus().setId(teststepExecutionStatus);
						
						String comment;
						if (teststepExecutionStatus == STATUS_FAIL) {
							
							comment = getFailureComment(designStepExecutionItem, cache.zephyrUrl);

						} else {

							// For non-failing steps the comment comes from actual-result log
							// entries. It is null when the step logged none.
							comment = getActualResults(designStepExecutionItem);
						}
						stepResult.setComment(comment);

						startUtc = System.currentTimeMillis();

						cache.zephyrClient.updateStepResult(stepResult);
					}
				}
			}
		} catch (ZephyrConnectionException e) {
			testLogger.severe(new StringBuilder("Error updating step results.")
				.append("  Cause: ")
				.append(MessageSupport.getExceptionClassesAndMessages(e))
				.toString());
		}
	}

	
	/**
	 * Collects the messages of every Error log entry on the item and its descendants, one per
	 * line. The visitor returns true so child items are visited as well.
	 */
	private String getFailureComment(IExecutionItem executionItem, ZephyrUrl zephyrUrl) {
		final StringBuilder builder = new StringBuilder();
		
		IExecutionItemVisitor visitor = new IExecutionItemVisitor() {
            @Override
			public boolean visit(IExecutionItem executionItem) {
                
            	for (IExecutionItemLogEntry logEntry : CollectionSupport.safeIterable(executionItem.getLogEntries())) {

                    if (logEntry.getLogLevel() == IExecutionItemLogEntry.LogLevel.Error) {
                        if (builder.length() > 0) {
                            builder.append('\n');
                        }
                        builder.append(logEntry.getMessage());
                    }
                }

                return true;
            }
        };

        executionItem.accept(visitor);

        // The collected text is adapted to the connection type before it is sent.
        return getProcessedFailureComment(zephyrUrl, builder);
	}
	
	/**
	 * An empty builder yields a placeholder text. For server URLs, each line break is replaced
	 * by a literal backslash followed by n. For cloud
	 * URLs, text over 750 characters is cut to 736 and "...(truncated)" (14 characters) is added,
	 * giving exactly 750.
	 */
	private String getProcessedFailureComment(ZephyrUrl zephyrUrl, StringBuilder builder) {
        if (builder.length() == 0) {
            return "Failure message not available for Test Case";
        }

        String processedComment = builder.toString();
        
        if (ZephyrSupport.isZephyrServer(zephyrUrl)) {
        	// The regex maps both "\r\n" and "\n" to the two characters backslash and n. The
        	// replacement string needs four backslashes because both Java and replaceAll treat the
        	// backslash as an escape.
        	processedComment = processedComment.replaceAll("\r?\n", "\\\\n");
        }
        if (ZephyrSupport.isZephyrCloud(zephyrUrl)) {
            if (processedComment.length() > 750) {
                processedComment = new StringBuilder(processedComment.substring(0, 736)).append("...(truncated)").toString();
            }
        }
        return processedComment;
	}
	
	/**
	 * Gathers the log messages of actual-result steps anywhere under the step, one per line,
	 * without descending into those steps. Returns null rather than an empty string when nothing
	 * was collected.
	 */
	private String getActualResults(IExecutionItem designStepExecutionItem) {
		final StringBuilder builder = new StringBuilder();
		
		IExecutionItemVisitor visitor = new IExecutionItemVisitor() {
            @Override
			public boolean visit(IExecutionItem executionItem) {
                
            	if (!isActualResultStep(executionItem)) {
            		
            		// Not an Actual Result, keep hunting ...
					return true;
	            }

				// Actual Result, so collect its log entries.
	            
            	for (IExecutionItemLogEntry logEntry : CollectionSupport.safeIterable(executionItem.getLogEntries())) {

                    if (builder.length() > 0) {
                        builder.append('\n');
                    }
                    builder.append(logEntry.getMessage());
                }

                // No need to interrogate any child items, exit this branch but
            	//  keep hunting for other actual results.
            	return false;
            }
        };

        designStepExecutionItem.accept(visitor);
        return builder.length() == 0 ? null : builder.toString();
	}
	
	/**
	 * True only for an API call whose registry id equals the actual-result API id. Any other test
	 * item type is rejected before the cast.
	 */
	private boolean isActualResultStep(IExecutionItem executionItem) {
		if (!(executionItem.getTestItem() instanceof IApiCall)) {
			return false;
		}
		
		IApiCall apiCall = (IApiCall)executionItem.getTestItem();

		return (apiCall.getApiRegistryId().equals(IntegrationSupport.ACTUALRESULT_TESTAPIID));
	}

	/**
	 * Returns the first result whose step id equals the Zephyr step's id, or null when the list is
	 * null or has no match.
	 */
	private StepResult findStepResult(List<StepResult> stepResults, Teststep matchedTeststep) {
		for (StepResult stepResult: CollectionSupport.safeIterable(stepResults)) {
			if (StringSupport.equals(stepResult.getStepId(), matchedTeststep.getId())) {
				return stepResult;
			}
		}
		return null;
	}

	/**
	 * Failures take precedence over skips. For example, 1 failure and 3 skips give STATUS_FAIL; 0
	 * failures and 1 skip give STATUS_UNEXECUTED; otherwise STATUS_PASS.
	 */
	private int getExecutionStatus(IExecutionItem executionItem) {
		if (executionItem.getFailureCount() > 0) {
			return STATUS_FAIL;
		}
		if (executionItem.getSkippedCount() > 0) {
			return STATUS_UNEXECUTED;
		}
		return STATUS_PASS;
	}

	/**
	 * Looks only one level below the test case item, and only at API call items. Returns the first
	 * one whose test item id matches the design step.
	 */
	private IExecutionItem findTestStepExecutionItem(IExecutionItem testCaseExecutionItem, IApiCall designStep) {
		for (IExecutionItem executionItem: CollectionSupport.safeIterable(testCaseExecutionItem.getChildItems())) {
			if (executionItem.getTestItem() instanceof IApiCall) {
				if (executionItem.getTestItem().getTestItemId() == designStep.getTestItemId()) {
					return executionItem;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first Zephyr step not yet used whose step text equals the name, and records its
	 * id so it cannot be matched again.
	 */
	private Teststep findMatchingTeststep(String designStepName, List<Teststep> testSteps, List<String> alreadyMatchedZephyrTeststepIds) {
		for (Teststep teststep: CollectionSupport.safeIterable(testSteps)) {
			if (alreadyMatchedZephyrTeststepIds.contains(teststep.getId())) {
				continue;
			}
				
			if (StringSupport.equals(designStepName, teststep.getStep())) {
				alreadyMatchedZephyrTeststepIds.add(teststep.getId());
				return teststep;
			}
		}
		return null;
	}

	
	/**
	 * Returns the default when no feature has the setting. The ZephyrTestPlanRelease override
	 * applies to Version only when a Version setting is present. Otherwise the stored value is
	 * resolved through the execution context and converted to a string. Any resolution error is
	 * wrapped with the property label.
	 */
	private String resolveSetting(ITestExecutionContext testExecutionContext,
											List<ITestPlanFeature> testPlanFeatures,
											ZephyrProperty property, String defaultValue)
				throws MessageWrapperException {
		
		INamedValue settingNv = findSetting(testPlanFeatures, property);

		if ((settingNv == null) || (settingNv.getValue() == null)) {
			return defaultValue;
		}

		// The ZephyrTestPlanRelease system property or environment variable overrides the Version setting
		if(property.equals(ZephyrProperty.VERSION) && !StringUtils.isEmpty(ZEPHYR_TEST_PLAN_RELEASE_ENVIRONMENT_VARIABLE_VALUE)) {
			return ZEPHYR_TEST_PLAN_RELEASE_ENVIRONMENT_VARIABLE_VALUE;
		}
		
		try {
			IValue resolvedValue = testExecutionContext.resolveValue(settingNv.getValue());
			return BaseModelSupport.getStringValue(resolvedValue);
		} catch (Exception e) {
			throw new MessageWrapperException(new StringBuilder("Failed to resolve the ").append(property.getLabel())
					.append(" value for Zephyr.").append("  Cause: ")
					.append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
		}
	}
	
	/**
	 * Boolean counterpart used for the create-missing flags. The default is returned when the
	 * setting is absent, and getBooleanValue also receives it for values it cannot read as a
	 * boolean.
	 */
	private boolean resolveSetting(ITestExecutionContext testExecutionContext,
								List<ITestPlanFeature> testPlanFeatures,
								ZephyrProperty property, boolean defaultValue)
						throws MessageWrapperException {

		INamedValue settingNv = findSetting(testPlanFeatures, property);
		
		if ((settingNv == null) || (settingNv.getValue() == null)) {
			return defaultValue;
		}
		
		try {
			IValue resolvedValue = testExecutionContext.resolveValue(settingNv.getValue());
			return BaseModelSupport.getBooleanValue(resolvedValue, defaultValue);
		} catch (Exception e) {
			throw new MessageWrapperException(new StringBuilder("Failed to resolve the ").append(property.getLabel())
					.append(" value for Zephyr.").append("  Cause: ")
					.append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
		}
	}

	/**
	 * Scans the features in list order and returns the first named value with a non-null value.
	 * Because getApplicableFeatures lists the nearest item's features first, the closest
	 * configuration wins.
	 */
	private INamedValue findSetting(List<ITestPlanFeature> testPlanFeatures, ZephyrProperty property) {
		for(ITestPlanFeature testPlanFeature: testPlanFeatures) {
			INamedValueListValue settings = testPlanFeature.getSettings();
			if (settings == null) {
				continue;
			}
			
			INamedValue settingNv = settings.getNamedValue(property.getName());
			if (settingNv == null) {
				continue;
			}
			if (settingNv.getValue() == null) {
				continue;
			}
			return settingNv;
		}

		return null;
	}
	
	/**
	 * Status ids are sent to Zephyr as-is and compared against the returned status id in
	 * createZephyrExecution.
	 */
	private static final int STATUS_UNEXECUTED = -1;
	private static final int STATUS_PASS = 1;
	private static final int STATUS_FAIL = 2;


	/**
	 * Per-connection state. The fields are filled lazily, in the order reportExecution calls the
	 * getters, so the client and project are set before the cycle and folder maps are used.
	 */
	private class ConnectionCache {
		
		private IConnectionDetails connectionDetails;
		private ZephyrUrl zephyrUrl;
		private ZephyrClientImpl zephyrClient;
		
		private Project zephyrProject;
		private List<Version> zephyrVersions;
		/**
		 * Cycles are keyed by version id and folders by cycle id. A cached list is replaced only
		 * by its first fetch and is later extended with created items.
		 */
		private Map<Integer, List<Cycle>> zephyrCycleMap = new HashMap<Integer, List<Cycle>>();
		private Map<String, List<Folder>> zephyrFolderMap = new HashMap<String, List<Folder>>();
	}

	/**
	 * Advertises a single REPORTING feature named ZEPHYR.CLOUD. getApplicableFeatures also accepts
	 * ZEPHYR.SERVER features when it collects them.
	 */
	@Override
	public ArrayList<ITestPlanFeature> getSupportedFeatures() {
		ArrayList<ITestPlanFeature> supportedFeatures = new ArrayList<ITestPlanFeature>(); 
		ITestPlanFeature feature = new TestPlanFeatureImpl("ZEPHYR.CLOUD", TestPlanFeatureType.REPORTING);
		supportedFeatures.add(feature);
		return supportedFeatures;	
	}
}
