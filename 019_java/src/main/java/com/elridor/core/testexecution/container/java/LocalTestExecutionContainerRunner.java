package com.elridor.core.testexecution.container.java;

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
import com.elridor.core.model.base.api.BrowserDimensionType;
import com.elridor.core.model.base.api.FailureBehaviour;
import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.IBrowserToolingManager;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionState;
import com.elridor.core.model.base.api.IEffectiveTestVariableProvider;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IManagedResource;
import com.elridor.core.model.base.api.INameAndValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.INetworkSettingsProvider;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IPropertyValue;
import com.elridor.core.model.base.api.IResourceUrlProvider;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.ISecretsPasswordProvider;
import com.elridor.core.model.base.api.ISelectedBrowserConfiguration;
import com.elridor.core.model.base.api.IStackDelta;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.MimeType;
import com.elridor.core.model.base.api.TestArtifactType;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.java.AnchoredValueImpl;
import com.elridor.core.model.base.java.ProvarLogRecord;
import com.elridor.core.model.base.java.TypeSupport;
import com.elridor.core.model.base.lockmanager.api.ILockManager;
import com.elridor.core.model.base.logging.TestExecutionLoggingLevel;
import com.elridor.core.model.base.logging.TestExecutionState;
import com.elridor.core.model.ui.api.IUiScreenMapping;
import com.elridor.core.model.ui.api.IUiScreenMappingListener;
import com.elridor.core.model.ui.api.IUiScreenMappingManager;
import com.elridor.core.serialization.api.IBinarySerializer;
import com.elridor.core.serialization.api.IPortable;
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
import com.elridor.core.testapi.IWebBrowserConfigurationProvider;
import com.elridor.core.testapi.RunMode;
import com.elridor.core.testapi.TestApiExecutionStatus;
import com.elridor.core.testexecution.common.api.ITestApiReference;
import com.elridor.core.testexecution.common.api.ITestExecutionContainerMetadata;
import com.elridor.core.testexecution.common.api.ITestFunctionInvoker;
import com.elridor.core.testexecution.common.api.IValueDisposalManager;
import com.elridor.core.testexecution.common.java.ILocalTestExecutionContainer;
import com.elridor.core.testexecution.common.java.TestApiInvocationResultImpl;
import com.elridor.core.testexecution.common.java.TestExecutionContextImpl;
import com.elridor.core.testexecution.common.java.TestExecutionSupport;
import com.elridor.core.testexecution.common.java.TestFunctionExecutionResultImpl;
import com.elridor.core.testexecution.common.java.ValueManagerImpl;

import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.mina.core.buffer.IoBuffer;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.wiring.BundleWiring;

/**
 * Acts as the container's single connection to the proxy and as the provider behind many runtime
 * interfaces: incoming requests are served through the do* handlers, and calls from test code that
 * need proxy data become outgoing messages answered on another thread. Because every incoming
 * message gets its own thread, a handler can block in sendAndWaitForResponse while the reading
 * thread is still free to receive the reply it waits for.
 */
@SuppressWarnings({
        "PMD.AvoidSynchronizedAtMethodLevel",
        "PMD.CyclomaticComplexity",
        "PMD.NcssMethodCount",
        "PMD.NcssTypeCount",
        "PMD.AvoidPrintStackTrace",
        "PMD.GodClass",
        "PMD.ExcessiveMethodLength",
        "PMD.AvoidThrowingRawExceptionTypes",
        "PMD.UnnecessaryLocalBeforeReturn",
        "PMD.ExcessiveClassLength",
        "PMD.CommentRequired",
        "PMD.CommentSize",
        "PMD.DataflowAnomalyAnalysis",
        "PMD.AvoidInstanceofChecksInCatchClause",
        "PMD.LongVariable",
        "PMD.AvoidInstantiatingObjectsInLoops"
})
public class LocalTestExecutionContainerRunner implements ILocalTestExecutionContainer, IConnectionDetailsProvider,
        IConnectionStateUpdater, IUiScreenMappingManager, ITestArtifactManager, Runnable, IValueDisposalManager,
        IWebBrowserConfigurationProvider, IBrowserToolingManager, ITestFunctionManager, ITestFunctionInvoker {

    // Per-run state keyed by run id in testRunMap; one instance is shared by every request that
    // names the same run, including run -1 used by the SSO, page-wait and test-item handlers.
    public class TestRunDetails {
        public int runId;
        /**
         * Both references are filled by getTestRunDetails right after construction and before the
         * instance is put in the map, so callers that get it from the map always see them set.
         */
        public TestExecutionContextImpl executionContextImpl;
        public ValueManagerImpl valueManagerImpl;

        /**
         * Private, so getTestRunDetails is the only place that creates run details.
         */
        private TestRunDetails(final int runId) {
            this.runId = runId;
        }
    }

    // When true, invokeTestApi and captureFailureArtifacts print every incoming and outgoing stack
    // delta to standard output.
    private boolean debug = false;

    // Socket read timeout; each expiry while waiting for a header gives the read loop a chance to
    // check idle time and ping state, so these checks run about every 5 seconds when the line is
    // quiet.
    private static final int READ_TIMEOUT_MS = 5000;

    // Idle time with no message received after which the read loop sends a ping.
    private static final int PING_THRESHOLD_MS = 60000;

    // How long sendPing waits for the reply, and how long an unanswered ping may stay outstanding
    // before the read loop gives up with an exception.
    private static final int PING_TIMEOUT_MS = 10000;

    // Largest first allocation for a message body; a 1000-byte body gets 1000 bytes, a 200000-byte
    // body starts at 65536 and grows as it is read.
    private static final int INITIAL_DATA_BUFFER_SIZE = 64 * 1024;

    // Set by doExit or at end of stream; the read loop, its inner loop and the GC thread all stop
    // once they see it.
    private boolean exit = false;

    // Holds only the most recently started processor thread; earlier ones keep running on their
    // own.
    private MessageProcessor messageProcessor = null;

    // A null or empty host is replaced by localhost when connecting; main always passes null.
    private String proxyHost;
    private int proxyPort;
    // The socket and its two streams are opened in run() and closed in its finally block; every
    // reply and outgoing request writes to proxyOutputStream.
    private SSLSocket proxySocket;
    private BufferedInputStream proxyInputStream;
    private OutputStream proxyOutputStream;

    // Container id received in completeConnection; stays 0 until then and is passed to each new
    // ValueManagerImpl.
    private int allocatedTecId;

    // Created by doConfigure; every handler and most provider methods use it, so any request that
    // arrives before configure has nothing to call.
    private TestExecutionContainerImpl executionContainerImpl;

    // Both flags come from completeConnection and are passed straight to the container there.
    private boolean projectPlugin;

    private boolean seleniumPlugin;

    // Run id to run details; entries are added by getTestRunDetails and never removed in this
    // class.
    private Map<Integer, TestRunDetails> testRunMap = new HashMap<>();

    // Pending outgoing requests; guarded by its own monitor, added by sendAndWaitForResponse and
    // removed either by the reply thread or by the waiter after it wakes.
    private final List<WaitingForResponse> waitingForResponseList = new ArrayList<WaitingForResponse>();

    private long lastReceivedUtc = 0; // time the last message was received

    // Zero means no ping is outstanding; set when the read loop starts a ping and cleared by
    // sendPing on a reply or by the delayed-timeout branch.
    private long lastPingUtc = 0; // time the outstanding ping was sent

    // Thread running the current sendPing, kept so the delayed-timeout branch can interrupt it; it
    // sets this back to null itself when sendPing returns.
    private Thread lastPingThread;

    // Both paths are set by configure and passed unchanged into each run context created
    // afterwards.
    private String chromeExecutablePath;
    private String seleniumLibPath;

    // Written by configure and again by every invokeTestApi request; a new run context takes
    // whatever value it holds at creation time.
    private ISelectedBrowserConfiguration selectedBrowserConfiguration;

    private int webBrowserWidth = 0;
    private BrowserDimensionType webBrowserWidthType;
    private int webBrowserHeight = 0;
    private boolean webBrowserAdjustWidthForChromeIde;
    private BrowserDimensionType webBrowserHeightType;
    // Parsed from the configure request; defaults to RunMode.Run when the field is absent.
    private RunMode runMode;
    private String chromeExtensionPath;
    private String tableMappingExecutionPath;
    private String chromeExtensionConnectUrl;

    // Stays null unless a configure request carries properties; later configure requests add to
    // the same map, and a repeated name overwrites the earlier value.
    private Map<String, String> runTimeConfigurationProperties;

    // This and the next two timeouts are -1 when configure does not send them, and are handed to
    // each new run context.
    private long pageLoadTimeoutMs;

    private long scriptTimeoutMs;

    private long defaultWaitTimeoutMs;

    // Run details of the request the current thread is serving, set around test API and
    // failure-artifact calls so log records without an explicit run can still find their parent
    // sequence number.
    private ThreadLocal<TestRunDetails> testRunThreadLocal = new ThreadLocal<>();

    /**
     * Creates a new instance.
     *
     * @param proxyHost ProxyHost
     * @param proxyPort ProxyPort
     */
    public LocalTestExecutionContainerRunner(final String proxyHost, final int proxyPort) {

        // No connection is made here; run() opens the socket.
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {

        // The GC thread is started before connecting and keeps looping until the exit flag is set.
        startGcThread();

        try {

            SSLUtilities.setTlsDisabledAlgosManuallyInJavaSecurity();

            SSLSocketFactory socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            // The socket is created unconnected so the cipher suites can be set before the
            // handshake that connect starts.
            this.proxySocket = (SSLSocket) socketFactory.createSocket();
            // The suites the provider supports are enabled, not only the default set, so the
            // anonymous suites the proxy needs are offered. Suites with no or weak encryption
            // (NULL, export, RC4, DES) are left out.
            this.proxySocket.setEnabledCipherSuites(SSLUtilities.getEncryptingCipherSuites(this.proxySocket.getSupportedCipherSuites()));

            // Falls back to localhost for a null or empty host, which is what main passes.
            String proxyHost = StringUtils.isEmpty(this.proxyHost) ? "localhost" : this.proxyHost;
            SocketAddress proxyAddress = new InetSocketAddress(proxyHost, this.proxyPort);
            this.proxySocket.connect(proxyAddress);

            // Disables Nagle's algorithm so short request and reply messages are written without
            // delay.
            this.proxySocket.setTcpNoDelay(true);

            this.proxyInputStream = new BufferedInputStream(this.proxySocket.getInputStream());

            this.proxyOutputStream = this.proxySocket.getOutputStream();

            // After this every blocking read throws SocketTimeoutException after 5000 ms without
            // data, which drives the ping and idle checks below.
            this.proxySocket.setSoTimeout(READ_TIMEOUT_MS);
        } catch (IOException e) {
            String message = new StringBuilder("Error opening proxy socket.  Cause: ")
                    .append(MessageSupport.getExceptionClassesAndMessages(e)).toString();
            System.err.println(message);
            return;
        }

        // Treats the moment of connecting as the last receipt, so the first ping cannot go out
        // before 60000 ms of silence.
        this.lastPingUtc = 0;
        this.lastReceivedUtc = System.currentTimeMillis();
        // Start time of the current header read; the timeout handler compares against it to tell
        // an ordinary 5000 ms timeout from one that came back late.
        long readStartUtc = System.currentTimeMillis();
        try {

            // Only the first 9 of the 10 bytes are filled; readHeader writes straight into the
            // backing array, so the buffer's position must be reset to 0 before the header fields
            // are decoded.
            IoBuffer headerBuffer = TestExecutionSupport.allocate(10);
            headerBuffer.position(0);
            // outer data reading loop
            while (!this.exit) {
                // Holds the byte count from readHeader and later from each body read; a value of 9
                // means a full header is ready.
                int read;
                try {

                    // read the message header
                    read = readHeader(headerBuffer.array());
                    // End of stream before any header byte means the proxy closed the connection,
                    // so the loop ends normally.
                    if (read < 0) {
                        System.out.println("INFO: End of Stream reached on Input Socket - exiting.");

                        this.exit = true;

                        break;
                    }

                    // Loops as long as full headers keep arriving back to back; a partial header
                    // at end of stream (1 to 8 bytes) skips this loop and the outer loop calls
                    // readHeader again.
                    while (!this.exit && (read == 9)) {

                        // Any message, replies included, counts as activity and resets the idle
                        // clock used for pinging.
                        this.lastReceivedUtc = System.currentTimeMillis();

                        // Header layout is one signed method byte, then a 4-byte request id, then
                        // a 4-byte body length, read in that order from position 0.
                        int methodId = headerBuffer.get();
                        int requestId = headerBuffer.getInt();
                        int dataLength = headerBuffer.getInt();

                        // An id outside the Methods table is only named for logging; the message
                        // is still processed and may turn out to be a reply.
                        String methodName = (methodId >= 0 && methodId < Methods.values().length) ? Methods.values()[methodId].name() : "<unknown>";

                        System.out.println(new StringBuilder("FINE: Got message.  MethodId: ").append(methodId).append(", methodName: ").append(methodName)
                                .append(", requestId: ").append(requestId).append(", length: ").append(dataLength).toString());

                        // A negative length cannot be framed, so the loop aborts with an
                        // IOException that ends the connection.
                        if (dataLength < 0) {
                            throw new IOException(new StringBuilder("Invalid message length.  MethodId: ").append(methodId).append(", methodName: ")
                                    .append(methodName).append(", requestId: ").append(requestId).append(", length: ").append(dataLength).toString());
                        }

                        // the buffer grows as data arrives, up to the announced length
                        int bufferSize = Math.min(dataLength, INITIAL_DATA_BUFFER_SIZE);
                        // The first allocation is capped at 65536 bytes so a large announced
                        // length does not reserve its full size before any data arrives.
                        IoBuffer dataBuffer = TestExecutionSupport.allocate(bufferSize);
                        int offset = 0;
                        while (offset < dataLength) {
                            // Doubles the buffer when full, capped at the announced length: for
                            // 200000 bytes the size goes 65536, then 131072, then min(200000,
                            // 262144) = 200000, copying the bytes read so far each time.
                            if (offset == bufferSize) {
                                int grownSize = (int) Math.min((long) dataLength, 2L * bufferSize);
                                IoBuffer grownBuffer = TestExecutionSupport.allocate(grownSize);
                                System.arraycopy(dataBuffer.array(), 0, grownBuffer.array(), 0, offset);
                                dataBuffer = grownBuffer;
                                bufferSize = grownSize;
                            }
                            try {
                                // Reads as much as fits in the remaining space; read may return
                                // fewer bytes than asked, so the loop repeats until offset reaches
                                // dataLength.
                                read = this.proxyInputStream.read(dataBuffer.array(), offset, bufferSize - offset);
                            } catch (SocketTimeoutException dataTimeoutEx) {
                                // A timeout in the middle of a body just retries the read; only an
                                // idle timeout before a header reaches the ping logic.
                                continue;
                            }
                            // End of stream inside a body leaves a truncated message, so the
                            // connection is abandoned with an IOException.
                            if (read < 0) {
                                throw new IOException(new StringBuilder("Unexpected EOS state.  MethodId: ").append(methodId).append(", methodName: ")
                                        .append(methodName).append(", requestId: ").append(requestId).append(", length: ").append(dataLength)
                                        .append(", offset: ").append(offset).toString());
                            }
                            offset += read;
                        }

                        // Each message is handled on its own thread so a slow handler cannot stop
                        // the loop from reading the replies that handler may be waiting for.
                        this.messageProcessor = new MessageProcessor(methodId, methodName, requestId, dataBuffer);
                        this.messageProcessor.start();

                        // Resets the header buffer for the next decode, since readHeader only
                        // fills the array and the get calls above advanced the position to 9.
                        headerBuffer.position(0);

                        readStartUtc = System.currentTimeMillis();

                        // A timeout here leaves the inner loop through the catch below with no
                        // header bytes consumed.
                        read = readHeader(headerBuffer.array());

                    } // read loop
                } catch (SocketTimeoutException stoEx) {
                    // Reached only when no header byte arrived within the read timeout, since
                    // readHeader rethrows a timeout only before the first byte.
                    long currentUtc = System.currentTimeMillis();
                    // A gap over 7000 ms is 2000 ms beyond the read timeout; for a gap of 8000 ms
                    // the log shows Delay(ms): 3000, and any outstanding ping is dropped and its
                    // thread interrupted rather than counted toward the ping timeout.
                    if ((currentUtc - readStartUtc) > 7000L) {
                        if (this.lastPingUtc > 0) {
                            System.out
                                    .println(new StringBuilder("Ignoring delayed ping.  Delay(ms): ").append(currentUtc - readStartUtc - READ_TIMEOUT_MS).toString());
                            this.lastPingUtc = 0;
                            if (this.lastPingThread != null && this.lastPingThread.isAlive()) {
                                this.lastPingThread.interrupt();
                                this.lastPingThread = null;
                            }

                        }
                    } else {
                        // After 60000 ms without any message the first timeout starts a ping;
                        // while one is outstanding, later timeouts only check its age.
                        if ((currentUtc - this.lastReceivedUtc) > PING_THRESHOLD_MS) {
                            if (this.lastPingUtc == 0) {
                                this.lastPingUtc = currentUtc;

                                // sendPing blocks for up to 10000 ms waiting for a reply that only
                                // this reading thread can deliver, so it must run on another
                                // thread.
                                Runnable pingSendRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        LocalTestExecutionContainerRunner.this.sendPing();
                                        LocalTestExecutionContainerRunner.this.lastPingThread = null;
                                    }
                                };
                                this.lastPingThread = new Thread(pingSendRunnable);
                                this.lastPingThread.start();

                            } else if ((currentUtc - this.lastPingUtc) > PING_TIMEOUT_MS) {
                                throw new Exception(new StringBuilder("No Ping response was received with timeout period.  Ping timeout(secs): ")
                                        .append(PING_TIMEOUT_MS / 1000).toString());
                            }
                        }
                    }

                    // Starts a fresh timing window so the next timeout is measured from this
                    // point.
                    readStartUtc = System.currentTimeMillis();
                    continue;

                } // try/catch

            } // data read loop

            String message = "Message processing loop exited normally.";
            System.out.println(message);
        } catch (Exception e) {
            // An exception while exit is set, such as a read on a socket that is closing, is
            // reported as a normal end.
            if (this.exit) {
                String message = "Message processing loop exited normally.";
                System.out.println(message);
            } else {
                String message = new StringBuilder("Message processing loop exited due to exception.  Cause: ")
                        .append(MessageSupport.getExceptionClassesAndMessages(e)).toString();
                System.err.println(message);
                // The finally block still runs after this return and closes the streams and
                // socket.
                return;
            }
        } finally {
            // Closes the input stream, output stream and socket in that order on every exit path
            // of the loop; an error while closing is only printed.
            try {
                this.proxyInputStream.close();
                this.proxyOutputStream.close();
                this.proxySocket.close();
            } catch (IOException e) {
                String message = new StringBuilder("Error closing proxy socket.  Cause: ")
                        .append(MessageSupport.getExceptionClassesAndMessages(e)).toString();
                System.err.println(message);
                return;
            }
        }

    } // run method

    /**
     * Reads a 9-byte header into buffer. Returns 9, -1 at end of stream before any byte, or the
     * partial count at end of stream. A timeout before any byte is passed to the caller.
     */
    private int readHeader(final byte[] buffer) throws IOException {
        // Loops because a single read may return fewer than the 9 header bytes.
        int total = 0;
        while (total < 9) {
            int count;
            try {
                // Asks only for the bytes still missing, so total never goes beyond 9.
                count = this.proxyInputStream.read(buffer, total, 9 - total);
            } catch (SocketTimeoutException e) {
                // A timeout before any byte is passed up so the caller can run its idle checks;
                // after the first byte the read is retried so a header is never split between the
                // two paths.
                if (total == 0) {
                    throw e;
                }
                continue;
            }
            if (count < 0) {
                // At end of stream an empty header returns -1, a partial one its byte count, which
                // the caller treats as not a full header.
                return total == 0 ? -1 : total;
            }
            total += count;
        }
        return total;
    }

    /**
     * Starts a background thread that runs garbage collection when memory grows or a while after the last run.
     */
    private void startGcThread() {
        // Every 30 seconds compares the heap's total size with the previous check and runs
        // System.gc() if it grew or if more than five minutes passed since the last collection.
        Runnable gcRunnable = new Runnable() {
            public void run() {

                long prevMemory = Runtime.getRuntime().totalMemory();
                long lastCgUtc = System.currentTimeMillis();
                // Stops within about 30 seconds after the exit flag is set, since the flag is
                // checked after every sleep.
                while (!LocalTestExecutionContainerRunner.this.exit) {
                    try {
                        Thread.sleep(30000);
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread only when exit is set; otherwise it
                        // proceeds straight to the memory check.
                        if (LocalTestExecutionContainerRunner.this.exit) {
                            return;
                        }
                    }

                    long currMemory = Runtime.getRuntime().totalMemory();
                    // With a previous total of 256 MB and a current one of 240 MB two minutes
                    // after the last GC, no GC runs and the baseline drops to 240 MB; a rise to
                    // 300 MB, or 300000 ms passing, triggers one.
                    if ((currMemory <= prevMemory) && ((System.currentTimeMillis() - lastCgUtc) <= (5 * 60 * 1000))) {
                        prevMemory = currMemory;
                        continue;
                    }

                    System.out.println(new StringBuilder("Starting GC.  currMemory: ").append(currMemory).append(", prevMemory: ").append(prevMemory).toString());
                    System.gc();
                    lastCgUtc = System.currentTimeMillis();
                    // The baseline is taken after the collection, so growth is measured from the
                    // collected size.
                    prevMemory = Runtime.getRuntime().totalMemory();
                    System.out.println(new StringBuilder("End of GC.  memory: ").append(prevMemory).toString());
                }
            }
        };
        // A non-daemon thread; main ends the process with System.exit so this thread does not keep
        // it alive.
        Thread gcThread = new Thread(gcRunnable);
        gcThread.setName("Provar GC");
        gcThread.start();
    }

    /**
     * @param requestId the request id
     * @param dataBuffer the data buffer
     */
    private void doExit(final int requestId, final IoBuffer dataBuffer) {
        // Sends no reply; the container is told to exit and the flag stops the read loop at its
        // next check, at most one read timeout later.
        System.out.println("Exit request received.");

        // Only one run's context is passed to the container's exit, the first in HashMap iteration
        // order, or null when no run was created.
        TestRunDetails details = CollectionSupport.first(this.testRunMap.values());
        this.executionContainerImpl.exit(details == null ? null : details.executionContextImpl);

        this.exit = true;

        return;
    }

    /**
     * @param requestId the request id
     * @param dataBuffer the data buffer
     */
    @SuppressWarnings("unchecked")
    private void doConfigure(final int requestId, final IoBuffer dataBuffer) {

        // Decodes the request fields from dataBuffer, and the same serializer then writes the
        // reply under this request id; every other handler uses the same pattern.
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.configure.ordinal(), requestId, dataBuffer,
                16384, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

        // Container parameters; they drive bundle loading in startBundles and are injected into
        // the new container below.
        List<IPropertyValue<String>> testExecutionContainerParameters = serializer.getList(1, "params",
                FieldPlacement.AsElement, null);
        String coreBundlePath = serializer.getString(2, "coreBundlePath", FieldPlacement.AsElement, null);
        String testProjectPath = serializer.getString(3, "testProjectPath", FieldPlacement.AsElement, null);
        String testProjectCachePath = serializer.getString(4, "testProjectCachePath", FieldPlacement.AsElement, null);
        String testArtifactsPath = serializer.getString(5, "testArtifactsPath", FieldPlacement.AsElement, null);
        this.chromeExecutablePath = serializer.getString(6, "chromeExecutablePath", FieldPlacement.AsElement, null);
        this.seleniumLibPath = serializer.getString(7, "seleniumLibPath", FieldPlacement.AsElement, null);
        this.selectedBrowserConfiguration = (ISelectedBrowserConfiguration) serializer.getPortable(8, "selectedBrowserConfiguration",
                "selectedBrowserConfiguration", FieldPlacement.AsElement, null);
        // runMode defaults to Run. An unknown name makes valueOf throw IllegalArgumentException,
        // and the reply carries no result.
        String runModeString = serializer.getString(9, "runMode", FieldPlacement.AsElement, RunMode.Run.name());
        // A missing field yields the default name Run; a null result only occurs if the serializer
        // returns null despite that default.
        this.runMode = runModeString == null ? null : RunMode.valueOf(runModeString);
        this.chromeExtensionPath = serializer.getString(10, "chromeExtensionPath", FieldPlacement.AsElement, null);
        this.chromeExtensionConnectUrl = serializer.getString(11, "chromeExtensionConnectUrl", FieldPlacement.AsElement, null);

        // Fields 12 to 19 are not read; timeouts default to -1 when absent.
        this.pageLoadTimeoutMs = serializer.getLong(20, "pageLoadTimeoutMs", FieldPlacement.AsElement, -1);
        this.scriptTimeoutMs = serializer.getLong(21, "scriptTimeoutMs", FieldPlacement.AsElement, -1);
        this.defaultWaitTimeoutMs = serializer.getLong(22, "defaultWaitTimeoutMs", FieldPlacement.AsElement, -1);

        List<IPropertyValue<String>> runtimeConfigParams = serializer.getList(23, "runTimeConfigurationProperties",
                FieldPlacement.AsElement, null);

        this.tableMappingExecutionPath = serializer.getString(24, "tableMappingExecutionPath", FieldPlacement.AsElement, null);

        // Properties are merged into the existing map rather than replacing it, so a second
        // configure request keeps names it does not mention.
        if (!CollectionSupport.isNullOrEmpty(runtimeConfigParams)) {
            if (this.runTimeConfigurationProperties == null) {
                this.runTimeConfigurationProperties = new HashMap<>();
            }

            for (IPropertyValue<String> value : runtimeConfigParams) {
                this.runTimeConfigurationProperties.put(value.getPropertyName(), value.getValue());
            }
        }

        // Built with the protected Logger constructor, so it is not registered in the global
        // LogManager; each record goes to the proxy tagged TEC and then through normal Logger
        // handling.
        final Logger tecLogger = new Logger("tectLogger", null) {
            @Override
            public void log(final LogRecord logRecord) {
                // Passes null run details, so log falls back to the thread-local run when the
                // record carries no parent sequence number.
                LocalTestExecutionContainerRunner.this.log(null, logRecord, "TEC");

                super.log(logRecord);
            }
        };

        // Bundles must be installed and started before the container is created so their class
        // loader can be handed to it.
        this.mainBundle = startBundles(tecLogger, testExecutionContainerParameters);

        // The main bundle's wiring supplies the class loader used for test code; without a main
        // bundle this class's own loader is used.
        ClassLoader mainBundleClassLoader = this.mainBundle != null ? this.mainBundle.adapt(BundleWiring.class).getClassLoader() : null;

        this.executionContainerImpl = new TestExecutionContainerImpl();

        this.executionContainerImpl.setClassLoader(mainBundleClassLoader != null ? mainBundleClassLoader : this.getClass().getClassLoader());

        this.executionContainerImpl.setTecLogger(tecLogger);

        // Level.ALL lets every record reach the overridden log method and so the proxy.
        this.executionContainerImpl.getTecLogger().setLevel(Level.ALL);

        // The container asks this object for connection details, which become requests to the
        // proxy.
        this.executionContainerImpl.setConnectionDetailsProvider(this);

        // Inject parameters
        TypeSupport.injectParameters(this.executionContainerImpl, testExecutionContainerParameters);

        // The four paths are set after parameter injection and are later read by getTestRunDetails
        // when each run context is built.
        this.executionContainerImpl.setCoreBundlePath(coreBundlePath);
        this.executionContainerImpl.setTestProjectPath(testProjectPath);
        this.executionContainerImpl.setTestProjectCachePath(testProjectCachePath);
        this.executionContainerImpl.setTestArtifactsPath(testArtifactsPath);

        // Send response
        serializer.put((Object) null, 1, "null", FieldPlacement.AsElement, (Object) null);

        // The reply holds only a null field 1; it tells the proxy configuration finished.
        serializer.send(this.proxyOutputStream);
    }

    // Turns a log record into a log message sent to the proxy without waiting for a reply, filling
    // in run information the record itself lacks.
    private void log(TestRunDetails runDetails, final LogRecord logRecord, final String logger) {

        String logRecordTypeName = null;
        long parentLogSequenceNumber = -1;

        ProvarLogRecord provarLogRecord = null;
        TestExecutionLoggingLevel testExecutionLoggingLevel = null;
        TestExecutionState testExecutionState = null;
        // Only the extended log record type carries a record type, a parent sequence number, an
        // execution logging level and a state; for a plain LogRecord these stay null or -1.
        if (logRecord instanceof ProvarLogRecord) {
            provarLogRecord = (ProvarLogRecord) logRecord;

            logRecordTypeName = provarLogRecord.getLogRecordType();
            parentLogSequenceNumber = provarLogRecord.getParentLogRecordSequenceNumber();
            testExecutionLoggingLevel = provarLogRecord.getTestExecutionLoggingLevel();
            testExecutionState = provarLogRecord.getTestExecutionState();
        }
        String levelName = logRecord.getLevel().getName();
        long logSequenceNumber = logRecord.getSequenceNumber();
        String message = logRecord.getMessage();
        Throwable cause = logRecord.getThrown();

        // A missing parent is taken from the run's context: the given run details, else the
        // thread-local run set by the test API and failure-artifact handlers, else it stays -1.
        if (parentLogSequenceNumber < 0) {
            if (runDetails == null) {
                runDetails = this.testRunThreadLocal.get();
            }
            if (runDetails != null) {
                parentLogSequenceNumber = runDetails.executionContextImpl.getParentLogRecordSequenceNumber();
            }
        }

        // For a plain SEVERE record with a thread-local run whose parent is 42, the run is marked
        // as having errors and the parent is set back to -1; a WARNING record would keep parent
        // 42.
        if (Level.SEVERE.getName().equals(levelName) && runDetails != null) {
            runDetails.executionContextImpl.setErrorsEncountered(true);

            if (provarLogRecord == null) {
                parentLogSequenceNumber = -1;
            }
        }

        // Built without a request id, so this is a one-way message rather than a reply.
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.log.ordinal(),
                1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

        serializer.put(logger, 1, "logger", FieldPlacement.AsElement, null);
        serializer.put(levelName, 2, "type", FieldPlacement.AsElement, null);
        serializer.put(logRecordTypeName, 3, "logRecordTypeName", FieldPlacement.AsElement, null);
        serializer.put(logSequenceNumber, 4, "logSequenceNumber", FieldPlacement.AsElement, -1);
        serializer.put(parentLogSequenceNumber, 5, "parentLogSequenceNumber", FieldPlacement.AsElement, -1);
        serializer.put(message, 6, "message", FieldPlacement.AsElement, null);
        serializer.put(cause == null ? null : MessageSupport.getExceptionClassesAndMessages(cause), 7, "cause", FieldPlacement.AsElement, null);
        serializer.put(cause == null ? null : MessageSupport.getStackTrace(cause), 8, "stackTrace", FieldPlacement.AsElement, null);
        serializer.put(testExecutionLoggingLevel == null ? null : testExecutionLoggingLevel.name(), 9, "testExecutionLoggingLevel", FieldPlacement.AsElement,
                null);
        serializer.put(testExecutionState == null ? null : testExecutionState.name(), 10, "testExecutionState", FieldPlacement.AsElement, null);

        // Not sent through sendAndWaitForResponse, so logging never blocks on the proxy.
        serializer.send(this.proxyOutputStream);
    }

    /**
     * @param requestId the request id
     * @param dataBuffer the data buffer
     */
    private void doCompleteConnection(final int requestId, final IoBuffer dataBuffer) {

        // Must follow configure, since it calls the container created there.
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.configure.ordinal(), requestId, dataBuffer,
                16384, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

        // The container id received here is used by every ValueManagerImpl created afterwards;
        // runs created earlier keep the default 0.
        this.allocatedTecId = serializer.getInt(1, "containerId", FieldPlacement.AsElement, 0);
        this.projectPlugin = serializer.getBoolean(2, "projectPlugin", FieldPlacement.AsAttribute, Boolean.FALSE);
        this.seleniumPlugin = serializer.getBoolean(3, "seleniumPlugin", FieldPlacement.AsAttribute, Boolean.FALSE);

        // The metadata returned by the container is sent back as the reply's only field.
        ITestExecutionContainerMetadata tecMetadata = this.executionContainerImpl.completeConnection(this.allocatedTecId, this.projectPlugin,
                this.seleniumPlugin);

        serializer.put(tecMetadata, 1, "tecMetadata", FieldPlacement.AsElement, null);

        serializer.send(this.proxyOutputStream);
    }

    /**
     * @param requestId the request id
     * @param dataBuffer the data buffer
     */
    private void doRefresh(final int requestId, final IoBuffer dataBuffer) {

        // Each of the three refresh flags defaults to true when the proxy omits it.
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.refresh.ordinal(), requestId, dataBuffer,
                16384, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

        boolean refreshTestApis = serializer.getBoolean(1, "refreshTestApis", FieldPlacement.AsAttribute, Boolean.TRUE);
        boolean refreshTestFunctions = serializer.getBoolean(2, "refreshTestFunctions", FieldPlacement.AsAttribute, Boolean.TRUE);
        boolean refreshPageObjects = serializer.getBoolean(3, "refreshPageObjects", FieldPlacement.AsAttribute, Boolean.TRUE);
        ITestExecutionContainerMetadata tecMetadata = this.executionContainerImpl.refresh(refreshTestApis, refreshTestFunctions, refreshPageObjects);

        serializer.put(tecMetadata, 1, "tecMetadata", FieldPlacement.AsElement, null);

        serializer.send(this.proxyOutputStream);
    }

    /**
     * @param requestId the request id
     * @param dataBuffer the data buffer
     */
    private void doGetAvailableTestApis(final int requestId, final IoBuffer dataBuffer) {

        // Replies with the container's test API list under field 1; the following available-item
        // handlers follow the same lookup-and-reply shape.
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.getAvailableTestApis.ordinal(), requestId,
                dataBuffer, 16384, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

        Collection<ITestApi> availableTestApis = this.executionContainerImpl.getAvailableTestApis();

        serializer.put(availableTestApis, 1, "testApis", FieldPlacement.AsElement, null);

        serializer.send(this.proxyOutputStream);
    }

    /**
     * @param requestId the request id
     * @param dataBuffer the data buffer
     */
    private void doGetAvailableTestFunctions(final int requestId, final IoBuffer dataBuffer) {

        // Replies with the container's test functions under field 1.
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.getAvailableTestFunctions.ordinal(), requestId,
                dataBuffer, 16384, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

        Collection<ITestFunction> availableTestFunctions = this.executionContainerImpl.getAvailableTestFunctions();

        serializer.put(availableTestFunctions, 1, "testFunctions", FieldPlacement.AsElement, null);

        serializer.send(this.proxyOutputStream);
    }

    /**
     * @param requestId the request id
     * @param dataBuffer the data buffer
     */
    private void doGetAvailableTestRunMonitors(final int requestId, final IoBuffer dataBuffer) {

        // Replies with the names of the container's test run monitors.
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.getAvailableTestRunMonitors.ordinal(), requestId,
                dataBuffer, 16384, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

        List<String> availableTestRunMonitors = this.executionContainerImpl.getAvailableTestRunMonitors();

        serializer.put(availableTestRunMonitors, 1, "testRunMonitors", FieldPlacement.AsElement, null);

        serializer.send(this.proxyOutputStream);
    }

    /**
     * @param requestId the request id
     * @param dataBuffer the data buffer
     */
    private void doGetAvailablePageObjects(final int requestId, final IoBuffer dataBuffer) {

        // Replies with the container's page objects under field 1.
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.getAvailablePageObjects.ordinal(), requestId,
                dataBuffer, 16384, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

        Collection<IPageObject> pageObjects = this.executionContainerImpl.getAvailablePageObjects();

        serializer.put(pageObjects, 1, "pageObjects", FieldPlacement.AsElement, null);

        serializer.send(this.proxyOutputStream);
    }

    /**
     * @param requestId the request id
     * @param dataBuffer the data buffer
     */
    private void doGetAvailablePageControls(final int requestId, final IoBuffer dataBuffer) {

        // Replies with the container's page controls under field 1.
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.getAvailablePageControls.ordinal(), requestId,
                dataBuffer, 16384, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

        Collection<IPageControl> pageControls = this.executionContainerImpl.getAvailablePageControls();

        serializer.put(pageControls, 1, "pageControls", FieldPlacement.AsElement, null);

        serializer.send(this.proxyOutputStream);
    }

    /**
     * @param requestId the request id
     * @param dataBuffer the data buffer
     */
    private void doGetAvailablePageWaits(final int requestId, final IoBuffer dataBuffer) {

        // Replies with the container's page wait classes under field 1.
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.getAvailablePageWaits.ordinal(), requestId,
                dataBuffer, 16384, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

        Collection<IPageWaitClass> pageWaits = this.executionContainerImpl.getAvailablePageWaits();

        serializer.put(pageWaits, 1, "pageWaits", FieldPlacement.AsElement, null);

        serializer.send(this.proxyOutputStream);
    }

    /**
     * @param requestId the request id
     * @param dataBuffer the data buffer
     */
    private void doGetAvailablePageStrategies(final int requestId, final IoBuffer dataBuffer) {
        // The container is queried before the serializer is built; the reply is the same either
        // way.
        Collection<IPageStrategy> pageStrategies = this.executionContainerImpl.getAvailablePageStrategies();

        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.getAvailablePageStrategies.ordinal(), requestId,
                dataBuffer, 16384, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

        serializer.put(pageStrategies, 1, "pageStrategies", FieldPlacement.AsElement, null);

        serializer.send(this.proxyOutputStream);
    }

    /**
     * @param requestId the request id
     * @param dataBuffer the data buffer
     */
    private void doGetAvailableWebComponents(final int requestId, final IoBuffer dataBuffer) {
        // Replies with the container's web components under field 1.
        Collection<IWebComponent> webComponents = this.executionContainerImpl.getAvailableWebComponents();

        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.getAvailableWebComponents.ordinal(), requestId,
                dataBuffer, 16384, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

        serializer.put(webComponents, 1, "webComponents", FieldPlacement.AsElement, null);

        serializer.send(this.proxyOutputStream);
    }

    /**
     * @param requestId the request id
     * @param dataBuffer the data buffer
     */
    @SuppressWarnings("unchecked")
    private void doInvokeTestApi(final int requestId, final IoBuffer dataBuffer) {

        // Field numbers must line up with the proxy's encoding of the request; the reply reuses
        // this serializer.
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.invokeTestApi.ordinal(), requestId, dataBuffer,
                65536, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

        // Field numbers and defaults must match the proxy. Status and clause status default to
        // SUCCEEDED and failure behaviour to Skip; valueOf throws IllegalArgumentException on
        // an unknown name.
        int runId = serializer.getInt(1, "runId", FieldPlacement.AsAttribute, 0);
        // The run's success state so far, copied into the context before the test API runs.
        boolean textCaseSuccessful = serializer.getBoolean(2, "testCaseSuccessful", FieldPlacement.AsAttribute, true);

        // The proxy's current update sequence; deltas changed after it are sent back in the reply.
        int currentUpdateSeq = serializer.getInt(3, "updateSeq", FieldPlacement.AsAttribute, 0);
        int currentScopeLevel = serializer.getInt(4, "level", FieldPlacement.AsAttribute, 0);

        Collection<IValue> valueDeltasIn = serializer.getList(5, "deltas", FieldPlacement.AsElement, null);
        Collection<IStackDelta> stackDeltasIn = serializer.getList(6, "stackDeltas", FieldPlacement.AsElement, null);

        ITestApiReference apiReference = serializer.getPortable(7, "apiRef", "apiRef", FieldPlacement.AsAttribute, null);

        TestApiExecutionStatus apiExecutionStatus = TestApiExecutionStatus
                .valueOf(serializer.getString(8, "status", FieldPlacement.AsAttribute, TestApiExecutionStatus.SUCCEEDED.name()));
        TestApiExecutionStatus clauseExecutionStatus = TestApiExecutionStatus
                .valueOf(serializer.getString(9, "clauseStatus", FieldPlacement.AsAttribute, TestApiExecutionStatus.SUCCEEDED.name()));

        boolean invokeSetup = serializer.getBoolean(10, "invokeSetup", FieldPlacement.AsAttribute, Boolean.TRUE);
        boolean invokeTeardown = serializer.getBoolean(11, "invokeTeardown", FieldPlacement.AsAttribute, Boolean.TRUE);
        String failureBehaviourString = serializer.getString(12, "failureBehaviour", FieldPlacement.AsAttribute, FailureBehaviour.Skip.name());
        // A missing failure behaviour falls back to Skip.
        FailureBehaviour failureBehaviour = FailureBehaviour.valueOf(failureBehaviourString);

        List<IParameter> generatedParameters = serializer.getList(13, "generatedParameters", FieldPlacement.AsElement, null);
        // The browser configuration sent with each call replaces the shared field, and is set on
        // this run's context below.
        this.selectedBrowserConfiguration = (ISelectedBrowserConfiguration) serializer.getPortable(14, "selectedBrowserConfiguration",
                "selectedBrowserConfiguration", FieldPlacement.AsElement, null);
        String selectedTestEnvironmentName = serializer.getString(15, "selectedTestEnvironmentName", FieldPlacement.AsAttribute, null);

        if (this.debug) {
            System.out.println(new StringBuilder("FINE: Invoking Test API.  currentUpdateSeq: ").append(runId).append(", updateSeq: ").append(currentUpdateSeq)
                    .append(", currentScopeLevel: ").append(currentScopeLevel).append(", apiRef: ").append(apiReference).append(", apiExecutionStatus: ")
                    .append(apiExecutionStatus).append(", invokeSetup: ").append(invokeSetup).append(", invokeTeardown: ").append(invokeTeardown).toString());
            if (stackDeltasIn != null) {
                for (IStackDelta vd : stackDeltasIn) {
                    System.out.println(new StringBuilder("FINE: ValueDeltaIn.  deltaType: ").append(vd.getDeltaType()).append(", levelNumber: ")
                            .append(vd.getLevelNumber()).append(", lastChangedSeq: ").append(vd.getLastChangedSeq()).append(", valueName: ")
                            .append(vd.getValueName()).append(", valueScope: ").append(vd.getValueScope()).append(", valueType: ").append(vd.getValueType())
                            .append(", valueId: ").append(vd.getValueId()).toString());
                }
            }
        }

        // Creates the run details the first time this run id is seen.
        TestRunDetails runDetails = getTestRunDetails(runId);

        // Cleared before each call so the flag only reflects SEVERE records logged during this
        // invocation.
        runDetails.executionContextImpl.setErrorsEncountered(false);

        // Lets log records written on this thread during the call find this run's parent sequence
        // number.
        this.testRunThreadLocal.set(runDetails);

        // Serializes test execution for this run, since each request runs on its own thread and
        // the proxy may send another before this one finishes.
        synchronized (runDetails.executionContextImpl.getTestExecutionMutex()) {

            runDetails.executionContextImpl.setCurrentUpdateSeq(currentUpdateSeq);
            runDetails.executionContextImpl.setTestCaseSuccessful(textCaseSuccessful);
            runDetails.executionContextImpl.setSelectedTestEnvironmentName(selectedTestEnvironmentName);

            // Brings the local value manager up to the proxy's variables and scope stack before
            // the test API reads them.
            runDetails.valueManagerImpl.applyValueDeltas(valueDeltasIn, currentScopeLevel, stackDeltasIn, false);

            runDetails.executionContextImpl.setSelectedBrowserConfiguration(this.selectedBrowserConfiguration);

            // Runs the test API with the requested status, setup, teardown and failure behaviour;
            // the result travels back inside the invocation result.
            ITestApiExecutionResult executionResult = this.executionContainerImpl.invokeTestApi(runDetails.executionContextImpl, apiReference, apiExecutionStatus,
                    clauseExecutionStatus, invokeSetup, invokeTeardown, failureBehaviour, generatedParameters);

            // Cleared before the reply so later log records on this thread are no longer tied to
            // the run.
            this.testRunThreadLocal.set(null);

            // Collects only values and stack entries changed after the incoming update sequence,
            // so the proxy receives just what this call altered.
            Collection<IValue> valueDeltasOut = runDetails.valueManagerImpl.getValueDeltas(currentUpdateSeq);
            Collection<IStackDelta> valueStackDeltasOut = runDetails.valueManagerImpl.getStackDeltas(currentUpdateSeq);

            // The current scope level is included so the proxy can line up its own stack with the
            // one left by the call.
            TestApiInvocationResultImpl invocationResult = new TestApiInvocationResultImpl(runId, executionResult,
                    runDetails.valueManagerImpl.getCurrentScopeLevel(), valueDeltasOut, valueStackDeltasOut);

            serializer.put(invocationResult, 1, "result", "apiInvResult", FieldPlacement.AsElement, null);

            // Sent while still holding the run's mutex, so a following invocation for the same run
            // cannot change values before this reply is written.
            serializer.send(this.proxyOutputStream);

            if (this.debug) {
                System.out.println(new StringBuilder("FINE: Invoked Test API.  invocationResult: ").append(invocationResult).toString());
                if (valueStackDeltasOut != null) {
                    for (IStackDelta vd : valueStackDeltasOut) {
                        System.out.println(new StringBuilder("FINE: ValueDeltaOut.  deltaType: ").append(vd.getDeltaType()).append(", levelNumber: ")
                                .append(vd.getLevelNumber()).append(", lastChangedSeq: ").append(vd.getLastChangedSeq()).append(", valueName: ")
                                .append(vd.getValueName()).append(", valueScope: ").append(vd.getValueScope()).append(", valueType: ")
                                .append(vd.getValueType()).append(", valueId: ").append(vd.getValueId()).toString());
                    }
                }
            }
        }
    }

    /**
     * @param requestId the request id
     * @param dataBuffer the data buffer
     */
    @SuppressWarnings("unchecked")
    private void doCaptureFailureArtifacts(final int requestId, final IoBuffer dataBuffer) {

        // Reads fields 1 to 8 laid out like the start of an invokeTestApi request, without status,
        // setup or failure fields.
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.invokeTestApi.ordinal(), requestId, dataBuffer,
                65536, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

        int runId = serializer.getInt(1, "runId", FieldPlacement.AsAttribute, 0);
        boolean testCaseSuccessful = serializer.getBoolean(2, "testCaseSuccessful", FieldPlacement.AsAttribute, true);

        int currentUpdateSeq = serializer.getInt(3, "updateSeq", FieldPlacement.AsAttribute, 0);
        int currentScopeLevel = serializer.getInt(4, "level", FieldPlacement.AsAttribute, 0);

        Collection<IValue> valueDeltasIn = serializer.getList(5, "deltas", FieldPlacement.AsElement, null);
        Collection<IStackDelta> stackDeltasIn = serializer.getList(6, "stackDeltas", FieldPlacement.AsElement, null);

        ITestApiReference apiReference = serializer.getPortable(7, "apiRef", "apiRef", FieldPlacement.AsAttribute, null);
        List<IParameter> generatedParameters = serializer.getList(8, "generatedParameters", FieldPlacement.AsElement, null);

        if (this.debug) {
            System.out.println(new StringBuilder("FINE: Invoking Test API.  currentUpdateSeq: ").append(runId).append(", updateSeq: ").append(currentUpdateSeq)
                    .append(", currentScopeLevel: ").append(currentScopeLevel).append(", apiRef: ").append(apiReference).toString());
            if (stackDeltasIn != null) {
                for (IStackDelta vd : stackDeltasIn) {
                    System.out.println(new StringBuilder("FINE: ValueDeltaIn.  deltaType: ").append(vd.getDeltaType()).append(", levelNumber: ")
                            .append(vd.getLevelNumber()).append(", lastChangedSeq: ").append(vd.getLastChangedSeq()).append(", valueName: ")
                            .append(vd.getValueName()).append(", valueScope: ").append(vd.getValueScope()).append(", valueType: ").append(vd.getValueType())
                            .append(", valueId: ").append(vd.getValueId()).toString());
                }
            }
        }

        // Follows the same setup as invokeTestApi, but without taking the run's execution mutex.
        TestRunDetails runDetails = getTestRunDetails(runId);

        runDetails.executionContextImpl.setErrorsEncountered(false);

        this.testRunThreadLocal.set(runDetails);

        runDetails.executionContextImpl.setCurrentUpdateSeq(currentUpdateSeq);
        runDetails.executionContextImpl.setTestCaseSuccessful(testCaseSuccessful);

        runDetails.valueManagerImpl.applyValueDeltas(valueDeltasIn, currentScopeLevel, stackDeltasIn, false);

        // Returns the artifacts captured for the given test API reference, sent back as the
        // reply's list.
        List<ITestArtifact> executionResult = this.executionContainerImpl.captureFailureArtifacts(runDetails.executionContextImpl, apiReference,
                generatedParameters);

        this.testRunThreadLocal.set(null);

        serializer.put(executionResult, 1, "result", FieldPlacement.AsElement, null);

        serializer.send(this.proxyOutputStream);
    }

    /**
     * Releases every managed resource and closes it.
     */
    private void cleanUpResources() {
        // Called when a reply from the proxy cannot be decoded.
        if (this.debug) {
            System.out.println("FINE: Cleanup resources. Start");
        }

        // For each named resource, every outstanding reference is released before the resource is
        // closed.
        for (String resourceName : this.executionContainerImpl.getManagedResources()) {
            IManagedResource managedResource = this.executionContainerImpl.getManagedResource(resourceName);
            // Releases repeatedly until isReferenced is false, so a resource held by several
            // scopes is freed fully.
            while (managedResource.isReferenced()) {
                this.executionContainerImpl.releaseManagedResource(managedResource);
            }
            // Closes with a minimal runtime configuration: its getters either throw
            // UnsupportedOperationException or return null, except getTestLogger, so close code
            // can only log.
            managedResource.close(new IRuntimeConfiguration() {

                @Override
                public boolean isExpressionSupportAvailable() {
                    throw new UnsupportedOperationException("Operation not supported");
                }

                @Override
                public String getTestProjectPath() {
                    throw new UnsupportedOperationException("Operation not supported");
                }

                @Override
                public String getTestProjectName() {
                    throw new UnsupportedOperationException("Operation not supported");
                }

                @Override
                public String getTestProjectCachePath() {
                    throw new UnsupportedOperationException("Operation not supported");
                }

                @Override
                public Logger getTestLogger() {
                    // Returns a logger named after the anonymous configuration class.
                    return Logger.getLogger(this.getClass().getName());
                }

                @Override
                public Object getIUiScreenMappingManager() {
                    throw new UnsupportedOperationException("Operation not supported");
                }

                @Override
                public Object getIConnectionDetailsProvider() {
                    throw new UnsupportedOperationException("Operation not supported");
                }

                @Override
                public String getCoreBundlePath() {
                    throw new UnsupportedOperationException("Operation not supported");
                }

                @Override
                public IEffectiveTestVariableProvider getTestVariableProvider() {
                    throw new UnsupportedOperationException("Operation not supported");
                }

                @Override
                public Map<String, String> getRunTimeConfigurationProperties() {
                    return null;
                }

                @Override
                public String getSelectedTestCycleFolderPath() throws Exception {
                    return null;
                }

                @Override
                public ILockManager getLockManager() {
                    return null;
                }

                @Override
                public IResourceUrlProvider getResourceUrlProvider() {
                    return null;
                }

                @Override
                public INetworkSettingsProvider getNetworkSettingsProvider(String targetUrl) {
                    return null;
                }

                @Override
                public ISecretsPasswordProvider getSecretsPasswordProvider() {
                    return null;
                }
            });
        }

        if (this.debug) {
            System.out.println("FINE: Cleanup resources. End");
        }
    }

    /**
     * @param requestId the request id
     * @param dataBuffer the data buffer
     */
    @SuppressWarnings("unchecked")
    private void doInvokeTestFunction(final int requestId, final IoBuffer dataBuffer) {

        // Fields 5 and 6 carry value and stack deltas as in invokeTestApi, though field 5 is named
        // valueDeltas here.
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.invokeTestFunction.ordinal(), requestId, dataBuffer,
                65536, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

        int runId = serializer.getInt(1, "runId", FieldPlacement.AsAttribute, 0);
        boolean textCaseSuccessful = serializer.getBoolean(2, "testCaseSuccessful", FieldPlacement.AsAttribute, true);

        int currentUpdateSeq = serializer.getInt(3, "updateSeq", FieldPlacement.AsAttribute, 0);
        int currentScopeLevel = serializer.getInt(4, "level", FieldPlacement.AsAttribute, 0);

        Collection<IValue> valueDeltasIn = serializer.getList(5, "valueDeltas", FieldPlacement.AsElement, null);
        Collection<IStackDelta> stackDeltasIn = serializer.getList(6, "stackDeltas", FieldPlacement.AsElement, null);

        IIdentifier testFunctionId = serializer.getPortable(7, "funcId", "id", FieldPlacement.AsAttribute, null);

        List<List<String>> testRunErrors = serializer.getList(8, "testRunErrors", FieldPlacement.AsElement, null);
        String selectedTestEnvironmentName = serializer.getString(9, "selectedTestEnvironmentName", FieldPlacement.AsAttribute, null);

        TestRunDetails runDetails = getTestRunDetails(runId);

        runDetails.executionContextImpl.setCurrentUpdateSeq(currentUpdateSeq);
        runDetails.executionContextImpl.setTestCaseSuccessful(textCaseSuccessful);
        // Errors recorded so far in the run are made visible to the function through its context.
        runDetails.executionContextImpl.setTestRunErrors(testRunErrors);
        runDetails.executionContextImpl.setSelectedTestEnvironmentName(selectedTestEnvironmentName);

        // Applies the proxy's variable state before the function runs; the reply carries no deltas
        // back.
        runDetails.valueManagerImpl.applyValueDeltas(valueDeltasIn, currentScopeLevel, stackDeltasIn, false);

        TestFunctionExecutionResultImpl executionResult;
        // A failure is turned into a result carrying the exception messages and stack trace, so
        // the proxy gets a result object instead of the generic null reply.
        try {
            executionResult = (TestFunctionExecutionResultImpl) this.executionContainerImpl.invokeTestFunction(runDetails.executionContextImpl, testFunctionId);
        } catch (Exception ex) {
            String messages = MessageSupport.getExceptionClassesAndMessages(ex);
            executionResult = new TestFunctionExecutionResultImpl();
            executionResult.setMessage(messages);
            executionResult.setStackTrace(MessageSupport.getStackTrace(ex));
        }

        serializer.put(executionResult, 1, "result", "funcExecResult", FieldPlacement.AsElement, null);

        serializer.send(this.proxyOutputStream);
    }

    /**
     * Returns the details of the given run, creating them on first use.
     *
     * @param runId the run id
     * @return the run details
     */
    private synchronized TestRunDetails getTestRunDetails(final int runId) {

        // Synchronized so two request threads naming a new run id at once still share one
        // instance; note that the container's test logger is replaced each time a new run id
        // appears.
        if (this.testRunMap.containsKey(runId)) {
            return this.testRunMap.get(runId);
        } else {
            TestRunDetails testRunDetails = new TestRunDetails(runId);

            // The new logger captures these run details, so its records carry this run's parent
            // numbers; the container keeps only the logger of the newest run.
            this.executionContainerImpl.setTestLogger(new Logger("testLogger", null) {
                @Override
                public void log(final LogRecord logRecord) {
                    LocalTestExecutionContainerRunner.this.log(testRunDetails, logRecord, "TEST");

                    super.log(logRecord);
                }
            });

            this.executionContainerImpl.getTestLogger().setLevel(Level.ALL);

            // The value manager reports disposed variables back to this object through the
            // IValueDisposalManager role.
            testRunDetails.valueManagerImpl = new ValueManagerImpl(null, this.allocatedTecId, runId, this);

            // Uses the main bundle's class loader when a main bundle was loaded, as in
            // doConfigure.
            ClassLoader mainBundleClassLoader = this.mainBundle != null ? this.mainBundle.adapt(BundleWiring.class).getClassLoader()
                    : this.getClass().getClassLoader();

            // Field values are read at this moment, so a later reassignment such as a new
            // selectedBrowserConfiguration does not change what this context got; invokeTestApi
            // sets the browser configuration on the context again before each call.
            testRunDetails.executionContextImpl = new TestExecutionContextImpl(runId, testRunDetails.valueManagerImpl, mainBundleClassLoader,
                    this.executionContainerImpl.getCoreBundlePath(), this.executionContainerImpl.getTestProjectPath(),
                    this.executionContainerImpl.getTestProjectCachePath(), this.executionContainerImpl.getTestArtifactsPath(),
                    this.executionContainerImpl.getTestLogger(), this, this.executionContainerImpl, this, this.executionContainerImpl, this, this, this,
                    this.executionContainerImpl, this.chromeExecutablePath, this.seleniumLibPath, this.selectedBrowserConfiguration, this.runMode,
                    this.chromeExtensionPath, this.chromeExtensionConnectUrl, this.pageLoadTimeoutMs, this.scriptTimeoutMs, this.defaultWaitTimeoutMs,
                    this.runTimeConfigurationProperties, this.executionContainerImpl, this.tableMappingExecutionPath, this, this, null);

            // Stored only after both references are set, so other threads never see half-built
            // details.
            this.testRunMap.put(runId, testRunDetails);

            return testRunDetails;
        }
    }

    /**
     * @param requestId the request id
     * @param dataBuffer the data buffer
     */
    private void doGetAdditionalConnectionParameters(final int requestId, final IoBuffer dataBuffer) {

        // Passes the operation name and connection details to the container and replies with the
        // extra parameters it returns.
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.invokeTestApi.ordinal(), requestId, dataBuffer,
                65536, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

        String operation = serializer.getString(1, "operation", FieldPlacement.AsElement, null);
        IConnectionDetails connectionDetails = (IConnectionDetails) serializer.getPortable(2, "connectionDetails", "connectionDetails",
                FieldPlacement.AsElement, null);

        Collection<IParameter> executionResult = this.executionContainerImpl.getAdditionalConnectionParameters(operation, connectionDetails);

        serializer.put(executionResult, 1, "result", FieldPlacement.AsElement, null);

        serializer.send(this.proxyOutputStream);
    }

    /**
     * @param requestId the request id
     * @param dataBuffer the data buffer
     */
    private void doGetInternalConnectionProperties(final int requestId, final IoBuffer dataBuffer) {

        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.getInternalConnectionProperties.ordinal(),
                requestId, dataBuffer, 65536, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

        // The run id selects or creates the run whose context resolves the connection value.
        int runId = serializer.getInt(1, "runId", FieldPlacement.AsAttribute, null);
        IValue connectionValue = (IValue) serializer.getPortable(2, "connectionValue", "connectionDetails", FieldPlacement.AsElement, null);

        TestRunDetails runDetails = getTestRunDetails(runId);

        // Replies with the container's name and value list for this connection.
        List<INameAndValue> executionResult = this.executionContainerImpl.getInternalConnectionProperties(runDetails.executionContextImpl, connectionValue);

        serializer.put(executionResult, 1, "result", FieldPlacement.AsElement, null);

        serializer.send(this.proxyOutputStream);
    }

    /**
     * Replies with the bytes of the named image on the container's class path, or null.
     *
     * @param requestId the request id
     * @param dataBuffer the data buffer
     */
    private void doGetImage(final int requestId, final IoBuffer dataBuffer) {

        // The image name is the only request field; the container's result, possibly null, becomes
        // field 1.
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.getImage.ordinal(), requestId,
                dataBuffer, 64 * 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

        String imageName = serializer.getString(1, "imageName", FieldPlacement.AsAttribute, null);

        serializer.put(this.executionContainerImpl.getImage(imageName), 1, "image", FieldPlacement.AsElement, null);

        serializer.send(this.proxyOutputStream);
    }

    /**
     * @param requestId the request id
     * @param dataBuffer the data buffer
     */
    private void doCloseManagedResource(final int requestId, final IoBuffer dataBuffer) {

        // Releases the managed resource held by a variable at the given scope level of the given
        // run.
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.closeManagedResource.ordinal(), requestId,
                dataBuffer, 10, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

        int runId = serializer.getInt(1, "runId", FieldPlacement.AsAttribute, null);
        int atScopeLevel = serializer.getInt(2, "scopeLevel", FieldPlacement.AsAttribute, 0);
        String variableName = serializer.getString(3, "name", FieldPlacement.AsAttribute, null);

        TestRunDetails runDetails = getTestRunDetails(runId);

        this.executionContainerImpl.releaseManagedResource(runDetails.executionContextImpl, atScopeLevel, variableName);

        // A true done flag acknowledges the release to the proxy.
        serializer.put(Boolean.TRUE, 1, "done", FieldPlacement.AsElement, null);

        serializer.send(this.proxyOutputStream);
    }

    /**
     * @param requestId the request id
     * @param dataBuffer the data buffer
     */
    private void doDoSsoLogin(final int requestId, final IoBuffer dataBuffer) {

        // Runs an SSO logon through the connection operation of the named connection, using the
        // shared run -1.
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.doSsoLogin.ordinal(), requestId, dataBuffer,
                1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

        String ssoConnection = serializer.getString(1, "ssoConnection", FieldPlacement.AsElement, null);
        // The credentials are read from field 2, which carries the name scopeLevel in this
        // request.
        INamedValueListValue credentials = serializer.getPortable(2, "scopeLevel", "namedValues", FieldPlacement.AsElement, null);

        // Run id -1 is the shared run used by requests not tied to a test run; it is created on
        // first use like any other.
        TestRunDetails runDetails = getTestRunDetails(-1);

        // The result of the ssoLogon operation is cast to a login result and returned as the
        // reply.
        ILoginResult result = (ILoginResult) runDetails.executionContextImpl.doConnectionOperation(ssoConnection, false, "ssoLogon", credentials);

        serializer.put(result, 1, "loginResult", FieldPlacement.AsElement, null);

        serializer.send(this.proxyOutputStream);
    }

    /**
     * @param requestId the request id
     * @param dataBuffer the data buffer
     */
    private void doWaitForPageObjectToUpdate(final int requestId, final IoBuffer dataBuffer) {

        // Blocks this request's thread until the page object is updated on or after the given time
        // or the timeout passes, then acknowledges.
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.waitForPageObjectToUpdate.ordinal(), requestId,
                dataBuffer, 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

        String pageObjectId = serializer.getString(1, "pageObjectId", FieldPlacement.AsAttribute, null);
        long onOrAfterUtc = serializer.getLong(2, "onOrAfterUtc", FieldPlacement.AsAttribute, null);
        long timeoutMs = serializer.getLong(3, "timeoutMs", FieldPlacement.AsAttribute, null);

        TestRunDetails runDetails = getTestRunDetails(-1);

        // The wait happens inside the container; the read loop keeps running because this handler
        // has its own thread.
        this.executionContainerImpl.waitForPageObjectToHotSwap(runDetails.executionContextImpl, pageObjectId, onOrAfterUtc, timeoutMs);

        serializer.put(Boolean.TRUE, 1, "done", FieldPlacement.AsElement, null);

        serializer.send(this.proxyOutputStream);
    }

    /**
     * @param requestId the request id
     * @param dataBuffer the data buffer
     */
    private void doTestItemExecutionStarting(final int requestId, final IoBuffer dataBuffer) {

        // Tells the container a test item started, using the shared run -1.
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.testItemExecutionStarting.ordinal(), requestId,
                dataBuffer, 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

        // The item type defaults to TESTRUN; an unknown name makes valueOf throw and the proxy
        // gets the null reply.
        IImplementsTestItemTransactions.TestItemType testItemType = IImplementsTestItemTransactions.TestItemType
                .valueOf(serializer.getString(1, "testItemType", FieldPlacement.AsAttribute, IImplementsTestItemTransactions.TestItemType.TESTRUN.name()));
        IIdentifier testItemId = serializer.getPortable(2, "testItemId", "id", FieldPlacement.AsAttribute, null);
        String testExecutionTitle = serializer.getString(3, "testExecutionTitle", FieldPlacement.AsAttribute, null);

        TestRunDetails runDetails = getTestRunDetails(-1);

        this.executionContainerImpl.testItemExecutionStarting(runDetails.executionContextImpl, testItemType, testItemId, testExecutionTitle);

        serializer.put(Boolean.TRUE, 1, "done", FieldPlacement.AsElement, null);

        serializer.send(this.proxyOutputStream);
    }

    /**
     * @param requestId the request id
     * @param dataBuffer the data buffer
     */
    private void doTestItemExecutionEnding(final int requestId, final IoBuffer dataBuffer) {

        // Tells the container a test item ended, with its result counts.
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.testItemExecutionEnding.ordinal(), requestId,
                dataBuffer, 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

        IImplementsTestItemTransactions.TestItemType testItemType = IImplementsTestItemTransactions.TestItemType
                .valueOf(serializer.getString(1, "testItemType", FieldPlacement.AsAttribute, IImplementsTestItemTransactions.TestItemType.TESTRUN.name()));
        IIdentifier testItemId = serializer.getPortable(2, "testItemId", "id", FieldPlacement.AsAttribute, null);
        String testExecutionTitle = serializer.getString(3, "testExecutionTitle", FieldPlacement.AsAttribute, null);

        // Counts of successful, failed and skipped steps, each defaulting to 0.
        int successfulCount = serializer.getInt(4, "successfulCount", FieldPlacement.AsAttribute, 0);
        int failedCount = serializer.getInt(5, "failedCount", FieldPlacement.AsAttribute, 0);
        int skippedCount = serializer.getInt(6, "skippedCount", FieldPlacement.AsAttribute, 0);

        TestRunDetails runDetails = getTestRunDetails(-1);

        this.executionContainerImpl.testItemExecutionEnding(runDetails.executionContextImpl, testItemType, testItemId, testExecutionTitle, successfulCount,
                failedCount, skippedCount);

        serializer.put(Boolean.TRUE, 1, "done", FieldPlacement.AsElement, null);

        serializer.send(this.proxyOutputStream);
    }

    /**
     * Entry point; the proxy port comes from the first argument or the PROVAR_PORT environment variable.
     *
     * @param args command line arguments
     */
    public static void main(final String[] args) throws Exception {

        // The port comes from the first argument when any are given, else from an environment
        // variable; a missing value reaches parseInt as null.
        String proxyPortString;
        if ((args != null) && (args.length > 0)) {
            proxyPortString = args[0];
        } else {
            proxyPortString = System.getenv("PROVAR_PORT");
        }
        System.out.println(new StringBuilder("Plugin Container starting.  ProxyPort: ").append(proxyPortString).toString());

        int proxyPort;
        try {
            // Integer.parseInt throws NumberFormatException for null or non-numeric text, which
            // ends the process with status 1.
            proxyPort = Integer.parseInt(proxyPortString);
        } catch (NumberFormatException e) {
            System.err.println(new StringBuilder("The first argument or PROVAR_PORT enviroment variable must contain a valid port number.  Value: ")
                    .append(proxyPortString).append(", cause: ").append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
            System.exit(1);
            return;
        }

        try {
            // A null host makes run() connect to localhost.
            LocalTestExecutionContainerRunner runner = new LocalTestExecutionContainerRunner(null, proxyPort);

            // Runs the read loop on the main thread; it returns once the connection ends.
            runner.run();
        } catch (Exception ex) {
            System.err
                    .println(new StringBuilder("Plugin Container ending due to unhandled exception.  Exception class: ").append(ex.getClass().getCanonicalName())
                            .append(", cause: ").append(MessageSupport.getExceptionClassesAndMessages(ex)).toString());

            // Rethrown after printing so the JVM reports the failure.
            throw ex;
        }

        System.out.println("Plugin Container exiting normally.");

        // Needed because the GC thread and any message threads are non-daemon and would otherwise
        // keep the JVM running.
        System.exit(0);
    }

    // One pending outgoing request; its monitor is what the sender waits on and what the reply
    // thread notifies.
    private static class WaitingForResponse<T> {
        public int requestId;
        public T result;
        /**
         * Set with result by the reply thread before it notifies.
         */
        public boolean responseReceived;

        public WaitingForResponse(final int requestId) {
            this.requestId = requestId;
        }
    }

    // Handles one incoming message on its own thread: requests go to a handler, and anything else
    // is matched to a pending outgoing request by request id.
    private class MessageProcessor extends Thread {

        private int methodId;
        private String methodName;
        private int requestId;
        private IoBuffer dataBuffer;

        public MessageProcessor(final int methodId, final String methodName, final int requestId, final IoBuffer dataBuffer) {
            this.methodId = methodId;
            this.methodName = methodName;
            this.requestId = requestId;
            this.dataBuffer = dataBuffer;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Thread#run()
         */
        @Override
        public void run() {
            try {
                // Each branch compares the header's method id with a Methods ordinal and returns
                // after its handler, so only ids with no handler fall through to reply matching
                // below.
                if (this.methodId == Methods.configure.ordinal()) {
                    doConfigure(this.requestId, this.dataBuffer);
                    return;
                } else if (this.methodId == Methods.completeConnection.ordinal()) {
                    doCompleteConnection(this.requestId, this.dataBuffer);
                    return;
                } else if (this.methodId == Methods.refresh.ordinal()) {
                    doRefresh(this.requestId, this.dataBuffer);
                    return;
                } else if (this.methodId == Methods.getAvailableTestRunMonitors.ordinal()) {
                    doGetAvailableTestRunMonitors(this.requestId, this.dataBuffer);
                    return;
                } else if (this.methodId == Methods.getAvailableTestApis.ordinal()) {
                    doGetAvailableTestApis(this.requestId, this.dataBuffer);
                    return;
                } else if (this.methodId == Methods.getAvailableTestFunctions.ordinal()) {
                    doGetAvailableTestFunctions(this.requestId, this.dataBuffer);
                    return;
                } else if (this.methodId == Methods.getAvailablePageObjects.ordinal()) {
                    doGetAvailablePageObjects(this.requestId, this.dataBuffer);
                    return;
                } else if (this.methodId == Methods.getAvailablePageControls.ordinal()) {
                    doGetAvailablePageControls(this.requestId, this.dataBuffer);
                    return;
                } else if (this.methodId == Methods.getAvailablePageWaits.ordinal()) {
                    doGetAvailablePageWaits(this.requestId, this.dataBuffer);
                    return;
                } else if (this.methodId == Methods.getAvailablePageStrategies.ordinal()) {
                    doGetAvailablePageStrategies(this.requestId, this.dataBuffer);
                    return;
                } else if (this.methodId == Methods.getAvailableWebComponents.ordinal()) {
                    doGetAvailableWebComponents(this.requestId, this.dataBuffer);
                    return;
                } else if (this.methodId == Methods.invokeTestApi.ordinal()) {
                    doInvokeTestApi(this.requestId, this.dataBuffer);
                    return;
                } else if (this.methodId == Methods.invokeTestFunction.ordinal()) {
                    doInvokeTestFunction(this.requestId, this.dataBuffer);
                    return;
                } else if (this.methodId == Methods.closeManagedResource.ordinal()) {
                    doCloseManagedResource(this.requestId, this.dataBuffer);
                    return;
                } else if (this.methodId == Methods.captureFailureArtifacts.ordinal()) {
                    doCaptureFailureArtifacts(this.requestId, this.dataBuffer);
                    return;
                } else if (this.methodId == Methods.exit.ordinal()) {
                    doExit(this.requestId, this.dataBuffer);
                    return;
                } else if (this.methodId == Methods.getAdditionalConnectionParameters.ordinal()) {
                    doGetAdditionalConnectionParameters(this.requestId, this.dataBuffer);
                    return;
                } else if (this.methodId == Methods.getInternalConnectionProperties.ordinal()) {
                    doGetInternalConnectionProperties(this.requestId, this.dataBuffer);
                    return;
                } else if (this.methodId == Methods.doSsoLogin.ordinal()) {
                    doDoSsoLogin(this.requestId, this.dataBuffer);
                    return;
                } else if (this.methodId == Methods.waitForPageObjectToUpdate.ordinal()) {
                    doWaitForPageObjectToUpdate(this.requestId, this.dataBuffer);
                    return;
                } else if (this.methodId == Methods.testItemExecutionStarting.ordinal()) {
                    doTestItemExecutionStarting(this.requestId, this.dataBuffer);
                    return;
                } else if (this.methodId == Methods.testItemExecutionEnding.ordinal()) {
                    doTestItemExecutionEnding(this.requestId, this.dataBuffer);
                    return;
                } else if (this.methodId == Methods.getImage.ordinal()) {
                    doGetImage(this.requestId, this.dataBuffer);
                    return;
                }
            } catch (Exception ex) {
                // The failure is printed with the method id, request id and bytes left unread in
                // the buffer.
                String message = new StringBuilder("Error processing request.  MethodId: ").append(this.methodId).append(", requestId: ").append(this.requestId)
                        .append(", dataBuffer.length: ").append(this.dataBuffer.remaining()).append(", cause: ")
                        .append(MessageSupport.getExceptionClassesAndMessages(ex)).toString();
                System.err.println(message);
                ex.printStackTrace();

                // The request still gets a reply, with no result, so the proxy does not wait on it.
                IPortableSerializer replySerializer = PortableSerializerFactory.getInstance().getBinarySerializer(this.methodId, this.requestId,
                        this.dataBuffer, 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
                // Writes a single null field 1, the same shape as the configure reply.
                replySerializer.put((Object) null, 1, "null", FieldPlacement.AsElement, (Object) null);
                replySerializer.send(LocalTestExecutionContainerRunner.this.proxyOutputStream);
                return;
            }

            // Any message whose id matches none of the incoming requests above is treated as a
            // reply to a request this side sent. Field 1 holds the result, and the request id
            // picks the waiter. A handler that throws is answered above and does not reach this step.
            try {
                IBinarySerializer serializerImpl = PortableSerializerFactory.getInstance().getBinarySerializer(this.methodId, this.requestId, this.dataBuffer, 0,
                        TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

                Object response = serializerImpl.get(1, null, IPortable.FieldPlacement.AsElement, null);

                // The waiter list stays locked during the search and removal so
                // sendAndWaitForResponse cannot add or remove entries midway.
                synchronized (LocalTestExecutionContainerRunner.this.waitingForResponseList) {
                    boolean matched = false;
                    for (WaitingForResponse wfr : LocalTestExecutionContainerRunner.this.waitingForResponseList) {

                        // Request ids are compared directly; the first waiter with the same id
                        // gets the reply.
                        if (wfr.requestId != this.requestId) {
                            continue;
                        }

                        wfr.responseReceived = true;
                        wfr.result = response;

                        // Removed from the list inside the for-each, which is why the loop breaks
                        // right after instead of advancing the iterator.
                        LocalTestExecutionContainerRunner.this.waitingForResponseList.remove(wfr);

                        // notifyAll needs the waiter's monitor, which the sender holds while
                        // writing the request, so this cannot run before the sender is inside
                        // wait.
                        synchronized (wfr) {
                            wfr.notifyAll();
                            matched = true;
                        }
                        break;
                    }

                    // A reply with no waiter, for example one arriving after its waiter timed out
                    // and removed itself, is only reported.
                    if (!matched) {
                        String message = new StringBuilder("WARNING: Unmatched request id.  MethodId: ").append(this.methodId).append(", requestId: ")
                                .append(this.requestId).toString();
                        System.err.println(message);
                    }
                    return;
                }

            } catch (Throwable ex) {
                // Catches Throwable, so even errors from decoding a reply end here.
                String message = new StringBuilder("Error deserializing response.  MethodId: ").append(this.methodId).append(", requestId: ").append(this.requestId)
                        .append(", dataBuffer.length: ").append(this.dataBuffer.remaining()).append(", cause: ")
                        .append(MessageSupport.getExceptionClassesAndMessages(ex)).toString();
                System.err.println(message);

                // A reply that cannot be decoded triggers release and closing of every managed
                // resource.
                cleanUpResources();
            }
        }
    }

    // Asks the proxy for the browser configuration matching the three names and blocks until it
    // answers.
    @Override
    public ISelectedBrowserConfiguration getWebBrowserConfiguration(String browserProviderName, String browserProviderDeviceName, String browserApplicationName) {

        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.getWebBrowserConfig.ordinal(), 1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        serializer.put(browserProviderName, 1, "browserProviderName", FieldPlacement.AsAttribute, null);
        serializer.put(browserProviderDeviceName, 2, "browserProviderDeviceName", FieldPlacement.AsAttribute, null);
        serializer.put(browserApplicationName, 3, "browserApplicationName", FieldPlacement.AsAttribute, null);

        ISelectedBrowserConfiguration webBrowserConfig = sendAndWaitForResponse(serializer);
        return webBrowserConfig;
    }

    /**
     * Requests the details of a connection from the proxy.
     *
     * @param forConnectionName the connection name
     * @return the connection details
     */
    @Override
    public IConnectionDetails getConnectionDetails(String forConnectionName) {
        // Delegates with transient properties not populated.
        return getConnectionDetails(forConnectionName, false);
    }

    /**
     * Requests the details of a connection from the proxy.
     *
     * @param forConnectionName the connection name
     * @param testEnvName the test environment name
     * @return the connection details
     */
    @Override
    public IConnectionDetails getConnectionDetails(String forConnectionName, final String testEnvName) {

        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.getConnectionDetails.ordinal(), 1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        serializer.put(forConnectionName, 1, "forConnectionName", FieldPlacement.AsAttribute, null);
        // Field 2 carries the test environment name in this overload, the slot the boolean
        // overloads use for their flag.
        serializer.put(testEnvName, 2, "testEnvName", FieldPlacement.AsAttribute, Boolean.FALSE);

        IConnectionDetails connDetails = sendAndWaitForResponse(serializer);
        return connDetails;
    }

    /**
     * Requests the details of a connection from the proxy.
     *
     * @param forConnectionName the connection name
     * @param populateTransientProperties whether transient properties are populated
     * @return the connection details
     */
    @Override
    public IConnectionDetails getConnectionDetails(String forConnectionName, final boolean populateTransientProperties) {

        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.getConnectionDetails.ordinal(), 1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        serializer.put(forConnectionName, 1, "forConnectionName", FieldPlacement.AsAttribute, null);
        serializer.put(populateTransientProperties, 2, "populateTransientProperties", FieldPlacement.AsAttribute, Boolean.FALSE);

        // Blocks with no timeout until the proxy replies.
        return sendAndWaitForResponse(serializer);
    }

    @Override
    public IConnectionDetails getConnectionDetails(IIdentifier forConnectionId, final boolean populateTransientProperties) {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.getConnectionDetails.ordinal(), 1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        // The connection is named by identifier rather than by name in field 1.
        serializer.put(forConnectionId, 1, "forConnectionId", FieldPlacement.AsAttribute, null);
        serializer.put(populateTransientProperties, 2, "populateTransientProperties", FieldPlacement.AsAttribute, Boolean.FALSE);

        return sendAndWaitForResponse(serializer);
    }

    // Runs on the ping thread started by the read loop, never on the reading thread, since the
    // reply must be read while this waits.
    public void sendPing() {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.ping.ordinal(), 1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        serializer.put("OK?", 1, "payload", FieldPlacement.AsElement, null);

        // Waits at most 10000 ms; a null result means timeout, interrupt, or a reply with a null
        // payload.
        Object response = sendAndWaitForResponse(serializer, PING_TIMEOUT_MS);
        if (response == null) {
            System.err.println("No ping response received.");
        } else {
            System.out.println(new StringBuilder("FINE: Got ping response.  Payload: ").append(response).append(", elapsed(ms): ")
                    .append(System.currentTimeMillis() - this.lastPingUtc).toString());
            // Clearing lastPingUtc marks the ping answered; on a missing reply it stays set and
            // the read loop throws once it is older than 10000 ms.
            this.lastPingUtc = 0;
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T sendAndWaitForResponse(final IPortableSerializer serializer) {
        // A timeout of 0 makes Object.wait wait until notified, so the caller blocks until the
        // reply arrives.
        return (T) sendAndWaitForResponse(serializer, 0);
    }

    @SuppressWarnings("unchecked")
    public <T> T sendAndWaitForResponse(final IPortableSerializer serializer, final long timeout) {
        // The request id is read from the serializer before sending, and the reply thread matches
        // on it.
        WaitingForResponse<T> waitingForResponse = new WaitingForResponse<T>(serializer.getRequestId());
        synchronized (this.waitingForResponseList) {
            // Registered before sending so a reply that arrives immediately finds its waiter.
            this.waitingForResponseList.add(waitingForResponse);
        }
        boolean interrupted = false;

        // Holding this monitor from send to wait means the reply thread cannot notify before wait
        // starts, so the wake-up cannot be lost.
        synchronized (waitingForResponse) {
            serializer.send(this.proxyOutputStream);
            try {
                // wait releases the monitor; with a timeout of 10000 ms it returns after that time
                // even without a reply, leaving result null.
                waitingForResponse.wait(timeout);
            } catch (InterruptedException e) {
                interrupted = true;
            }

        }
        synchronized (this.waitingForResponseList) {
            // Removal is repeated here for the timeout and interrupt cases; after a reply the
            // entry is already gone and this does nothing.
            this.waitingForResponseList.remove(waitingForResponse);
        }
        // An interrupted wait, such as a ping dropped by the read loop, returns null whatever the
        // reply thread stored.
        return interrupted ? null : waitingForResponse.result;
    }

    // Sent one-way with no reply awaited, so a caller never blocks on connection-state updates.
    @Override
    public void updateConnectionState(int runId, IConnectionState connectionState) {

        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.updateConnectionState.ordinal(), 16 * 1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        serializer.put(runId, 1, "runId", FieldPlacement.AsAttribute, null);
        serializer.put(connectionState, 2, "connectionState", FieldPlacement.AsElement, null);

        serializer.send(this.proxyOutputStream);
    }

    // Listeners are not stored, so registering one has no effect.
    @Override
    public void addUiScreenMappingListener(IUiScreenMappingListener l) {

    }

    @Override
    public void removeUiScreenMappingListener(IUiScreenMappingListener l) {

    }

    // Answered locally with null instead of asking the proxy.
    @Override
    public Collection<IUiScreenMapping> getUiScreenMappings() {
        return null;
    }

    // Asks the proxy for the screen mapping at the given resources-relative path and blocks for
    // the answer.
    @Override
    public IUiScreenMapping getUiScreenMapping(String atResourcesRelativePath) {

        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.getUiScreenMapping.ordinal(), 1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        serializer.put(atResourcesRelativePath, 1, "atResourcesRelativePath", FieldPlacement.AsAttribute, null);

        IUiScreenMapping screenMapping = sendAndWaitForResponse(serializer);

        return screenMapping;
    }

    // Answered locally with null.
    @Override
    public Collection<String> getUiScreenMappingsWithScreenBinding(String basedOnUrl) {
        return null;
    }

    // The runtime configuration is cast to a test execution context, so callers must pass one.
    @Override
    public void pageObjectRefreshed(final IRuntimeConfiguration runtimeConfiguration, final String pageObjectId, final long utc) {
        this.executionContainerImpl.pageObjectRefreshed((ITestExecutionContext) runtimeConfiguration, pageObjectId, utc);
    }

    @Override
    public void pageControlRefreshed(final IRuntimeConfiguration runtimeConfiguration, final String pageControlId, final long utc) {
        // Same cast and delegation as for page objects.
        this.executionContainerImpl.pageControlRefreshed((ITestExecutionContext) runtimeConfiguration, pageControlId, utc);

    }

    @Override
    public void pageStrategyRefreshed(final IRuntimeConfiguration runtimeConfiguration, final String strategyId, final long utc) {
        // Same cast and delegation as for page objects.
        this.executionContainerImpl.pageStrategyRefreshed((ITestExecutionContext) runtimeConfiguration, strategyId, utc);

    }

    @Override
    public void webComponentRefreshed(final IRuntimeConfiguration runtimeConfiguration, final String webComponentId, final long utc) {
        // Same cast and delegation as for page objects.
        this.executionContainerImpl.webComponentRefreshed((ITestExecutionContext) runtimeConfiguration, webComponentId, utc);

    }

    // Sends the artifact bytes to the proxy and waits for the reply.
    @Override
    public String writeTestArtifact(final TestArtifactType type, final String mimeContentType, final String name, final String title, final long timestamp,
            final byte[] data) {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.writeTestArtifact.ordinal(), 64 * 1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        // The last put argument is the default for each field: ScreenShot for a missing type and
        // the JPEG content type for a missing MIME type.
        serializer.put(type == null ? null : type.name(), 1, "type", FieldPlacement.AsAttribute, TestArtifactType.ScreenShot.name());
        serializer.put(mimeContentType, 2, "mimeContentType", FieldPlacement.AsAttribute, MimeType.Jpeg.getContentType());
        serializer.put(name, 3, "name", FieldPlacement.AsAttribute, null);
        serializer.put(title, 4, "title", FieldPlacement.AsAttribute, null);
        serializer.put(timestamp, 5, "timestamp", FieldPlacement.AsAttribute, 0);
        serializer.put(data, 6, "data", FieldPlacement.AsElement, 0);

        Object response = sendAndWaitForResponse(serializer);

        // The reply's field 1 is returned as text, or null when the reply carried nothing.
        return response == null ? null : response.toString();
    }

    // Reading artifacts back is answered locally with null.
    @Override
    public byte[] readTestArtifact(final String artifactFileName) {
        return null;
    }

    @Override
    public File[] getAvailableArtifacts() {
        return null;
    }

    // Asks the proxy for the ids of page objects bound to the given model URL.
    @Override
    public Collection<String> getPageObjectsWithModelBinding(final String bindingUrl) {

        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.getPageObjectsWithModelBinding.ordinal(), 1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        serializer.put(bindingUrl, 1, "bindingUrl", FieldPlacement.AsAttribute, null);

        Collection<String> result = sendAndWaitForResponse(serializer);
        return result;
    }

    // Asks the proxy for one page object by id, blocking until it replies.
    @Override
    public IPageObject getPageObjectWithId(final String pageId) {

        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.getPageObjectWithId.ordinal(), 1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        serializer.put(pageId, 1, "pageId", FieldPlacement.AsAttribute, null);

        IPageObject result = sendAndWaitForResponse(serializer);
        return result;
    }

    // Only the binding URL is sent in the request.
    @Override
    public Collection<String> getPageObjectsWithScreenBinding(final String bindingUrl, final boolean caseInsensitive) {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.getPageObjectsWithScreenBinding.ordinal(), 1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        serializer.put(bindingUrl, 1, "bindingUrl", FieldPlacement.AsAttribute, null);

        Collection<String> result = sendAndWaitForResponse(serializer);

        return result;
    }

    // Asks the proxy for all page objects; the request has no fields.
    @Override
    public Collection<IPageObject> getPageObjects() {

        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.getPageObjects.ordinal(), 1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        Collection<IPageObject> result = sendAndWaitForResponse(serializer);

        return result;
    }

    // Asks the proxy for all page controls.
    @Override
    public Collection<IPageControl> getPageControls() {

        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.getPageControls.ordinal(), 1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        Collection<IPageControl> result = sendAndWaitForResponse(serializer);

        return result;
    }

    // Asks the proxy for one page control by id.
    @Override
    public IPageControl getPageControlWithId(final String pageControlId) {

        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.getPageControlWithId.ordinal(), 1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        serializer.put(pageControlId, 1, "pageControlId", FieldPlacement.AsAttribute, null);

        IPageControl result = sendAndWaitForResponse(serializer);
        return result;
    }

    // Asks the proxy for all page strategies.
    @Override
    public Collection<IPageStrategy> getPageStrategies() {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.getPageStrategies.ordinal(), 1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

        Collection<IPageStrategy> result = sendAndWaitForResponse(serializer);
        return result;
    }

    // Asks the proxy for one page strategy by id.
    @Override
    public IPageStrategy getPageStrategyWithId(final String strategyId) {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.getPageStrategyWithId.ordinal(), 1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        serializer.put(strategyId, 1, "strategyId", FieldPlacement.AsAttribute, null);

        IPageStrategy result = sendAndWaitForResponse(serializer);
        return result;
    }

    // Asks the proxy for all web components.
    @Override
    public Collection<IWebComponent> getWebComponents() {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.getWebComponents.ordinal(), 1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        Collection<IWebComponent> result = sendAndWaitForResponse(serializer);

        return result;
    }

    // Asks the proxy for one web component by id.
    @Override
    public IWebComponent getWebComponentWithId(final String webComponentId) {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.getWebComponentWithId.ordinal(), 1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        serializer.put(webComponentId, 1, "webComponentId", FieldPlacement.AsAttribute, null);

        IWebComponent result = sendAndWaitForResponse(serializer);
        return result;
    }

    // Registration has no effect here.
    @Override
    public void registerPageObject(IPageObject pageObject) {

    }

    @Override
    public void registerPageControl(IPageControl pageControl) {

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.elridor.core.testexecution.common.api.IValueDisposalManager#disposeVariable(int, int, java.lang.String,
     * com.elridor.core.model.base.api.IValue)
     */
    @Override
    public void disposeVariable(final int runId, final int scopeLevel, final String valueName, final IValue value) {

        // Only connection states and anchored values wrapping a managed resource release a
        // resource when disposed; any other value is ignored.
        if (value instanceof IConnectionState) {

            TestRunDetails testRunDetails = getTestRunDetails(runId);

            this.executionContainerImpl.releaseManagedResource(testRunDetails.executionContextImpl, scopeLevel, valueName);
        } else if (value instanceof AnchoredValueImpl) {
            if (((AnchoredValueImpl) value).getValue() instanceof IManagedResource) {

                TestRunDetails testRunDetails = getTestRunDetails(runId);

                this.executionContainerImpl.releaseManagedResource(testRunDetails.executionContextImpl, scopeLevel, valueName);
            }
        }
    }

    // Set from the result of startBundles during configure; null when no main bundle parameter was
    // given.
    private Bundle mainBundle;

    /**
     * Installs and starts the bundles named in the container parameters.
     *
     * @param tecLogger the container logger
     * @param testExecutionContainerParameters the container parameters
     * @return the main bundle, or null if none was given
     */
    private Bundle startBundles(final Logger tecLogger, final List<IPropertyValue<String>> testExecutionContainerParameters) {

        // Installs every listed bundle first and starts them only afterwards, so each bundle's
        // dependencies among the listed ones are already installed when it starts.
        Bundle mainBundle = null;
        try {
            BundleContext context = Activator.getContext();
            List<Bundle> bundles = new ArrayList<Bundle>();
            for (IPropertyValue<String> pv : testExecutionContainerParameters) {
                // Only requiredBundle and mainBundle parameters name bundles; all others are
                // skipped here.
                if (!"requiredBundle".equals(pv.getPropertyName()) && !"mainBundle".equals(pv.getPropertyName())) {
                    continue;
                }

                String bundleLocation = pv.getValue();

                tecLogger.info(new StringBuilder("Loading bundle.  Type: ").append(pv.getPropertyName()).append(", bundleLocation: ").append(bundleLocation)
                        .toString());

                // Reuses a bundle that is already installed with the same name and version instead
                // of installing it twice.
                Bundle bundle = installBundle(context, bundleLocation);
                bundles.add(bundle);

                // If several mainBundle entries exist, the last one wins.
                if ("mainBundle".equals(pv.getPropertyName())) {
                    mainBundle = bundle;
                }
            }

            // Bundles start in the order they were listed.
            for (Bundle bundle : bundles) {
                bundle.start();

                ServiceReference[] serviceReferences = bundle.getRegisteredServices();

                tecLogger.info(
                        new StringBuilder("Bundle : ").append(bundle.getSymbolicName()).append("; Registered service references for bundle: ").append(serviceReferences)
                                .toString());
            }

        } catch (BundleException e) {
            // A bundle failure is only printed; the main bundle found so far, possibly null, is
            // still returned.
            e.printStackTrace();
        }
        return mainBundle;
    }

    // Turns a file path into a reference:file: location and takes the bundle name and version from
    // the file name.
    private static Bundle installBundle(final BundleContext context, String bundleLocation) throws BundleException {
        String symbolicName = null;
        String version = null;

        bundleLocation = new StringBuilder("reference:file:").append(bundleLocation).toString();

        // The last forward slash is used, and a backslash only when the location has no forward
        // slash.
        int slashPos = bundleLocation.lastIndexOf('/');
        if (slashPos < 0) {
            slashPos = bundleLocation.lastIndexOf('\\');
        }

        if (slashPos >= 0) {
            symbolicName = bundleLocation.substring(slashPos + 1);
        } else {
            symbolicName = bundleLocation;
        }

        // Splits on the last underscore: for /opt/b/com.example.core_1.2.3.jar the name is
        // com.example.core and the version 1.2.3.jar, trimmed to 1.2.3 below.
        int versionSeparatorPos = symbolicName.lastIndexOf('_');
        if (versionSeparatorPos >= 0) {
            version = symbolicName.substring(versionSeparatorPos + 1);
            symbolicName = symbolicName.substring(0, versionSeparatorPos);
        }

        // Strips the 4-character .jar suffix from the version part only.
        if ((version != null) && version.endsWith(".jar")) {
            version = version.substring(0, version.length() - 4);
        }

        // A name without an underscore leaves version null, which matches an installed bundle of
        // that name at any version.
        for (Bundle bundle : context.getBundles()) {
            if (bundle.getSymbolicName().equals(symbolicName) && ((version == null) || (version.equals(bundle.getVersion().toString())))) {

                System.out.println(new StringBuilder("Bundle is already installed.  bundleName: ").append(bundleLocation).append(", symbolicName: ")
                        .append((bundle == null ? null : bundle.getSymbolicName())).append(", location: ").append((bundle == null ? null : bundle.getLocation()))
                        .append(", version: ").append((bundle == null ? null : bundle.getVersion())).toString());

                return bundle;
            }
        }

        // Installs from the reference:file: location.
        Bundle bundle = context.installBundle(bundleLocation);

        System.out.println(new StringBuilder("Installed bundle.  bundleLocation: ").append(bundleLocation).append(", symbolicName: ")
                .append((bundle == null ? null : bundle.getSymbolicName())).append(", location: ").append((bundle == null ? null : bundle.getLocation()))
                .append(", version: ").append((bundle == null ? null : bundle.getVersion())).toString());

        return bundle;
    }

    // Connection refresh listeners are not stored.
    @Override
    public void addConnectionRefreshPropertyChangeListener(final PropertyChangeListener propertyChangeListener) {
    }

    @Override
    public void removeConnectionRefreshPropertyChangeListener(final PropertyChangeListener propertyChangeListener) {
    }

    // Answered locally with null.
    @Override
    public Collection<IPageWaitClass> getPageWaits() {

        return null;
    }

    // Asks the proxy for one page wait class by id.
    @Override
    public IPageWaitClass getPageWaitWithId(final String waitId) {

        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.getPageWaitWithId.ordinal(), 1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        serializer.put(waitId, 1, "pageWaitId", FieldPlacement.AsAttribute, null);

        IPageWaitClass result = sendAndWaitForResponse(serializer);
        return result;
    }

    // Sends the session settings and blocks until the proxy replies; the reply content is
    // discarded.
    @Override
    public void startBrowserToolingSession(int sessionId, int subSessionId, List<INameAndValue> sessionProperties, IConnectionDetails connectionDetails,
            String connectionResultName, ISelectedBrowserConfiguration selectedBrowserConfiguration) {

        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.startBrowserToolingSession.ordinal(), 1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        serializer.put(sessionId, 1, "sessionId", FieldPlacement.AsAttribute, null);
        serializer.put(subSessionId, 2, "subSessionId", FieldPlacement.AsAttribute, null);
        serializer.put(sessionProperties, 3, "sessionProperties", FieldPlacement.AsElement, null);
        serializer.put(connectionDetails, 4, "connectionDetails", FieldPlacement.AsElement, null);
        serializer.put(connectionResultName, 5, "connectionResultName", FieldPlacement.AsElement, null);
        serializer.put(selectedBrowserConfiguration, 6, "selectedBrowserConfiguration", FieldPlacement.AsElement, null);

        sendAndWaitForResponse(serializer);
    }

    // Blocks until the proxy acknowledges the end of the session.
    @Override
    public void endBrowserToolingSession(int sessionId, int subSessionId) {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.endBrowserToolingSession.ordinal(), 1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        serializer.put(sessionId, 1, "sessionId", FieldPlacement.AsAttribute, null);
        serializer.put(subSessionId, 2, "subSessionId", FieldPlacement.AsAttribute, null);

        sendAndWaitForResponse(serializer);
    }

    // Asks the proxy for a test function's details by name.
    @Override
    public ITestFunction getTestFunction(String testFunctionName) {
        IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(Methods.getTestFunctionDetails.ordinal(), 1024,
                TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        serializer.put(testFunctionName, 1, "forTestFunctionName", FieldPlacement.AsAttribute, null);

        ITestFunction testFunctionDetails = sendAndWaitForResponse(serializer);
        return testFunctionDetails;
    }

    // Runs the function in this container and returns its return value.
    @Override
    public IValue invokeTestFunction(ITestExecutionContext context, IIdentifier functionId, List<IArgument> arguments)
            throws InterruptedException, ValueResolutionFailure {

        TestFunctionExecutionResultImpl executionResult;
        try {
            // Any failure of the call becomes a ValueResolutionFailure carrying the exception
            // messages.
            executionResult = (TestFunctionExecutionResultImpl) this.executionContainerImpl.invokeTestFunction(context, functionId);
        } catch (Exception ex) {
            String messages = MessageSupport.getExceptionClassesAndMessages(ex);
            throw new ValueResolutionFailure(null, messages);
        }

        return executionResult.getReturnValue();
    }

    // Delegates with a null execution context.
    @Override
    public IValue invokeFunctionCall(IIdentifier id, List<IArgument> arguments) throws InterruptedException, ValueResolutionFailure {
        return invokeTestFunction(null, id, arguments);
    }
}
