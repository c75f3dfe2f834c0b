/*
 * Host-side proxy for a test execution container process that talks to it over a TLS socket bound
 * to the loopback address. Outgoing calls build a binary request tagged with a method ordinal and
 * a request id, write it to the socket and block until the reader thread started in start() hands
 * back the reply with the same id. That thread also serves calls the container starts itself, such
 * as logging, connection and browser lookups, screen mappings, artifacts and browser tooling, and
 * writes each answer back on the same stream. The expected order is getConnectionPort, start,
 * completeConnection, the invoke methods, then exit. Per-run state records how far value and stack
 * changes have been shipped, so each invocation sends only new deltas.
 */
package com.elridor.core.testexecution.controller.java;

import com.elridor.core.connection.api.IImplementsTestItemTransactions;
import com.elridor.core.connection.ssl.SSLUtilities;
import com.elridor.core.model.api.api.IPageControl;
import com.elridor.core.model.api.api.IPageObject;
import com.elridor.core.model.api.api.IPageStrategy;
import com.elridor.core.model.api.api.IPageWaitClass;
import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.api.api.ITestFunction;
import com.elridor.core.model.api.api.ITestFunctionManager;
import com.elridor.core.model.api.api.IWebComponent;
import com.elridor.core.model.base.annotations.Parameter;
import com.elridor.core.model.base.api.FailureBehaviour;
import com.elridor.core.model.base.api.IBrowserToolingManager;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionState;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IManagedResource;
import com.elridor.core.model.base.api.INameAndValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IPortableValueReference;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IPropertyValue;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.ISelectedBrowserConfiguration;
import com.elridor.core.model.base.api.IStackDelta;
import com.elridor.core.model.base.api.ITestExecutionContainerDescriptor;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueManager;
import com.elridor.core.model.base.api.MimeType;
import com.elridor.core.model.base.api.TestArtifactType;
import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.model.base.java.ProvarLogRecord;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.model.base.logging.TestExecutionLoggingLevel;
import com.elridor.core.model.base.logging.TestExecutionState;
import com.elridor.core.model.ui.api.IUiScreenMapping;
import com.elridor.core.model.ui.api.IUiScreenMappingManager;
import com.elridor.core.serialization.api.IBinarySerializer;
import com.elridor.core.serialization.api.IPortable.FieldPlacement;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.serialization.api.PortableSerializerFactory;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.testapi.IConnectionDetailsProvider;
import com.elridor.core.testapi.IConnectionStateUpdater;
import com.elridor.core.testapi.ILoginResult;
import com.elridor.core.testapi.ITestApiExecutionResult;
import com.elridor.core.testapi.ITestArtifact;
import com.elridor.core.testapi.ITestArtifactManager;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.ITestFunctionExecutionResult;
import com.elridor.core.testapi.IWebBrowserConfigurationProvider;
import com.elridor.core.testapi.RunMode;
import com.elridor.core.testapi.TestApiExecutionStatus;
import com.elridor.core.testexecution.common.api.ITestApiReference;
import com.elridor.core.testexecution.common.api.ITestExecutionContainer;
import com.elridor.core.testexecution.common.api.ITestExecutionContainerListener;
import com.elridor.core.testexecution.common.api.ITestExecutionContainerMetadata;
import com.elridor.core.testexecution.common.api.IValueDisposalManager;
import com.elridor.core.testexecution.common.exceptions.RemoteException;
import com.elridor.core.testexecution.common.java.ConsoleTestLogger;
import com.elridor.core.testexecution.common.java.ILocalTestExecutionContainer;
import com.elridor.core.testexecution.common.java.PageControlImpl;
import com.elridor.core.testexecution.common.java.PageObjectImpl;
import com.elridor.core.testexecution.common.java.PageWaitClassImpl;
import com.elridor.core.testexecution.common.java.PropertyValueImpl;
import com.elridor.core.testexecution.common.java.TestApiInvocationResultImpl;
import com.elridor.core.testexecution.common.java.TestExecutionContextImpl;
import com.elridor.core.testexecution.common.java.TestExecutionSupport;
import com.elridor.core.testexecution.common.java.TestFunctionExecutionResultImpl;
import com.elridor.core.testexecution.common.java.ValueManagerImpl;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import org.apache.commons.lang3.StringUtils;
import org.apache.mina.core.buffer.IoBuffer;

/**
 * Two kinds of thread use an instance. Callers of the public request methods each block in
 * sendAndWaitForResponse. The single socket reader thread created in start() both delivers replies
 * and runs the do* handlers for messages the container starts. Handlers run on the reader thread
 * itself, so while one is working no further frame is read, and a handler that blocks holds up
 * every caller waiting for a reply.
 */
public class LocalTestExecutionContainerProxy implements ITestExecutionContainer, ILocalTestExecutionContainer {

    //deploy parameters
    @Parameter
    public List<String> testApiPackages;
    /**
     * The deploy lists declared around here are read only by configure(), which writes each string
     * as its own property entry. A list of three packages therefore becomes three entries under
     * one key, and a null or empty list adds nothing. Changing a list after start() has sent the
     * configuration has no effect on the container.
     */
    @Parameter
    public List<String> testFunctionPackages;
    @Parameter
    public List<String> pageObjectPackages;
    @Parameter
    public List<String> testRunMonitorPackages;
    @Parameter
    public List<String> pageControlPackages;
    @Parameter
    public List<String> pageWaitPackages;
    @Parameter
    public List<String> pageStrategyPackages;
    @Parameter
    public List<String> webComponentPackages;
    @Parameter
    public List<String> connectionHandlerPackages;
    @Parameter
    public List<String> requiredBundle;
    @Parameter
    public List<String> mainBundle;

    /**
     * This path and the other path, browser and mode fields set below are copied into the
     * configure() request only. configure() runs once, inside start(), so a setter called after
     * start() changes the field but sends nothing to the container.
     */
    private String testArtifactsPath;

    @Override
    public void setTestArtifactsPath(String path) {
        this.testArtifactsPath = path;
    }

    private String coreBundlePath;

    @Override
    public void setCoreBundlePath(String path) {
        this.coreBundlePath = path;
    }

    private String testProjectPath;

    @Override
    public void setTestProjectPath(String path) {
        this.testProjectPath = path;
    }

    private String chromeExecutablePath;

    @Override
    public void setChromeExecutablePath(String chromeExecutablePath) {
        this.chromeExecutablePath = chromeExecutablePath;
    }

    private String seleniumLibPath;

    @Override
    public void setSeleniumLibPath(String seleniumLibPath) {
        this.seleniumLibPath = seleniumLibPath;
    }

    /**
     * Written as field 8 of the configure() request exactly as set, or as null when no
     * configuration was supplied before start().
     */
    private ISelectedBrowserConfiguration selectedBrowserConfiguration;

    @Override
    public void setWebBrowserConfiguration(ISelectedBrowserConfiguration selectedBrowserConfiguration) {
        this.selectedBrowserConfiguration = selectedBrowserConfiguration;
    }

    /**
     * A null run mode is written as null rather than as an enum name. Otherwise its name, for
     * example Run, becomes field 9 of the configuration.
     */
    private RunMode runMode;

    @Override
    public void setRunMode(RunMode value) {
        this.runMode = value;
    }

    private String chromeExtensionPath;

    @Override
    public void setChromeExtensionPath(String value) {
        this.chromeExtensionPath = value;
    }

    private String tableMappingExecutionPath;

    @Override
    public void setTableMappingExtensionPath(String value) {
        this.tableMappingExecutionPath = value;
    }

    private String chromeExtensionConnectUrl;

    @Override
    public void setChromeExtensionConnectUrl(String value) {
        this.chromeExtensionConnectUrl = value;
    }

    private String testProjectCachePath;

    @Override
    public void setTestProjectCachePath(String path) {
        this.testProjectCachePath = path;
    }

    /**
     * Each key of this map becomes one property entry in field 23 of the configure() request, in
     * the map's own iteration order. A null or empty map still sends an empty list, not null.
     */
    private Map<String, String> runTimeConfigurationProperties;

    @Override
    public void setRunTimeConfigurationProperties(Map<String, String> runTimeConfigurationProperties) {
        this.runTimeConfigurationProperties = runTimeConfigurationProperties;
    }

    /**
     * Per-run bookkeeping, keyed by run id in runStateMap. An entry is created by the first
     * invokeTestApi, invokeTestFunction or captureFailureArtifacts call for a run. The context
     * stored in it is the one the handlers use when the container later disposes a variable or
     * updates a connection state for that run.
     */
    static class RunState {
        public int runId;
        /**
         * Highest update sequence already shipped to the container for this run. Starting at -1
         * makes the first call ask the value manager for deltas from 0, so the whole history goes
         * once. Later calls ask from lastUpdatedSeq + 1.
         */
        public int lastUpdatedSeq = -1;
        public ITestExecutionContext testExecutionContext;

        public RunState(int runId) {
            this.runId = runId;
        }
    }

    /**
     * Milliseconds that start() lets accept() wait for the container to connect. With the default
     * 60000, a container that never connects produces a SocketTimeoutException, status failed, and
     * a log line reporting 60 seconds.
     */
    @Parameter
    public int connectTimeoutMs = 60000;
    private IIdentifier id;
    /**
     * Set by completeConnection and added, shifted into the top bits, to forwarded log sequence
     * numbers. Log records that arrive before that call are offset by 0.
     */
    private int allocatedId;
    private ITestExecutionContainerDescriptor tecDescriptor;
    private Process tecProcess;
    /**
     * Created lazily by getSSLServerSocket and kept, so the port that getConnectionPort reports is
     * the same socket on which start() later accepts.
     */
    private SSLServerSocket serverSocket;
    private SSLSocket tecSocket;
    /**
     * Every outgoing request and every handler reply is written to this stream. It is null until
     * start() has accepted the connection, and sendAndWaitForResponse returns null without sending
     * while it is null.
     */
    private OutputStream tecOutputStream;
    private Thread readerThread;
    /**
     * Callers currently blocked for a reply, matched by request id. Access is guarded by
     * synchronizing on the list itself. The reader thread removes an entry when its reply arrives,
     * and when the connection ends it wakes every remaining waiter and clears the list.
     */
    private final List<WaitingForResponse<?>> waitingForResponseList = new ArrayList<WaitingForResponse<?>>();
    private Logger tecLogger;
    private Logger testLogger;
    /**
     * Changed only through setStatus, so that listeners hear of every transition: stopped, then
     * starting in the constructor, started in completeConnection, and stopped or failed when the
     * connection ends or cannot be made.
     */
    private Status status = Status.stopped;
    /**
     * A concurrent map because caller threads add entries in the invoke methods while handlers on
     * the reader thread look them up.
     */
    private Map<Integer, RunState> runStateMap = new ConcurrentHashMap<Integer, RunState>();
    /**
     * Copy-on-write list, so listeners added or removed while setStatus is iterating do not
     * disturb that notification loop.
     */
    private List<ITestExecutionContainerListener> listeners = new CopyOnWriteArrayList<ITestExecutionContainerListener>();
    /**
     * Set by exit() on a caller thread and read by the reader thread between frames and at end of
     * stream; volatile makes the write visible there. While it is true, end of stream or an
     * IOException is logged as a normal shutdown and ends with status stopped rather than failed.
     */
    private volatile boolean exiting = false;
    private int debugPort;
    /**
     * These three UI timeouts are set by setUiTimeouts and sent in configure() as fields 20 to 22.
     * Until they are set they stay 0, and 0 is what the container receives.
     */
    private long pageLoadTimeoutMs;
    private long scriptTimeoutMs;
    private long defaultWaitTimeoutMs;

    private IConnectionDetailsProvider connectionDetailsProvider;
    private IWebBrowserConfigurationProvider webBrowserConfigProvider;
    private IUiScreenMappingManager uiScreenMappingManager;
    private ITestArtifactManager testArtifactManager;
    private IValueDisposalManager valueDisposalManager;
    private IBrowserToolingManager browserToolingManager;


    /**
     * The status moves from stopped to starting here. No listener can be registered yet, so this
     * first change notifies nobody.
     */
    public LocalTestExecutionContainerProxy(ITestExecutionContainerDescriptor forDescriptor, Logger tecLogger) {
        this.tecDescriptor = forDescriptor;
        this.tecLogger = tecLogger;
        this.setStatus(Status.starting);
    }

    @Override
    public void setTestLogger(Logger testLogger) {
        this.testLogger = testLogger;
    }

    @Override
    public void setTecLogger(Logger tecLogger) {
        this.tecLogger = tecLogger;
    }

    @Override
    public void setConnectionDetailsProvider(IConnectionDetailsProvider connectionDetailsProvider) {
        this.connectionDetailsProvider = connectionDetailsProvider;
    }

    @Override
    public void setWebBrowserConfigurationProvider(IWebBrowserConfigurationProvider webBrowserConfigProvider) {
        this.webBrowserConfigProvider = webBrowserConfigProvider;
    }

    /**
     * The updater passed in is not kept. Connection states reported by the container are written
     * straight into the run's value manager by doUpdateConnectionState.
     */
    @Override
    public void setConnectionStateUpdater(IConnectionStateUpdater connectionStateUpdater) {
    }

    @Override
    public void setUiScreenMappingManager(IUiScreenMappingManager uiScreenMappingManager) {
        this.uiScreenMappingManager = uiScreenMappingManager;
    }

    @Override
    public void setTestArtifactManager(ITestArtifactManager testArtifactManager) {
        this.testArtifactManager = testArtifactManager;
    }

    public IValueDisposalManager getValueDisposalManager() {
        return this.valueDisposalManager;
    }

    @Override
    public void setValueDisposalManager(IValueDisposalManager valueDisposalManager) {
        this.valueDisposalManager = valueDisposalManager;
    }

    /**
     * Like every request method here, this returns null in several cases: no connection accepted
     * yet, the calling thread interrupted, the reply failing to deserialize, or the connection
     * ending before the reply arrives.
     */
    @Override
    public List<String> getAvailableTestRunMonitors() {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.getAvailableTestRunMonitors.ordinal(),
                10,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        @SuppressWarnings("unchecked")
        List<String> result = sendAndWaitForResponse(serializer);
        return result;
    }

    @Override
    public void setBrowserToolingManager(IBrowserToolingManager browserToolingManager) {
        this.browserToolingManager = browserToolingManager;
    }

    @Override
    public Collection<ITestApi> getAvailableTestApis() {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.getAvailableTestApis.ordinal(),
                10,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        @SuppressWarnings("unchecked")
        Collection<ITestApi> result = sendAndWaitForResponse(serializer);
        return result;
    }

    @Override
    public Collection<ITestFunction> getAvailableTestFunctions() {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.getAvailableTestFunctions.ordinal(),
                10,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        @SuppressWarnings("unchecked")
        Collection<ITestFunction> result = sendAndWaitForResponse(serializer);
        return result;
    }

    /**
     * Each page object returned is stamped with this proxy's id, recording which container
     * supplied it. The cast to PageObjectImpl requires the deserialized objects to be of that
     * class; any other implementation throws ClassCastException to the caller. A null reply is
     * passed through unchanged.
     */
    @Override
    public Collection<IPageObject> getAvailablePageObjects() {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.getAvailablePageObjects.ordinal(),
                10,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        @SuppressWarnings("unchecked")
        Collection<IPageObject> result = sendAndWaitForResponse(serializer);
        if (result != null) {
            for (IPageObject pageObject : result) {
                PageObjectImpl pageObjectImpl = (PageObjectImpl) pageObject;
                pageObjectImpl.setOwningTecId(this.id);
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * Same stamping as for page objects, with the cast requiring PageControlImpl instances in the
     * reply.
     */
    @Override
    public Collection<IPageControl> getAvailablePageControls() {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.getAvailablePageControls.ordinal(),
                10,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        @SuppressWarnings("unchecked")
        Collection<IPageControl> result = sendAndWaitForResponse(serializer);
        if (result != null) {
            for (IPageControl pageControl : result) {
                PageControlImpl pageControlImpl = (PageControlImpl) pageControl;
                pageControlImpl.setOwningTecId(this.id);
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * Same stamping again, here requiring PageWaitClassImpl instances; the variable names reuse
     * the page-control wording but the objects are page waits.
     */
    @Override
    public Collection<IPageWaitClass> getAvailablePageWaits() {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.getAvailablePageWaits.ordinal(),
                10,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        @SuppressWarnings("unchecked")
        Collection<IPageWaitClass> result = sendAndWaitForResponse(serializer);
        if (result != null) {
            for (IPageWaitClass pageControl : result) {
                PageWaitClassImpl pageControlImpl = (PageWaitClassImpl) pageControl;
                pageControlImpl.setOwningTecId(this.id);
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * The strategy interface itself declares setOwningTecId, so no cast to an implementation class
     * is needed here or for web components below.
     */
    @Override
    public Collection<IPageStrategy> getAvailablePageStrategies() {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.getAvailablePageStrategies.ordinal(),
                10,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        @SuppressWarnings("unchecked")
        Collection<IPageStrategy> result = sendAndWaitForResponse(serializer);
        if (result != null) {
            for (IPageStrategy strategy : result) {
                strategy.setOwningTecId(this.id);
            }
            return result;
        } else {
            return result;
        }
    }

    @Override
    public Collection<IWebComponent> getAvailableWebComponents() {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.getAvailableWebComponents.ordinal(),
                10,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        @SuppressWarnings("unchecked")
        Collection<IWebComponent> result = sendAndWaitForResponse(serializer);
        if (result != null) {
            for (IWebComponent webComponent : result) {
                webComponent.setOwningTecId(this.id);
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * Builds and sends the single configuration request, then blocks until the container
     * acknowledges; the reply's content is ignored. Field numbers are fixed: 1 carries all package
     * and bundle entries as one flat property list, 2 to 11 the paths and browser settings, 20 to
     * 22 the UI timeouts, and 23 and 24 the runtime properties and the table mapping path. Numbers
     * 12 to 19 are not used.
     */
    private void configure() {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.configure.ordinal(),
                1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

        // Example: testApiPackages [a, b] and mainBundle [m] give testApiPackage=a and
        // testApiPackage=b early in the list and mainBundle=m at its end. The blocks are always
        // added in the fixed order written here, whatever order the fields were set in.
        List<IPropertyValue<?>> params = new ArrayList<IPropertyValue<?>>();
        if (!CollectionSupport.isNullOrEmpty(testRunMonitorPackages)) {
            for (String testRunMonitorPackage : testRunMonitorPackages) {
                params.add(new PropertyValueImpl("testRunMonitorPackage", testRunMonitorPackage));
            }
        }
        if (!CollectionSupport.isNullOrEmpty(testApiPackages)) {
            for (String testApiPackage : testApiPackages) {
                params.add(new PropertyValueImpl("testApiPackage", testApiPackage));
            }
        }
        if (!CollectionSupport.isNullOrEmpty(testFunctionPackages)) {
            for (String testFunctionPackage : testFunctionPackages) {
                params.add(new PropertyValueImpl("testFunctionPackage", testFunctionPackage));
            }
        }
        if (!CollectionSupport.isNullOrEmpty(pageObjectPackages)) {
            for (String pageObjectPackage : pageObjectPackages) {
                params.add(new PropertyValueImpl("pageObjectPackage", pageObjectPackage));
            }
        }
        if (!CollectionSupport.isNullOrEmpty(pageControlPackages)) {
            for (String pageControlPackage : pageControlPackages) {
                params.add(new PropertyValueImpl("pageControlPackage", pageControlPackage));
            }
        }
        if (!CollectionSupport.isNullOrEmpty(pageWaitPackages)) {
            for (String pageWaitPackage : pageWaitPackages) {
                params.add(new PropertyValueImpl("pageWaitPackage", pageWaitPackage));
            }
        }
        if (!CollectionSupport.isNullOrEmpty(pageStrategyPackages)) {
            for (String strategyPackage : pageStrategyPackages) {
                params.add(new PropertyValueImpl("pageStrategyPackages", strategyPackage));
            }
        }
        if (!CollectionSupport.isNullOrEmpty(webComponentPackages)) {
            for (String webComponentPackage : webComponentPackages) {
                params.add(new PropertyValueImpl("webComponentPackages", webComponentPackage));
            }
        }
        if (!CollectionSupport.isNullOrEmpty(connectionHandlerPackages)) {
            for (String connectionHandlerPackage : connectionHandlerPackages) {
                params.add(new PropertyValueImpl("connectionHandlerPackage", connectionHandlerPackage));
            }
        }
        if (!CollectionSupport.isNullOrEmpty(requiredBundle)) {
            // The loop variable has the same name as the field, so the list being iterated is
            // reached through the this prefix.
            for (String requiredBundle : this.requiredBundle) {
                params.add(new PropertyValueImpl("requiredBundle", requiredBundle));
            }
        }
        if (!CollectionSupport.isNullOrEmpty(mainBundle)) {
            for (String mainBundle : this.mainBundle) {
                params.add(new PropertyValueImpl("mainBundle", mainBundle));
            }
        }
        serializer.put(params,
                1,
                "params",
                FieldPlacement.AsElement,
                null);
        serializer.put(this.coreBundlePath,
                2,
                "coreBundlePath",
                FieldPlacement.AsElement,
                null);
        serializer.put(this.testProjectPath,
                3,
                "testProjectPath",
                FieldPlacement.AsElement,
                null);
        serializer.put(this.testProjectCachePath,
                4,
                "testProjectCachePath",
                FieldPlacement.AsElement,
                null);
        serializer.put(this.testArtifactsPath,
                5,
                "testArtifactsPath",
                FieldPlacement.AsElement,
                null);
        serializer.put(this.chromeExecutablePath,
                6,
                "chromeExecutablePath",
                FieldPlacement.AsElement,
                null);
        serializer.put(this.seleniumLibPath,
                7,
                "seleniumLibPath",
                FieldPlacement.AsElement,
                null);
        serializer.put(this.selectedBrowserConfiguration,
                8,
                "selectedBrowserConfiguration",
                FieldPlacement.AsElement,
                null);
        // The enum is sent by name, so the container receives plain text such as Run, or null when
        // no mode was set.
        serializer.put(this.runMode == null ? null : this.runMode.name(),
                9,
                "runMode",
                FieldPlacement.AsElement,
                RunMode.Run.name());
        serializer.put(this.chromeExtensionPath,
                10,
                "chromeExtensionPath",
                FieldPlacement.AsElement,
                null);
        serializer.put(this.chromeExtensionConnectUrl,
                11,
                "chromeExtensionConnectUrl",
                FieldPlacement.AsElement,
                null);
        serializer.put(this.pageLoadTimeoutMs,
                20,
                "pageLoadTimeoutMs",
                FieldPlacement.AsElement,
                -1);
        serializer.put(this.scriptTimeoutMs,
                21,
                "scriptTimeoutMs",
                FieldPlacement.AsElement,
                -1);
        serializer.put(this.defaultWaitTimeoutMs,
                22,
                "defaultWaitTimeoutMs",
                FieldPlacement.AsElement,
                -1);
        // runTimeConfigurationProperties
        List<IPropertyValue<?>> configParams = new ArrayList<IPropertyValue<?>>();
        // The map is converted into name and value entries, one per key, because the request
        // carries a property list rather than a map.
        if (!CollectionSupport.isNullOrEmpty(runTimeConfigurationProperties)) {
            for (String param : runTimeConfigurationProperties.keySet()) {
                configParams.add(new PropertyValueImpl(param, runTimeConfigurationProperties.get(param)));
            }
        }
        serializer.put(configParams,
                23,
                "runTimeConfigurationProperties",
                FieldPlacement.AsElement,
                null);
        serializer.put(this.tableMappingExecutionPath,
                24,
                "tableMappingExecutionPath",
                FieldPlacement.AsElement,
                null);
        // Goes through the same blocking path as any other request, so start() does not return
        // until the container answers, the connection drops or the thread is interrupted.
        sendAndWaitForResponse(serializer);
    }

    /**
     * Registers the waiter first, then sends and waits while holding the waiter's monitor. The
     * reader thread must take that same monitor to notify, so it cannot signal before this thread
     * is inside wait(), and a fast reply is not lost. The reader sets the result before notifying;
     * it stays null when deserialization fails or the connection ends. The generic return type is
     * unchecked and is whatever the reply's field 1 holds.
     */
    public <T> T sendAndWaitForResponse(IPortableSerializer serializer) {
        WaitingForResponse<T> waitingForResponse = new WaitingForResponse<T>(serializer.getRequestId());
        synchronized (waitingForResponseList) {
            waitingForResponseList.add(waitingForResponse);
        }
        synchronized (waitingForResponse) {
            // tecOutputStream is assigned only in start(), so this branch is taken when a request
            // is made before a connection has been accepted.
            if (this.tecOutputStream == null) {
                this.tecLogger.warning(
                        "Discarding request because the connection is closed.");
                return null;
            }
            // Sending inside the synchronized block is what keeps the reply from being delivered
            // before wait() begins. If the send moved outside, the reader could notify before
            // anyone was waiting and this caller would then wait with nobody left to wake it.
            serializer.send(this.tecOutputStream);
            try {
                // This wait has no timeout. The caller blocks until the reader thread matches the
                // request id or ends, or the thread is interrupted; interruption returns null.
                waitingForResponse.wait();
            } catch (InterruptedException ex) {
                return null;
            }
        }
        // The reader writes the result before entering the waiter's monitor to notify, and wait()
        // reacquires that monitor before returning, so the written value is visible here.
        return waitingForResponse.result;
    }

    /**
     * Waits for the reply to a request identified only by its id, without sending anything; the
     * request itself is produced elsewhere. Matching works as in sendAndWaitForResponse, and the
     * result is null on interruption, on a deserialization failure or when the connection ends.
     */
    public <T> T waitForResponse(int requestId) {
        WaitingForResponse<T> waitingForResponse = new WaitingForResponse<T>(requestId);
        synchronized (waitingForResponseList) {
            waitingForResponseList.add(waitingForResponse);
        }
        synchronized (waitingForResponse) {
            try {
                waitingForResponse.wait();
            } catch (InterruptedException ex) {
                return null;
            }
        }
        return waitingForResponse.result;
    }

    @Override
    public int getAllocatedId() {
        return this.allocatedId;
    }

    @Override
    public IIdentifier getId() {
        return this.id;
    }

    @Override
    public void setId(IIdentifier id) {
        this.id = id;
    }

    /**
     * Each managed-resource operation in this group throws UnsupportedOperationException. Only
     * releaseManagedResource taking a context, level and name, further down, is forwarded to the
     * container.
     */
    @Override
    public String registerManagedResource(IManagedResource managedResource) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void referenceManagedResource(IManagedResource managedResource) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void releaseManagedResource(IManagedResource managedResource) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void closeManagedResource(ITestExecutionContext testExecutionContext, String managedResource) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<String> getManagedResources() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public IManagedResource getManagedResource(String managedResourceId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Process getProcess() {
        return tecProcess;
    }

    /**
     * Runs the connection sequence in a fixed order: accept the container's TLS connection on the
     * lazily created server socket, start the reader thread, then send the configuration and wait
     * for its acknowledgement. Connection failures are not rethrown. They set status failed and
     * are logged, so the outcome shows only in getStatus and the log.
     */
    public void start(Process tecProcess) {
        try {
            this.tecProcess = tecProcess;
            SSLServerSocket serverSocket = this.getSSLServerSocket();
            try {
                // accept() throws SocketTimeoutException once connectTimeoutMs has passed without
                // a connection, and the first catch below handles it.
                serverSocket.setSoTimeout(connectTimeoutMs);
                tecSocket = (SSLSocket) serverSocket.accept();
            } finally {
                // Only one container connects per proxy, so the listening socket is closed once
                // the first accept ends, whether or not it succeeded.
                serverSocket.close();
            }
            // Captured before the reader starts, because handler replies and configure() both
            // write to this stream.
            tecOutputStream = tecSocket.getOutputStream();
            Runnable readerProc = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Holds one frame header: a method id byte, a four-byte request id and a
                        // four-byte body length, nine bytes read in that order.
                        IoBuffer headerBuffer = TestExecutionSupport.allocate(10);
                        java.io.BufferedInputStream bis = new java.io.BufferedInputStream(tecSocket.getInputStream());
                        headerBuffer.position(0);
                        // Only a complete nine-byte header keeps the loop going. readHeader
                        // returns -1 at end of stream, which ends it.
                        int bytesRead = readHeader(bis, headerBuffer.array());
                        while (bytesRead == 9) {
                            // get() returns a signed byte, so an id byte of 200 reads as -56 and
                            // is logged as <unknown>. Only ids 0 to 127 can name a method.
                            int methodId = headerBuffer.get();
                            int requestId = headerBuffer.getInt();
                            int dataLength = headerBuffer.getInt();
                            // The method name is used only in log text. The bounds check keeps an
                            // unknown id from indexing outside the enum's values.
                            String methodName = methodId >= 0 && methodId < ILocalTestExecutionContainer.Methods.values().length
                                    ? ILocalTestExecutionContainer.Methods.values()[methodId].name()
                                    : "<unknown>";
                            if (tecLogger != null) {
                                tecLogger.fine(
                                        new StringBuilder("Got response.  Plugin: ").append(tecDescriptor.getName()).
                                        append(", methodId: ").append(methodId).
                                        append(", methodName: ").append(methodName).
                                        append(", requestId: ").append(requestId).
                                        append(", length: ").append(dataLength).
                                        toString()
                                );
                            }
                            // A negative length, for example -1, cannot be a body size. The
                            // IOException thrown here ends the reader, and the outer catch sets
                            // status failed unless exit() was requested.
                            if (dataLength < 0) {
                                throw new IOException(
                                        new StringBuilder("Invalid data length.  Plugin: ").append(tecDescriptor.getName()).
                                        append(", MethodId: ").append(methodId).
                                        append(", methodName: ").append(methodName).
                                        append(", requestId: ").append(requestId).
                                        append(", length: ").append(dataLength).toString());
                            }
                            // A new buffer is sized to each body. A length of 0 gives an empty
                            // body, and the read loop below is skipped.
                            IoBuffer dataBuffer = TestExecutionSupport.allocate(dataLength);
                            int offset = 0;
                            // read() may return fewer bytes than asked for, so it is repeated
                            // until the body is complete. For example, a 5000-byte body arriving
                            // as 4096 and then 904 leaves offset at 4096 after the first pass and
                            // at 5000 after the second.
                            while (offset < dataLength) {
                                int read = bis.read(dataBuffer.array(), offset, dataLength - offset);
                                if (read < 0) {
                                    throw new IOException(
                                            new StringBuilder("Unexpected EOS state.  Plugin: ").append(tecDescriptor.getName()).
                                            append(", MethodId: ").append(methodId).
                                            append(", methodName: ").append(methodName).
                                            append(", requestId: ").append(requestId).
                                            append(", length: ").append(dataLength).
                                            append(", offset: ").append(offset).toString());
                                }
                                offset += read;
                            }
                            // Errors while handling one frame are caught here, logged, and the
                            // loop goes on to the next frame, so one bad message does not close
                            // the connection. A handler that throws before its send leaves that
                            // container request unanswered.
                            try {
                                // Container-initiated calls are recognised by their ordinal and
                                // answered by the handlers, each of which replies with the same
                                // request id it was given.
                                if (methodId == Methods.log.ordinal()) {
                                    doLog(requestId, dataBuffer);
                                } else if (methodId == Methods.getFile.ordinal()) {
                                    doGetFile(requestId, dataBuffer);
                                } else if (methodId == ILocalTestExecutionContainer.Methods.getConnectionDetails.ordinal()) {
                                    doGetConnectionDetails(requestId, dataBuffer);
                                } else if (methodId == ILocalTestExecutionContainer.Methods.updateConnectionState.ordinal()) {
                                    doUpdateConnectionState(requestId, dataBuffer);
                                } else if (methodId == ILocalTestExecutionContainer.Methods.getUiScreenMapping.ordinal()) {
                                    doGetUiScreenMapping(requestId, dataBuffer);
                                } else if (methodId == ILocalTestExecutionContainer.Methods.getPageObjects.ordinal()) {
                                    doGetPageObjects(requestId, dataBuffer);
                                } else if (methodId == ILocalTestExecutionContainer.Methods.getPageObjectsWithModelBinding.ordinal()) {
                                    doGetPageObjectsWithModelBinding(requestId, dataBuffer);
                                } else if (methodId == ILocalTestExecutionContainer.Methods.getPageObjectsWithScreenBinding.ordinal()) {
                                    doGetPageObjectsWithScreenBinding(requestId, dataBuffer);
                                } else if (methodId == ILocalTestExecutionContainer.Methods.getPageObjectWithId.ordinal()) {
                                    doGetPageObjectWithId(requestId, dataBuffer);
                                } else if (methodId == ILocalTestExecutionContainer.Methods.writeTestArtifact.ordinal()) {
                                    doWriteTestArtifact(requestId, dataBuffer);
                                } else if (methodId == ILocalTestExecutionContainer.Methods.ping.ordinal()) {
                                    doPing(requestId, dataBuffer);
                                } else if (methodId == ILocalTestExecutionContainer.Methods.disposeVariable.ordinal()) {
                                    doDisposeVariable(requestId, dataBuffer);
                                } else if (methodId == ILocalTestExecutionContainer.Methods.getPageControls.ordinal()) {
                                    doGetPageControls(requestId, dataBuffer);
                                } else if (methodId == ILocalTestExecutionContainer.Methods.getPageControlWithId.ordinal()) {
                                    doGetPageControlWithId(requestId, dataBuffer);
                                } else if (methodId == ILocalTestExecutionContainer.Methods.getPageStrategies.ordinal()) {
                                    doGetPageStrategies(requestId, dataBuffer);
                                } else if (methodId == ILocalTestExecutionContainer.Methods.getPageStrategyWithId.ordinal()) {
                                    doGetPageStrategyWithId(requestId, dataBuffer);
                                } else if (methodId == ILocalTestExecutionContainer.Methods.getWebComponents.ordinal()) {
                                    doGetWebComponents(requestId, dataBuffer);
                                } else if (methodId == ILocalTestExecutionContainer.Methods.getWebComponentWithId.ordinal()) {
                                    doGetWebComponentWithId(requestId, dataBuffer);
                                } else if (methodId == ILocalTestExecutionContainer.Methods.getPageWaitWithId.ordinal()) {
                                    doGetPageWaitWithId(requestId, dataBuffer);
                                } else if (methodId == ILocalTestExecutionContainer.Methods.getWebBrowserConfig.ordinal()) {
                                    doGetWebBrowserConfig(requestId, dataBuffer);
                                } else if (methodId == ILocalTestExecutionContainer.Methods.startBrowserToolingSession.ordinal()) {
                                    doStartBrowserToolingSession(requestId, dataBuffer);
                                } else if (methodId == ILocalTestExecutionContainer.Methods.endBrowserToolingSession.ordinal()) {
                                    doEndBrowserToolingSession(requestId, dataBuffer);
                                } else if (methodId == ILocalTestExecutionContainer.Methods.getTestFunctionDetails.ordinal()) {
                                    doGetTestFunctionDetail(requestId, dataBuffer);
                                } else {
                                    // anything else is a response to one of our own requests
                                    synchronized (waitingForResponseList) {
                                        for (WaitingForResponse wfr : waitingForResponseList) {
                                            // Replies are matched on request id alone. A frame
                                            // whose id no waiter has registered is dropped without
                                            // a log entry.
                                            if (wfr.requestId == requestId) {
                                                IBinarySerializer serializerImpl = PortableSerializerFactory.getInstance().getBinarySerializer(
                                                        methodId, requestId, dataBuffer, 0, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
                                                try {
                                                    // The reply body is read as field 1, the same field
                                                    // number every do* handler here uses for its own
                                                    // replies.
                                                    wfr.result = serializerImpl.get(
                                                            1,
                                                            null,
                                                            FieldPlacement.AsElement,
                                                            null);
                                                } catch (Throwable ex) {
                                                    tecLogger.severe(
                                                            new StringBuilder("Error deserializing response.  Plugin: ").append(tecDescriptor.getName()).
                                                            append(", methodId: ").append(methodId).
                                                            append(", requestId: ").append(requestId).
                                                            append(", dataBuffer.length: ").append(dataBuffer.remaining()).
                                                            append(", cause: ").append(MessageSupport.getExceptionClassesAndMessages(ex)).toString());
                                                }
                                                synchronized (wfr) {
                                                    wfr.notifyAll();
                                                }
                                                // Removing from the list being iterated works only
                                                // because the break that follows ends the iteration
                                                // at once. Continuing the loop after the removal
                                                // could throw ConcurrentModificationException.
                                                waitingForResponseList.remove(wfr);
                                                break;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                Logger logger = tecLogger;
                                if (logger != null) {
                                    logger.severe(
                                            new StringBuilder("Exception processing response.  Plugin: ").append(tecDescriptor.getName()).
                                            append(", methodId: ").append(methodId).
                                            append(", methodName: ").append(methodName).
                                            append(", requestId: ").append(requestId).
                                            append(", length: ").append(dataLength).
                                            append(", cause: ").append(MessageSupport.getExceptionClassesAndMessages(ex)).
                                            toString());
                                }
                            }
                            // The exiting flag is checked only between frames, so a frame already
                            // read is still handled after exit() has been called.
                            if (!exiting) {
                                headerBuffer.position(0);
                                bytesRead = readHeader(bis, headerBuffer.array());
                            } else {
                                if (tecLogger != null) {
                                    tecLogger.info("The Plugin Container has shutdown.  Plugin: " + tecDescriptor.getName());
                                }
                                setStatus(Status.stopped);
                                break;
                            }
                        }
                        // Reached when the header loop ends. A negative count means the stream
                        // ended; the status becomes stopped either way, and only the log level
                        // tells a requested exit from an unexpected one.
                        if (bytesRead < 0) {
                            if (exiting) {
                                if (tecLogger != null) {
                                    tecLogger.info("The Plugin Container has shutdown.  Plugin: " + tecDescriptor.getName());
                                }
                                setStatus(Status.stopped);
                            } else {
                                tecLogger.severe("The Plugin Container has shutdown unexpectedly.  Plugin: " + tecDescriptor.getName());
                                setStatus(Status.stopped);
                            }
                        }
                    } catch (IOException ex) {
                        // After exit() any I/O error, including the socket closing under the
                        // reader, is reported as a normal shutdown.
                        if (exiting) {
                            if (tecLogger != null) {
                                tecLogger.info("The Plugin Container has shutdown.  Plugin: " + tecDescriptor.getName());
                            }
                            setStatus(Status.stopped);
                        } else {
                            // Only a SocketException whose message is exactly "Connection reset"
                            // counts as the container going away, with status stopped. Any other
                            // IOException, including the invalid-length and end-of-stream ones
                            // thrown above, sets failed.
                            if (ex instanceof SocketException && "Connection reset".equals(ex.getMessage())) {
                                tecLogger.severe("The Plugin Container has shutdown unexpectedly.  Plugin: " + tecDescriptor.getName());
                                setStatus(Status.stopped);
                            } else {
                                setStatus(Status.failed);
                                String message = "IOException while communicating with Test Plugin Container.  Plugin: " + tecDescriptor.getName()
                                        + "  Message: " + MessageSupport.getExceptionClassesAndMessages(ex);
                                tecLogger.severe(message);
                            }
                        }
                    } finally {
                        // Runs however the reader ends. Closing the socket and then waking and
                        // clearing every registered waiter means no caller stays blocked on a
                        // connection that is gone; each woken caller gets a null result.
                        try {
                            tecSocket.close();
                        } catch (IOException ex) {
                            // nothing more to release
                        }
                        synchronized (waitingForResponseList) {
                            for (WaitingForResponse wfr : waitingForResponseList) {
                                synchronized (wfr) {
                                    wfr.notifyAll();
                                }
                            }
                            waitingForResponseList.clear();
                        }
                    }
                }
            };
            readerThread = new Thread(readerProc);
            // The thread name includes the plugin descriptor's name, so each container's reader
            // can be told apart among several proxies.
            readerThread.setName("TEC " + tecDescriptor.getName() + " socket reader");
            readerThread.start();
            // configure() must follow readerThread.start(). It blocks until the reader delivers
            // the container's reply, so calling it earlier would wait with nothing to wake it.
            configure();
        } catch (java.net.SocketTimeoutException stEx) {
            this.setStatus(Status.failed);
            String message = "Timeout waiting for the remote Plugin Container to connect.  Plugin: " + tecDescriptor.getName()
                    + ", timeout(seconds): " + (connectTimeoutMs / 1000);
            tecLogger.severe(message);
        } catch (IOException ex) {
            this.setStatus(Status.failed);
            String message = "IOException while connecting to Test Plugin Container.  Plugin: " + tecDescriptor.getName()
                    + ", cause: " + MessageSupport.getExceptionClassesAndMessages(ex);
            tecLogger.severe(message);
        }
    }

    /**
     * Creates the server socket on first use, bound to port 0 so the system picks the port at bind
     * time. Calling this before start() yields the port that start() later accepts on.
     */
    public int getConnectionPort() {
        return this.getSSLServerSocket().getLocalPort();
    }

    /**
     * Reads a whole 9-byte frame header. Returns 9, or -1 if the stream ends first.
     */
    private static int readHeader(BufferedInputStream bis, byte[] buffer) throws IOException {
        int total = 0;
        while (total < 9) {
            // A header may arrive in pieces, for example 4 bytes and then 5, and the pieces are
            // added up until 9. A -1 at any point discards the partial header.
            int read = bis.read(buffer, total, 9 - total);
            if (read < 0) {
                return -1;
            }
            total += read;
        }
        return total;
    }

    /**
     * Opening failures are wrapped in TestError, which is unchecked because this method declares
     * no throws clause. A port lookup or start() that cannot open the socket therefore throws
     * instead of setting status failed.
     */
    protected SSLServerSocket getSSLServerSocket() {
        if (serverSocket != null) {
            return serverSocket;
        } else {
            try {
                SSLUtilities.setTlsDisabledAlgosManuallyInJavaSecurity();
                SSLServerSocketFactory sslServerSocketFactory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
                // createServerSocket() with no arguments returns an unbound socket, so the cipher
                // suites and protocol can be set before the bind below.
                serverSocket = (SSLServerSocket) sslServerSocketFactory.createServerSocket();
                // Suites with no or weak encryption (NULL, export, RC4, DES) are left out.
                serverSocket.setEnabledCipherSuites(SSLUtilities.getEncryptingCipherSuites(serverSocket.getSupportedCipherSuites()));
                // No certificate is configured, so only the anonymous suites can carry the link,
                // and TLS 1.3 has none.
                serverSocket.setEnabledProtocols(new String[] { "TLSv1.2" });
                // An ephemeral port on the loopback address, which getConnectionPort() reports. The
                // container connects to localhost, and no other host can reach the port.
                serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            } catch (Exception ex) {
                throw new TestError(ex,
                        this,
                        "getServerSocket",
                        "exception",
                        "Error opening ServerSocket for local Test Execution Container.  Messages: {1}.",
                        MessageSupport.getExceptionMessages(ex));
            }
            return serverSocket;
        }
    }

    /**
     * Handles a log message from the container. It reads ten fields, picks one of the two loggers
     * here by the logger name, and forwards a record. No reply is written, so the container's log
     * calls are one-way.
     */
    private void doLog(int requestId, final IoBuffer dataBuffer) {
        IBinarySerializer serializerImpl = PortableSerializerFactory.getInstance().getBinarySerializer(
                0, requestId, dataBuffer, 0, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        String logger = serializerImpl.getString(
                1,
                "logger",
                FieldPlacement.AsElement,
                null);
        String type = serializerImpl.getString(
                2,
                "type",
                FieldPlacement.AsElement,
                null);
        String logRecordTypeName = serializerImpl.getString(
                3,
                "logRecordTypeName",
                FieldPlacement.AsElement,
                null);
        long logSequenceNumber = serializerImpl.getLong(
                4,
                "logSequenceNumber",
                FieldPlacement.AsElement,
                -1);

        long parentLogSequenceNumber = serializerImpl.getLong(
                5,
                "parentLogSequenceNumber",
                FieldPlacement.AsElement,
                -1);
        String message = serializerImpl.getString(
                6,
                "message",
                FieldPlacement.AsElement,
                null);
        String cause = serializerImpl.getString(
                7,
                "cause",
                FieldPlacement.AsElement,
                null);
        String stackTrace = serializerImpl.getString(
                8,
                "stackTrace",
                FieldPlacement.AsElement,
                null);

        String executionLoggingLevel = serializerImpl.getString(
                9,
                "testExecutionLoggingLevel",
                FieldPlacement.AsElement,
                null);
        String executionState = serializerImpl.getString(
                10,
                "testExecutionState",
                FieldPlacement.AsElement,
                null);

        // valueOf throws IllegalArgumentException for an unknown name, which the reader's
        // per-frame catch logs, dropping the record. An empty or missing string gives null
        // instead.
        TestExecutionLoggingLevel testExecutionLoggingLevel = !StringUtils.isEmpty(executionLoggingLevel) ? TestExecutionLoggingLevel.valueOf(executionLoggingLevel) : null;
        TestExecutionState testExecutionState = !StringUtils.isEmpty(executionState) ? TestExecutionState.valueOf(executionState) : null;
        // Messages for "TEC" go to the container logger and those for "TEST" to the test logger.
        // Each is created as a console logger if none is set, for example after exit() cleared
        // tecLogger. Any other name is reported as a warning and the message is not logged.
        if ("TEC".equals(logger)) {
            if (this.tecLogger == null) {
                this.tecLogger = new ConsoleTestLogger("tecLogger", null);
            }
            doLog(tecLogger, type, logRecordTypeName, logSequenceNumber, parentLogSequenceNumber, message, cause, stackTrace, testExecutionLoggingLevel, testExecutionState);
        } else if ("TEST".equals(logger)) {
            if (this.testLogger == null) {
                this.testLogger = new ConsoleTestLogger("testLogger", null);
            }
            doLog(testLogger, type, logRecordTypeName, logSequenceNumber, parentLogSequenceNumber, message, cause, stackTrace, testExecutionLoggingLevel, testExecutionState);
        } else {
            if (this.tecLogger == null) {
                this.tecLogger = new ConsoleTestLogger("tectLogger", null);
            }
            String msg = "Unsupported logger received from Test Plug-in.  Plugin: " + tecDescriptor.getName()
                    + ", logger: " + logger
                    + ", message: " + message;
            this.tecLogger.warning(msg);
        }
    }

    /**
     * Maps the level name sent by the container to a java.util.logging level, comparing
     * SUMMARY_LEVEL by name first. An unrecognised name, for example CONFIG or ALL, produces a
     * warning and the record is dropped.
     */
    private void doLog(
            Logger logger
            , String type
            , String logRecordTypeName
            , long logSequenceNumber
            , long parentLogSequenceNumber
            , String message
            , String cause
            , String stackTrace
            , TestExecutionLoggingLevel testExecutionLoggingLevel
            , TestExecutionState testExecutionState) {
        Level level = null;
        if (IRuntimeConfiguration.SUMMARY_LEVEL.getName().equals(type)) {
            level = IRuntimeConfiguration.SUMMARY_LEVEL;
        } else if ("FINE".equals(type)) {
            level = Level.FINE;
        } else if ("INFO".equals(type)) {
            level = Level.INFO;
        } else if ("WARNING".equals(type)) {
            level = Level.WARNING;
        } else if ("SEVERE".equals(type)) {
            level = Level.SEVERE;
        } else if ("OFF".equals(type)) {
            level = Level.OFF;
        } else if ("FINER".equals(type)) {
            level = Level.FINER;
        } else if ("FINEST".equals(type)) {
            level = Level.FINEST;
        } else {
            if (this.tecLogger == null) {
                this.tecLogger = new ConsoleTestLogger("tectLogger", null);
            }
            String msg = "Unsupported type received from Test Plug-in.  Plugin: " + tecDescriptor.getName()
                    + ", type: " + type
                    + ", message: " + message;
            this.tecLogger.warning(msg);
            return;
        }
        ProvarLogRecord logRecord = new ProvarLogRecord(level, logRecordTypeName, parentLogSequenceNumber, message, testExecutionLoggingLevel, testExecutionState);
        // the container id in the top 16 bits keeps sequence numbers unique across containers
        if (logSequenceNumber >= 0) {
            // Example: allocatedId 3 and sequence 42 give 3 << 48 = 844424930131968, plus 42,
            // which is 844424930132010. A negative number means no sequence, and the record keeps
            // its own.
            logRecord.setSequenceNumber(logSequenceNumber + ((long) this.allocatedId << 48));
        }
        if (parentLogSequenceNumber >= 0) {
            // The parent link gets the same offset, so it keeps pointing at a record from the same
            // container.
            logRecord.setParentLogRecordSequenceNumber(parentLogSequenceNumber + ((long) this.allocatedId << 48));
        }
        if (cause != null) {
            // A non-null cause becomes a RemoteException that carries the message, cause and stack
            // trace text, so the container's failure appears as the record's thrown value.
            logRecord.setThrown(new RemoteException(message, cause, stackTrace));
        }
        logger.log(logRecord);
    }

    private void doGetFile(int requestId, final IoBuffer dataBuffer) {
        IBinarySerializer serializerImpl = PortableSerializerFactory.getInstance().getBinarySerializer(
                0, requestId, dataBuffer, 0, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        // the path is read but no file content is sent back
        serializerImpl.getString(
                1,
                "path",
                FieldPlacement.AsElement,
                null);
    }

    /**
     * Answers a connection lookup from the container with a single connectionDetails field. That
     * field is null when no provider is set or when field 1 is neither an identifier nor a string.
     */
    private void doGetConnectionDetails(int requestId, final IoBuffer dataBuffer) {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.getConnectionDetails.ordinal(),
                requestId,
                dataBuffer,
                1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        Object forConnectionNameOrId = serializer.get(
                1,
                "forConnectionNameOrId",
                FieldPlacement.AsAttribute,
                null);
        // Field 2 is the populate-transient-properties flag, or the test environment name when
        // the container asks for a named environment.
        Object populateTransientPropertiesOrTestEnvName = serializer.get(
                2,
                "populateTransientProperties",
                FieldPlacement.AsAttribute,
                Boolean.FALSE);
        // Only an actual Boolean TRUE counts. A string in field 2 leaves this false and is used as
        // the environment name instead.
        boolean populateTransientProperties = Boolean.TRUE.equals(populateTransientPropertiesOrTestEnvName);
        IConnectionDetails connectionDetails = null;
        if (this.connectionDetailsProvider != null) {
            // Examples: (identifier, TRUE) uses the identifier lookup with the flag true; ("conn",
            // "env") uses the name-and-environment lookup; ("conn", FALSE) uses the name lookup
            // with the flag false.
            if (forConnectionNameOrId instanceof IIdentifier) {
                connectionDetails = this.connectionDetailsProvider.getConnectionDetails((IIdentifier) forConnectionNameOrId, populateTransientProperties);
            } else if (forConnectionNameOrId instanceof String && populateTransientPropertiesOrTestEnvName instanceof String) {
                connectionDetails = this.connectionDetailsProvider.getConnectionDetails((String) forConnectionNameOrId, (String) populateTransientPropertiesOrTestEnvName);
            } else if (forConnectionNameOrId instanceof String) {
                connectionDetails = this.connectionDetailsProvider.getConnectionDetails((String) forConnectionNameOrId, populateTransientProperties);
            }
        }
        serializer.put(connectionDetails,
                1,
                "connectionDetails",
                FieldPlacement.AsElement,
                null);
        // The reply reuses the serializer created with the incoming request id, so it goes back
        // under the id the container sent.
        serializer.send(tecOutputStream);
    }

    /**
     * Looks up a browser configuration from the three names exactly as received, each of which may
     * be null, and sends null when no provider is set.
     */
    private void doGetWebBrowserConfig(int requestId, final IoBuffer dataBuffer) {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.getWebBrowserConfig.ordinal(),
                requestId,
                dataBuffer,
                1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        String browserProviderName = serializer.getString(
                1,
                "browserProviderName",
                FieldPlacement.AsAttribute,
                null);
        String browserProviderDeviceName = serializer.getString(
                2,
                "browserProviderDeviceName",
                FieldPlacement.AsAttribute,
                null);
        String browserApplicationName = serializer.getString(
                3,
                "browserApplicationName",
                FieldPlacement.AsAttribute,
                null);

        ISelectedBrowserConfiguration webBrowserConfig = null;
        if (this.webBrowserConfigProvider != null) {
            webBrowserConfig = this.webBrowserConfigProvider.getWebBrowserConfiguration(browserProviderName, browserProviderDeviceName, browserApplicationName);
        }
        serializer.put(webBrowserConfig,
                1,
                "webBrowserConfig",
                FieldPlacement.AsElement,
                null);
        serializer.send(tecOutputStream);
    }

    /**
     * Resolves a screen mapping by its path relative to the resources and sends it back. The reply
     * is null when no manager is set or when exit() has cleared it.
     */
    private void doGetUiScreenMapping(int requestId, final IoBuffer dataBuffer) {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.getUiScreenMapping.ordinal(),
                requestId,
                dataBuffer,
                16384,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        String atResourcesRelativePath = serializer.getString(
                1,
                "atResourcesRelativePath",
                FieldPlacement.AsAttribute,
                null);

        IUiScreenMapping screenMapping = null;
        if (this.uiScreenMappingManager != null) {
            screenMapping = this.uiScreenMappingManager.getUiScreenMapping(atResourcesRelativePath);
        }
        serializer.put(screenMapping,
                1,
                "screenMapping",
                FieldPlacement.AsElement,
                null);
        serializer.send(tecOutputStream);
    }

    /**
     * Passes a variable the container reports as disposed to the disposal manager. The run must
     * already have an entry, made by an earlier invoke or capture call; otherwise the miss is
     * logged. An empty reply is sent in every case, the unknown-run case included.
     */
    private void doDisposeVariable(int requestId, final IoBuffer dataBuffer) {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.disposeVariable.ordinal(),
                requestId,
                dataBuffer,
                16384,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        int runId = serializer.getInt(
                1,
                "runId",
                FieldPlacement.AsAttribute,
                0);
        int scopeLevel = serializer.getInt(
                2,
                "scopeLevel",
                FieldPlacement.AsAttribute,
                0);
        String valueName = serializer.getString(
                3,
                "valueName",
                FieldPlacement.AsAttribute,
                null);
        RunState runState = runStateMap.get(runId);
        if (runState == null) {
            this.tecLogger.severe(
                    new StringBuilder("Can't dispose value because the Run ID is not known.  Run Id: ").append(runId).
                    append(", valueName: ").append(valueName).
                    toString());
        } else {
            // The casts require the stored context and its value manager to be the implementation
            // classes. The value looked up at the given scope level may be null, and is passed on
            // as it is.
            ValueManagerImpl valueManager = (ValueManagerImpl) ((TestExecutionContextImpl) runState.testExecutionContext).getValueManager();
            IValue value = valueManager.getVariableValueAtLevelWithName(scopeLevel, valueName);
            // Copied to a local first because exit() may clear the field from a caller thread
            // between the null check and the call.
            IValueDisposalManager disposalManager = this.valueDisposalManager;
            if (disposalManager != null) {
                disposalManager.disposeVariable(runId, scopeLevel, valueName, value);
            }
        }
        serializer.send(tecOutputStream);
    }

    /**
     * Like the other page lookups below, this answers from the screen mapping manager and sends
     * null when that manager was never set or exit() has cleared it.
     */
    private void doGetPageObjects(int requestId, final IoBuffer dataBuffer) {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.getPageObjects.ordinal(),
                requestId,
                dataBuffer,
                16384,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        Collection<IPageObject> result = null;
        if (this.uiScreenMappingManager != null) {
            result = this.uiScreenMappingManager.getPageObjects();
        }
        serializer.put(result,
                1,
                "pageObjects",
                FieldPlacement.AsElement,
                null);
        serializer.send(tecOutputStream);
    }

    /**
     * Sends back the ids of the page objects bound to the given model URL, not the objects
     * themselves.
     */
    private void doGetPageObjectsWithModelBinding(int requestId, final IoBuffer dataBuffer) {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.getPageObjectsWithModelBinding.ordinal(),
                requestId,
                dataBuffer,
                16384,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        String bindingUrl = serializer.getString(
                1,
                "bindingUrl",
                FieldPlacement.AsAttribute,
                null);
        Collection<String> result = null;
        if (this.uiScreenMappingManager != null) {
            result = this.uiScreenMappingManager.getPageObjectsWithModelBinding(bindingUrl);
        }
        serializer.put(result,
                1,
                "pageObjectIds",
                FieldPlacement.AsElement,
                null);
        serializer.send(tecOutputStream);
    }

    /**
     * Also sends back ids only. This handler always passes false as the second argument of the
     * screen binding lookup.
     */
    private void doGetPageObjectsWithScreenBinding(int requestId, final IoBuffer dataBuffer) {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.getPageObjectsWithScreenBinding.ordinal(),
                requestId,
                dataBuffer,
                16384,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        String bindingUrl = serializer.getString(
                1,
                "bindingUrl",
                FieldPlacement.AsAttribute,
                null);
        Collection<String> result = null;
        if (this.uiScreenMappingManager != null) {
            result = this.uiScreenMappingManager.getPageObjectsWithScreenBinding(bindingUrl, false);
        }
        serializer.put(result,
                1,
                "pageObjectIds",
                FieldPlacement.AsElement,
                null);
        serializer.send(tecOutputStream);
    }

    /**
     * Looks up one page object by the id in field 1 and replies with it, or with null when it is
     * not found or there is no manager.
     */
    private void doGetPageObjectWithId(int requestId, final IoBuffer dataBuffer) {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.getPageObjectWithId.ordinal(),
                requestId,
                dataBuffer,
                16384,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        String pageId = serializer.getString(
                1,
                "pageId",
                FieldPlacement.AsAttribute,
                null);
        IPageObject result = null;
        if (this.uiScreenMappingManager != null) {
            result = this.uiScreenMappingManager.getPageObjectWithId(pageId);
        }
        serializer.put(result,
                1,
                "pageObject",
                FieldPlacement.AsElement,
                null);
        serializer.send(tecOutputStream);
    }

    /**
     * Needs no request fields; the full page control collection from the manager is sent back.
     */
    private void doGetPageControls(int requestId, final IoBuffer dataBuffer) {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.getPageControls.ordinal(),
                requestId,
                dataBuffer,
                16384,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        Collection<IPageControl> result = null;
        if (this.uiScreenMappingManager != null) {
            result = this.uiScreenMappingManager.getPageControls();
        }
        serializer.put(result,
                1,
                "pageControls",
                FieldPlacement.AsElement,
                null);
        serializer.send(tecOutputStream);
    }

    /**
     * Single page control lookup by the id in field 1, with the same null rules as the other
     * lookups.
     */
    private void doGetPageControlWithId(int requestId, final IoBuffer dataBuffer) {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.getPageControlWithId.ordinal(),
                requestId,
                dataBuffer,
                16384,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        String pageControlId = serializer.getString(
                1,
                "pageControlId",
                FieldPlacement.AsAttribute,
                null);
        IPageControl result = null;
        if (this.uiScreenMappingManager != null) {
            result = this.uiScreenMappingManager.getPageControlWithId(pageControlId);
        }
        serializer.put(result,
                1,
                "pageControl",
                FieldPlacement.AsElement,
                null);
        serializer.send(tecOutputStream);
    }

    /**
     * The result is gathered before the serializer is built. Nothing is read from the request, so
     * the order does not affect the reply.
     */
    private void doGetPageStrategies(int requestId, final IoBuffer dataBuffer) {
        Collection<IPageStrategy> result = null;
        if (this.uiScreenMappingManager != null) {
            result = this.uiScreenMappingManager.getPageStrategies();
        }
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.getPageStrategies.ordinal(),
                requestId,
                dataBuffer,
                16384,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        serializer.put(result,
                1,
                "pageStrategies",
                FieldPlacement.AsElement,
                null);
        serializer.send(tecOutputStream);
    }

    /**
     * Same pattern as page strategies: no request fields, and the whole web component collection
     * is the reply.
     */
    private void doGetWebComponents(int requestId, final IoBuffer dataBuffer) {
        Collection<IWebComponent> result = null;
        if (this.uiScreenMappingManager != null) {
            result = this.uiScreenMappingManager.getWebComponents();
        }
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.getWebComponents.ordinal(),
                requestId,
                dataBuffer,
                16384,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        serializer.put(result,
                1,
                "webComponents",
                FieldPlacement.AsElement,
                null);
        serializer.send(tecOutputStream);
    }

    /**
     * Looks up one page strategy by the id in field 1.
     */
    private void doGetPageStrategyWithId(int requestId, final IoBuffer dataBuffer) {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.getPageStrategyWithId.ordinal(),
                requestId,
                dataBuffer,
                16384,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        String strategyId = serializer.getString(
                1,
                "strategyId",
                FieldPlacement.AsAttribute,
                null);
        IPageStrategy result = null;
        if (this.uiScreenMappingManager != null) {
            result = this.uiScreenMappingManager.getPageStrategyWithId(strategyId);
        }
        serializer.put(result,
                1,
                "pageStrategy",
                FieldPlacement.AsElement,
                null);
        serializer.send(tecOutputStream);
    }

    /**
     * Looks up one web component by the id in field 1.
     */
    private void doGetWebComponentWithId(int requestId, final IoBuffer dataBuffer) {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.getWebComponentWithId.ordinal(),
                requestId,
                dataBuffer,
                16384,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        String webComponentId = serializer.getString(
                1,
                "webComponentId",
                FieldPlacement.AsAttribute,
                null);
        IWebComponent result = null;
        if (this.uiScreenMappingManager != null) {
            result = this.uiScreenMappingManager.getWebComponentWithId(webComponentId);
        }
        serializer.put(result,
                1,
                "webComponent",
                FieldPlacement.AsElement,
                null);
        serializer.send(tecOutputStream);
    }

    /**
     * Looks up one page wait class by the id in field 1.
     */
    private void doGetPageWaitWithId(int requestId, final IoBuffer dataBuffer) {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.getPageWaitWithId.ordinal(),
                requestId,
                dataBuffer,
                16384,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        String pageWaitId = serializer.getString(
                1,
                "pageWaitId",
                FieldPlacement.AsAttribute,
                null);
        IPageWaitClass result = null;
        if (this.uiScreenMappingManager != null) {
            result = this.uiScreenMappingManager.getPageWaitWithId(pageWaitId);
        }
        serializer.put(result,
                1,
                "pageWaitClass",
                FieldPlacement.AsElement,
                null);
        serializer.send(tecOutputStream);
    }

    /**
     * Stores an artifact sent by the container and replies with the id the artifact manager
     * assigns. A missing type defaults to ScreenShot and a missing content type to the JPEG type.
     * The id is null when exit() has cleared the manager.
     */
    private void doWriteTestArtifact(int requestId, final IoBuffer dataBuffer) {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.writeTestArtifact.ordinal(),
                requestId,
                dataBuffer,
                1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        String typeString = serializer.getString(
                1,
                "type",
                FieldPlacement.AsAttribute,
                TestArtifactType.ScreenShot.name());
        String mimeContentType = serializer.getString(
                2,
                "mimeContentType",
                FieldPlacement.AsAttribute,
                MimeType.Jpeg.getContentType());
        String name = serializer.getString(
                3,
                "name",
                FieldPlacement.AsAttribute,
                null);
        String title = serializer.getString(
                4,
                "title",
                FieldPlacement.AsAttribute,
                null);
        long timestamp = serializer.getLong(
                5,
                "timestamp",
                FieldPlacement.AsAttribute,
                0);
        byte[] data = serializer.getBytes(
                6,
                "data",
                FieldPlacement.AsElement,
                0);
        // An unknown type name makes valueOf throw, and the reader's catch logs it. No artifact is
        // written and no reply is sent.
        TestArtifactType type = Enum.valueOf(TestArtifactType.class, typeString);
        String testArtifactId = null;
        if (this.testArtifactManager != null) {
            testArtifactId = this.testArtifactManager.writeTestArtifact(type, mimeContentType, name, title, timestamp, data);
        }
        serializer.put(testArtifactId,
                1,
                "testArtifactId",
                FieldPlacement.AsElement,
                null);
        serializer.send(tecOutputStream);
    }

    /**
     * Stores a connection state sent by the container as a variable in the run's value manager,
     * with both the variable name and its scope taken from the state object. No reply is written,
     * and a missing state returns at once.
     */
    private void doUpdateConnectionState(int requestId, final IoBuffer dataBuffer) {
        IBinarySerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                0, requestId, dataBuffer, 0, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        int runId = serializer.getInt(
                1,
                "runId",
                FieldPlacement.AsAttribute,
                0);
        IConnectionState connectionState = (IConnectionState) serializer.getPortable(
                2,
                "connectionState",
                "connectionState",
                FieldPlacement.AsElement,
                null);
        if (connectionState == null) {
            return;
        }
        RunState runState = runStateMap.get(runId);
        if (runState == null) {
            this.tecLogger.severe(
                    new StringBuilder("Can't update connection state because the Run ID is not known.  Run Id: ").append(runId).
                    append(", connection result name: ").append(connectionState.getVariableName()).
                    toString());
        } else {
            ValueManagerImpl valueManager = (ValueManagerImpl) ((TestExecutionContextImpl) runState.testExecutionContext).getValueManager();
            valueManager.setVariable(
                    connectionState.getVariableName(),
                    connectionState,
                    connectionState.getValueScope());
        }
    }

    /**
     * Replies "OK!" under the same request id. The payload is only logged at FINE.
     */
    private void doPing(int requestId, final IoBuffer dataBuffer) {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.ping.ordinal(),
                requestId,
                dataBuffer,
                1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        String payload = serializer.getString(1,
                "payload",
                FieldPlacement.AsElement,
                null);

        this.tecLogger.fine("Got Ping from " + this.tecDescriptor.getName() + ": " + payload);

        serializer.put("OK!",
                1,
                "response",
                FieldPlacement.AsElement,
                null);
        serializer.send(tecOutputStream);
    }

    /**
     * Starts a browser tooling session with the values the container sent and replies "OK". A
     * browser tooling manager must have been set; otherwise the call throws, the reader logs the
     * exception and no reply is sent.
     */
    private void doStartBrowserToolingSession(int requestId, final IoBuffer dataBuffer) {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.startBrowserToolingSession.ordinal(),
                requestId,
                dataBuffer,
                1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        int sessionId = serializer.getInt(1,
                "sessionId",
                FieldPlacement.AsAttribute,
                null);
        int subSessionId = serializer.getInt(2,
                "subSessionId",
                FieldPlacement.AsAttribute,
                null);
        List<INameAndValue> sessionProperties = (List<INameAndValue>) serializer.get(3,
                "sessionProperties",
                FieldPlacement.AsElement,
                null);
        IConnectionDetails connectionDetails = (IConnectionDetails) serializer.get(4,
                "subSessionId",
                FieldPlacement.AsAttribute,
                null);
        String connectionResultName = serializer.getString(5,
                "connectionResultName",
                FieldPlacement.AsAttribute,
                null);
        ISelectedBrowserConfiguration selectedBrowserConfiguration = (ISelectedBrowserConfiguration) serializer.get(6,
                "selectedBrowserConfiguration",
                FieldPlacement.AsAttribute,
                null);
        this.browserToolingManager.startBrowserToolingSession(sessionId, subSessionId, sessionProperties, connectionDetails, connectionResultName, selectedBrowserConfiguration);
        serializer.put("OK",
                1,
                "response",
                FieldPlacement.AsElement,
                null);
        serializer.send(tecOutputStream);
    }

    /**
     * Ends the session identified by the two ids and replies "OK". It has the same requirement
     * that a browser tooling manager was set.
     */
    private void doEndBrowserToolingSession(int requestId, final IoBuffer dataBuffer) {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.endBrowserToolingSession.ordinal(),
                requestId,
                dataBuffer,
                1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        int sessionId = serializer.getInt(1,
                "sessionId",
                FieldPlacement.AsAttribute,
                null);
        int subSessionId = serializer.getInt(2,
                "subSessionId",
                FieldPlacement.AsAttribute,
                null);
        this.browserToolingManager.endBrowserToolingSession(sessionId, subSessionId);
        serializer.put("OK",
                1,
                "response",
                FieldPlacement.AsElement,
                null);
        serializer.send(tecOutputStream);
    }

    /**
     * The cast requires the screen mapping manager to implement ITestFunctionManager too. If it
     * does not, the ClassCastException is logged by the reader and the container gets no reply.
     */
    private void doGetTestFunctionDetail(int requestId, final IoBuffer dataBuffer) {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.getTestFunctionDetails.ordinal(),
                requestId,
                dataBuffer,
                1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        String functionName = serializer.getString(
                1,
                "forTestFunctionName",
                FieldPlacement.AsAttribute,
                null);
        ITestFunction testFunctionDetails = null;
        if (this.uiScreenMappingManager != null) {
            testFunctionDetails = ((ITestFunctionManager) this.uiScreenMappingManager).getTestFunction(functionName);
        }

        serializer.put(testFunctionDetails,
                1,
                "func",
                FieldPlacement.AsElement,
                null);
        serializer.send(tecOutputStream);
    }

    /**
     * The order matters. exiting is set before the exit frame is sent, so the reader reports the
     * container closing the connection as a normal shutdown. The exit request goes out with
     * request id 0 and is not waited for. Afterwards the logger and managers are cleared, so
     * handlers that still run answer with null and the log handler creates a console logger.
     */
    @Override
    public void exit(IRuntimeConfiguration runtimeConfiguration) {
        this.exiting = true;
        this.testArtifactManager = null;
        if (this.tecOutputStream != null) {
            IBinarySerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                    Methods.exit.ordinal(),
                    0,
                    TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
            serializer.send(tecOutputStream);
        }
        this.tecLogger = null;
        this.valueDisposalManager = null;
        this.uiScreenMappingManager = null;
    }

    /**
     * Ships the run's changes since the last call along with the API call and waits for the
     * container's result. It then applies the value and stack deltas the container returns to the
     * local value manager before returning the execution result. Returns null when no reply
     * arrives. Both status arguments must be non-null because their names are taken directly,
     * whereas failureBehaviour may be null.
     */
    @Override
    public ITestApiExecutionResult invokeTestApi(
            ITestExecutionContext testExecutionContext,
            ITestApiReference apiReference,
            TestApiExecutionStatus testApiExecutionStatus,
            TestApiExecutionStatus clauseExecutionStatus,
            boolean invokeSetup,
            boolean invokeTeardown,
            FailureBehaviour failureBehaviour,
            List<IParameter> generatedParameters) throws TestError {
        // The first call for a run creates its state with lastUpdatedSeq -1, so that call ships
        // every delta from 0.
        RunState runState = this.runStateMap.get(testExecutionContext.getRunId());
        if (runState == null) {
            runState = new RunState(testExecutionContext.getRunId());
            this.runStateMap.put(testExecutionContext.getRunId(), runState);
        }
        runState.testExecutionContext = testExecutionContext;
        IValueManager valueManager = ((TestExecutionContextImpl) testExecutionContext).getValueManager();
        // Example: with lastUpdatedSeq 7 and current sequence 12, deltas are requested from 8. The
        // mark then becomes 12, so the next call starts at 13.
        Collection<IValue> valueDeltasIn = valueManager.getValueDeltas(runState.lastUpdatedSeq + 1);
        Collection<IStackDelta> stackDeltasIn = valueManager.getStackDeltas(runState.lastUpdatedSeq + 1);
        // The mark advances before the request is sent, so the next call for this run starts after
        // the current sequence whatever happens to this one.
        runState.lastUpdatedSeq = testExecutionContext.getCurrentUpdateSeq();
        IBinarySerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.invokeTestApi.ordinal(),
                65536,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

        serializer.put(testExecutionContext.getRunId(),
                1,
                "runId",
                FieldPlacement.AsAttribute,
                null);
        serializer.put(testExecutionContext.isTestCaseSuccessful(),
                2,
                "testCaseSuccessful",
                FieldPlacement.AsAttribute,
                true);
        serializer.put(testExecutionContext.getCurrentUpdateSeq(),
                3,
                "updateSeq",
                FieldPlacement.AsAttribute,
                null);
        serializer.put(valueManager.getCurrentScopeLevel(),
                4,
                "level",
                FieldPlacement.AsAttribute,
                null);
        serializer.put(valueDeltasIn,
                5,
                "valueDeltas",
                FieldPlacement.AsElement,
                null);
        serializer.put(stackDeltasIn,
                6,
                "stackDeltas",
                FieldPlacement.AsElement,
                null);
        serializer.put(apiReference,
                7,
                "apiRef",
                FieldPlacement.AsAttribute,
                null);
        serializer.put(testApiExecutionStatus.name(),
                8,
                "status",
                FieldPlacement.AsAttribute,
                TestApiExecutionStatus.SUCCEEDED.name());
        serializer.put(clauseExecutionStatus.name(),
                9,
                "clauseStatus",
                FieldPlacement.AsAttribute,
                TestApiExecutionStatus.SUCCEEDED.name());
        serializer.put(invokeSetup,
                10,
                "invokeSetup",
                FieldPlacement.AsAttribute,
                true);
        serializer.put(invokeTeardown,
                11,
                "invokeTeardown",
                FieldPlacement.AsAttribute,
                true);
        serializer.put(failureBehaviour == null ? null : failureBehaviour.name(),
                12,
                "failureBehaviour",
                FieldPlacement.AsAttribute,
                FailureBehaviour.Skip.name());
        serializer.put(generatedParameters,
                13,
                "generatedParameters",
                FieldPlacement.AsElement,
                null);
        serializer.put(testExecutionContext.getSelectedBrowserConfiguration(),
                14,
                "selectedBrowserConfiguration",
                FieldPlacement.AsElement,
                null);
        serializer.put(testExecutionContext.getSelectedTestEnvironmentName(),
                15,
                "selectedTestEnvironmentName",
                FieldPlacement.AsAttribute,
                null);

        TestApiInvocationResultImpl invocationResultImpl = (TestApiInvocationResultImpl) sendAndWaitForResponse(serializer);
        if (invocationResultImpl == null) {
            return null;
        }

        Collection<IValue> valueDeltasOut = invocationResultImpl.getValueDeltas();
        Collection<IStackDelta> stackDeltasOut = invocationResultImpl.getStackDeltas();
        // The container's changes are merged back here, which keeps the local value manager in
        // step for later calls and for the disposal and connection-state handlers.
        valueManager.applyValueDeltas(valueDeltasOut, invocationResultImpl.getCurrentStackLevel(), stackDeltasOut, true);

        return invocationResultImpl.getTestExecutionResult();
    }

    /**
     * Uses the same delta shipping as invokeTestApi but sends the function id, the run's errors
     * and the environment name. No deltas are applied back from the result, and null is returned
     * when no reply arrives.
     */
    @Override
    public ITestFunctionExecutionResult invokeTestFunction(
            ITestExecutionContext testExecutionContext,
            IIdentifier testFunctionId) throws TestError {
        RunState runState = this.runStateMap.get(testExecutionContext.getRunId());
        if (runState == null) {
            runState = new RunState(testExecutionContext.getRunId());
            this.runStateMap.put(testExecutionContext.getRunId(), runState);
        }
        runState.testExecutionContext = testExecutionContext;
        IValueManager valueManager = ((TestExecutionContextImpl) testExecutionContext).getValueManager();
        Collection<IValue> valueDeltasIn = valueManager.getValueDeltas(runState.lastUpdatedSeq + 1);
        Collection<IStackDelta> stackDeltasIn = valueManager.getStackDeltas(runState.lastUpdatedSeq + 1);
        runState.lastUpdatedSeq = testExecutionContext.getCurrentUpdateSeq();
        IBinarySerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.invokeTestFunction.ordinal(),
                16384,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

        serializer.put(testExecutionContext.getRunId(),
                1,
                "runId",
                FieldPlacement.AsAttribute,
                null);
        serializer.put(testExecutionContext.isTestCaseSuccessful(),
                2,
                "testCaseSuccessful",
                FieldPlacement.AsAttribute,
                true);
        serializer.put(testExecutionContext.getCurrentUpdateSeq(),
                3,
                "updateSeq",
                FieldPlacement.AsAttribute,
                null);
        serializer.put(valueManager.getCurrentScopeLevel(),
                4,
                "level",
                FieldPlacement.AsAttribute,
                null);
        serializer.put(valueDeltasIn,
                5,
                "valueDeltas",
                FieldPlacement.AsElement,
                null);
        serializer.put(stackDeltasIn,
                6,
                "stackDeltas",
                FieldPlacement.AsElement,
                null);
        serializer.put(testFunctionId,
                7,
                "funcId",
                FieldPlacement.AsAttribute,
                null);
        serializer.put(testExecutionContext.getTestRunErrors(),
                8,
                "testRunErrors",
                FieldPlacement.AsElement,
                null);
        serializer.put(testExecutionContext.getSelectedTestEnvironmentName(),
                9,
                "selectedTestEnvironmentName",
                FieldPlacement.AsAttribute,
                null);

        TestFunctionExecutionResultImpl executionResultImpl = (TestFunctionExecutionResultImpl) sendAndWaitForResponse(serializer);
        return executionResultImpl;
    }

    /**
     * Uses the same delta shipping as the invoke methods, then asks the container for artifacts
     * about the failure of the referenced API call, including the generated parameters and the
     * run's errors.
     */
    @Override
    public List<ITestArtifact> captureFailureArtifacts(
            ITestExecutionContext testExecutionContext,
            ITestApiReference apiReference,
            List<IParameter> generatedParameters) throws TestError {
        //Make sure that there is a runState object for this runId
        RunState runState = this.runStateMap.get(testExecutionContext.getRunId());
        if (runState == null) {
            runState = new RunState(testExecutionContext.getRunId());
            this.runStateMap.put(testExecutionContext.getRunId(), runState);
        }
        runState.testExecutionContext = testExecutionContext;

        //Setup the value deltas
        IValueManager valueManager = ((TestExecutionContextImpl) testExecutionContext).getValueManager();
        Collection<IValue> valueDeltasIn = valueManager.getValueDeltas(runState.lastUpdatedSeq + 1);
        Collection<IStackDelta> stackDeltasIn = valueManager.getStackDeltas(runState.lastUpdatedSeq + 1);
        runState.lastUpdatedSeq = testExecutionContext.getCurrentUpdateSeq();

        //Setup the serialization of the info required by the plugin.
        IBinarySerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.captureFailureArtifacts.ordinal(),
                65536,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        serializer.put(testExecutionContext.getRunId(),
                1,
                "runId",
                FieldPlacement.AsAttribute,
                null);
        serializer.put(testExecutionContext.isTestCaseSuccessful(),
                2,
                "testCaseSuccessful",
                FieldPlacement.AsAttribute,
                true);
        serializer.put(testExecutionContext.getCurrentUpdateSeq(),
                3,
                "updateSeq",
                FieldPlacement.AsAttribute,
                null);
        serializer.put(valueManager.getCurrentScopeLevel(),
                4,
                "level",
                FieldPlacement.AsAttribute,
                null);
        serializer.put(valueDeltasIn,
                5,
                "valueDeltas",
                FieldPlacement.AsElement,
                null);
        serializer.put(stackDeltasIn,
                6,
                "stackDeltas",
                FieldPlacement.AsElement,
                null);
        serializer.put(apiReference,
                7,
                "apiRef",
                FieldPlacement.AsAttribute,
                null);
        serializer.put(generatedParameters,
                8,
                "generatedParameters",
                FieldPlacement.AsElement,
                null);
        serializer.put(testExecutionContext.getTestRunErrors(),
                9,
                "testRunErrors",
                FieldPlacement.AsElement,
                null);

        @SuppressWarnings("unchecked")
        List<ITestArtifact> artifacts = sendAndWaitForResponse(serializer);
        return artifacts;
    }

    /**
     * Forwarded under the closeManagedResource ordinal with the run id, scope level and name, and
     * blocks until the container acknowledges.
     */
    @Override
    public void releaseManagedResource(ITestExecutionContext testExecutionContext, int atScopeLevel, String name) {
        IBinarySerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.closeManagedResource.ordinal(),
                1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        serializer.put(testExecutionContext.getRunId(),
                1,
                "runId",
                FieldPlacement.AsAttribute,
                null);
        serializer.put(atScopeLevel,
                2,
                "scopeLevel",
                FieldPlacement.AsAttribute,
                0);
        serializer.put(name,
                3,
                "name",
                FieldPlacement.AsAttribute,
                null);

        sendAndWaitForResponse(serializer);
    }

    @Override
    public List<IPrimitiveValue> getValues(List<IPortableValueReference> forReferences) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The allocated id is stored before the request is sent, so log records the container sends
     * from now on get this offset. The status becomes started once the call returns, even when the
     * reply is null.
     */
    @Override
    public ITestExecutionContainerMetadata completeConnection(int allocatedTestExecutionContainerId, boolean projectPlugin, boolean seleniumPlugin) {
        this.allocatedId = allocatedTestExecutionContainerId;
        IBinarySerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                ILocalTestExecutionContainer.Methods.completeConnection.ordinal(),
                1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        serializer.put(allocatedTestExecutionContainerId,
                1,
                "containerId",
                FieldPlacement.AsAttribute,
                0);
        serializer.put(projectPlugin,
                2,
                "projectPlugin",
                FieldPlacement.AsAttribute,
                Boolean.FALSE);
        serializer.put(seleniumPlugin,
                3,
                "seleniumPlugin",
                FieldPlacement.AsAttribute,
                Boolean.FALSE);
        ITestExecutionContainerMetadata tecMetadata = sendAndWaitForResponse(serializer);
        this.setStatus(Status.started);
        return tecMetadata;
    }

    /**
     * Each flag selects one group the container is asked to reload. The returned metadata is null
     * when no reply arrives.
     */
    @Override
    public ITestExecutionContainerMetadata refresh(boolean refreshTestApis, boolean refreshTestFunctions, boolean refreshPageObjects) {
        IBinarySerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                ILocalTestExecutionContainer.Methods.refresh.ordinal(),
                1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        serializer.put(refreshTestApis,
                1,
                "refreshTestApis",
                FieldPlacement.AsAttribute,
                Boolean.TRUE);
        serializer.put(refreshTestFunctions,
                2,
                "refreshTestFunctions",
                FieldPlacement.AsAttribute,
                Boolean.TRUE);
        serializer.put(refreshPageObjects,
                3,
                "refreshPageObjects",
                FieldPlacement.AsAttribute,
                Boolean.TRUE);
        ITestExecutionContainerMetadata tecMetadata = sendAndWaitForResponse(serializer);
        return tecMetadata;
    }

    /**
     * Asks the container for an image by name and returns its bytes, or null when no reply
     * arrives.
     */
    @Override
    public byte[] getImage(String imageName) {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                ILocalTestExecutionContainer.Methods.getImage.ordinal(),
                1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        serializer.put(imageName,
                1,
                "imageName",
                FieldPlacement.AsAttribute,
                0);
        @SuppressWarnings("unchecked")
        byte[] result = sendAndWaitForResponse(serializer);
        return result;
    }

    @Override
    public void setClassLoader(ClassLoader classLoader) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void addListener(ITestExecutionContainerListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void removeListener(ITestExecutionContainerListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public Status getStatus() {
        return this.status;
    }

    /**
     * Does nothing when the status is unchanged. Listeners run on the thread that changes the
     * status, which is the reader thread for stopped and failed, so a slow listener there delays
     * frame reading.
     */
    void setStatus(Status newStatus) {
        if (newStatus == this.status) {
            return;
        }
        Status oldStatus = this.status;
        this.status = newStatus;
        for (ITestExecutionContainerListener listener : this.listeners) {
            listener.statusChanged(this, oldStatus, newStatus);
        }
    }

    /**
     * Sends the operation name and connection details and returns the extra parameters the
     * container reports, or null without a reply.
     */
    @Override
    public Collection<IParameter> getAdditionalConnectionParameters(String operation, IConnectionDetails connectionDetails) {
        IBinarySerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.getAdditionalConnectionParameters.ordinal(),
                1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        serializer.put(operation,
                1,
                "operation",
                FieldPlacement.AsElement,
                null);
        serializer.put(
                connectionDetails,
                2,
                "connectionDetails",
                FieldPlacement.AsElement,
                null);
        @SuppressWarnings("unchecked")
        Collection<IParameter> parameters = sendAndWaitForResponse(serializer);
        return parameters;
    }

    /**
     * The run id is sent with the value so the container can resolve it within that run, and the
     * properties list is returned, or null without a reply.
     */
    @Override
    public List<INameAndValue> getInternalConnectionProperties(ITestExecutionContext testExecutionContext, IValue connectionValue) {
        IBinarySerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.getInternalConnectionProperties.ordinal(),
                1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        serializer.put(testExecutionContext.getRunId(),
                1,
                "runId",
                FieldPlacement.AsAttribute,
                null);
        serializer.put(connectionValue,
                2,
                "connectionValue",
                FieldPlacement.AsElement,
                null);
        @SuppressWarnings("unchecked")
        List<INameAndValue> parameters = sendAndWaitForResponse(serializer);
        return parameters;
    }

    /**
     * The credentials map is converted to a named value list and written with the extra element
     * name namedValues. The login result is null when no reply arrives.
     */
    @Override
    public ILoginResult doSsoLogin(IRuntimeConfiguration runtimeConfiguration, String ssoConnection, Map<String, String> credentials) {
        INamedValueListValue credentialsNvlv = ValueFactory.makeNamedValueListValue(credentials);
        IBinarySerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.doSsoLogin.ordinal(),
                1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        serializer.put(
                ssoConnection,
                1,
                "ssoConnection",
                FieldPlacement.AsElement,
                null);
        serializer.put(
                credentialsNvlv,
                2,
                "credentials",
                "namedValues",
                FieldPlacement.AsElement,
                null);
        ILoginResult result = sendAndWaitForResponse(serializer);
        return result;
    }

    /**
     * The timeout is only passed to the container. This proxy's own wait has no limit, so the call
     * returns when the container answers, the connection ends or the thread is interrupted.
     */
    @Override
    public void waitForPageObjectToHotSwap(ITestExecutionContext testExecutionContext, String pageObjectId, long onOrAfterUtc, long timeoutMs) {
        IBinarySerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.waitForPageObjectToUpdate.ordinal(),
                1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        serializer.put(
                pageObjectId,
                1,
                "pageObjectId",
                FieldPlacement.AsAttribute,
                null);
        serializer.put(
                onOrAfterUtc,
                2,
                "onOrAfterUtc",
                FieldPlacement.AsAttribute,
                null);
        serializer.put(
                timeoutMs,
                3,
                "timeoutMs",
                FieldPlacement.AsAttribute,
                null);
        sendAndWaitForResponse(serializer);
    }

    /**
     * Has effect only when called before start(), because the values travel to the container
     * solely in configure().
     */
    public void setUiTimeouts(long pageLoadTimeoutMs, long scriptTimeoutMs, long defaultWaitTimeoutMs) {
        this.pageLoadTimeoutMs = pageLoadTimeoutMs;
        this.scriptTimeoutMs = scriptTimeoutMs;
        this.defaultWaitTimeoutMs = defaultWaitTimeoutMs;
    }

    @Override
    public int getDebugPort() {
        return this.debugPort;
    }

    /**
     * Only stored and reported through getDebugPort; nothing here sends it to the container.
     */
    public void setDebugPort(int debugPort) {
        this.debugPort = debugPort;
    }

    /**
     * Tells the container a test item is starting and blocks until it acknowledges. testItemType
     * must be non-null because its name is taken directly.
     */
    @Override
    public void testItemExecutionStarting(ITestExecutionContext testExecutionContext, IImplementsTestItemTransactions.TestItemType testItemType, IIdentifier testItemId, String testExecutionTitle) {
        IBinarySerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.testItemExecutionStarting.ordinal(),
                1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        serializer.put(testItemType.name(),
                1,
                "testItemType",
                FieldPlacement.AsAttribute,
                IImplementsTestItemTransactions.TestItemType.TESTRUN.name());
        serializer.put(testItemId,
                2,
                "testItemId",
                FieldPlacement.AsAttribute,
                null);
        serializer.put(testExecutionTitle,
                3,
                "testExecutionTitle",
                FieldPlacement.AsAttribute,
                null);
        sendAndWaitForResponse(serializer);
    }

    /**
     * Like the start notice, plus the three result counts, each 0 when no items fell in that
     * outcome.
     */
    @Override
    public void testItemExecutionEnding(ITestExecutionContext testExecutionContext, IImplementsTestItemTransactions.TestItemType testItemType, IIdentifier testItemId, String testExecutionTitle, int successfulCount, int failedCount, int skippedCount) {
        IBinarySerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(
                Methods.testItemExecutionEnding.ordinal(),
                1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        serializer.put(testItemType.name(),
                1,
                "testItemType",
                FieldPlacement.AsAttribute,
                IImplementsTestItemTransactions.TestItemType.TESTRUN.name());
        serializer.put(testItemId,
                2,
                "testItemId",
                FieldPlacement.AsAttribute,
                null);
        serializer.put(testExecutionTitle,
                3,
                "testExecutionTitle",
                FieldPlacement.AsAttribute,
                null);
        serializer.put(successfulCount,
                4,
                "successfulCount",
                FieldPlacement.AsAttribute,
                0);
        serializer.put(failedCount,
                5,
                "failedCount",
                FieldPlacement.AsAttribute,
                0);
        serializer.put(skippedCount,
                6,
                "skippedCount",
                FieldPlacement.AsAttribute,
                0);
        sendAndWaitForResponse(serializer);
    }
}
