package com.elridor.core.connection.websphere;

import static com.elridor.core.connection.FakeExecutionContext.args;
import static com.elridor.core.connection.FakeExecutionContext.details;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elridor.core.connection.FakeExecutionContext;
import com.elridor.core.connection.exchange.ExchangeConnectionHandler;
import com.elridor.core.connection.qtp.QtpConnectionHandler;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.testapi.IConnectionHandler;
import com.elridor.core.testapi.exceptions.TestFailure;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * IBM MQ (queue and topic) and Exchange EWS have no server here: each handler is run as the
 * container calls it until it reaches the host named by its connection URL, a loopback socket
 * that hangs up at once. QTP runs only on Windows: its handler is run until it starts CScript on
 * the script it ships, which fails the step here.
 */
public class ServerlessConnectionsTest {

	private ServerSocket server;
	private final CountDownLatch reached = new CountDownLatch(1);

	@Before
	public void listen() throws IOException {
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					try (Socket socket = server.accept()) {
						reached.countDown();
					}
				}
			} catch (IOException e) {
				// closed
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	@After
	public void close() throws IOException {
		server.close();
	}

	@Test
	public void mqQueueSend() throws Exception {
		assertReached(new MqQueueConnectionHandler(), "send",
				"wmq:queue:hostName=127.0.0.1;port=" + server.getLocalPort() + ";queueManager=QM1;channel=DEV.APP.SVRCONN;queue=DEV.QUEUE.1");
	}

	@Test
	public void mqTopicPublish() throws Exception {
		assertReached(new MqTopicConnectionHandler(), "publish",
				"wmq:topic:hostName=127.0.0.1;port=" + server.getLocalPort() + ";queueManager=QM1;channel=DEV.APP.SVRCONN;topic=dev/");
	}

	@Test
	public void exchangeEwsSend() throws Exception {
		assertReached(new ExchangeConnectionHandler(), "send",
				"exchange:serverType=EWS;hostName=127.0.0.1:" + server.getLocalPort() + ";user=ann@example.org");
	}

	@Test
	public void qtpExecuteStartsTheScript() {
		FakeExecutionContext tec = new FakeExecutionContext();
		IConnectionDetails details = details("qtp", "qtp:installDir=C:\\QTP;testsDir=C:\\Tests", null);
		QtpConnectionHandler handler = new QtpConnectionHandler();
		assertTrue(handler.accept("execute", details));
		try {
			handler.perform(tec.context, "execute", null, details, args("testPath", "C:\\Tests\\Login"), null);
			fail("a QTP run that could not start passed");
		} catch (TestFailure e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Cannot run program \"CScript\""));
		}
		assertFalse(tec.messages(), tec.messages().contains("Unable to load executeQtp.vbs"));
	}

	private void assertReached(IConnectionHandler handler, String operation, String url) throws InterruptedException {
		FakeExecutionContext tec = new FakeExecutionContext();
		IConnectionDetails details = details("noserver", url, "pw");
		assertTrue(handler.accept(operation, details));
		try {
			handler.perform(tec.context, operation, null, details,
					args("to", "bob@example.org", "subject", "hello", "body", "hello", "payloadFormat", "Text"), null);
		} catch (TestError e) {
			// MQ reports a queue manager it cannot open as a TestError, naming the host it tried.
			assertTrue(e.getMessage(), e.getMessage().contains("127.0.0.1(" + server.getLocalPort() + ")"));
		}
		assertTrue(tec.messages(), reached.await(10, TimeUnit.SECONDS));
	}
}
