/*
 * Runs the mail connection types against one GreenMail server that is shared by the whole class
 * and listens on SMTP, SMTPS and IMAPS ports picked at start. The Google mail host and port system
 * properties point at that server, and a default SSL context that accepts GreenMail's self-signed
 * certificate is installed for the class. Each test drives a handler through perform with a
 * FakeExecutionContext and then reads what the handler stored under its resultName in tec.values.
 * Subscribe tests follow a fixed order: subscribe, pause while the subscriber idles on INBOX,
 * deliver a message, then poll the IConnectionState through awaitMessages. Class teardown puts
 * back the saved SSL context and clears the four properties.
 */
package com.elridor.core.connection.mail;

import static com.elridor.core.connection.FakeExecutionContext.args;
import static com.elridor.core.connection.FakeExecutionContext.details;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elridor.core.connection.FakeExecutionContext;
import com.elridor.core.connection.exchange.ExchangeConnectionHandler;
import com.elridor.core.connection.google.GoogleConnectionHandler;
import com.elridor.core.connection.support.SmtpConfig;
import com.elridor.core.connection.support.SmtpSupport;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionState;
import com.elridor.core.model.base.api.IManagedResource;
import com.elridor.core.model.base.api.IMessage;
import com.elridor.core.model.base.java.BaseModel;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.io.FileWriter;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Mail through the connection handlers against GreenMail on loopback: the Google mail type sends
 * over SMTPS and reads the inbox over IMAPS (subscribe), and the SMTP settings that reports use
 * are loaded and used to send.
 */
public class MailConnectionsTest {

	/**
	 * Started once in startMailServer and stopped in stopMailServer, so every test shares its
	 * users and mailboxes.
	 */
	private static GreenMail greenMail;
	/**
	 * Holds the JVM default context that was in place before the accept-all one, so stopMailServer
	 * can restore it for later test classes.
	 */
	private static SSLContext originalSslContext;

	/**
	 * A fresh folder for each test; reportSmtpSettingsLoadedAndUsed writes its .smtp config folder
	 * here.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startMailServer() throws Exception {
		// GreenMail's certificate is self-signed; the test trusts it.
		SSLContext trustAll = SSLContext.getInstance("TLS");
		// Both check methods return without throwing, so every client and server chain is
		// accepted.
		trustAll.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		// Read before setDefault replaces it; reading it afterwards would return the accept-all
		// context.
		originalSslContext = SSLContext.getDefault();
		SSLContext.setDefault(trustAll);
		// dynamicPort does not use the fixed ServerSetupTest ports, so the real ports are only
		// known after start and are read back below through getSmtps and getImaps.
		greenMail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] { ServerSetupTest.SMTP, ServerSetupTest.SMTPS, ServerSetupTest.IMAPS }));
		greenMail.start();
		greenMail.setUser("ann@example.org", "ann@example.org", "pw");
		// Bob's account is the login that the SMTP settings test authenticates with.
		greenMail.setUser("bob@example.org", "bob@example.org", "pw2");
		// Points the Google mail type at loopback: SMTP uses the SMTPS listener and IMAP uses the
		// IMAPS listener.
		System.setProperty("com.elridor.google.smtpHost", "127.0.0.1");
		System.setProperty("com.elridor.google.smtpPort", String.valueOf(greenMail.getSmtps().getPort()));
		System.setProperty("com.elridor.google.imapHost", "127.0.0.1");
		System.setProperty("com.elridor.google.imapPort", String.valueOf(greenMail.getImaps().getPort()));
	}

	@AfterClass
	public static void stopMailServer() {
		// Clears the same four property names that startMailServer set.
		greenMail.stop();
		SSLContext.setDefault(originalSslContext);
		for (String name : new String[] { "smtpHost", "smtpPort", "imapHost", "imapPort" }) {
			System.clearProperty("com.elridor.google." + name);
		}
	}

	@Test
	public void googleMailSendAndSubscribe() throws Exception {
		// Collects the values, log messages and managed resources that the assertions read back.
		FakeExecutionContext tec = new FakeExecutionContext();
		// Password authentication for ann; the third argument is the password, matching setUser
		// above.
		IConnectionDetails details = details("gmail", "google:user=ann@example.org;authenticationType=PASSWORD", "pw");
		GoogleConnectionHandler handler = new GoogleConnectionHandler();
		assertTrue(handler.accept("send", details));

		// Subscribes before sending, so the mail sent below arrives while the subscriber watches
		// INBOX; the state object is stored under the name inbox.
		handler.perform(tec.context, "subscribe", null, details, args("folder", "INBOX", "resultName", "inbox"), null);
		IConnectionState state = (IConnectionState) tec.values.get("inbox");
		// tec.messages() is the failure text, so a failed subscribe reports what the handler
		// logged.
		assertNotNull(tec.messages(), state);
		assertEquals(IConnectionState.ConnectionStatus.Subscribed, state.getConnectionStatus());
		Thread.sleep(500); // the subscriber is idling on the folder

		// Ann sends to herself, so the message lands in the mailbox her subscriber is watching.
		handler.perform(tec.context, "send", null, details,
				args("to", "ann@example.org", "subject", "Build 7", "body", "All green", "payloadFormat", "Text"), null);
		// Checked before waiting, so a failed send is reported directly instead of through a
		// five-second timeout.
		tec.assertNoSevere();
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		MimeMessage sent = greenMail.getReceivedMessagesForDomain("ann@example.org")[0];
		assertEquals("Build 7", sent.getSubject());
		assertTrue(GreenMailUtil.getBody(sent).contains("All green"));

		// The server holding the message does not mean the subscriber has stored it yet, hence
		// this separate poll.
		awaitMessages(state);
		assertNotNull(tec.messages(), state.getMessages());
		assertEquals(tec.messages(), 1, state.getMessages().size());
		IMessage received = state.getMessages().get(0);
		// Headers come back as named properties on the stored message; BaseModel turns the subject
		// value into a string.
		assertEquals("Build 7", BaseModel.getValueAsString(received.getProperty("subject").getValue(), null));
		// Releases the managed resource that subscribe registered with the context, so the idling
		// connection does not outlive the test.
		tec.resource(IManagedResource.class).close(tec.context);
	}

	@Test
	public void googleSubscriptionStoresAnHtmlBodyAsHtml() throws Exception {
		// A mailbox of his own keeps the other tests' mail out of this subscriber's list, so
		// get(0) is the offer.
		GreenMailUser dan = greenMail.setUser("dan@example.org", "dan@example.org", "pw4");
		FakeExecutionContext tec = new FakeExecutionContext();
		IConnectionDetails details = details("gmail-dan", "google:user=dan@example.org;authenticationType=PASSWORD", "pw4");
		GoogleConnectionHandler handler = new GoogleConnectionHandler();
		handler.perform(tec.context, "subscribe", null, details, args("folder", "INBOX", "resultName", "inbox"), null);
		IConnectionState state = (IConnectionState) tec.values.get("inbox");
		assertNotNull(tec.messages(), state);
		Thread.sleep(500); // the subscriber is idling on the folder

		// Built without a session and delivered straight into dan's mailbox, bypassing SMTP.
		MimeMessage offer = new MimeMessage((javax.mail.Session) null);
		offer.setFrom(new InternetAddress("ann@example.org"));
		offer.setRecipient(Message.RecipientType.TO, new InternetAddress("dan@example.org"));
		offer.setSubject("Offer");
		// The case under test is a text/html part, which must come back unchanged under bodyHtml.
		offer.setContent("<p>Half price</p>", "text/html");
		dan.deliver(offer);
		awaitMessages(state);
		assertNotNull(tec.messages(), state.getMessages());
		IMessage received = state.getMessages().get(0);
		assertNotNull(tec.messages(), received.getProperty("bodyHtml"));
		assertEquals("<p>Half price</p>", BaseModel.getValueAsString(received.getProperty("bodyHtml").getValue(), null));
		tec.resource(IManagedResource.class).close(tec.context);
	}

	@Test
	public void exchangeImapTypeReadsTheInbox() throws Exception {
		// The IMAP type reads over IMAPS on the standard port (993) of the configured host.
		GreenMail imaps = new GreenMail(new ServerSetup(993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS));
		// Binding the fixed port 993 can fail when the port is in use or needs privileges; Assume
		// then skips the test rather than failing it.
		try {
			imaps.start();
		} catch (RuntimeException e) {
			Assume.assumeNoException("port 993 on loopback is not available", e);
		}
		try {
			// Here the login carl differs from the address, and the connection's user=carl is the
			// login.
			GreenMailUser carl = imaps.setUser("carl@example.org", "carl", "pw3");
			FakeExecutionContext tec = new FakeExecutionContext();
			// The connection gives no port key, which is why the server above has to sit on 993.
			IConnectionDetails details = details("exchange", "exchange:serverType=IMAP;hostName=127.0.0.1;user=carl", "pw3");
			ExchangeConnectionHandler handler = new ExchangeConnectionHandler();
			assertTrue(handler.accept("subscribe", details));
			handler.perform(tec.context, "subscribe", null, details, args("folder", "INBOX", "resultName", "inbox"), null);
			IConnectionState state = (IConnectionState) tec.values.get("inbox");
			assertNotNull(tec.messages(), state);
			Thread.sleep(500); // the subscriber is idling on the folder

			MimeMessage invoice = new MimeMessage((javax.mail.Session) null);
			invoice.setFrom(new InternetAddress("ann@example.org"));
			invoice.setRecipient(Message.RecipientType.TO, new InternetAddress("carl@example.org"));
			invoice.setSubject("Invoice 12");
			invoice.setText("due");
			carl.deliver(invoice);
			awaitMessages(state);
			assertNotNull(tec.messages(), state.getMessages());
			assertEquals("Invoice 12", BaseModel.getValueAsString(state.getMessages().get(0).getProperty("subject").getValue(), null));
			tec.resource(IManagedResource.class).close(tec.context);
		} finally {
			// Runs in finally so a failed assertion does not leave port 993 bound.
			imaps.stop();
		}
	}

	@Test
	public void reportSmtpSettingsLoadedAndUsed() throws Exception {
		// A config file as the SMTP settings page leaves it (secrets in plain text here: the
		// product's own encryption key is not available to tests).
		Properties persisted = new Properties();
		// The plain SMTP listener, not SMTPS, is what this config points at.
		persisted.setProperty("mail.smtp.host", "127.0.0.1");
		persisted.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
		persisted.setProperty("mail.smtp.username", "bob@example.org");
		persisted.setProperty("mail.smtp.password", "pw2");
		persisted.setProperty("mail.smtp.timeout", "10000");
		// The loader receives only this folder path; smtp1.config is the file it is expected to
		// find in it.
		File smtpFolder = folder.newFolder(".smtp");
		try (FileWriter writer = new FileWriter(new File(smtpFolder, "smtp1.config"))) {
			persisted.store(writer, null);
		}

		// Only the fourth argument, the folder, is set; the password assertion shows the value was
		// read back exactly as stored.
		SmtpConfig loaded = SmtpSupport.getSmtpConfig(false, null, null, smtpFolder.getAbsolutePath());
		assertEquals("pw2", loaded.getPassword());
		// The session is built from the loaded config, so the host, port and credentials that
		// reach GreenMail are the ones parsed from the file.
		MimeMessage message = new MimeMessage(SmtpSupport.createSmtpSession(loaded));
		message.setFrom(new InternetAddress("bob@example.org"));
		message.setRecipient(Message.RecipientType.TO, new InternetAddress("qa@example.net"));
		message.setSubject("Test run report");
		message.setText("3 passed");
		Transport.send(message);
		// Counts messages across the whole shared server, and waits up to 5000 ms for at least
		// one.
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		assertEquals("Test run report", greenMail.getReceivedMessagesForDomain("qa@example.net")[0].getSubject());
	}

	/** Waits up to ten seconds for the subscriber to store its first message. */
	private static void awaitMessages(IConnectionState state) throws InterruptedException {
		// 100 tries of 100 ms make the ten seconds; null and empty both count as not yet stored.
		// On timeout the loop simply ends and leaves the caller's assertions to fail.
		for (int i = 0; i < 100 && (state.getMessages() == null || state.getMessages().isEmpty()); i++) {
			Thread.sleep(100);
		}
	}
}
