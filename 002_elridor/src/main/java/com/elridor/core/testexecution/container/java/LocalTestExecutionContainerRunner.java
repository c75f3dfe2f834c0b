package com.elridor.core.testexecution.container.java;

import com.elridor.core.connection.api.IImplementsTestItemTransactions.TestItemType;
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
 * One instance implements all these callback interfaces, so getTestRunDetails can pass it to each
 * execution context in several roles at once. Every callback that talks to the proxy writes to the
 * same proxyOutputStream as the message handlers.
 */
public class LocalTestExecutionContainerRunner
	implements ILocalTestExecutionContainer, IConnectionDetailsProvider, IConnectionStateUpdater, IUiScreenMappingManager, ITestArtifactManager, Runnable, IValueDisposalManager, IWebBrowserConfigurationProvider, IBrowserToolingManager, ITestFunctionManager,
			ITestFunctionInvoker
{
	/**
	 * When true, invokeTestApi and captureFailureArtifacts print incoming and outgoing stack
	 * deltas to standard output, and cleanUpResources prints its start and end.
	 */
	private boolean debug = false;
	/**
	 * Socket read timeout. Each 5000 ms with no data raises a SocketTimeoutException in the run
	 * loop, and the ping watchdog checks run there.
	 */
	private static final int READ_TIMEOUT_MS = 5000;
	/**
	 * 60000 ms (5000 × 12) without a complete header before the run loop starts a ping.
	 */
	private static final int PING_THRESHOLD_MS= READ_TIMEOUT_MS * 12;
	/**
	 * 10000 ms (5000 × 2). This is how long a ping may stay unanswered before the run loop gives
	 * up, and also how long sendPing waits for its response.
	 */
	private static final int PING_TIMEOUT_MS = READ_TIMEOUT_MS * 2;
	/**
	 * Set by doExit or when the stream ends. The read loop and the garbage collection thread check
	 * it only at their next wake-up, so they stop with a delay of up to one timeout or one 30000
	 * ms sleep.
	 */
	private boolean exit = false;
	/**
	 * Holds only the most recently started processor thread; earlier threads keep running without
	 * a reference here.
	 */
	private MessageProcessor messageProcessor = null;
	/**
	 * A null or empty host is replaced by localhost when run opens the socket.
	 */
	private String proxyHost;
	private int proxyPort;
	/**
	 * Socket and streams are opened in run and closed in its finally block. The output stream is
	 * written from message processor threads, ping threads and any caller of
	 * sendAndWaitForResponse.
	 */
	private SSLSocket proxySocket;
	private BufferedInputStream proxyInputStream;
	private OutputStream proxyOutputStream;
	/**
	 * Container id received in completeConnection and passed to each new ValueManagerImpl, so a
	 * run created before that message is bound to id 0.
	 */
	private int allocatedTecId;
	/**
	 * Created by doConfigure. Every handler and callback that uses it therefore needs the
	 * configure message to have been processed first.
	 */
	private TestExecutionContainerImpl executionContainerImpl;
	/**
	 * Flags from completeConnection, forwarded to the container's own completeConnection call.
	 */
	private boolean projectPlugin;
	private boolean seleniumPlugin;
	/**
	 * Per-run state keyed by run id and filled lazily by getTestRunDetails. No code in this class
	 * removes entries, so a run keeps its context for the life of the process.
	 */
	private Map<Integer, TestRunDetails> testRunMap = new HashMap<Integer, TestRunDetails>();
	/**
	 * Outgoing requests still waiting for an answer, guarded by the list's own monitor.
	 * sendAndWaitForResponse adds an entry; the entry is removed either by the processor thread
	 * that matches the response or by the sender once its wait ends.
	 */
	private final List<WaitingForResponse> waitingForResponseList = new ArrayList<WaitingForResponse>();
	/**
	 * Time the last complete header arrived; the ping watchdog measures silence from this point.
	 */
	private long lastReceivedUtc = 0;
	/**
	 * Zero means no ping is outstanding; otherwise it holds the time the current ping started.
	 * sendPing clears it when a response arrives, and the run loop clears it after a delayed read.
	 */
	private long lastPingUtc = 0;
	/**
	 * Thread running the outstanding ping, kept so that a delayed read can interrupt its wait.
	 */
	private Thread lastPingThread;
	/**
	 * Browser, extension, mapping and timeout settings received in doConfigure and copied into
	 * each new TestExecutionContextImpl when a run is first created.
	 */
	private String chromeExecutablePath;
	private String seleniumLibPath;
	/**
	 * Set by doConfigure and overwritten by each invokeTestApi request. A new run's context starts
	 * with the value current at its creation, and invokeTestApi also sets the value on the context
	 * for each call.
	 */
	private ISelectedBrowserConfiguration selectedBrowserConfiguration;
	private int webBrowserWidth = 0;
	private BrowserDimensionType webBrowserWidthType;
	private int webBrowserHeight = 0;
	private boolean webBrowserAdjustWidthForChromeIde;
	private BrowserDimensionType webBrowserHeightType;
	private RunMode runMode;
	private String chromeExtensionPath;
	private String tableMappingExecutionPath;
	private String chromeExtensionConnectUrl;
	/**
	 * Created lazily in doConfigure. A repeated configure message adds or replaces keys and never
	 * clears earlier ones.
	 */
	private Map<String, String> runTimeConfigurationProperties;
	/**
	 * The three timeouts are -1 when the configure request omits them.
	 */
	private long pageLoadTimeoutMs;
	private long scriptTimeoutMs;
	private long defaultWaitTimeoutMs;
	/**
	 * Run whose invocation is executing on this thread. It lets log() attach container-logger
	 * records, which carry no run of their own, to the active run.
	 */
	private ThreadLocal<TestRunDetails> testRunThreadLocal = new ThreadLocal<TestRunDetails>();
	/**
	 * Main bundle started in doConfigure, or null. Its class loader, when present, is used for the
	 * container and for every run context.
	 */
	private Bundle mainBundle;

	/**
	 * Pairs a run's execution context with its value manager. Both are created together in
	 * getTestRunDetails, and the private constructor keeps creation there.
	 */
	public class TestRunDetails
	{
		public int runId;
		public com.elridor.core.testexecution.common.java.TestExecutionContextImpl executionContextImpl;
		public com.elridor.core.testexecution.common.java.ValueManagerImpl valueManagerImpl;

		private TestRunDetails(int runId)
		{
			this.runId = runId;
		}
	}

	/**
	 * Constructor
	 * 
	 * @param proxyHost Host address that hosts the proxy.
	 * @param proxyPort Port on which the proxy is listening.
	 */
	public LocalTestExecutionContainerRunner(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	/**
	 * Opens the proxy socket, then reads framed messages until exit, end of stream or an error,
	 * and closes the streams on the way out. If opening fails, the method returns at once without
	 * entering the loop or the finally block.
	 */
	@Override
	public void run()
	{
		// Started before the connection is attempted, so the collection thread exists even when
		// the connect below fails.
		startGcThread();

		try
		{
			SSLUtilities.setTlsDisabledAlgosManuallyInJavaSecurity();
			SSLSocketFactory socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

			// Created unconnected so the cipher suites can be set before the connect and the first
			// handshake.
			proxySocket = (SSLSocket) socketFactory.createSocket();
			// This enables the cipher suites the JVM supports, not just the default set, so the
			// anonymous suites the proxy needs are offered. Suites with no or weak encryption (NULL,
			// export, RC4, DES) are left out.
			proxySocket.setEnabledCipherSuites(SSLUtilities.getEncryptingCipherSuites(proxySocket.getSupportedCipherSuites()));
			// main always passes a null host, so the standalone process connects to localhost.
			String proxyHost = StringUtils.isEmpty(this.proxyHost) ? "localhost" : this.proxyHost;
			SocketAddress proxyAddress = new InetSocketAddress(proxyHost, proxyPort);
			proxySocket.connect(proxyAddress);
			// Disables Nagle's algorithm so small request and response frames are sent immediately
			// instead of being batched.
			proxySocket.setTcpNoDelay(true);

		    proxyInputStream = new BufferedInputStream(proxySocket.getInputStream());
		    proxyOutputStream = proxySocket.getOutputStream();
			// From here on, a read that sees no data for 5000 ms throws SocketTimeoutException
			// instead of blocking. The loop below depends on this to run its ping checks.
			proxySocket.setSoTimeout(READ_TIMEOUT_MS);
		}
		catch (IOException ex)
		{
			String message = new StringBuilder("Error opening proxy socket.  Cause: ").append(MessageSupport.getExceptionClassesAndMessages(ex)).toString();
			System.err.println(message);
			return;
		}

		// No ping is outstanding at start, and silence is counted from the moment the connection
		// opened.
		lastPingUtc = 0;
		lastReceivedUtc = System.currentTimeMillis();
		long readStartUtc = System.currentTimeMillis();
		try
		{
			// Continue processing messages until an exception occurs or a state mismatch occurs.
			IoBuffer headerBuffer = TestExecutionSupport.allocate(10);
			// Header layout, as decoded below: a one-byte method id, a four-byte request id and a
			// four-byte payload length, 9 bytes in all. readHeader fills the backing array
			// directly, so the position must be reset to 0 before each header is decoded.
			headerBuffer.position(0);
			int read;
			int methodId, requestId, dataLength;
			IoBuffer dataBuffer;

			while (!exit)
			{
				try
				{
					// readHeader returns 9, a partial count of 1 to 8 at end of stream, or -1. A
					// timeout before any byte jumps to the SocketTimeoutException handler.
					read = readHeader(headerBuffer.array());
					// A partial header skips the inner loop. The next readHeader call then hits
					// the same end of stream and returns -1.
					if (read >= 0)
					{
						//Keep processing messages while complete headers are read.
						while (!exit && read == 9)
						{
							lastReceivedUtc = System.currentTimeMillis();
							// One get() and two getInt() calls consume exactly the 9 header bytes
							// from position 0.
							methodId = (int) headerBuffer.get();
							requestId = headerBuffer.getInt();
							dataLength = headerBuffer.getInt();
							// The name is used only for the log line; ids beyond the Methods enum
							// print as <unknown>.
							String methodName = methodId < ILocalTestExecutionContainer.Methods.values().length ? ILocalTestExecutionContainer.Methods.values()[methodId].name() : "<unknown>";
							System.out.println(new StringBuilder("FINE: Got message.  MethodId: ").append(methodId).append(", methodName: ").append(methodName).append(", requestId: ").append(requestId).append(", length: ").append(dataLength).toString());

							//Read the data block
							dataBuffer = TestExecutionSupport.allocate(dataLength);
							// Reads until the whole payload is in the buffer. A timeout during the
							// payload retries the same offset and never reaches the ping checks. A
							// length of 0 skips the loop and hands an empty buffer to the
							// processor.
							for (int offset = 0; offset < dataLength;)
							{
								try
								{
									read = proxyInputStream.read(dataBuffer.array(), offset, dataLength - offset);
								}
								catch (SocketTimeoutException dataTimeoutEx)
								{
									continue;
								}
								// End of stream inside a payload is raised as an IOException. That
								// is not a SocketTimeoutException, so it ends the loop through the
								// outer catch.
								if (read < 0)
								{
									//TODO: Handle this better
									throw new IOException(new StringBuilder("Unexpected EOS state.  MethodId: ").append(methodId).append(", methodName: ").append(methodName).append(", requestId: ").append(requestId).append(", length: ").append(dataLength).append(", offset: ").append(offset).toString());
								}

								offset += read;
							}

							//Start a new thread to process the message.
							messageProcessor = new MessageProcessor(methodId, methodName, requestId, dataBuffer);
							// Each message gets its own thread. A long handler such as a test
							// invocation then does not block reading, and a response that a
							// handler is waiting for can still be read and delivered.
							messageProcessor.start();

							//Read the next header (if available)
							headerBuffer.position(0);
							// Reset so the delayed-read check times the next header read on its
							// own.
							readStartUtc = System.currentTimeMillis();
							read = readHeader(headerBuffer.array());
						}
					}
					else
					{
						// -1 means end of stream before any header byte, so the proxy has closed
						// the connection.
						System.out.println("INFO: End of Stream reached on Input Socket - exiting.");
						exit = true;
						break;
					}
				}
				catch (SocketTimeoutException stoEx)
				{
					// Ensure that the read call didn't take too long.
					long currentUtc = System.currentTimeMillis();
					// A timed-out read that took more than 7000 ms (1.4 × 5000) counts as a
					// delayed read. Any outstanding ping is abandoned rather than counted as
					// unanswered, and its thread is interrupted so its wait returns.
					if (currentUtc - readStartUtc > (READ_TIMEOUT_MS * 1.4))
					{
						if (lastPingUtc > 0)
						{
							// The printed delay is the time beyond the 5000 ms timeout; for
							// example, 8000 ms elapsed prints 3000.
							System.out.println(new StringBuilder("Ignoring delayed ping.  Delay(ms): ").append(currentUtc - readStartUtc - READ_TIMEOUT_MS).toString());
							lastPingUtc = 0;
							if (lastPingThread != null && lastPingThread.isAlive())
							{
								lastPingThread.interrupt();
								lastPingThread = null;
							}
						}
					}
					else
					{
						//Has it been to long between successful reads then send a Ping
						if (currentUtc - lastReceivedUtc > PING_THRESHOLD_MS)
						{
							// Example: with the last message at t=0 and timeouts every 5000 ms,
							// the timeout at about t=65000 starts a ping. If no response clears
							// lastPingUtc, the timeout at about t=80000 is more than 10000 ms
							// later and ends the loop.
							if (lastPingUtc == 0)
							{
								lastPingUtc = currentUtc;
								// Use a thread for sending the ping
								Runnable pingSendRunnable = new Runnable()
								{
									@Override
									public void run()
									{
										// The ping runs on its own thread because
										// sendAndWaitForResponse blocks until the response
										// arrives, and only this loop can read that response.
										sendPing();
										lastPingThread = null;
									}
								};
								// The thread reference lets a later delayed read interrupt this
								// ping's wait.
								lastPingThread = new Thread(pingSendRunnable);
								lastPingThread.start();
							}
							else if (currentUtc - lastPingUtc > PING_TIMEOUT_MS)
							{
								// Thrown as a plain Exception, so it bypasses the
								// SocketTimeoutException handler. It ends the loop through the
								// outer catch, and the finally block closes the socket.
								throw new Exception(new StringBuilder("No Ping response was received with timeout period.  Ping timeout(secs): ").append(PING_TIMEOUT_MS / 1000).toString());
							}
						}
					}
					// Restarts the timing for the next header read after every timeout, whatever
					// the checks above decided.
					readStartUtc = System.currentTimeMillis();
				}
			}

			String message = "Message processing loop exited normally.";
			System.out.println(message);
		}
		catch (Exception ex)
		{

			// An exception raised after exit was already set is still reported as a normal exit.
			if (exit)
			{
				String message = "Message processing loop exited normally.";
				System.out.println(message);
			}
			else
			{
				String message = new StringBuilder("Message processing loop exited due to exception.  Cause: ").append(MessageSupport.getExceptionClassesAndMessages(ex)).toString();
				System.err.println(message);
			}
		}
		finally
		{
			try
			{
				// Reached only after the socket opened, so the streams here are the ones created
				// above.
				proxyInputStream.close();
				proxyOutputStream.close();
				proxySocket.close();
			}
			catch (IOException ex)
			{
				String message = new StringBuilder("Error closing proxy socket.  Cause: ").append(MessageSupport.getExceptionClassesAndMessages(ex)).toString();
				System.err.println(message);
			}
		}
	}

	/**
	 * Reads a 9-byte header into buffer. Returns 9, -1 at end of stream before any byte, or the
	 * partial count at end of stream. A timeout before any byte is passed to the caller.
	 */
	private int readHeader(byte[] buffer) throws IOException
	{
		// Loops because a single read may return fewer bytes than asked. Once any header byte has
		// arrived, timeouts are retried, so the caller never sees a half-read header as a timeout;
		// for example, 4 bytes followed by a timeout keeps waiting for the remaining 5.
		int total = 0;
		while (total < 9)
		{
			int count;
			try
			{
				count = proxyInputStream.read(buffer, total, 9 - total);
			}
			catch (SocketTimeoutException ex)
			{
				if (total == 0)
				{
					throw ex;
				}
				continue;
			}
			if (count < 0)
			{
				return total == 0 ? -1 : total;
			}
			total += count;
		}
		return total;
	}

	/**
	 * Start the garbage collection thread.
	 */
	private void startGcThread()
	{
		// Every 30000 ms the thread forces a collection if the JVM's total memory has grown since
		// the last check or if 300000 ms (five minutes) have passed since the last forced
		// collection. Example: a total of 256 MB followed by 300 MB triggers a collection at once;
		// a steady 256 MB triggers one every five minutes.
		Runnable gcRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				long prevMemory = Runtime.getRuntime().totalMemory();
				long currMemory;
				long lastCgUtc = System.currentTimeMillis();
				while (!exit)
				{
					//Sleep thread for 30 secs before garbage collection checks
					try
					{
						Thread.sleep(30000);
					}
					catch (InterruptedException e)
					{
						// An interrupt before exit is ignored and the check simply runs early. The
						// thread reference stays local to startGcThread, so nothing else in this
						// class can interrupt it.
						if (exit)
						{
							return;
						}						
					}
					
					currMemory = Runtime.getRuntime().totalMemory();
					
					// The check is on totalMemory, the heap the JVM has reserved, not on the
					// memory actually in use.
					if (currMemory > prevMemory || System.currentTimeMillis() - lastCgUtc > 300000L)
					{
						//Possibly a memory leak or it is time to perform JVM garbage collection
						System.out.println(new StringBuilder("Starting GC.  currMemory: ").append(currMemory).append(", prevMemory: ").append(prevMemory).toString());
						System.gc();
						lastCgUtc = System.currentTimeMillis();
						// The baseline is taken after the collection, so the next comparison
						// measures growth from that point.
						prevMemory = Runtime.getRuntime().totalMemory();
						System.out.println(new StringBuilder("End of GC.  memory: ").append(prevMemory).toString());
					}
					else
					{
						// No growth: the current total, possibly smaller, becomes the new
						// baseline.
						prevMemory = currMemory;
					}
				}
			}
		};
		
		Thread gcThread = new Thread(gcRunnable);
		gcThread.setName("Provar GC");
		gcThread.start();
	}

	/**
	 * End the container
	 *
	 * @param requestId
	 * @param dataBuffer
	 */
	private void doExit(int requestId, IoBuffer dataBuffer)
	{
		// No reply is sent to the exit request. The process stops once the run loop notices exit
		// and main calls System.exit.
		System.out.println("Exit request received.");

		//Close all Test Execution Contexts
		TestRunDetails details = CollectionSupport.first(testRunMap.values());
		// The container receives the context of a single run, as picked from the map's values by
		// CollectionSupport.first, or null when no run has been created yet.
		executionContainerImpl.exit(details == null ? null : details.executionContextImpl);
		// Set after the container has closed, so the run loop cannot end the process while that
		// close is still running.
		exit = true;
	}

	/**
	 * Configure this container.
	 *
	 * @param requestId
	 * @param dataBuffer
	 */
	private void doConfigure(int requestId, IoBuffer dataBuffer)
	{
		// Fields are read by index from the request payload, and the same serializer, bound to
		// this request id, then carries the reply.
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.configure.ordinal(), requestId, dataBuffer, 16 * 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

		// The container parameters are used twice: startBundles picks the requiredBundle and
		// mainBundle entries, and TypeSupport.injectParameters applies the list to the container.
		List<IPropertyValue<String>> testExecutionContainerParameters = (List<IPropertyValue<String>>) serializer.getList(1, "params", FieldPlacement.AsElement, null);
		String coreBundlePath = serializer.getString(2, "coreBundlePath", FieldPlacement.AsElement, null);
		String testProjectPath = serializer.getString(3, "testProjectPath", FieldPlacement.AsElement, null);
		String testProjectCachePath = serializer.getString(4, "testProjectCachePath", FieldPlacement.AsElement, null);
		String testArtifactsPath = serializer.getString(5, "testArtifactsPath", FieldPlacement.AsElement, null);
		chromeExecutablePath = serializer.getString(6, "chromeExecutablePath", FieldPlacement.AsElement, null);
		seleniumLibPath = serializer.getString(7, "seleniumLibPath", FieldPlacement.AsElement, null);
		selectedBrowserConfiguration = serializer.getPortable(8, "selectedBrowserConfiguration", "selectedBrowserConfiguration",FieldPlacement.AsElement, null);
		// Defaults to the Run mode name when the field is absent. RunMode.valueOf throws for a
		// name outside the enum; the processor thread then logs the failure and no configure reply
		// is sent from here.
		String runModeString = serializer.getString(9, "runMode", FieldPlacement.AsElement, RunMode.Run.name());
		runMode = runModeString == null ? null : RunMode.valueOf(runModeString);
		chromeExtensionPath = serializer.getString(10,  "chromeExtensionPath", FieldPlacement.AsElement, null);
		chromeExtensionConnectUrl = serializer.getString(11,  "chromeExtensionConnectUrl", FieldPlacement.AsElement, null);
		pageLoadTimeoutMs = serializer.getLong(20, "pageLoadTimeoutMs", FieldPlacement.AsElement, -1);
		scriptTimeoutMs = serializer.getLong(21, "scriptTimeoutMs", FieldPlacement.AsElement, -1);
		defaultWaitTimeoutMs = serializer.getLong(22, "defaultWaitTimeoutMs", FieldPlacement.AsElement, -1);
		List<IPropertyValue<String>> runtimConfigParams = (List<IPropertyValue<String>>) serializer.getList(23, "runTimeConfigurationProperties", FieldPlacement.AsElement, null);
		tableMappingExecutionPath = serializer.getString(24, "tableMappingExecutionPath", FieldPlacement.AsElement, null);

		// An absent or empty list leaves the map as it was, which may still be null.
		if (! CollectionSupport.isNullOrEmpty(runtimConfigParams)) {
			if (runTimeConfigurationProperties == null) {
				runTimeConfigurationProperties = new HashMap<String, String>();
			}
			for (IPropertyValue<String> value : runtimConfigParams) {
				runTimeConfigurationProperties.put(value.getPropertyName(), value.getValue());
			}
		}
		
		// Container-level logger. Each record goes to the proxy with no run attached, so log()
		// falls back to the thread's current run, and is then passed on to normal Logger handling.
		@SuppressWarnings("serial")
		Logger tecLogger = new Logger("tectLogger", null) {
			@Override
			public void log(LogRecord record) {
				LocalTestExecutionContainerRunner.this.log(null, record, "TEC");
				super.log(record);
			}
		};

		// Bundles are installed and started before the container is built, so the main bundle's
		// class loader can be handed to the container.
		mainBundle = startBundles(tecLogger, testExecutionContainerParameters);

		// Without a main bundle this class's own loader is used, both here and for every run
		// context.
		ClassLoader mainBundleClassLoader = mainBundle != null ? mainBundle.adapt(BundleWiring.class).getClassLoader() : null;
		executionContainerImpl = new TestExecutionContainerImpl();
		executionContainerImpl.setClassLoader(mainBundleClassLoader != null ? mainBundleClassLoader : getClass().getClassLoader());
		executionContainerImpl.setTecLogger(tecLogger);
		executionContainerImpl.getTecLogger().setLevel(Level.ALL);
		executionContainerImpl.setConnectionDetailsProvider(this);
		// Applied after the logger and the connection details provider are set, and before the
		// paths are set.
		TypeSupport.injectParameters(executionContainerImpl, testExecutionContainerParameters);
		executionContainerImpl.setCoreBundlePath(coreBundlePath);
		executionContainerImpl.setTestProjectPath(testProjectPath);
		executionContainerImpl.setTestProjectCachePath(testProjectCachePath);
		executionContainerImpl.setTestArtifactsPath(testArtifactsPath);

		//Send back empty response.
		serializer.put(null, 1, "null", FieldPlacement.AsElement, null);
		// The reply holds only a null in field 1 and serves as the acknowledgement that
		// configuration is done.
		serializer.send(proxyOutputStream);
	}

	/**
	 * Log.
	 *
	 * @param runDetails
	 * @param record
	 * @param logger
	 */
	private void log(TestRunDetails runDetails, LogRecord record, String logger)
	{
		// Turns one log record into a log message for the proxy. The serializer is created without
		// a request id, and nothing waits for an answer.
		String logRecordTypeName = null;
		long parentLogSequenceNumber = -1;
		ProvarLogRecord provarLogRecord = null;
		TestExecutionLoggingLevel testExecutionLoggingLevel = null;
		TestExecutionState testExecutionState = null;

		// Records of the extended type carry their own record type, parent sequence number,
		// execution logging level and state. Plain records leave these null, or -1 for the parent.
		if (record instanceof ProvarLogRecord)
		{
			provarLogRecord = (ProvarLogRecord) record;
			logRecordTypeName = provarLogRecord.getLogRecordType();
			parentLogSequenceNumber = provarLogRecord.getParentLogRecordSequenceNumber();
			testExecutionLoggingLevel = provarLogRecord.getTestExecutionLoggingLevel();
			testExecutionState = provarLogRecord.getTestExecutionState();
		}

		String levelName = record.getLevel().getName();
		long logSequenceNumber = record.getSequenceNumber();
		String message = record.getMessage();
		Throwable cause = record.getThrown();

		// Without an explicit parent, the record is nested under the run's current parent record.
		// The run comes from the argument, or else from the thread-local set during an invocation.
		// Example: a plain INFO record logged inside invokeTestApi gets the context's current
		// parent sequence number.
		if (parentLogSequenceNumber < 0)
		{
			if (runDetails == null)
			{
				runDetails = testRunThreadLocal.get();
			}

			if (runDetails != null)
			{
				parentLogSequenceNumber = runDetails.executionContextImpl.getParentLogRecordSequenceNumber();
			}
		}

		// A SEVERE record marks its run as having encountered errors. A plain SEVERE record is
		// also detached from any parent by resetting it to -1, while an extended record keeps its
		// own parent.
		if (Level.SEVERE.getName().equals(levelName) && runDetails != null)
		{
			runDetails.executionContextImpl.setErrorsEncountered(true);
			if (provarLogRecord == null)
			{
				parentLogSequenceNumber = -1;
			}
		}

		// Fields 1 to 10 are written in this order, matching what the proxy reads for the log
		// method.
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.log.ordinal(), 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
		serializer.put(logger, 1, "logger", FieldPlacement.AsElement, null);
		serializer.put(levelName, 2, "type", FieldPlacement.AsElement, null);
		serializer.put(logRecordTypeName, 3, "logRecordTypeName", FieldPlacement.AsElement, null);
		serializer.put(logSequenceNumber, 4, "logSequenceNumber", FieldPlacement.AsElement, -1);
		serializer.put(parentLogSequenceNumber, 5, "parentLogSequenceNumber", FieldPlacement.AsElement, -1);
		serializer.put(message, 6, "message", FieldPlacement.AsElement, null);
		// A thrown cause is sent as two strings, its exception classes and messages and its stack
		// trace, not as an object.
		serializer.put(cause == null ? null : MessageSupport.getExceptionClassesAndMessages(cause), 7, "cause", FieldPlacement.AsElement, null);
		serializer.put(cause == null ? null : MessageSupport.getStackTrace(cause), 8, "stackTrace", FieldPlacement.AsElement, null);
		serializer.put(testExecutionLoggingLevel == null ? null : testExecutionLoggingLevel.name(), 9, "testExecutionLoggingLevel", FieldPlacement.AsElement, null);
		serializer.put(testExecutionState == null ? null : testExecutionState.name(), 10, "testExecutionState", FieldPlacement.AsElement, null);

		serializer.send(proxyOutputStream);
	}

	/**
	 * Complete connection.
	 *
	 * @param requestId
	 * @param dataBuffer
	 */
	private void doCompleteConnection(int requestId, IoBuffer dataBuffer)
	{
		// Stores the container id and plugin flags first, because getTestRunDetails uses
		// allocatedTecId for every run created later. The container's metadata is then sent back
		// as the reply.
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.configure.ordinal(), requestId, dataBuffer, 16 * 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

		//Set parameters
		allocatedTecId = serializer.getInt(1, "containerId", FieldPlacement.AsElement, 0);
		// Absent fields give id 0 and false for both flags.
		projectPlugin = serializer.getBoolean(2, "projectPlugin", FieldPlacement.AsAttribute, Boolean.FALSE);
		seleniumPlugin = serializer.getBoolean(3, "seleniumPlugin", FieldPlacement.AsAttribute, Boolean.FALSE);

		ITestExecutionContainerMetadata tecMetadata = executionContainerImpl.completeConnection(allocatedTecId, projectPlugin, seleniumPlugin);

		//Send back the container metadata.
		serializer.put(tecMetadata, 1, "tecMetadata", FieldPlacement.AsElement, null);

		serializer.send(proxyOutputStream);
	}

	/**
	 * Refresh the entities in this container.
	 *
	 * @param requestId
	 * @param dataBuffer
	 */
	private void doRefresh(int requestId, IoBuffer dataBuffer)
	{
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.refresh.ordinal(), requestId, dataBuffer, 16 * 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

		//Set parameters
		boolean refreshTestApis = serializer.getBoolean(1, "refreshTestApis", FieldPlacement.AsAttribute, Boolean.TRUE);
		// Each refresh flag defaults to true, so a request with none of them refreshes test APIs,
		// test functions and page objects. The updated metadata is the reply.
		boolean refreshTestFunctions = serializer.getBoolean(2, "refreshTestFunctions", FieldPlacement.AsAttribute, Boolean.TRUE);
		boolean refreshPageObjects = serializer.getBoolean(3, "refreshPageObjects", FieldPlacement.AsAttribute, Boolean.TRUE);

		ITestExecutionContainerMetadata tecMetadata = executionContainerImpl.refresh(refreshTestApis, refreshTestFunctions, refreshPageObjects);

		//Send back the container metadata.
		serializer.put(tecMetadata, 1, "tecMetadata", FieldPlacement.AsElement, null);

		serializer.send(proxyOutputStream);
	}

	/**
	 * All the doGetAvailable handlers follow one pattern: bind a reply serializer to the request
	 * id, ask the container for its current collection, put it in field 1 and send it. None of
	 * them reads fields from the request payload.
	 */
	private void doGetAvailableTestApis(int requestId, IoBuffer dataBuffer)
	{
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.getAvailableTestApis.ordinal(), requestId, dataBuffer, 16 * 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

		Collection<ITestApi> availableTestApis = executionContainerImpl.getAvailableTestApis();
		serializer.put(availableTestApis, 1, "testApis", FieldPlacement.AsElement, null);

		serializer.send(proxyOutputStream);
	}

	private void doGetAvailableTestFunctions(int requestId, IoBuffer dataBuffer)
	{
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.getAvailableTestFunctions.ordinal(), requestId, dataBuffer, 16 * 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

		Collection<ITestFunction> availableTestFunctions = executionContainerImpl.getAvailableTestFunctions();
		serializer.put(availableTestFunctions, 1, "testFunctions", FieldPlacement.AsElement, null);

		serializer.send(proxyOutputStream);
	}

	/**
	 * Test run monitors are returned as a plain list of names.
	 */
	private void doGetAvailableTestRunMonitors(int requestId, IoBuffer dataBuffer)
	{
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.getAvailableTestRunMonitors.ordinal(), requestId, dataBuffer, 16 * 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

		List<String> availableTestRunMonitors = executionContainerImpl.getAvailableTestRunMonitors();
		serializer.put(availableTestRunMonitors, 1, "testRunMonitors", FieldPlacement.AsElement, null);

		serializer.send(proxyOutputStream);
	}

	private void doGetAvailablePageObjects(int requestId, IoBuffer dataBuffer)
	{
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.getAvailablePageObjects.ordinal(), requestId, dataBuffer, 16 * 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

		Collection<IPageObject> availablePageObjects = executionContainerImpl.getAvailablePageObjects();
		serializer.put(availablePageObjects, 1, "pageObjects", FieldPlacement.AsElement, null);

		serializer.send(proxyOutputStream);
	}

	private void doGetAvailablePageControls(int requestId, IoBuffer dataBuffer)
	{
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.getAvailablePageControls.ordinal(), requestId, dataBuffer, 16 * 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

		Collection<IPageControl> availablePageControls = executionContainerImpl.getAvailablePageControls();
		serializer.put(availablePageControls, 1, "pageControls", FieldPlacement.AsElement, null);

		serializer.send(proxyOutputStream);
	}

	private void doGetAvailablePageWaits(int requestId, IoBuffer dataBuffer)
	{
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.getAvailablePageWaits.ordinal(), requestId, dataBuffer, 16 * 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

		Collection<IPageWaitClass> availablePageWaits = executionContainerImpl.getAvailablePageWaits();
		serializer.put(availablePageWaits, 1, "pageWaits", FieldPlacement.AsElement, null);

		serializer.send(proxyOutputStream);
	}

	private void doGetAvailablePageStrategies(int requestId, IoBuffer dataBuffer)
	{
		// This handler and the next ask the container before creating the serializer; the reply is
		// built the same way.
		Collection<IPageStrategy> availablePageStrategies = executionContainerImpl.getAvailablePageStrategies();
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.getAvailablePageStrategies.ordinal(), requestId, dataBuffer, 16 * 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
		serializer.put(availablePageStrategies, 1, "pageStrategies", FieldPlacement.AsElement, null);

		serializer.send(proxyOutputStream);
	}

	private void doGetAvailableWebComponents(int requestId, IoBuffer dataBuffer)
	{
		Collection<IWebComponent> availableWebComponents = executionContainerImpl.getAvailableWebComponents();
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.getAvailableWebComponents.ordinal(), requestId, dataBuffer, 16 * 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
		serializer.put(availableWebComponents, 1, "webComponents", FieldPlacement.AsElement, null);

		serializer.send(proxyOutputStream);
	}

	/**
	 * Invoke a Test API.
	 *
	 * @param requestId
	 * @param dataBuffer
	 */
	private void doInvokeTestApi(int requestId, IoBuffer dataBuffer)
	{
		// Applies the proxy's value changes to the run, invokes the referenced Test API and
		// replies with the result and the value changes made during the call.
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.invokeTestApi.ordinal(), requestId, dataBuffer, 64 * 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

		//Set parameters
		int runId = serializer.getInt(1, "runId", FieldPlacement.AsAttribute, 0);
		// Defaults for absent fields: success true, status SUCCEEDED, clause status
		// NOT_APPLICABLE, failure behaviour Skip, and both setup and teardown enabled.
		boolean textCaseSuccessful = serializer.getBoolean(2, "testCaseSuccessful", FieldPlacement.AsAttribute, true);
		int currentUpdateSeq = serializer.getInt(3, "updateSeq", FieldPlacement.AsAttribute, 0);
		int currentScopeLevel = serializer.getInt(4, "level", FieldPlacement.AsAttribute, 0);
		Collection<IValue> valueDeltasIn = serializer.getList(5, "deltas", FieldPlacement.AsElement, null);
		Collection<IStackDelta> stackDeltasIn = serializer.getList(6, "stackDeltas", FieldPlacement.AsElement, null);
		ITestApiReference apiReference = serializer.getPortable(7, "apiRef", "apiRef", FieldPlacement.AsAttribute, null);
		// valueOf throws IllegalArgumentException for a status name outside the enum. The
		// processor thread logs it, and no result is sent from this handler.
		TestApiExecutionStatus apiExecutionStatus = TestApiExecutionStatus.valueOf(serializer.getString(8, "status", FieldPlacement.AsAttribute, TestApiExecutionStatus.SUCCEEDED.name()));
		TestApiExecutionStatus clauseExecutionStatus = TestApiExecutionStatus.valueOf(serializer.getString(9, "clauseStatus", FieldPlacement.AsAttribute, TestApiExecutionStatus.NOT_APPLICABLE.name()));
		boolean invokeSetup = serializer.getBoolean(10, "invokeSetup", FieldPlacement.AsAttribute, Boolean.TRUE);
		boolean invokeTeardown = serializer.getBoolean(11, "invokeTeardown", FieldPlacement.AsAttribute, Boolean.TRUE);
		String failureBehaviourString = serializer.getString(12,  "failureBehaviour", FieldPlacement.AsAttribute, FailureBehaviour.Skip.name());
		FailureBehaviour failureBehaviour = FailureBehaviour.valueOf(failureBehaviourString);
		List<IParameter> generatedParameters = (List<IParameter>) serializer.getList(13,  "generatedParameters", FieldPlacement.AsElement, null);
		// Overwrites the shared field as well as feeding this call, so runs created afterwards
		// start with this browser configuration.
		selectedBrowserConfiguration = serializer.getPortable(14, "selectedBrowserConfiguration", "selectedBrowserConfiguration",FieldPlacement.AsElement, null);
		String selectedTestEnvironmentName= serializer.getString(15, "selectedTestEnvironmentName", FieldPlacement.AsAttribute, true);


		if (debug)
		{
			System.out.println(new StringBuilder("FINE: Invoking Test API.  currentUpdateSeq: ").append(runId).append(", updateSeq: ").append(currentUpdateSeq).append(", currentScopeLevel: ").append(currentScopeLevel).append(", apiRef: ").append(apiReference).append(", apiExecutionStatus: ").append(apiExecutionStatus).append(", invokeSetup: ").append(invokeSetup).append(", invokeTeardown: ").append(invokeTeardown).toString());
			if (stackDeltasIn != null)
			{
				for (IStackDelta vd : stackDeltasIn)
				{
					System.out.println(new StringBuilder("FINE: ValueDeltaIn.  deltaType: ").append(vd.getDeltaType()).append(", levelNumber: ").append(vd.getLevelNumber()).append(", lastChangedSeq: ").append(vd.getLastChangedSeq()).append(", valueName: ").append(vd.getValueName()).append(", valueScope: ").append(vd.getValueScope())
							.append(", valueType: ").append(vd.getValueType()).append(", valueId: ").append(vd.getValueId()).toString());
				}
			}
		}

		// Gets or creates the run. The error flag is cleared so that log() marks only errors
		// raised during this call, and the thread-local lets container-logger records find this
		// run.
		TestRunDetails runDetails = getTestRunDetails(runId);
		runDetails.executionContextImpl.setErrorsEncountered(false);
		testRunThreadLocal.set(runDetails);

		// Each message runs on its own thread, so the run's mutex keeps two invocations that pass
		// through here for the same run from overlapping. Applying deltas, invoking and collecting
		// deltas happen as one unit.
		synchronized (runDetails.executionContextImpl.getTestExecutionMutex())
		{
			runDetails.executionContextImpl.setCurrentUpdateSeq(currentUpdateSeq);  //FIXME: Is this needed?
			runDetails.executionContextImpl.setTestCaseSuccessful(textCaseSuccessful);
			runDetails.executionContextImpl.setSelectedTestEnvironmentName(selectedTestEnvironmentName);

			//Apply delta changes
			runDetails.valueManagerImpl.applyValueDeltas(valueDeltasIn, currentScopeLevel, stackDeltasIn, false);
			// Set after the deltas are applied, just before the call that uses it.
			runDetails.executionContextImpl.setSelectedBrowserConfiguration(selectedBrowserConfiguration);
			ITestApiExecutionResult executionResult = executionContainerImpl.invokeTestApi(runDetails.executionContextImpl, apiReference, apiExecutionStatus, clauseExecutionStatus, invokeSetup, invokeTeardown, failureBehaviour, generatedParameters);
			// Cleared right after the call, so later log records on this thread are not tied to
			// the run.
			testRunThreadLocal.set(null);

			//Send back the invocation result with the value deltas.
			Collection<IValue> valueDeltasOut = runDetails.valueManagerImpl.getValueDeltas(currentUpdateSeq);
			// Only values and stack entries changed since the update sequence the proxy sent are
			// returned, not the whole state.
			Collection<IStackDelta> valueStackDeltasOut = runDetails.valueManagerImpl.getStackDeltas(currentUpdateSeq);
			// The result also carries the value manager's scope level after the call.
			TestApiInvocationResultImpl invocationResult = new TestApiInvocationResultImpl(runId, executionResult, runDetails.valueManagerImpl.getCurrentScopeLevel(), valueDeltasOut, valueStackDeltasOut);

			serializer.put(invocationResult, 1, "result", "apiInvResult", FieldPlacement.AsElement, null);

			// Sent while the mutex is still held, so another invocation of the same run cannot
			// change values before this reply is written.
			serializer.send(proxyOutputStream);

			if (debug)
			{
				System.out.println(new StringBuilder("FINE: Invoked Test API.  invocationResult: ").append(invocationResult).toString());
				if (valueStackDeltasOut != null)
				{
					for (IStackDelta vd : valueStackDeltasOut)
					{
						System.out.println(new StringBuilder("FINE: ValueDeltaOut.  deltaType: ").append(vd.getDeltaType()).append(", levelNumber: ").append(vd.getLevelNumber()).append(", lastChangedSeq: ").append(vd.getLastChangedSeq()).append(", valueName: ").append(vd.getValueName()).append(", valueScope: ").append(vd.getValueScope())
								.append(", valueType: ").append(vd.getValueType()).append(", valueId: ").append(vd.getValueId()).toString());
					}
				}
			}
		}
	}

	/**
	 * Capture failure artifacts.
	 *
	 * @param requestId
	 * @param dataBuffer
	 */
	private void doCaptureFailureArtifacts(int requestId, IoBuffer dataBuffer)
	{
		// Reads the same leading fields as invokeTestApi (run id, success flag, update sequence,
		// scope level, value and stack deltas, API reference), with generated parameters in field
		// 8. It applies them and asks the container to capture artifacts for that API. Unlike
		// invokeTestApi, it takes no run mutex and sends back no value deltas.
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.invokeTestApi.ordinal(), requestId, dataBuffer, 64 * 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

		//Set parameters
		int runId = serializer.getInt(1, "runId", FieldPlacement.AsAttribute, 0);
		boolean testCaseSuccessful = serializer.getBoolean(2, "testCaseSuccessful", FieldPlacement.AsAttribute, true);
		int currentUpdateSeq = serializer.getInt(3, "updateSeq", FieldPlacement.AsAttribute, 0);
		int currentScopeLevel = serializer.getInt(4, "level", FieldPlacement.AsAttribute, 0);
		Collection<IValue> valueDeltasIn = serializer.getList(5, "deltas", FieldPlacement.AsElement, null);
		Collection<IStackDelta> stackDeltasIn = serializer.getList(6, "stackDeltas", FieldPlacement.AsElement, null);
		ITestApiReference apiReference = serializer.getPortable(7, "apiRef", "apiRef", FieldPlacement.AsAttribute, null);
		
		// Fields 8 and later differ from the Test API request: there is no status, setup, teardown
		// or browser configuration here.
		List<IParameter> generatedParameters = (List<IParameter>) serializer.getList(8,  "generatedParameters", FieldPlacement.AsElement, null);
		if (debug)
		{
			System.out.println(new StringBuilder("FINE: Invoking Test API.  currentUpdateSeq: ").append(runId).append(", updateSeq: ").append(currentUpdateSeq).append(", currentScopeLevel: ").append(currentScopeLevel).append(", apiRef: ").append(apiReference).toString());
			if (stackDeltasIn != null)
			{
				for (IStackDelta vd : stackDeltasIn)
				{
					System.out.println(new StringBuilder("FINE: ValueDeltaIn.  deltaType: ").append(vd.getDeltaType()).append(", levelNumber: ").append(vd.getLevelNumber()).append(", lastChangedSeq: ").append(vd.getLastChangedSeq()).append(", valueName: ").append(vd.getValueName()).append(", valueScope: ").append(vd.getValueScope())
							.append(", valueType: ").append(vd.getValueType()).append(", valueId: ").append(vd.getValueId()).toString());
				}
			}
		}
		
		// The same error-flag reset and thread-local binding as in invokeTestApi, so log records
		// raised while capturing are tied to this run.
		TestRunDetails runDetails = getTestRunDetails(runId);
		runDetails.executionContextImpl.setErrorsEncountered(false);		
		testRunThreadLocal.set(runDetails);

		runDetails.executionContextImpl.setCurrentUpdateSeq(currentUpdateSeq);
		runDetails.executionContextImpl.setTestCaseSuccessful(testCaseSuccessful);
		//Apply delta changes
		runDetails.valueManagerImpl.applyValueDeltas(valueDeltasIn, currentScopeLevel, stackDeltasIn, false);
		List<ITestArtifact> executionResult = executionContainerImpl.captureFailureArtifacts(runDetails.executionContextImpl, apiReference, generatedParameters);
		// The captured artifact list is the only content of the reply.
		testRunThreadLocal.set(null);

		//Send back the captured artifacts.
		serializer.put(executionResult, 1, "result", FieldPlacement.AsElement, null);
		serializer.send(proxyOutputStream);
	}

	/**
	 * Releases each managed resource the container holds until it is no longer referenced, then
	 * closes it. The processor thread calls this when an incoming message could be neither handled
	 * as a request nor read as a response.
	 */
	private void cleanUpResources() {
		if (debug)
		{
			System.out.println("FINE: Cleanup resources. Start");
		}

		for (String resourceName : executionContainerImpl.getManagedResources())
		{
			IManagedResource managedResource = executionContainerImpl.getManagedResource(resourceName);
			// Each release drops one reference; looping drains them all, so close always runs on
			// an unreferenced resource.
			while (managedResource.isReferenced()) {
				executionContainerImpl.releaseManagedResource(managedResource);
			}
			// The configuration passed to close supplies a logger. The path, name, mapping,
			// connection, variable and expression accessors throw UnsupportedOperationException,
			// and the rest return null, so a resource's close must not depend on them.
			managedResource.close(new IRuntimeConfiguration() {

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
					// The logger is named after this anonymous class, because getClass() is
					// evaluated inside it.
					return Logger.getLogger(getClass().getName());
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
				public Map<String, String> getRunTimeConfigurationProperties() {
					// Returns null, not an empty map.
					return null;
				}

				@Override
				public IEffectiveTestVariableProvider getTestVariableProvider() {
					throw new UnsupportedOperationException("Operation not supported");
				}
				
				@Override
				public boolean isExpressionSupportAvailable()
				{
					throw new UnsupportedOperationException("Operation not supported");
				}
				
				@Override
				public String getSelectedTestCycleFolderPath() throws Exception
				{
					return null;
				}
				
				@Override
				public ILockManager getLockManager()
				{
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

		if (debug)
		{
			System.out.println("FINE: Cleanup resources. End");
		}
	}

	/**
	 * Invoke a Test Function.
	 *
	 * @param requestId
	 * @param dataBuffer
	 */
	private void doInvokeTestFunction(int requestId, IoBuffer dataBuffer)
	{
		// Works like invokeTestApi, but also stores the run's error list and invokes a test
		// function chosen by id. There is no run mutex and no value deltas are returned.
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.invokeTestFunction.ordinal(), requestId, dataBuffer, 64 * 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

		//Set parameters
		int runId = serializer.getInt(1, "runId", FieldPlacement.AsAttribute, 0);
		boolean textCaseSuccessful = serializer.getBoolean(2, "testCaseSuccessful", FieldPlacement.AsAttribute, true);
		int currentUpdateSeq = serializer.getInt(3, "updateSeq", FieldPlacement.AsAttribute, 0);
		int currentScopeLevel = serializer.getInt(4, "level", FieldPlacement.AsAttribute, 0);
		Collection<IValue> valueDeltasIn = serializer.getList(5, "valueDeltas", FieldPlacement.AsElement, null);
		Collection<IStackDelta> stackDeltasIn = serializer.getList(6, "stackDeltas", FieldPlacement.AsElement, null);
		IIdentifier testFunctionId = serializer.getPortable(7, "funcId", "id", FieldPlacement.AsAttribute, null);
		// Errors collected so far in the run, each a list of strings, are handed to the context
		// before the function runs.
		List<List<String>> testRunErrors = (List<List<String>>) serializer.getList(8,  "testRunErrors", FieldPlacement.AsElement, null);
		String selectedTestEnvironmentName= serializer.getString(9, "selectedTestEnvironmentName", FieldPlacement.AsAttribute, true);

		TestRunDetails runDetails = getTestRunDetails(runId);
		runDetails.executionContextImpl.setCurrentUpdateSeq(currentUpdateSeq);  //FIXME: Is this needed?
		runDetails.executionContextImpl.setTestCaseSuccessful(textCaseSuccessful);
		runDetails.executionContextImpl.setTestRunErrors(testRunErrors);
		runDetails.executionContextImpl.setSelectedTestEnvironmentName(selectedTestEnvironmentName);

		//Apply delta changes
		runDetails.valueManagerImpl.applyValueDeltas(valueDeltasIn, currentScopeLevel, stackDeltasIn, false);

		TestFunctionExecutionResultImpl executionResult;
		// Any exception becomes a result whose message and stack trace describe it, so a failing
		// function still produces a reply to this request.
		try {
			executionResult = (TestFunctionExecutionResultImpl) executionContainerImpl.invokeTestFunction(runDetails.executionContextImpl, testFunctionId);			
		} catch (Exception ex) {
			String messages = MessageSupport.getExceptionClassesAndMessages(ex);
			executionResult = new TestFunctionExecutionResultImpl();
			executionResult.setMessage(messages);
			executionResult.setStackTrace(MessageSupport.getStackTrace(ex));
		}
		
		//Send back the execution result.
		serializer.put(executionResult, 1, "result", "funcExecResult", FieldPlacement.AsElement, null);
		serializer.send(proxyOutputStream);
	}

	/**
	 * Synchronized, so concurrent message threads asking for the same new run id create only one
	 * entry. Run id -1 is the shared run used by SSO login, page object waits and test item start
	 * and end messages.
	 */
	private synchronized TestRunDetails getTestRunDetails(int runId)
	{
		if (testRunMap.containsKey(runId))
		{
			return testRunMap.get(runId);
		}

		final TestRunDetails testRunDetails = new TestRunDetails(runId);

		// The container holds a single test logger, so each new run replaces it with one bound to
		// that run. The context built below takes the logger set here, and its records go to the
		// proxy under the TEST name, tied to this run.
		executionContainerImpl.setTestLogger(new Logger("testLogger", null) {
			@Override
			public void log(LogRecord record) {
				LocalTestExecutionContainerRunner.this.log(testRunDetails, record, "TEST");
				super.log(record);
			}
		});
		executionContainerImpl.getTestLogger().setLevel(Level.ALL);
		// Bound to the container id from completeConnection and to this run id.
		testRunDetails.valueManagerImpl = new ValueManagerImpl(null, allocatedTecId, runId, this);
		// Uses the same class loader choice as doConfigure: the main bundle's loader when one was
		// started, otherwise this class's loader.
		ClassLoader mainBundleClassLoader = mainBundle != null ? mainBundle.adapt(BundleWiring.class).getClassLoader() : getClass().getClassLoader();
		// This instance fills several callback roles in the context and the container fills
		// others. Scalar settings such as paths, run mode and timeouts are those current when the
		// run is first created, so a later configure message does not change them for existing
		// runs.
		testRunDetails.executionContextImpl = new TestExecutionContextImpl(runId, testRunDetails.valueManagerImpl, mainBundleClassLoader, executionContainerImpl.getCoreBundlePath(), executionContainerImpl.getTestProjectPath(), executionContainerImpl.getTestProjectCachePath(), executionContainerImpl.getTestArtifactsPath(), executionContainerImpl.getTestLogger(), this, executionContainerImpl, this,
				executionContainerImpl, this, this, this, executionContainerImpl, chromeExecutablePath, seleniumLibPath, selectedBrowserConfiguration, runMode, chromeExtensionPath, chromeExtensionConnectUrl, pageLoadTimeoutMs, scriptTimeoutMs, defaultWaitTimeoutMs, runTimeConfigurationProperties, executionContainerImpl, tableMappingExecutionPath, this, this, null);
		testRunMap.put(runId, testRunDetails);
		return testRunDetails;
	}

	private void doGetAdditionalConnectionParameters(int requestId, IoBuffer dataBuffer)
	{
		// Passes the operation name and connection details to the container and replies with the
		// parameter collection it returns. No run is created or used.
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.invokeTestApi.ordinal(), requestId, dataBuffer, 64 * 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

		//Set parameters
		String operation = serializer.getString(1, "operation", FieldPlacement.AsElement, 0);
		IConnectionDetails connectionDetails = serializer.getPortable(2, "connectionDetails", "connectionDetails", FieldPlacement.AsElement, null);
		Collection<IParameter> executionResult = executionContainerImpl.getAdditionalConnectionParameters(operation, connectionDetails);

		//Send back the parameters.
		serializer.put(executionResult, 1, "result", FieldPlacement.AsElement, null);
		serializer.send(proxyOutputStream);
	}

	private void doGetInternalConnectionProperties(int requestId, IoBuffer dataBuffer)
	{
		// The run is resolved first, and created if needed, because the container receives that
		// run's context together with the connection value.
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.getInternalConnectionProperties.ordinal(), requestId, dataBuffer, 64 * 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

		//Set parameters
		int runId = serializer.getInt(1, "runId", FieldPlacement.AsAttribute, null);
		IValue connectionValue = serializer.getPortable(2, "connectionValue", "connectionDetails", FieldPlacement.AsElement, null);

		TestRunDetails runDetails = getTestRunDetails(runId);
		List<INameAndValue> executionResult = executionContainerImpl.getInternalConnectionProperties(runDetails.executionContextImpl, connectionValue);

		//Send back response.
		serializer.put(executionResult, 1, "result", FieldPlacement.AsElement, null);
		serializer.send(proxyOutputStream);
	}

	private void doCloseManagedResource(int requestId, IoBuffer dataBuffer)
	{
		// Releases the managed resource held by the named variable at the given scope level of the
		// run, then replies true.
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.closeManagedResource.ordinal(), requestId, dataBuffer, 10, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

		//Set parameters
		int runId = serializer.getInt(1, "runId", FieldPlacement.AsAttribute, null);
		int atScopeLevel = serializer.getInt(2, "scopeLevel", FieldPlacement.AsAttribute, 0);
		String variableName = serializer.getString(3, "name", FieldPlacement.AsAttribute, null);

		TestRunDetails runDetails = getTestRunDetails(runId);
		executionContainerImpl.releaseManagedResource(runDetails.executionContextImpl, atScopeLevel, variableName);

		//Send back response.
		serializer.put(true, 1, "done", FieldPlacement.AsElement, null);
		serializer.send(proxyOutputStream);
	}

	private void doDoSsoLogin(int requestId, IoBuffer dataBuffer)
	{
		// Runs the ssoLogon connection operation on the shared run -1 with the credentials from
		// field 2, and replies with the result. The cast requires that operation to return an
		// ILoginResult.
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.doSsoLogin.ordinal(), requestId, dataBuffer, 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

		//Set parameters
		String ssoConnection = serializer.getString(1, "ssoConnection", FieldPlacement.AsElement, null);
		INamedValueListValue credentials = serializer.getPortable(2, "scopeLevel", "namedValues", FieldPlacement.AsElement, null);

		TestRunDetails runDetails = getTestRunDetails(-1);
		ILoginResult result = (ILoginResult) runDetails.executionContextImpl.doConnectionOperation(ssoConnection, false, "ssoLogon", credentials);

		//Send back response.
		serializer.put(result, 1, "loginResult", FieldPlacement.AsElement, null);
		serializer.send(proxyOutputStream);
	}

	private void doWaitForPageObjectToUpdate(int requestId, IoBuffer dataBuffer)
	{
		// Waits in the container, on the shared run -1, using the page object id, earliest time
		// and timeout from the request, then replies true. The wait occupies only this message's
		// thread; the run loop keeps reading.
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.waitForPageObjectToUpdate.ordinal(), requestId, dataBuffer, 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

		//Set parameters
		String pageObjectId = serializer.getString(1, "pageObjectId", FieldPlacement.AsAttribute, null);
		long onOrAfterUtc = serializer.getLong(2, "onOrAfterUtc", FieldPlacement.AsAttribute, null);
		long timeoutMs = serializer.getLong(3, "timeoutMs", FieldPlacement.AsAttribute, null);

		TestRunDetails runDetails = getTestRunDetails(-1);
		executionContainerImpl.waitForPageObjectToHotSwap(runDetails.executionContextImpl, pageObjectId, onOrAfterUtc, timeoutMs);

		//Send back response.
		serializer.put(true, 1, "done", FieldPlacement.AsElement, null);
		serializer.send(proxyOutputStream);
	}

	private void doTestItemExecutionStarting(int requestId, IoBuffer dataBuffer)
	{
		// Tells the container that a test item is starting, using the shared run -1. The item type
		// defaults to TESTRUN when absent.
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.testItemExecutionStarting.ordinal(), requestId, dataBuffer, 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

		//Set parameters
		TestItemType testItemType = TestItemType.valueOf(serializer.getString(1, "testItemType", FieldPlacement.AsAttribute, TestItemType.TESTRUN.name()));
		IIdentifier testItemId = serializer.getPortable(2, "testItemId", "id", FieldPlacement.AsAttribute, null);
		String testExecutionTitle = serializer.getString(3, "testExecutionTitle", FieldPlacement.AsAttribute, null);

		TestRunDetails runDetails = getTestRunDetails(-1);
		executionContainerImpl.testItemExecutionStarting(runDetails.executionContextImpl, testItemType, testItemId, testExecutionTitle);

		//Send back response.
		serializer.put(true, 1, "done", FieldPlacement.AsElement, null);
		serializer.send(proxyOutputStream);
	}

	private void doTestItemExecutionEnding(int requestId, IoBuffer dataBuffer)
	{
		// Carries the same fields as the start message plus the successful, failed and skipped
		// counts, each defaulting to 0.
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.testItemExecutionEnding.ordinal(), requestId, dataBuffer, 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);

		//Set parameters
		TestItemType testItemType = TestItemType.valueOf(serializer.getString(1, "testItemType", FieldPlacement.AsAttribute, TestItemType.TESTRUN.name()));
		IIdentifier testItemId = serializer.getPortable(2, "testItemId", "id", FieldPlacement.AsAttribute, null);
		String testExecutionTitle = serializer.getString(3, "testExecutionTitle", FieldPlacement.AsAttribute, null);
		int successfulCount = serializer.getInt(4, "successfulCount", FieldPlacement.AsAttribute, 0);
		int failedCount = serializer.getInt(5, "failedCount", FieldPlacement.AsAttribute, 0);
		int skippedCount = serializer.getInt(6, "skippedCount", FieldPlacement.AsAttribute, 0);

		TestRunDetails runDetails = getTestRunDetails(-1);
		executionContainerImpl.testItemExecutionEnding(runDetails.executionContextImpl, testItemType, testItemId, testExecutionTitle, successfulCount, failedCount, skippedCount);

		//Send back response.
		serializer.put(true, 1, "done", FieldPlacement.AsElement, null);
		serializer.send(proxyOutputStream);
	}

	/**
	 * Main entry point
	 *
	 * @param args Application arguments
	 */
	public static void main(String[] args) throws Exception
	{
		// The port comes from the first argument, or else from the environment variable read
		// below. The host is always null, which run turns into localhost.
		String proxyPortString;
		if (args != null && args.length > 0)
		{
			proxyPortString = args[0];
		}
		else
		{
			proxyPortString = System.getenv("PROVAR_PORT");
		}

		System.out.println(new StringBuilder("Plugin Container starting.  ProxyPort: ").append(proxyPortString).toString());

		int proxyPort;
		try
		{
			// parseInt also throws NumberFormatException for a null string, so a missing argument
			// together with a missing variable ends here with exit code 1.
			proxyPort = Integer.parseInt(proxyPortString);
		}
		catch (NumberFormatException ex)
		{
			System.err.println(new StringBuilder("The first argument or PROVAR_PORT enviroment variable must contain a valid port number.  Value: ").append(proxyPortString).append(", cause: ").append(MessageSupport.getExceptionClassesAndMessages(ex)).toString());
			System.exit(1);
			return;
		}

		try
		{
			LocalTestExecutionContainerRunner runner = new LocalTestExecutionContainerRunner(null, proxyPort);
			// run blocks this thread until the message loop ends. System.exit below then stops any
			// processor, ping or collection threads still alive.
			runner.run();
		}
		catch (Exception ex)
		{
			System.err.println(new StringBuilder("Plugin Container ending due to unhandled exception.  Exception class: ").append(ex.getClass().getCanonicalName()).append(", cause: ").append(MessageSupport.getExceptionClassesAndMessages(ex)).toString());
			// Rethrown after logging, so the normal exit message and System.exit(0) are skipped.
			throw ex;
		}
		
		System.out.println("Plugin Container exiting normally.");
		System.exit(0);
	}

	/**
	 * Get configuration details for requested browser from the connection provider
	 * 
	 * @param browserProviderName
	 * @param browserProviderDeviceName
	 * @param browserApplicationName
	 * @return Browser configuration.
	 */
	@Override
	public ISelectedBrowserConfiguration getWebBrowserConfiguration(String browserProviderName, String browserProviderDeviceName, String browserApplicationName)
	{
		// Outgoing requests like this one create a serializer without passing a request id.
		// sendAndWaitForResponse reads the id the serializer holds and waits, with no time limit,
		// for the response carrying it.
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.getWebBrowserConfig.ordinal(), 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
		serializer.put(browserProviderName, 1, "browserProviderName", FieldPlacement.AsAttribute, null);
		serializer.put(browserProviderDeviceName, 2, "browserProviderDeviceName", FieldPlacement.AsAttribute, null);
		serializer.put(browserApplicationName, 3, "browserApplicationName", FieldPlacement.AsAttribute, null);
		ISelectedBrowserConfiguration webBrowserConfig = (ISelectedBrowserConfiguration) sendAndWaitForResponse(serializer);
		return webBrowserConfig;
	}

	/**
	 * Get connection details for NAMED connection by name.
	 * 
	 * @param forConnectionName Connection Name.
	 * @return Connection Details.
	 */
	@Override
	public IConnectionDetails getConnectionDetails(String forConnectionName)
	{
		// Delegates without populating transient properties.
		return getConnectionDetails(forConnectionName, false);
	}

	/**
	 * Get connection details for NAMED connection by name.
	 * 
	 * @param forConnectionName Connection Name.
	 * @param testEnvName Test environment name.
	 * @return Connection Details.
	 */
	@Override
	public IConnectionDetails getConnectionDetails(String forConnectionName, String testEnvName)
	{
		// Sends the connection name in field 1 and the test environment name in field 2, then
		// blocks until the proxy answers.
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.getConnectionDetails.ordinal(), 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
		serializer.put(forConnectionName, 1, "forConnectionName", FieldPlacement.AsAttribute, null);
		serializer.put(testEnvName, 2, "testEnvName", FieldPlacement.AsAttribute, Boolean.FALSE);
		IConnectionDetails connDetails = (IConnectionDetails) sendAndWaitForResponse(serializer);
		return connDetails;
	}

	/**
	 * Get connection details for NAMED connection by name.
	 * 
	 * @param forConnectionName Connection Name.
	 * @param populateTransientProperties Populate transient properties
	 * @return Connection Details.
	 */
	@Override
	public IConnectionDetails getConnectionDetails(String forConnectionName, boolean populateTransientProperties)
	{
		// Field 2 here is the transient-properties flag rather than an environment name; the
		// method id is the same.
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.getConnectionDetails.ordinal(), 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
		serializer.put(forConnectionName, 1, "forConnectionName", FieldPlacement.AsAttribute, null);
		serializer.put(populateTransientProperties, 2, "populateTransientProperties", FieldPlacement.AsAttribute, Boolean.FALSE);

		return (IConnectionDetails) sendAndWaitForResponse(serializer);
	}

	/**
	 * Get connection details for connection by id.
	 *
	 * @param forConnectionId Connection Id.
	 * @param populateTransientProperties Populate transient properties
	 * @return Connection Details.
	 */
	@Override
	public IConnectionDetails getConnectionDetails(IIdentifier forConnectionId, boolean populateTransientProperties)
	{
		// The same request as the lookup by name, but field 1 carries the connection identifier.
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.getConnectionDetails.ordinal(), 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
		serializer.put(forConnectionId, 1, "forConnectionId", FieldPlacement.AsAttribute, null);
		serializer.put(populateTransientProperties, 2, "populateTransientProperties", FieldPlacement.AsAttribute, Boolean.FALSE);

		return (IConnectionDetails) sendAndWaitForResponse(serializer);
	}

	/**
	 * Send a ping
	 */
	public void sendPing()
	{
		// Sends a fixed payload and waits up to 10000 ms. A response clears lastPingUtc, which
		// tells the run loop the ping was answered. A timeout or interrupt returns null and leaves
		// lastPingUtc set, so the run loop's own 10000 ms check decides the outcome.
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.ping.ordinal(), 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
		serializer.put("OK?", 1, "payload", FieldPlacement.AsElement, null);
		Object response = sendAndWaitForResponse(serializer, PING_TIMEOUT_MS);
		if (response == null)
		{
			//No response received.
			System.err.println("No ping response received.");
		}
		else
		{
			// Elapsed time is measured from lastPingUtc, the moment the run loop decided to ping.
			System.out.println(new StringBuilder("FINE: Got ping response.  Payload: ").append(response).append(", elapsed(ms): ").append(System.currentTimeMillis() - lastPingUtc).toString());
			lastPingUtc = 0;
		}
	}

	public <T> T sendAndWaitForResponse(IPortableSerializer serializer)
	{
		// A timeout of 0 waits with no time limit.
		return sendAndWaitForResponse(serializer, 0L);
	}

	/**
	 * Send request and wait for its response.
	 * 
	 * @param <T>
	 * @param serializer containing the request.
	 * @param timeout Wait timeout in milliseconds, 0 waits without a timeout.
	 * @return Response payload.
	 */
	public <T> T sendAndWaitForResponse(IPortableSerializer serializer, long timeout)
	{
		// Initiate a SendRequest
		WaitingForResponse<T> waitingForResponse = new WaitingForResponse<T>(serializer.getRequestId());
		// Registered before sending, so a response that arrives quickly still finds its waiter in
		// the list.
		synchronized (waitingForResponseList)
		{
			waitingForResponseList.add(waitingForResponse);
		}

		boolean interrupted = false;
		// Hold the waiter's lock so the response cannot be notified before the wait starts
		synchronized (waitingForResponse)
		{
			// Send the message
			serializer.send(proxyOutputStream);

			// Wait for the response; the wait ends on notification, timeout or interruption.
			try
			{
				// On timeout the result is still null, the same value a response with a null
				// payload produces.
				waitingForResponse.wait(timeout);
			}
			catch (InterruptedException ex)
			{
				interrupted = true;
			}
		}
		// Removed here as well, because a waiter that timed out or was interrupted is still in the
		// list; removing an entry the processor already removed does nothing.
		synchronized (waitingForResponseList)
		{
			waitingForResponseList.remove(waitingForResponse);
		}
		// An interrupted wait returns null even if a result was stored in the meantime.
		return interrupted ? null : waitingForResponse.result;
	}

	/**
	 * One pending outgoing request: the id to match and the result the processor thread stores
	 * before notifying on this object.
	 */
	private static class WaitingForResponse<T>
	{
		public int requestId;
		public T result;
		public boolean responseReceived;

		public WaitingForResponse(int requestId)
		{
			this.requestId = requestId;
		}
	}

	/**
	 * Inner class for processing messages.
	 */
	private class MessageProcessor extends Thread
	{
		/**
		 * Set once in the constructor; the processor thread owns its payload buffer.
		 */
		private int methodId;
		private String methodName;
		private int requestId;
		private IoBuffer dataBuffer;

		/**
		 * Constructor
		 *
		 * @param methodId
		 * @param methodName
		 * @param requestId
		 * @param dataBuffer
		 */
		public MessageProcessor(int methodId, String methodName, int requestId, IoBuffer dataBuffer)
		{
			this.methodId = methodId;
			this.methodName = methodName;
			this.requestId = requestId;
			this.dataBuffer = dataBuffer;
		}

		/**
		 * First treats the id as an incoming request and returns once its handler finishes. An id
		 * that matches no request method, or a handler that threw, falls through and is read as a
		 * response to one of this side's own requests.
		 */
		@Override
		public void run()
		{
			try
			{
				// Ids are compared with Methods ordinals, so both ends must share the same enum
				// order.
				if (methodId == ILocalTestExecutionContainer.Methods.configure.ordinal())
				{
					doConfigure(requestId, dataBuffer);
					return;
				}
				else if (methodId == ILocalTestExecutionContainer.Methods.completeConnection.ordinal())
				{
					doCompleteConnection(requestId, dataBuffer);
					return;
				}
				else if (methodId == ILocalTestExecutionContainer.Methods.refresh.ordinal())
				{
					doRefresh(requestId, dataBuffer);
					return;
				}
				else if (methodId == ILocalTestExecutionContainer.Methods.getAvailableTestRunMonitors.ordinal())
				{
					doGetAvailableTestRunMonitors(requestId, dataBuffer);
					return;
				}
				else if (methodId == ILocalTestExecutionContainer.Methods.getAvailableTestApis.ordinal())
				{
					doGetAvailableTestApis(requestId, dataBuffer);
					return;
				}
				else if (methodId == ILocalTestExecutionContainer.Methods.getAvailableTestFunctions.ordinal())
				{
					doGetAvailableTestFunctions(requestId, dataBuffer);
					return;
				}
				else if (methodId == ILocalTestExecutionContainer.Methods.getAvailablePageObjects.ordinal())
				{
					doGetAvailablePageObjects(requestId, dataBuffer);
					return;
				}
				else if (methodId == ILocalTestExecutionContainer.Methods.getAvailablePageControls.ordinal())
				{
					doGetAvailablePageControls(requestId, dataBuffer);
					return;
				}
				else if (methodId == ILocalTestExecutionContainer.Methods.getAvailablePageWaits.ordinal())
				{
					doGetAvailablePageWaits(requestId, dataBuffer);
					return;
				}
				else if (methodId == ILocalTestExecutionContainer.Methods.getAvailablePageStrategies.ordinal())
				{
					doGetAvailablePageStrategies(requestId, dataBuffer);
					return;
				}
				else if (methodId == ILocalTestExecutionContainer.Methods.getAvailableWebComponents.ordinal())
				{
					doGetAvailableWebComponents(requestId, dataBuffer);
					return;
				}
				else if (methodId == ILocalTestExecutionContainer.Methods.invokeTestApi.ordinal())
				{
					doInvokeTestApi(requestId, dataBuffer);
					return;
				}
				else if (methodId == ILocalTestExecutionContainer.Methods.invokeTestFunction.ordinal())
				{
					doInvokeTestFunction(requestId, dataBuffer);
					return;
				}
				else if (methodId == ILocalTestExecutionContainer.Methods.closeManagedResource.ordinal())
				{
					doCloseManagedResource(requestId, dataBuffer);
					return;
				}
				else if (methodId == ILocalTestExecutionContainer.Methods.captureFailureArtifacts.ordinal())
				{
					doCaptureFailureArtifacts(requestId, dataBuffer);
					return;
				}				
				else if (methodId == ILocalTestExecutionContainer.Methods.exit.ordinal())
				{
					doExit(requestId, dataBuffer);
					return;
				}
				else if (methodId == ILocalTestExecutionContainer.Methods.getAdditionalConnectionParameters.ordinal())
				{
					doGetAdditionalConnectionParameters(requestId, dataBuffer);
					return;
				}
				else if (methodId == ILocalTestExecutionContainer.Methods.getInternalConnectionProperties.ordinal())
				{
					doGetInternalConnectionProperties(requestId, dataBuffer);
					return;
				}
				else if (methodId == ILocalTestExecutionContainer.Methods.doSsoLogin.ordinal())
				{
					doDoSsoLogin(requestId, dataBuffer);
					return;
				}
				else if (methodId == ILocalTestExecutionContainer.Methods.waitForPageObjectToUpdate.ordinal())
				{
					doWaitForPageObjectToUpdate(requestId, dataBuffer);
					return;
				}
				else if (methodId == ILocalTestExecutionContainer.Methods.testItemExecutionStarting.ordinal())
				{
					doTestItemExecutionStarting(requestId, dataBuffer);
					return;
				}
				else if (methodId == ILocalTestExecutionContainer.Methods.testItemExecutionEnding.ordinal())
				{
					doTestItemExecutionEnding(requestId, dataBuffer);
					return;
				}
			}
			catch (Exception ex)
			{
				// Logged with its stack trace. Control then continues to the response path below.
				String message = new StringBuilder("Error processing request.  MethodId: ").append(methodId).append(", requestId: ").append(requestId).append(", dataBuffer.length: ").append(dataBuffer.remaining()).append(", cause: ").append(MessageSupport.getExceptionClassesAndMessages(ex)).toString();
				System.err.println(message);
				ex.printStackTrace();
			}

			//Is this a response?
			try
			{
				// The response value is field 1 of the payload, whatever its type.
				IBinarySerializer serializerImpl = PortableSerializerFactory.getInstance().getBinarySerializer(methodId, requestId, dataBuffer, 0, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
				Object response = serializerImpl.get(1, null, FieldPlacement.AsElement, null);
				// Matching happens under the list lock, so it cannot interleave with a sender
				// removing its own entry. The remove during the for-each is followed at once by
				// break, so the iterator is not used again.
				synchronized (waitingForResponseList)
				{
					boolean matched = false;
					for (WaitingForResponse wfr : waitingForResponseList)
					{
						if (wfr.requestId == requestId)
						{
							// The result is stored before notifyAll, so the woken sender reads the
							// value stored here.
							wfr.responseReceived = true;
							wfr.result = response;
							waitingForResponseList.remove(wfr);
							synchronized (wfr)
							{
								wfr.notifyAll();
							}
							matched = true;
							break;
						}
					}
					//TODO: Throw an exception for unmatched request id.
					if (!matched)
					{
						// Printed when no sender is waiting for this id, for example after its
						// wait has timed out.
						String message = new StringBuilder("WARNING: Unmatched request id.  MethodId: ").append(methodId).append(", requestId: ").append(requestId).toString();
						System.err.println(message);
					}
				}
			}
			catch (Throwable ex)
			{
				// Any failure while reading a response, including an Error, triggers
				// cleanUpResources, which releases and closes every managed resource.
				String message = new StringBuilder("Error deserializing response.  MethodId: ").append(methodId).append(", requestId: ").append(requestId).append(", dataBuffer.length: ").append(dataBuffer.remaining()).append(", cause: ").append(MessageSupport.getExceptionClassesAndMessages(ex)).toString();
				System.err.println(message);
				//cleanup
				cleanUpResources();
				return;
			}
		}
	}

	@Override
	public void updateConnectionState(int runId, IConnectionState connectionState)
	{
		// Sent without a request id and without waiting for an answer.
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.updateConnectionState.ordinal(), 16 * 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
		serializer.put(runId, 1, "runId", FieldPlacement.AsAttribute, null);
		serializer.put(connectionState, 2, "connectionState", FieldPlacement.AsElement, null);
		serializer.send(proxyOutputStream);
	}

	/**
	 * Listeners are not stored, so no screen mapping notifications come from this class.
	 */
	@Override
	public void addUiScreenMappingListener(IUiScreenMappingListener listener)
	{
	}

	@Override
	public void removeUiScreenMappingListener(IUiScreenMappingListener listener)
	{
	}

	@Override
	public Collection<IUiScreenMapping> getUiScreenMappings()
	{
		// Returns null rather than an empty collection. getUiScreenMappingsWithScreenBinding,
		// readTestArtifact, getAvailableArtifacts and getPageWaits below do the same.
		return null;
	}

	@Override
	public IUiScreenMapping getUiScreenMapping(String atResourcesRelativePath)
	{
		// Fetched from the proxy on every call; nothing is cached here.
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.getUiScreenMapping.ordinal(), 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
		serializer.put(atResourcesRelativePath, 1, "atResourcesRelativePath", FieldPlacement.AsAttribute, null);
		IUiScreenMapping screenMapping = (IUiScreenMapping) sendAndWaitForResponse(serializer);
		return screenMapping;
	}

	@Override
	public Collection<String> getUiScreenMappingsWithScreenBinding(String basedOnUrl)
	{
		return null;
	}

	@Override
	public void pageObjectRefreshed(IRuntimeConfiguration runtimeConfiguration, String pageObjectId, long utc)
	{
		// runtimeConfiguration must be an ITestExecutionContext, such as the contexts built in
		// getTestRunDetails, or the cast throws ClassCastException. The three methods that follow
		// have the same requirement.
		executionContainerImpl.pageObjectRefreshed((ITestExecutionContext) runtimeConfiguration, pageObjectId, utc);
	}

	@Override
	public void pageControlRefreshed(IRuntimeConfiguration runtimeConfiguration, String pageControlId, long utc)
	{
		executionContainerImpl.pageControlRefreshed((ITestExecutionContext) runtimeConfiguration, pageControlId, utc);
	}

	@Override
	public void pageStrategyRefreshed(IRuntimeConfiguration runtimeConfiguration, String strategyId, long utc)
	{
		executionContainerImpl.pageStrategyRefreshed((ITestExecutionContext) runtimeConfiguration, strategyId, utc);
	}

	@Override
	public void webComponentRefreshed(IRuntimeConfiguration runtimeConfiguration, String webComponentId, long utc)
	{
		executionContainerImpl.webComponentRefreshed((ITestExecutionContext) runtimeConfiguration, webComponentId, utc);
	}

	@Override
	public String writeTestArtifact(TestArtifactType type, String mimeContentType, String name, String title, long timestamp, byte[] data)
	{
		//Proxy the request across to the local container manager
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.writeTestArtifact.ordinal(), 64 * 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
		serializer.put(type == null ? null : type.name(), 1, "type", FieldPlacement.AsAttribute, TestArtifactType.ScreenShot.name());
		serializer.put(mimeContentType, 2, "mimeContentType", FieldPlacement.AsAttribute, MimeType.Jpeg.getContentType());
		serializer.put(name, 3, "name", FieldPlacement.AsAttribute, null);
		serializer.put(title, 4, "title", FieldPlacement.AsAttribute, null);
		serializer.put(timestamp, 5, "timestamp", FieldPlacement.AsAttribute, 0);
		serializer.put(data, 6, "data", FieldPlacement.AsElement, 0);

		Object response = sendAndWaitForResponse(serializer);
		// The response's string form is returned, or null when there was no response value.
		return response == null ? null : response.toString();
	}

	@Override
	public byte[] readTestArtifact(String artifactFileName)
	{
		return null;
	}

	@Override
	public File[] getAvailableArtifacts()
	{
		return null;
	}

	@Override
	public Collection<String> getPageObjectsWithModelBinding(String bindingUrl)
	{
		// The page object, control, strategy, wait and web component lookups that follow are
		// blocking requests to the proxy, with any id or binding URL in field 1.
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.getPageObjectsWithModelBinding.ordinal(), 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
		serializer.put(bindingUrl, 1, "bindingUrl", FieldPlacement.AsAttribute, null);
		Collection<String> result = (Collection<String>) sendAndWaitForResponse(serializer);
		return result;
	}

	@Override
	public IPageObject getPageObjectWithId(String pageId)
	{
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.getPageObjectWithId.ordinal(), 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
		serializer.put(pageId, 1, "pageId", FieldPlacement.AsAttribute, null);
		IPageObject result = (IPageObject) sendAndWaitForResponse(serializer);
		return result;
	}

	@Override
	public Collection<String> getPageObjectsWithScreenBinding(String bindingUrl, boolean caseInsensitive)
	{
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.getPageObjectsWithScreenBinding.ordinal(), 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
		serializer.put(bindingUrl, 1, "bindingUrl", FieldPlacement.AsAttribute, null);
		Collection<String> result = (Collection<String>) sendAndWaitForResponse(serializer);
		return result;
	}

	@Override
	public Collection<IPageObject> getPageObjects()
	{
		// No fields are written; the method id alone identifies the request.
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.getPageObjects.ordinal(), 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
		Collection<IPageObject> result = (Collection<IPageObject>) sendAndWaitForResponse(serializer);
		return result;
	}

	@Override
	public Collection<IPageControl> getPageControls()
	{
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.getPageControls.ordinal(), 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
		Collection<IPageControl> result = (Collection<IPageControl>) sendAndWaitForResponse(serializer);
		return result;
	}

	@Override
	public IPageControl getPageControlWithId(String pageControlId)
	{
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.getPageControlWithId.ordinal(), 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
		serializer.put(pageControlId, 1, "pageControlId", FieldPlacement.AsAttribute, null);
		IPageControl result = (IPageControl) sendAndWaitForResponse(serializer);
		return result;
	}

	@Override
	public Collection<IPageStrategy> getPageStrategies()
	{
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.getPageStrategies.ordinal(), 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
		Collection<IPageStrategy> result = (Collection<IPageStrategy>) sendAndWaitForResponse(serializer);
		return result;
	}

	@Override
	public IPageStrategy getPageStrategyWithId(String strategyId)
	{
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.getPageStrategyWithId.ordinal(), 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
		serializer.put(strategyId, 1, "strategyId", FieldPlacement.AsAttribute, null);
		IPageStrategy result = (IPageStrategy) sendAndWaitForResponse(serializer);
		return result;
	}

	@Override
	public Collection<IWebComponent> getWebComponents()
	{
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.getWebComponents.ordinal(), 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
		Collection<IWebComponent> result = (Collection<IWebComponent>) sendAndWaitForResponse(serializer);
		return result;
	}

	@Override
	public IWebComponent getWebComponentWithId(String webComponentId)
	{
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.getWebComponentWithId.ordinal(), 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
		serializer.put(webComponentId, 1, "webComponentId", FieldPlacement.AsAttribute, null);
		IWebComponent result = (IWebComponent) sendAndWaitForResponse(serializer);
		return result;
	}

	/**
	 * Registrations are ignored here.
	 */
	@Override
	public void registerPageObject(IPageObject pageObject)
	{
	}

	@Override
	public void registerPageControl(IPageControl pageControl)
	{
	}

	/**
	 * Only connection states, and anchored values that wrap a managed resource, are released,
	 * through the container for the run's scope level and variable name. Other values are left
	 * alone. The run is created if it does not exist yet.
	 */
	@Override
	public void disposeVariable(int runId, int scopeLevel, String valueName, IValue value) {
		if (value instanceof IConnectionState) {
			TestRunDetails testRunDetails = getTestRunDetails(runId);
			executionContainerImpl.releaseManagedResource(testRunDetails.executionContextImpl, scopeLevel, valueName);
		} else if (value instanceof AnchoredValueImpl) {
			Object anchoredValue = ((AnchoredValueImpl)value).getValue();
			if (anchoredValue instanceof IManagedResource) {
				TestRunDetails testRunDetails = getTestRunDetails(runId);
				executionContainerImpl.releaseManagedResource(testRunDetails.executionContextImpl, scopeLevel, valueName);
			}
		}
	}

	/**
	 * Installs every requiredBundle and mainBundle entry first, then starts them in list order. A
	 * BundleException is printed and stops the remaining steps; the main bundle found so far,
	 * possibly null, is still returned.
	 */
	private Bundle startBundles(Logger tecLogger, List<IPropertyValue<String>> testExecutionContainerParameters) {
		// Install and start the bundles listed in the container parameters
		Bundle mainBundle = null;
		try {
			// The bundle context is taken from this package's Activator.
			BundleContext context = com.elridor.core.testexecution.container.java.Activator.getContext();
			List<Bundle> bundles = new ArrayList<>();
			for (IPropertyValue<String> pv : testExecutionContainerParameters) {
				if ("requiredBundle".equals(pv.getPropertyName()) || "mainBundle".equals(pv.getPropertyName())) {
					String bundleLocation = pv.getValue();
					tecLogger.info(new StringBuilder("Loading bundle.  Type: ").append(pv.getPropertyName()).append(", bundleLocation: ").append(bundleLocation).toString());
		
					Bundle bundle = installBundle(context, bundleLocation);
					bundles.add(bundle);
					
					// If several mainBundle entries are given, the last one becomes the main
					// bundle.
					if ("mainBundle".equals(pv.getPropertyName())) {
						mainBundle = bundle;
					}
				}
			}
			
			// All bundles are installed before any is started, so when a bundle starts, the others
			// from the list are already present.
			for (Bundle bundle: bundles) {
				bundle.start();
				ServiceReference<?>[] serviceReferences = bundle.getRegisteredServices();
				tecLogger.info(new StringBuilder("Bundle : " ).append(bundle.getSymbolicName()).append("; Registered service references for bundle: ").append(serviceReferences).toString());
			}
		} catch (BundleException bundleException) {
			bundleException.printStackTrace();
		}
		return mainBundle;
	}
	
	/**
	 * Derives a symbolic name and version from the file name. An installed bundle that matches is
	 * reused; otherwise the bundle is installed from the prefixed location. Example:
	 * /lib/org.example.tools_2.1.0.jar gives the name org.example.tools and the version 2.1.0.
	 */
	private static Bundle installBundle(BundleContext context, String bundleLocation)
			throws BundleException
	{
		String symbolicName = null;
		String version = null;
		bundleLocation = new StringBuilder("reference:file:").append(bundleLocation).toString();
		// The forward slash is tried first; a backslash is used only when no forward slash is
		// present.
		int slashPos = bundleLocation.lastIndexOf('/');
		if (slashPos < 0)
		{
			slashPos = bundleLocation.lastIndexOf('\\');
		}
		if (slashPos >= 0)
		{
			symbolicName = bundleLocation.substring(slashPos + 1);
		}
		else
		{
			symbolicName = bundleLocation;
		}
		// Splits at the last underscore. A file name without one keeps .jar in the symbolic name
		// and leaves the version null, so any installed version with that exact name matches.
		int underscorePos = symbolicName.lastIndexOf('_');
		if (underscorePos >= 0)
		{
			version = symbolicName.substring(underscorePos + 1);
			symbolicName = symbolicName.substring(0, underscorePos);
		}
		// Strips .jar only from the version part, for example 2.1.0.jar becomes 2.1.0.
		if ((version != null && version.endsWith(".jar")))
		{
			version = version.substring(0, version.length() - 4);
		}
		for (Bundle bundle : context.getBundles())
		{
			// Versions are compared as strings, so a file version of 2.1 does not match an
			// installed 2.1.0, because the bundle's version string always has at least three
			// parts.
			if (bundle.getSymbolicName().equals(symbolicName) && (version == null || version.equals(bundle.getVersion().toString())))
			{
				System.out.println(new StringBuilder("Bundle is already installed.  bundleName: ").append(bundleLocation).append(", symbolicName: ").append(bundle == null ? null : bundle.getSymbolicName()).append(", location: ").append(bundle == null ? null : bundle.getLocation())
						.append(", version: ").append(bundle == null ? null : bundle.getVersion()).toString());
				return bundle;
			}
		}
		// Installs from the reference:file: location built above, not from the bare path.
		Bundle bundle = context.installBundle(bundleLocation);
		System.out.println(new StringBuilder("Installed bundle.  bundleLocation: ").append(bundleLocation).append(", symbolicName: ").append(bundle == null ? null : bundle.getSymbolicName()).append(", location: ").append(bundle == null ? null : bundle.getLocation()).append(", version: ").append(bundle == null ? null : bundle.getVersion()).toString());
		return bundle;
	}

	/**
	 * Connection refresh listeners are not stored.
	 */
	@Override
	public void addConnectionRefreshPropertyChangeListener(PropertyChangeListener propertyChangeListener)
	{
	}

	@Override
	public void removeConnectionRefreshPropertyChangeListener(PropertyChangeListener propertyChangeListener)
	{
	}

	@Override
	public Collection<IPageWaitClass> getPageWaits()
	{
		return null;
	}

	@Override
	public IPageWaitClass getPageWaitWithId(String waitId) {
		// Blocking request with the wait id in field 1.
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.getPageWaitWithId.ordinal(), 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
		serializer.put(waitId, 1, "pageWaitId", FieldPlacement.AsAttribute, null);
		IPageWaitClass result = (IPageWaitClass) sendAndWaitForResponse(serializer);
		return result;
	}

	@Override
	public void startBrowserToolingSession(int sessionId, int subSessionId, List<INameAndValue> sessionProperties, IConnectionDetails connectionDetails, String connectionResultName, ISelectedBrowserConfiguration selectedBrowserConfiguration) {		
		// Sends the session ids, properties, connection details, result name and browser
		// configuration, and blocks until the proxy answers; the response value is discarded.
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.startBrowserToolingSession.ordinal(), 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
		serializer.put(sessionId, 1, "sessionId", FieldPlacement.AsAttribute, null);
		serializer.put(subSessionId, 2, "subSessionId", FieldPlacement.AsAttribute, null);
		serializer.put(sessionProperties, 3, "sessionProperties", FieldPlacement.AsElement, null);
		serializer.put(connectionDetails, 4, "connectionDetails", FieldPlacement.AsElement, null);
		serializer.put(connectionResultName, 5, "connectionResultName", FieldPlacement.AsElement, null);
		serializer.put(selectedBrowserConfiguration, 6, "selectedBrowserConfiguration", FieldPlacement.AsElement, null);
		sendAndWaitForResponse(serializer);
	}

	@Override
	public void endBrowserToolingSession(int sessionId, int subSessionId) {
		// Blocks until the proxy acknowledges the end of the session, discarding the answer.
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.endBrowserToolingSession.ordinal(), 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
		serializer.put(sessionId, 1, "sessionId", FieldPlacement.AsAttribute, null);
		serializer.put(subSessionId, 2, "subSessionId", FieldPlacement.AsAttribute, null);
		sendAndWaitForResponse(serializer);
	}

	@Override
  public ITestFunction getTestFunction(String testFunctionName) {
		// Looks the function up through the proxy by name rather than in the container.
		IPortableSerializer serializer = PortableSerializerFactory.getInstance().getBinarySerializer(ILocalTestExecutionContainer.Methods.getTestFunctionDetails.ordinal(), 1024, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
		serializer.put(testFunctionName, 1, "forTestFunctionName", FieldPlacement.AsAttribute, null);
		ITestFunction testFunctionDetails = (ITestFunction) sendAndWaitForResponse(serializer);
		return testFunctionDetails;
  }

	@Override
  public IValue invokeTestFunction(ITestExecutionContext context, IIdentifier functionId, List<IArgument> arguments)
      throws InterruptedException, ValueResolutionFailure {

		// Invokes the function through the container with the given context. Any exception becomes
		// a ValueResolutionFailure carrying the exception classes and messages, and the function's
		// return value is cast to IValue.
		TestFunctionExecutionResultImpl executionResult;
		try {
			executionResult = (TestFunctionExecutionResultImpl) executionContainerImpl.invokeTestFunction(context, functionId);			
		} catch (Exception ex) {
			String messages = MessageSupport.getExceptionClassesAndMessages(ex);
			throw new ValueResolutionFailure(null, messages);
		}
		return (IValue)executionResult.getReturnValue();
  }

	@Override
  public IValue invokeFunctionCall(IIdentifier id, List<IArgument> arguments)
      throws InterruptedException, ValueResolutionFailure {

		// Delegates with a null context.
		return invokeTestFunction(null, id, arguments);
  }
}
