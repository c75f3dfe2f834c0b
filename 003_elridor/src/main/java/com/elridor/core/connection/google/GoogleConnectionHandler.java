/*
 * Sends mail and watches a mail folder for tests whose connection URL starts with "google:".
 * perform routes "send" to performSend, which builds a MIME message with text or HTML parts and
 * attachments typed by Tika and sends it over the SMTP transport from GoogleSupport. perform
 * routes "subscribe" to performSubscribe, which creates a connection state, checks that the folder
 * can be fetched, stores the state as a test value and starts a Subscriber thread. The Subscriber
 * idles on the IMAP folder that a FolderConnectionProvider opens and reopens for it. The folder
 * calls messagesAdded with each new message; messages that pass the subject and from filters are
 * turned into IMessage objects with properties and body parts and added to that shared connection
 * state.
 */
package com.elridor.core.connection.google;

import static com.elridor.core.model.base.api.IConnectionState.ConnectionStatus.Opening;
import static com.elridor.core.model.base.api.IConnectionState.ConnectionStatus.Subscribed;
import static com.elridor.core.model.base.api.IConnectionState.Counter.error;
import static com.elridor.core.model.base.api.IConnectionState.Counter.message;
import static com.elridor.core.model.base.api.IConnectionState.Counter.received;
import static com.elridor.core.model.base.java.BaseModel.getValueAsString;
import static com.elridor.core.model.base.java.BaseModelFactory.makeParameter;
import static com.elridor.core.model.base.java.ValueFactory.makeNamedValue;
import static com.elridor.core.model.base.java.ValueFactory.makeValue;
import static com.elridor.core.model.base.java.ValueFactory.makeValueListValue;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionState;
import com.elridor.core.model.base.api.IConnectionState.Counter;
import com.elridor.core.model.base.api.IConnectionUrlImplementation;
import com.elridor.core.model.base.api.IManagedResource;
import com.elridor.core.model.base.api.IMessage;
import com.elridor.core.model.base.api.IMessagePart;
import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.base.api.IUrlValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueListValue;
import com.elridor.core.model.base.api.MimeContentType;
import com.elridor.core.model.base.api.MimeType;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.model.base.java.BaseModel;
import com.elridor.core.model.base.java.BooleanValueType;
import com.elridor.core.model.base.java.MessageImpl;
import com.elridor.core.model.base.java.TextValueType;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.IConnectionHandler;
import com.elridor.core.testapi.ITestExecutionContext;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.smtp.SMTPTransport;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.FolderClosedException;
import javax.mail.Message;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.event.MessageCountEvent;
import javax.mail.event.MessageCountListener;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.tika.Tika;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;

/**
 * Holds no state between calls; everything a subscription needs lives in the Subscriber and
 * FolderConnectionProvider objects created for it.
 */
public class GoogleConnectionHandler implements IConnectionHandler {

	public static final String NAME = "google";
	
	@Override
	public boolean accept(String operation, IConnectionDetails connectionDetails) {
		// The null check comes first so that startsWith is never called on a missing URL string;
		// only "google:" URLs are claimed.
		if (connectionDetails.getUrlString() == null || !connectionDetails.getUrlString().startsWith("google:"))
			return false;
		
		// Only the two operations that perform dispatches are accepted.
		if ("send".equals(operation) || "subscribe".equals(operation)) 
			return true;
		else
			return false;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public List<IParameter> getAdditionalParameters(String operation, IConnectionDetails connectionDetails) {
		// An operation other than send or subscribe gets an empty list.
		List<IParameter> result = new ArrayList<IParameter>();
		
		if ("subscribe".equals(operation)) {
			// These keys match the ones performSubscribe reads: "folder", "from" and "subject"
			// through getStringValue, and "parseAttachment" as a boolean that defaults to false.
			result.add(makeParameter("source", "folder", "Folder", "The mail folder to be scribed to.", 
					new TextValueType(), null, false));
			result.add(makeParameter("source", "from", "From", "The sender to be subscribed to (or blank for all).", 
					new TextValueType(), null, false));
			result.add(makeParameter("source", "subject", "Subject", "The Subject to be subscribed to (or blank for all).", 
					new TextValueType(), null, false));
			result.add(makeParameter("source", "parseAttachment", "Read Email Attachments", "Whether mail attachment should be parsed to read its content", 
					new BooleanValueType(), null, false));
			
		} 
		if ("send".equals(operation)) {
			// "to" is the only parameter made with true as the last argument, which fits
			// performSend refusing to send without it. Each list is parsed by
			// InternetAddress.parse in setRecipients.
			result.add(makeParameter("destination", "to", "To", "The main recipients (comma seperated).", 
					new TextValueType(), null, true));
			result.add(makeParameter("destination", "cc", "CC", "The copied recipients (comma seperated).", 
					new TextValueType(), null, false));
			result.add(makeParameter("destination", "bcc", "BCC", "The blank copied recipients (comma seperated).", 
					new TextValueType(), null, false));

			// performSend passes the subject to setSubject and the signature to both body part
			// builders.
			result.add(makeParameter("payload", "subject", "Subject", "The e-mail's Subject.", 
					new TextValueType(), null, false));

			result.add(makeParameter("payload", "signature", "Signature", "The e-mail signature.", 
					new TextValueType(), null, false));
		}

		return result;
	}

	@Override
	public Object perform(ITestExecutionContext testExecutionContext, String operation,
			IRuntimeConnection runtimeConnection, IConnectionDetails connectionDetails,
			Map<String, IValue> apiArguments, Map<String, Object> additionalArguments) {
		// Any other operation falls through and returns null. Both handled operations also return
		// null, so results reach the test only through logging and the stored connection state.
		if ("subscribe".equals(operation)) {
			return performSubscribe(testExecutionContext, operation, runtimeConnection, connectionDetails, apiArguments, additionalArguments);
		} else if ("send".equals(operation)) {
			return performSend(testExecutionContext, operation, runtimeConnection, connectionDetails, apiArguments, additionalArguments);
		} 
		return null;
	}
	
	public Object performSubscribe(ITestExecutionContext testExecutionContext, String operation,
			IRuntimeConnection runtimeConnection, IConnectionDetails connectionDetails,
			Map<String, IValue> apiArguments, Map<String, Object> additionalArguments) {
		
		// The state starts in Opening status with message, received and error counters. It is the
		// object the Subscriber later fills and the value stored under resultName.
		IConnectionState connectionState = testExecutionContext.createConnectionState(connectionDetails, "GMail Folder Subscription", 
				"messages", Opening, "Opening connection", 
				new Counter[] {message, received, error}, null);

		// Used here only to log the account user.
		GoogleUrl googleUrl = new GoogleUrl(connectionDetails.getUrlString(), connectionDetails.getSecureProperties());

		// An argument that is missing, null or empty falls back to the INBOX folder.
		String folderName = getStringValue(apiArguments, "folder");
		if (StringUtils.isEmpty(folderName)) 
			folderName = "INBOX";
		
		String resultName = getStringValue(apiArguments, "resultName");
		String resultScopeString = getStringValue(apiArguments, "resultScope");
		ValueScope resultScope = null;
		// A non-empty scope must name a ValueScope constant exactly; an empty or missing scope
		// becomes Test.
		if (!StringUtils.isEmpty(resultScopeString)) 
			resultScope = ValueScope.valueOf(resultScopeString);
		if (resultScope == null)
			resultScope = ValueScope.Test;
		
		// Name and scope are set before the state is stored or shared with the Subscriber.
		connectionState.setVariableName(resultName);
		connectionState.setValueScope(resultScope);
		
		String fromFilter = getStringValue(apiArguments, "from");
		String subjectFilter = getStringValue(apiArguments, "subject");
		String format = getStringValue(apiArguments, "format");
		// parseAttachment is false unless the argument says otherwise, so attachment bodies are
		// stored as empty text by default.
		boolean parseAttachment = BaseModel.getValueAsBoolean(apiArguments.get("parseAttachment"), false);
	
		testExecutionContext.getTestLogger().info("Subscribing to a Google Mail folder.  Subscription Name: " + resultName
				+ ", User: " + googleUrl.getUser() + ", Folder: " + folderName);
		
		// The provider opens its own connection later, on the Subscriber thread. The connection
		// fetched here is only used to check that the folder exists before anything is started.
		FolderConnectionProvider folderConnectionProvider = new FolderConnectionProvider(testExecutionContext, 
				connectionDetails, folderName);
		GoogleConnection conn = GoogleSupport.getConnection(testExecutionContext, connectionDetails, false);
		
		// On failure the method logs and returns early: no Subscriber is started and the state,
		// still Opening, is never stored as a test value.
		try {
			GoogleSupport.getImapFolder(testExecutionContext, conn, folderName);
		} catch (Exception e) {
			testExecutionContext.getTestLogger().severe("Error getting request folder.  Folder: " + folderName
					+ ", cause: " + MessageSupport.getExceptionClassesAndMessages(e));
			return null;
		}
		
		// The status is set before the thread starts, so it already reads Subscribed when the
		// first messages arrive. Registering the Subscriber as an IManagedResource gives the
		// execution context a handle on it through close.
		connectionState.setStatus(Subscribed, "Subscribed");
		Subscriber subscriber = new Subscriber(testExecutionContext, resultName, connectionState, 
				folderConnectionProvider, fromFilter, subjectFilter, parseAttachment);
		subscriber.start();
		testExecutionContext.registerManagedResource(subscriber);
		
		// Tests read incoming messages from this state under resultName in the chosen scope.
		testExecutionContext.setValue(resultName, connectionState, resultScope);
		
		return null;
	}
	
	
	public Object performSend(ITestExecutionContext testExecutionContext, String operation,
			IRuntimeConnection runtimeConnection, IConnectionDetails connectionDetails,
			Map<String, IValue> apiArguments, Map<String, Object> additionalArguments) {

		
		// getStringValue returns null for any argument that is absent or not a primitive value.
		String toString = getStringValue(apiArguments, "to");
		String ccString = getStringValue(apiArguments, "cc");
		String bccString = getStringValue(apiArguments, "bcc");
		String subjectString = getStringValue(apiArguments, "subject");
		String bodyString = getStringValue(apiArguments, "body");
		String payloadFormat = getStringValue(apiArguments, "payloadFormat");
		String signature = getStringValue(apiArguments, "signature");
				
		// Checked before any connection is fetched, so a missing recipient costs no network work.
		if (StringUtils.isEmpty(toString)) {
			testExecutionContext.getTestLogger().severe("The To value is required.");
			return null;
		}
		GoogleConnection conn = GoogleSupport.getConnection(testExecutionContext, connectionDetails, false);
		
		try {
			SMTPTransport smtpTransport = GoogleSupport.getSmtpTransport(testExecutionContext, conn);
			MimeMessage message = new MimeMessage(GoogleSupport.getSmtpSession(testExecutionContext, conn));
			// The sender is the user part of the connection's Google URL.
			message.setFrom(new InternetAddress(conn.getGoogleUrl().getUser()));
			// setRecipients skips empty strings, so cc and bcc are optional.
			setRecipients(message, RecipientType.TO, toString);
			setRecipients(message, RecipientType.CC, ccString);
			setRecipients(message, RecipientType.BCC, bccString);
			// The subject is encoded as UTF-8 so that non-ASCII text survives.
			message.setSubject(subjectString, "UTF-8");
			
			// Fill the message
			Multipart multipart = new MimeMultipart("Text_HTML".equals(payloadFormat) ? "alternative" : "mixed");
			// The multipart above is "alternative" only for Text_HTML, so a mail client shows
			// either the text part or the HTML part; every other format makes it "mixed".
			BodyPart messageBodyPart;
			// Auto, Text and Text_HTML add a plain text part, while HTML and Text_HTML add an HTML
			// part. For example, Text_HTML gives text then HTML inside multipart/alternative. Any
			// other value, including null, adds no body part, and the mail carries only
			// attachments.
			if ("Auto".equals(payloadFormat) || "Text".equals(payloadFormat) || "Text_HTML".equals(payloadFormat)) {
				messageBodyPart = makeTextBodyPart(bodyString, signature);
				multipart.addBodyPart(messageBodyPart);
			} 
			if ("HTML".equals(payloadFormat) ||  "Text_HTML".equals(payloadFormat)) {
				messageBodyPart = makeHtmlBodyPart(bodyString, signature);
				multipart.addBodyPart(messageBodyPart);
			}

			// Get all attachment information
			IValue attachments = apiArguments.get("attachments");

			// Attachments are read only when the argument is a value list. One Tika instance is
			// reused to detect the type of every file.
			if (attachments instanceof IValueListValue) {
				
				Tika tika = new Tika();
				
				for (IValue value : ((IValueListValue)(attachments)).getValues()) {
					// Each element is cast to a named value list inside makeAttachmentBodyPart.
					// Any other element type throws, and the catch below logs the error and sends
					// nothing.
					messageBodyPart = makeAttachmentBodyPart(testExecutionContext, tika, value);
					// A null part means the file had no path or no fetched contents; it is skipped
					// and the mail still goes out.
					if (messageBodyPart != null)
						multipart.addBodyPart(messageBodyPart);							
				}


			}

			message.setContent(multipart);
			// getAllRecipients covers TO, CC and BCC together, so the transport also delivers to
			// blind copies, whose addresses the message has set.
			smtpTransport.sendMessage(message, message.getAllRecipients());

		} catch (Exception e) {
			// Every failure, from address parsing to transport errors, ends here. It is only
			// logged, and the method returns null just as it does on success.
			testExecutionContext.getTestLogger().severe("Error sending GMail message.  Cause: "
					+ MessageSupport.getExceptionClassesAndMessages(e));
		}			
		
		
		return null;
	}

	/**
	 * Appends the signature after the conventional "-- " separator line. For example, body "Hi"
	 * with signature "Bob" gives "Hi\n\n-- \nBob\n". A null body becomes empty text.
	 */
	private BodyPart makeTextBodyPart(String bodyString, String signature) throws MessagingException {
		String bodyText = StringSupport.emptyIfNull(bodyString);

		if (!StringUtils.isEmpty(signature))
			bodyText += "\n\n-- \n" + signature + "\n";
		
		MimeBodyPart messageBodyPart = new MimeBodyPart();
		messageBodyPart.setText(bodyText, "UTF-8");
		
		return messageBodyPart;
	}
	
	/**
	 * Turns plain lines into markup: the first line goes straight into the outer div, each later
	 * line gets its own div, and empty lines become <br>. For example, "A\n\nB" splits into
	 * ["A","","B"] and gives <div dir="ltr">A<div><br></div><div>B</div> followed by the closing
	 * tag. A null or empty body gives a single <br>.
	 */
	private BodyPart makeHtmlBodyPart(String bodyString, String signature) throws MessagingException {
		String[] lines = StringSupport.emptyIfNull(bodyString).split("\n");
		
		StringBuilder bodyBuilder = new StringBuilder("<div dir=\"ltr\">");
		for (int i = 0; i < lines.length; ++i) {
			String line = lines[i];
			
			if (i > 0) 
				bodyBuilder.append("<div>");
			
			if (line.isEmpty()) 
				bodyBuilder.append("<br>");
			else
				bodyBuilder.append(line);
				
			// The signature block is appended only once, after the last line's text and before
			// that line's closing div.
			if (i == lines.length - 1 && !StringUtils.isEmpty(signature)) {
				//	<br clear="all"><div><br></div>-- <br><div class="gmail_signature"><div dir="ltr">XXX</div></div>
				bodyBuilder.append("<br clear=\"all\"><div><br></div>-- <br><div class=\"gmail_signature\"><div dir=\"ltr\">")
					.append(signature)
					.append("</div></div>");
			}
			// Closes only the divs that were opened for lines after the first; the first line
			// never had one.
			if (i > 0) 
			bodyBuilder.append("</div>");
		}
		
		// Closes the outer div opened with the builder.
		bodyBuilder.append("\n</div>\n");
		
		BodyPart htmlMessageBodyPart = new MimeBodyPart();
		// Labelled with the HTML content type and an explicit UTF-8 charset, to match the text
		// part.
		htmlMessageBodyPart.setContent(bodyBuilder.toString(), 
				MimeContentType.HTML.getContentTypeCode() + "; charset=UTF-8");
		return htmlMessageBodyPart;
	}
	
	private BodyPart makeAttachmentBodyPart(ITestExecutionContext testExecutionContext, 
			Tika tika, IValue value) throws MessagingException 
	{
		// Each attachment entry is expected to be a named list whose "filePath" entry holds the
		// location.
		INamedValueListValue namedListValue = (INamedValueListValue)value;
		INamedValue fpNamedValue = namedListValue.getNamedValue("filePath"); 
		String filePath = null;
		if (fpNamedValue != null) {
			IValue fpValue = fpNamedValue.getValue();
			// The path can come from a primitive value, cast to String, or from a URL value. Any
			// other value type leaves the path null, and the entry is skipped.
			if (fpValue instanceof IPrimitiveValue)
				filePath = (String)((IPrimitiveValue)fpValue).getValue();
			else if (fpValue instanceof IUrlValue)
				filePath = ((IUrlValue)fpValue).getUrl();
		}

		if (StringUtils.isEmpty(filePath))
			return null;
		
		testExecutionContext.getTestLogger().info("Attaching file: " + filePath);

		// Contents are fetched through the execution context. A null result is logged as severe,
		// but only this attachment is dropped.
		byte[] buffer = testExecutionContext.fetchUrlContents(filePath);
		if(buffer == null) {
			testExecutionContext.getTestLogger().severe("Attachment not found. But still sending the mail " + " URL: " + filePath);
			return null;
		}

		
		BodyPart attachmentPart = new MimeBodyPart();
		// The MIME type is detected by Tika from the bytes themselves, not from the file name.
		DataSource source = new ByteArrayDataSource(buffer, tika.detect(buffer) );
		attachmentPart.setDataHandler(new DataHandler(source));
		// The file name is the text after the last '/'. "dir/report.pdf" gives "report.pdf"; a
		// path without '/' is used whole, because lastIndexOf returns -1 and the substring starts
		// at 0.
		attachmentPart.setFileName(filePath.substring(filePath.lastIndexOf('/') + 1));
		
		return attachmentPart;
	}
	
	/**
	 * Empty or null lists leave that recipient type unset. A malformed address makes
	 * InternetAddress.parse throw an AddressException, which reaches the catch in performSend.
	 */
	private void setRecipients(Message message, RecipientType recipientType, String recipientsString) 
			throws MessagingException{
		if (StringUtils.isEmpty(recipientsString))
			return;

		message.setRecipients(recipientType, InternetAddress.parse(recipientsString));		
	}

	
	
	@Override
	public IConnectionUrlImplementation getConnectionUrlImplementation(
			IConnectionDetails connectionDetails) {
		// A fresh GoogleUrl is built from the URL string and secure properties on every call.
		return new GoogleUrl(connectionDetails.getUrlString(), connectionDetails.getSecureProperties());
	}

	/**
	 * Returns text only for primitive values with a non-null payload; numbers and booleans come
	 * back through toString. Missing, non-primitive and null values all give null.
	 */
	private String getStringValue(Map<String, IValue> apiArguments, String argumentName) {
		IValue value = apiArguments.get(argumentName);
		if (!(value instanceof IPrimitiveValue))
			return null;

		IPrimitiveValue portableValue = (IPrimitiveValue)value;
		if (portableValue.getValue() == null)
			return null;
		
		return portableValue.getValue().toString();
	}
	
	/**
	 * Idles on the configured IMAP folder and records each newly added 
	 * message that passes the from and subject filters in the connection state.
	 */
	public static class Subscriber extends Thread implements IManagedResource, MessageCountListener {
		private static final boolean START_CLOSER_THREAD_FOR_TESTING = false;

		ITestExecutionContext testExecutionContext;
		private String subscriptionName;
		/**
		 * Volatile because open and close write it under the monitor while the run loop and close,
		 * called from another thread, read it.
		 */
		volatile IMAPFolder imapFolder;
		private IConnectionState connectionState;
		private String fromFilter;
		private String subjectFilter;
		/**
		 * Set by close on another thread and checked by the run loop, which stops once it sees it.
		 */
		private volatile boolean stopped;
		/**
		 * Changed only by reference and release; isReferenced is true while it is positive.
		 */
		private int referenceCount;
		private boolean parseAttachment;
		private FolderConnectionProvider folderConnectionProvider;
		/**
		 * Counts consecutive reconnects and is reset to 0 after each successful open, so only an
		 * unbroken run of failures ends the subscription.
		 */
		private int reconnectCounter;
		
		public Subscriber(ITestExecutionContext testExecutionContext, String subscriptionName,
				IConnectionState connectionState, FolderConnectionProvider folderConnectionProvider,
				String fromFilter, String subjectFilter, boolean parseAttachment) {
			this.testExecutionContext = testExecutionContext;
			this.subscriptionName = subscriptionName;
			this.fromFilter = fromFilter;
			this.subjectFilter = subjectFilter;
			this.parseAttachment = parseAttachment;
			this.folderConnectionProvider = folderConnectionProvider;
			this.connectionState = connectionState;
		}

		@Override
		public IConnectionState getConnectionState() {
			return connectionState;
		}
		
		@Override
		public void run() {
			// Counts generic MessagingException failures over the whole life of the thread and is
			// never reset, so the fourth such failure ends the loop.
			int idleCounter = 0;
			while (!stopped) {
				try {
					// open the mail folder if have not open
					if (imapFolder == null) {
						// The folder is opened on the first pass and again on any pass after a
						// close has cleared it.
						openFolderAndAddMessageCountListener();
						// Reset only after the folder opens; while idle blocks, the folder's
						// listener calls messagesAdded.
						reconnectCounter = 0;
					}
					
					// idle allows  receiving async event. We don't need that thread to create  
					// the new message entries. That is invoked by the MessageCountListener 
					
					imapFolder.idle();
				} catch (FolderClosedException fcEx) {
					// FolderClosedException is itself a MessagingException, so it must be caught
					// before the general catch. A closed folder, or IllegalStateException from
					// using one, is treated as a dropped connection: checkReconnect closes
					// everything so the next pass reopens, or it returns false to leave the loop.
					if (!checkReconnect(fcEx))
						break;
				} catch (IllegalStateException isEx) {
					if (!checkReconnect(isEx))
						break;
				} catch (MessagingException me) {
					// if the folder is not open for this IMAPFolder, we won't be able to idle
					if (++idleCounter > 3) {
						// Any other messaging error: after the fourth one the subscription ends
						// with a warning. Before that, an open folder is closed so the next pass
						// reopens it.
						testExecutionContext.getTestLogger().warning(
								"Error idling for Google Mail subscription." 
								+ "  Subscription Name: " + subscriptionName
								+ ", ConnectionName: " + connectionState.getConnectionDetails().getName()
								+ ", cause: " + MessageSupport.getExceptionClassesAndMessages(me));
						break;
					}
					// explicitly close the folder and continue
					if (imapFolder != null && imapFolder.isOpen()) {
						closeFolderAndRemoveMessageCountListener();
					}
					try {
						// Waits 5 seconds before retrying. An interrupt from close only cuts the
						// wait short, and the loop then sees stopped.
						Thread.sleep(5000);
					} catch (InterruptedException e) {}
				} catch (Exception e) {
					// Errors that arrive after close are expected and end the loop quietly. Others
					// are logged and retried every 5 seconds with no limit.
					if (stopped)
						break;
					
					testExecutionContext.getTestLogger().warning(
							"Error idling for Google Mail subscription." 
							+ "  Subscription Name: " + subscriptionName
							+ ", ConnectionName: " + connectionState.getConnectionDetails().getName()
							+ ", cause: " + MessageSupport.getExceptionClassesAndMessages(e));
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e2) {}
				}
			}
			
			// Logged once, whether the loop ended through close or through a retry limit.
			testExecutionContext.getTestLogger().info("Google Mail subscription has ended."  
					+ "  Subscription Name: " + subscriptionName
					+ ", ConnectionName: " + connectionState.getConnectionDetails().getName());
		}
		
		/**
		 * Returns false to end the run loop when the subscriber is stopped or after more than 3
		 * consecutive attempts. For example, a fourth closure in a row raises the counter to 4 and
		 * ends it. Otherwise it closes the folder and connection so the next pass opens fresh
		 * ones.
		 */
		private boolean checkReconnect(Exception ex) {
			if (stopped)
				return false;
			
			reconnectCounter++;
			if (reconnectCounter > 3) {
				testExecutionContext.getTestLogger().severe(
						"Failed to reconnect to closed Google Mail folder after 3 attempts."  
						+ "  Subscription Name: " + subscriptionName
						+ ", ConnectionName: " + connectionState.getConnectionDetails().getName()
						+ ", cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
				return false;
			}					
		
			testExecutionContext.getTestLogger().info("Google Mail folder has been closed - reconnecting."  
					+ "  Subscription Name: " + subscriptionName
					+ ", ConnectionName: " + connectionState.getConnectionDetails().getName()
					+ ", attempt: " + reconnectCounter);
						
			closeFolderAndRemoveMessageCountListener();
			
			return true;
		}
		
		// This is only for testing - can be used to simulate eg an expired IMAP connection
		private void startCloserThread() {
			// Every 15 seconds it closes the folder, forcing FolderClosedException in the idling
			// thread. It returns the first time it finds no folder.
			Runnable closer = new Runnable() {
				@Override
				public void run() {
					while(true) {
						try {
							Thread.sleep(15000);				
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (imapFolder== null)
							return;
						
						try {
							testExecutionContext.getTestLogger().info("Closer: closing IMAP folder");
							imapFolder.close(false);
						} catch (MessagingException e) {
							e.printStackTrace();
						}
					}
				}};
				
			new Thread(closer).start();						
		}
		
		/**
		 * Opening the mail folder
		 * @throws Exception 
		 */
		private synchronized void openFolderAndAddMessageCountListener() throws Exception {
			// Synchronized with closeFolderAndRemoveMessageCountListener so that opening and
			// closing never interleave. The stopped check keeps a closed subscriber from
			// reopening.
			if (stopped)
				return;
		
			// The provider returns its cached folder or connects and opens a new one. Registering
			// this object as listener is what routes new mail to messagesAdded while idle blocks.
			imapFolder = folderConnectionProvider.getFolder();
			imapFolder.addMessageCountListener(this);
			
			if (START_CLOSER_THREAD_FOR_TESTING && imapFolder != null)
				startCloserThread();
		}
		
		
		@Override
		public void messagesRemoved(MessageCountEvent e) {
			// removed messages are not tracked
		}

		@Override
		public void messagesAdded(MessageCountEvent e) {
			// Record each new message in the connection state
			Message msg;
			// Each message is handled in its own try, so one bad message is logged without losing
			// the rest of the event.
			Logger testLogger = testExecutionContext.getTestLogger();
			for (Message newMessage : e.getMessages()) {
				msg = newMessage;
				try {
					String from = toString(msg.getFrom());
					String to = toString(msg.getRecipients(RecipientType.TO));
					String cc = toString(msg.getRecipients(RecipientType.CC));
					String bcc = toString(msg.getRecipients(RecipientType.BCC));
					String replyTo = toString(msg.getReplyTo());
					String subject = msg.getSubject();
					// The id is the message's number in the folder, not its Message-ID header.
					String messageId = Integer.toString(msg.getMessageNumber());
					testLogger.info("Received message for Google Mail subscription."  
							+ "  Subscription Name: " + subscriptionName
							+ ", connectionName: " + connectionState.getConnectionDetails().getName()
							+ ", message Id: " + messageId
							+ ", from: " + from
							+ ", subject: " + subject);
					// The message carries the context's current update sequence and the local
					// receive time.
					IMessage message = new MessageImpl(testExecutionContext.getCurrentUpdateSeq());
					message.setReceivedUtc(System.currentTimeMillis());
					message.setMessageId(messageId);
					message.addProperty(makeNamedValue("from", makeValue(from)));
					message.addProperty(makeNamedValue("to", makeValue(to)));
					message.addProperty(makeNamedValue("cc", makeValue(cc)));
					message.addProperty(makeNamedValue("bcc", makeValue(bcc)));
					message.addProperty(makeNamedValue("replyTo", makeValue(replyTo)));
					message.addProperty(makeNamedValue("subject", makeValue(subject)));
					// Dates are stored in Date.toString form.
					message.addProperty(makeNamedValue("receivedDate", makeValue(msg.getReceivedDate().toString())));
					message.addProperty(makeNamedValue("sentDate", makeValue(msg.getSentDate().toString())));

					// The subject must match exactly, including case; an empty filter accepts
					// every subject. Properties built above are simply discarded for ignored
					// messages.
					if (!StringUtils.isEmpty(subjectFilter)
							&& !subjectFilter.equals(subject)) {
						testLogger.info("Ignoring message because the Subject doesn't match."  
								+ "  Expected subject: " + subjectFilter
								+ ", actual subject: " + subject);
						continue;
					}						
					
					// process the message only if there is no 'from' filter
					// or the message sender matches the 'from' filter
					if (!matchesFromFilter(from)) {
						testLogger.info("Ignoring message because the From doesn't match."  
								+ "  Expected from: " + fromFilter
								+ ", actual from: " + from);
						continue;
					}
						

					// A top-level String whose content type is HTML becomes the HTML body.
					// Everything else, plain strings and multiparts alike, goes through
					// processContents.
					Object msgContent = msg.getContent();
					if ((msgContent instanceof String)
							&& msg.getContentType().toLowerCase().startsWith(MimeType.Html.getContentType())) {
						addBodyHtml(message, null, msgContent);
					} else {
						processContents(message, null, msgContent);
					}
					// Only messages that pass both filters are stored, and each one raises the
					// message and received counters.
					connectionState.addMessage(message);
					connectionState.incrementCounter(Counter.message);
					connectionState.incrementCounter(received);

				} catch (Exception ex) {
					testExecutionContext.getTestLogger().warning("Error receiving message from Google Mail subscription."  
							+ "  Subscription Name: " + subscriptionName
							+ ", ConnectionName: " + connectionState.getConnectionDetails().getName()
							+ ", cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
				}				
			}

			// The state is pushed to the context once per event with the run id, even when every
			// message in it was filtered out.
			testExecutionContext.updateConnectionState(testExecutionContext.getRunId(), connectionState);
		}

		// compare from + personal name
		private boolean matchesFromFilter(String from) {
			// An empty filter accepts every sender. Otherwise the filter and the sender are each
			// parsed into an address, and a parse failure falls back to an exact text comparison.
			if (StringUtils.isEmpty(fromFilter))
				return true;
			
			InternetAddress fromFilterAddress;
			try {
				fromFilterAddress = CollectionSupport.first(InternetAddress.parse(fromFilter));
			} catch (AddressException adEx) {
				fromFilterAddress = null;
			}

			InternetAddress fromAddress;
			try {
				fromAddress = CollectionSupport.first(InternetAddress.parse(from));
			} catch (AddressException adEx) {
				fromAddress = null;
			}
			
			// if either one can't be parsed then exact match on text
			if (fromAddress == null || fromFilterAddress == null)
				return StringSupport.equals(fromFilter, from);
			
			// Only the parts the filter has are compared. A filter with only an address matches
			// that address under any display name; a filter with a display name must match it
			// exactly.
			if (fromFilterAddress.getPersonal() != null 
					&& !fromFilterAddress.getPersonal().equals(fromAddress.getPersonal()))
				return false;
			
			if (fromFilterAddress.getAddress() != null
					&& !fromFilterAddress.getAddress().equals(fromAddress.getAddress()))
				return false;
			
			return true;
		}

		
		/**
		 * Walks the content tree recursively. A Multipart adds no part of its own; each of its
		 * body parts is processed under the same parent. A body part with a mixed, related or
		 * alternative multipart type adds a sub part, or a top-level part when the parent is null,
		 * and recurses into its content. Text and HTML parts go to the body helpers; anything else
		 * becomes an attachment. Type checks use a lowercased prefix, so parameters such as
		 * charset do not matter.
		 */
		private void processContents(IMessage message, IMessagePart messagePart, Object messageContent) throws Exception {
			if (messageContent instanceof Multipart ) {
				Multipart mp = (Multipart)messageContent;
				for (int i = 0; i < mp.getCount(); ++i) 
					processContents(message, messagePart, mp.getBodyPart(i));
				return;
			}
			
			if (messageContent instanceof String) {
				addBodyText(message, messagePart, (String)messageContent);
			} else 
				if (messageContent instanceof BodyPart) {
				BodyPart bp = (BodyPart)messageContent;
				String contentType = bp.getContentType();
				Object content = bp.getContent();
					
				if (contentType.toLowerCase().startsWith(MimeType.MultipartMixed.getContentType())) {
					IMessagePart subPart;
					if (messagePart == null) 
						subPart = message.addBodyPart(MimeType.MultipartMixed.getContentType(), null);
					else 
						subPart = messagePart.addSubPart(MimeType.MultipartMixed.getContentType(), null);
					
					processContents(message, subPart, content);
				} else if (contentType.toLowerCase().startsWith(MimeType.MultipartRelated.getContentType())) {
					IMessagePart subPart;
					if (messagePart == null) 
						subPart = message.addBodyPart(MimeType.MultipartRelated.getContentType(), null);
					else 
						subPart = messagePart.addSubPart(MimeType.MultipartRelated.getContentType(), null);
					
					processContents(message, subPart, content);
				} else if (contentType.toLowerCase().startsWith(MimeType.MultipartAlternative.getContentType())) {
					IMessagePart subPart;
					if (messagePart == null) 
						subPart = message.addBodyPart(MimeType.MultipartAlternative.getContentType(), null);
					else 
						subPart = messagePart.addSubPart(MimeType.MultipartAlternative.getContentType(), null);
					
					processContents(message, subPart, content);
				} else if (contentType.toLowerCase().startsWith(MimeType.Text.getContentType())) {
					// The content of a text part is expected to decode to a String.
					addBodyText(message, messagePart, (String)content);
				} else if (contentType.toLowerCase().startsWith(MimeType.Html.getContentType())) {
					addBodyHtml(message, messagePart, content);
				} else {
					addAttachment(message, messagePart, contentType, content);
				}
			}
		}
		
		/**
		 * Splits the Content-Type header on ';'. The first piece, lowercased, is the media type;
		 * the later pieces are name=value pairs, and a quoted "name" is unquoted. For example,
		 * application/pdf; name="r.pdf" gives type "application/pdf" and name "r.pdf".
		 */
		private void addAttachment(IMessage message, IMessagePart messagePart, String contentTypeHeader, Object content) throws Exception {
			String[] contentTypeParts = contentTypeHeader.split(";");
			String contentType = null;
			String name = null;
			for (String contentTypePart : contentTypeParts) {
				if (contentType == null) {
					contentType = contentTypePart.toLowerCase();
					continue;
				}
				
				String partName, partValue;
				int eqPos = contentTypePart.indexOf('=');
				if (eqPos >= 0) {
					partName = contentTypePart.substring(0, eqPos).trim();
					partValue = contentTypePart.substring(eqPos + 1).trim();
				} else {
					partName = contentTypePart;
					partValue = null;
				}
				if ("name".equals(partName)) {
					name = partValue;
					
					if (name.startsWith("\"") && name.endsWith("\"")) 
						name = name.substring(1, name.length() - 1);
				}
			}
			
			// Mail message can be attached with files like PDF,EXE,XLS,etc
			//When processing mail message , its content is read using mail JAR
			//The library doesnt support parsing binary or attached data
			//Tika api is used to parse the mail attach and get the text content
			
			String contentString;
			if (content instanceof InputStream){
				//If its stream , mail attachment may be present
				//  it is only read when parseAttachment is set
				
				if(parseAttachment){
					testExecutionContext.getTestLogger().info("Reading the contents from the attachement");
					// A limit of -1 lets BodyContentHandler collect text of any length;
					// AutoDetectParser picks the parser from the stream itself.
					BodyContentHandler textHandler = new BodyContentHandler(-1);
					Metadata metadata = new Metadata();
					Parser parser = new AutoDetectParser();
					ParseContext context = new ParseContext();
					
					//using tika api to read the content from the mail attachment
					parser.parse((InputStream)content , textHandler, metadata, context);				
					contentString = textHandler.toString();
				}
				else{
					// Without parseAttachment the attachment is still recorded, but with empty
					// content.
					contentString ="";
				}
				
			}
			else{
				// Content that is not a stream is recorded with empty content too.
				contentString ="";
			}
				// The part is attached under the current parent, or directly to the message, and
				// named from the header.
				IValue contentPv = makeValue(contentString);
				IMessagePart subMessagePart;
				if (messagePart != null) {
					subMessagePart = messagePart.addSubPart(contentType, contentPv);
				} else {
					subMessagePart = message.addBodyPart(contentType, contentPv);
				}

				subMessagePart.setName(name);
				
				// The "attachments" list property is created on the first attachment; later
				// attachments are appended to it in the order they are found.
				INamedValue attachmentsProperty = message.getProperty("attachments");
				IValueListValue attachmentsValue;
				if (attachmentsProperty == null) {
					attachmentsValue = makeValueListValue();
					message.addProperty(makeNamedValue("attachments", attachmentsValue));					
				} else {
					attachmentsValue = (IValueListValue)attachmentsProperty.getValue();
				}
				
				attachmentsValue.addValue(subMessagePart);				
			
		}

		/**
		 * A null content becomes empty text. The part is added under the parent or the message,
		 * and the bodyHtml property collects all HTML parts joined by a blank CRLF line. For
		 * example, parts "a" and "b" give "a\r\n\r\nb".
		 */
		private void addBodyHtml(IMessage message, IMessagePart messagePart, Object content) {
			String contentString = content == null ? "" : content.toString();
	
			IValue contentPv = makeValue(contentString);
			if (messagePart != null) {
				messagePart.addSubPart(MimeType.Html.getContentType(), contentPv);
			} else {
				message.addBodyPart(MimeType.Html.getContentType(), contentPv);
			}

			INamedValue bodyHtmlProperty = message.getProperty("bodyHtml");
			if (bodyHtmlProperty == null) {
				message.addProperty(makeNamedValue("bodyHtml", contentPv));					
			} else {
				String existingContent = getValueAsString(bodyHtmlProperty.getValue(), "");
				bodyHtmlProperty.setValue(makeValue(existingContent + "\r\n\r\n" + contentString));
			}
		}

		/**
		 * Strips one trailing CRLF before storing, so "Hello\r\n" becomes "Hello" in both the part
		 * and the property.
		 */
		private void addBodyText(IMessage message, IMessagePart messagePart, String contentString) {
			if (contentString.endsWith("\r\n"))
				contentString = contentString.substring(0, contentString.length() - 2);
	
			String contentType = MimeType.Text.getContentType();
			IValue contentPv = makeValue(contentString);
			if (messagePart != null) {
				messagePart.addSubPart(contentType, contentPv);
			} else {
				message.addBodyPart(contentType, contentPv);
			}

			// add to text body message with a new line
			INamedValue bodyTextProperty = message.getProperty("bodyText");
			if (bodyTextProperty == null) {
				message.addProperty(makeNamedValue("bodyText", contentPv));
			} else {
				String existingContent = getValueAsString(bodyTextProperty.getValue(), "");
				bodyTextProperty.setValue(makeValue(existingContent + "\r\n\r\n" + contentString));
			}
		}

		/**
		 * Returns null when the header is absent and an empty string for an empty array. Otherwise
		 * the addresses are joined with ';', each in its Address.toString form.
		 */
		private String toString(Address[] addresses) {
			if (addresses == null)
				return null;
			
			StringBuilder fromBuilder = new StringBuilder();
			for (Address address : addresses) {
				if (fromBuilder.length() > 0)
					fromBuilder.append(';');
				fromBuilder.append(address.toString());
			}
			
			return fromBuilder.toString();
		}
		
		@Override
		public void close(IRuntimeConfiguration testExecutionContext) {
			// close can run more than once, but only the first call does anything. stopped is set
			// before the folder closes, so errors this causes in the run loop are read as
			// shutdown.
			if (stopped)
				return;
			stopped = true;
			closeFolderAndRemoveMessageCountListener();
			// Wakes the run loop from a retry sleep so that it notices stopped.
			this.interrupt();			
		}

		/**
		 * Removes the listener, closes the provider's folder and connection, and clears the folder
		 * so the run loop reopens it.
		 */
		private synchronized void closeFolderAndRemoveMessageCountListener() {
			if (imapFolder == null)
				return;
			
			imapFolder.removeMessageCountListener(this);
			testExecutionContext.getTestLogger().info("Unsubscribed from Google Mail folder."  
					+ "  Subscription Name: " + subscriptionName
					+ ", ConnectionName: " + connectionState.getConnectionDetails().getName()
					+ ", folder: " + imapFolder.getName());
			
			
			folderConnectionProvider.close();
			imapFolder = null;
			// When the subscriber thread calls this itself, through checkReconnect or the retry
			// path, it must not interrupt itself. A pending interrupt would make its next sleep
			// throw at once.
			if (Thread.currentThread() == this)
				return;
			
			this.interrupt();			
		}
		
		@Override
		public void reference() {
			referenceCount++;
		}

		@Override
		public void release() {
			referenceCount--;
		}

		@Override
		public boolean isReferenced() {
			if (referenceCount > 0)
				return true;
			else
				return false;
		}

		@Override
		public String getResourceTypeTitle() {
			return "GMail Subscriber";
		}

	}
	
	/**
	 * Owns one connection and one open folder for a subscription. getFolder creates them lazily
	 * and caches them; close releases both and clears them, so the next getFolder starts fresh.
	 */
	public static class FolderConnectionProvider {
		private ITestExecutionContext testExecutionContext;
		private IConnectionDetails connectionDetails;
		private String folderName;
		private GoogleConnection conn;
		private IMAPFolder imapFolder;
		
		public FolderConnectionProvider(ITestExecutionContext testExecutionContext, 
			IConnectionDetails connectionDetails, String folderName)  
		{
			this.testExecutionContext = testExecutionContext;
			this.connectionDetails = connectionDetails;
			this.folderName = folderName;
		}
		
		/**
		 * The folder is closed before the connection. IllegalStateException from a folder that is
		 * not open is ignored, and the references are cleared either way.
		 */
		public void close() {
			if (imapFolder != null) {
				try {
					imapFolder.close(false);
				} catch (MessagingException e) {
					testExecutionContext.getTestLogger().warning("Error closing folder."
							+ "  Folder: " + folderName
							+ ", cause: " + MessageSupport.getExceptionClassesAndMessages(e));
				} catch (IllegalStateException e) {
					// the folder is not open
				}
				imapFolder = null;
			}
			if (conn != null) {
				conn.close(testExecutionContext);
				conn = null;
			}
		}
		
		/**
		 * The folder is opened READ_ONLY and marked subscribed only when it is first created.
		 * Later calls return the same cached folder until close.
		 */
		public IMAPFolder getFolder() throws Exception {
			if (conn == null) 
				conn = GoogleSupport.getConnection(testExecutionContext, connectionDetails, false);
			
			if (imapFolder == null) {
				imapFolder = (IMAPFolder)GoogleSupport.getImapFolder(testExecutionContext, conn, folderName);
				imapFolder.open(Folder.READ_ONLY);
				imapFolder.setSubscribed(true);
			}
			return imapFolder;
			
		}
	}

}
