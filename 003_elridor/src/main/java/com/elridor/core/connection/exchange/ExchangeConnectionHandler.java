/*
 * Runs the send and subscribe operations for connections whose URL starts with "exchange:". Each
 * operation goes to an IMAP/SMTP path or an EWS path, chosen by the server type parsed from the
 * URL. Sending builds one message from the string arguments, the optional signature and file
 * attachments fetched by URL, then hands it to an SMTP transport or to the EWS service.
 * Subscribing creates a connection state, checks that the folder opens, then starts a background
 * thread. The EWS subscriber polls a pull subscription every ten seconds; the IMAP subscriber
 * blocks in IDLE and is called back for new messages. Both turn each matching mail into an
 * IMessage, add it to the shared connection state, update its counters, and register as managed
 * resources so the execution context can stop them.
 */
package com.elridor.core.connection.exchange;

import com.elridor.core.content.ContentSupport;
import com.elridor.core.content.api.ContentFormat;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionState;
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
import com.elridor.core.model.base.java.BaseModelFactory;
import com.elridor.core.model.base.java.BooleanValueType;
import com.elridor.core.model.base.java.MessageImpl;
import com.elridor.core.model.base.java.TextValueType;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.IConnectionHandler;
import com.elridor.core.testapi.ITestExecutionContext;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.smtp.SMTPTransport;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.FolderClosedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.event.MessageCountEvent;
import javax.mail.event.MessageCountListener;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.notification.EventType;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.notification.GetEventsResults;
import microsoft.exchange.webservices.data.notification.ItemEvent;
import microsoft.exchange.webservices.data.notification.PullSubscription;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.EmailAddressCollection;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.MessageBody;

import org.apache.commons.lang3.StringUtils;
import org.apache.tika.Tika;

/**
 * Email connection.
 */
public class ExchangeConnectionHandler implements IConnectionHandler {
	/**
	 * Scheme name: accept matches URLs beginning with NAME plus ":", and getName reports it.
	 */
	public static final String NAME = "exchange";


	/**
	 * Returns true only when the URL string is non-null, starts with "exchange:" and the operation
	 * is exactly "send" or "subscribe". For example, an "exchange:" URL with operation "receive"
	 * gives false, and so does a null URL with "send".
	 */
	@Override
	public boolean accept(String operation, IConnectionDetails connectionDetails) {
		if (connectionDetails.getUrlString() != null
				&& connectionDetails.getUrlString().startsWith(NAME + ":")) {
			if ("send".equals(operation) || "subscribe".equals(operation)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * Builds a new list on each call. "subscribe" gets four source parameters, "send" gets three
	 * destination and two payload parameters, and any other operation gets an empty list. "to" is
	 * the only parameter created with a true final flag, which matches the send paths rejecting an
	 * empty To value.
	 */
	@Override
	public List<IParameter> getAdditionalParameters(String operation, IConnectionDetails connectionDetails) {
		List<IParameter> result = new ArrayList<IParameter>();

		if ("subscribe".equals(operation)) {
			result.add(BaseModelFactory.makeParameter("source", "folder", "Folder", "The mail folder to be scribed to.", new TextValueType(), null, false));
			
			result.add(BaseModelFactory.makeParameter("source", "from", "From", "The sender to be subscribed to (or blank for all).", new TextValueType(), null, false));
			result.add(BaseModelFactory.makeParameter("source", "subject", "Subject", "The Subject to be subscribed to (or blank for all).", new TextValueType(), null, false));
			// The IMAP subscriber reads this flag to decide whether InputStream attachment content
			// is parsed into text.
			result.add(BaseModelFactory.makeParameter("source", "parseAttachment", "Read Email Attachments", "Whether mail attachment should be parsed to read its content", new BooleanValueType(), null, false));
		}

		if ("send".equals(operation)) {
			result.add(BaseModelFactory.makeParameter("destination", "to", "To", "The main recipients (comma seperated).", new TextValueType(), null, true));
			result.add(BaseModelFactory.makeParameter("destination", "cc", "CC", "The copied recipients (comma seperated).", new TextValueType(), null, false));
			result.add(BaseModelFactory.makeParameter("destination", "bcc", "BCC", "The blank copied recipients (comma seperated).", new TextValueType(), null, false));

			result.add(BaseModelFactory.makeParameter("payload", "subject", "Subject", "The e-mail's Subject.", new TextValueType(), null, false));
			result.add(BaseModelFactory.makeParameter("payload", "signature", "Signature", "The e-mail signature.", new TextValueType(), null, false));
		}

		return result;
	}

	/**
	 * Dispatches on the operation name only. Every branch, including an unknown operation, returns
	 * null, so results reach the test through values set on the execution context and through log
	 * output.
	 */
	@Override
	public Object perform(ITestExecutionContext testExecutionContext, String operation, IRuntimeConnection connection, IConnectionDetails connectionDetails, Map<String, IValue> apiArguments, Map<String, Object> operationArguments) {
		if ("subscribe".equals(operation)) {
			return performSubscribe(testExecutionContext, operation, connection, connectionDetails, apiArguments, operationArguments);
		}
		if ("send".equals(operation)) {
			return performSend(testExecutionContext, operation, connection, connectionDetails, apiArguments, operationArguments);
		}

		return null;
	}


	/**
	 * Parses the URL only to read its server type. IMAP goes to the IMAP path; any other type goes
	 * to EWS.
	 */
	public Object performSubscribe(ITestExecutionContext testExecutionContext, String operation, IRuntimeConnection connection, IConnectionDetails connectionDetails, Map<String, IValue> apiArguments, Map<String, Object> operationArguments) {
		
		ExchangeUrl exchangeUrl = new ExchangeUrl(connectionDetails.getUrlString(), connectionDetails.getSecureProperties());
		
		if (exchangeUrl.getServerType() == ExchangeUrl.ServerType.IMAP) {
			return performSubscribeImap(testExecutionContext, operation, connection, connectionDetails, apiArguments, operationArguments);
		}
		
		return performSubscribeEws(testExecutionContext, operation, connection, connectionDetails, apiArguments, operationArguments);
	}
	
	/**
	 * Sets up a polling EWS subscription. It reads the arguments, opens the EWS connection, checks
	 * that the folder can be fetched, and then starts an EwsSubscriber. That thread later fills
	 * the connection state stored under resultName.
	 */
	public Object performSubscribeEws(ITestExecutionContext testExecutionContext, String operation, IRuntimeConnection connection, IConnectionDetails connectionDetails, Map<String, IValue> apiArguments, Map<String, Object> operationArguments) {
		Logger testLogger = testExecutionContext.getTestLogger();
		
		// The state starts as Opening with message, received and error counters. The subscriber
		// thread increments these as mail arrives.
		IConnectionState connectionState = testExecutionContext.createConnectionState(connectionDetails, "Exchange Folder Subscription", "messages", IConnectionState.ConnectionStatus.Opening, "Opening connection", new IConnectionState.Counter[] {IConnectionState.Counter.message, IConnectionState.Counter.received, IConnectionState.Counter.error}, null);
		
		ExchangeUrl exchangeUrl = new ExchangeUrl(connectionDetails.getUrlString(), connectionDetails.getSecureProperties());
		
		String folderName = getStringValue(apiArguments, "folder");
		if (StringUtils.isEmpty(folderName)) {
			// The EWS default folder is "Inbox"; the IMAP path uses "INBOX" instead.
			folderName = "Inbox";
		}
		
		String resultName = this.getStringValue(apiArguments, "resultName");
		String resultScopeString = this.getStringValue(apiArguments, "resultScope");
		ValueScope resultScope = null;
		// Enum.valueOf throws IllegalArgumentException for a name that is not a ValueScope
		// constant. Only an absent or empty argument falls through to the Test default below.
		if (!StringUtils.isEmpty(resultScopeString)) {
			resultScope = ValueScope.valueOf(resultScopeString);
		}
		if (resultScope == null) {
			resultScope = ValueScope.Test;
		}
		// The state carries the same variable name and scope it is stored under at the end, so
		// later steps can find it.
		connectionState.setVariableName(resultName);
		connectionState.setValueScope(resultScope);
		
		String fromFilter = getStringValue(apiArguments, "from");
		String subjectFilter = getStringValue(apiArguments, "subject");
		getStringValue(apiArguments, "format");
		
		// An absent or unset parseAttachment argument reads as false.
		boolean parseAttachment = BaseModel.getValueAsBoolean(apiArguments.get("parseAttachment"), false);
	
		testLogger.info(new StringBuilder()
				.append("Subscribing to a Exchange Mail folder.")
				.append("  Subscription Name: ").append(resultName)
				.append(", User: ").append(exchangeUrl.getUser())
				.append(", Folder: ").append(folderName)
				.toString());

		// This connection is passed to both the folder provider and the subscriber, so the thread
		// reuses it rather than opening its own.
		ExchangeEwsConnection conn = ExchangeEwsSupport.getConnection(testExecutionContext, connectionDetails, false, false);
		
		// The folder lookup only checks that the folder exists. On failure, the method logs and
		// returns with the state still Opening, no thread started and no variable set.
		try {
			ExchangeEwsSupport.getEwsFolder(testExecutionContext, conn, folderName, null);
		} catch (Exception e) {
			testExecutionContext.getTestLogger().severe(new StringBuilder()
					.append("Error getting request folder.")
					.append("  Folder: ").append(folderName)
					.append(", cause: ").append(MessageSupport.getExceptionClassesAndMessages(e))
					.toString());
			return null;
		}
		// Status becomes Subscribed once the folder check passes. The pull subscription itself is
		// created later on the subscriber thread.
		connectionState.setStatus(IConnectionState.ConnectionStatus.Subscribed, "Subscribed");	
		
		EwsFolderConnectionProvider folderConnectionProvider = new EwsFolderConnectionProvider(testExecutionContext, connectionDetails, conn, folderName);

		EwsSubscriber subscriber = new EwsSubscriber(testExecutionContext, resultName, connectionState, conn, folderConnectionProvider, fromFilter, subjectFilter, parseAttachment);
		
		// The thread must be started before it is registered, so that the context can close it.
		// The state is then published under resultName so test steps can read the collected
		// messages.
		subscriber.start();
		testExecutionContext.registerManagedResource(subscriber);
		testExecutionContext.setValue(resultName, connectionState, resultScope);
		
		return null;
	}	


	/**
	 * Same setup as the EWS path, with three differences: the default folder is "INBOX", the
	 * connection is used only for the folder check, and the subscriber gets only the folder
	 * provider. The provider obtains its own connection through ExchangeImapSupport.getConnection
	 * on its first getFolder call.
	 */
	public Object performSubscribeImap(ITestExecutionContext testExecutionContext, String operation, IRuntimeConnection connection, IConnectionDetails connectionDetails, Map<String, IValue> apiArguments, Map<String, Object> operationArguments) {
		IConnectionState connectionState = testExecutionContext.createConnectionState(connectionDetails, "Exchange Folder Subscription", "messages", IConnectionState.ConnectionStatus.Opening, "Opening connection", new IConnectionState.Counter[] {IConnectionState.Counter.message, IConnectionState.Counter.received, IConnectionState.Counter.error}, null);
		
		ExchangeUrl exchangeUrl = new ExchangeUrl(connectionDetails.getUrlString(), connectionDetails.getSecureProperties());
		
		String folderName = getStringValue(apiArguments, "folder");
		if (StringUtils.isEmpty(folderName)) {
			folderName = "INBOX";
		}
		
		String resultName = this.getStringValue(apiArguments, "resultName");
		String resultScopeString = this.getStringValue(apiArguments, "resultScope");
		ValueScope resultScope = null;
		if (!StringUtils.isEmpty(resultScopeString)) {
			resultScope = ValueScope.valueOf(resultScopeString);
		}
		if (resultScope == null) {
			resultScope = ValueScope.Test;
		}
		connectionState.setVariableName(resultName);
		connectionState.setValueScope(resultScope);
		
		String fromFilter = getStringValue(apiArguments, "from");
		String subjectFilter = getStringValue(apiArguments, "subject");
		getStringValue(apiArguments, "format");
		
		boolean parseAttachment = BaseModel.getValueAsBoolean(apiArguments.get("parseAttachment"), false);
	
		testExecutionContext.getTestLogger().info(new StringBuilder()
				.append("Subscribing to a Exchange Mail folder.")
				.append("  Subscription Name: ").append(resultName)
				.append(", User: ").append(exchangeUrl.getUser())
				.append(", Folder: ").append(folderName)
				.toString());

		// The provider is built before the check, but it opens nothing until the subscriber thread
		// asks it for the folder.
		ImapFolderConnectionProvider folderConnectionProvider = new ImapFolderConnectionProvider(testExecutionContext, connectionDetails, folderName);

		ExchangeImapConnection conn = ExchangeImapSupport.getConnection(testExecutionContext, connectionDetails, false);
		
		try {
			ExchangeImapSupport.getImapFolder(testExecutionContext, conn, folderName);
		} catch (Exception e) {
			testExecutionContext.getTestLogger().severe(new StringBuilder()
					.append("Error getting request folder.")
					.append("  Folder: ").append(folderName)
					.append(", cause: ").append(MessageSupport.getExceptionClassesAndMessages(e))
					.toString());
			// On a folder failure, the method returns with the state still Opening and no
			// subscriber started.
			return null;
		}
		connectionState.setStatus(IConnectionState.ConnectionStatus.Subscribed, "Subscribed");	
		
		ImapSubscriber subscriber = new ImapSubscriber(testExecutionContext, resultName, connectionState, folderConnectionProvider, fromFilter, subjectFilter, parseAttachment);
		
		subscriber.start();
		testExecutionContext.registerManagedResource(subscriber);
		testExecutionContext.setValue(resultName, connectionState, resultScope);
		
		return null;
	}	


	/**
	 * Same routing rule as performSubscribe: IMAP URLs go to SMTP sending, everything else to EWS.
	 */
	public Object performSend(ITestExecutionContext testExecutionContext, String operation, IRuntimeConnection connection, IConnectionDetails connectionDetails, Map<String, IValue> apiArguments, Map<String, Object> operationArguments) {
		
		ExchangeUrl exchangeUrl = new ExchangeUrl(connectionDetails.getUrlString(), connectionDetails.getSecureProperties());
		
		if (exchangeUrl.getServerType() == ExchangeUrl.ServerType.IMAP) {
			return performSendImap(testExecutionContext, operation, connection, connectionDetails, apiArguments, operationArguments);
		}
		
		return performSendEws(testExecutionContext, operation, connection, connectionDetails, apiArguments, operationArguments);
	}
	
	/**
	 * Sends through SMTP. The message's From is the URL user, recipients come from the
	 * comma-separated to/cc/bcc strings, and the body parts are chosen by payloadFormat.
	 * Attachments are fetched by URL and typed with Tika. Any exception inside the try is logged
	 * and swallowed, so the caller gets null whether or not sending succeeded.
	 */
	public Object performSendImap(ITestExecutionContext testExecutionContext, String operation, IRuntimeConnection connection, IConnectionDetails connectionDetails, Map<String, IValue> apiArguments, Map<String, Object> operationArguments) {
		String toString = getStringValue(apiArguments, "to");
		String ccString = getStringValue(apiArguments, "cc");
		String bccString = getStringValue(apiArguments, "bcc");

		String subjectString = getStringValue(apiArguments, "subject");
		String bodyString = getStringValue(apiArguments, "body");
		String payloadFormat = getStringValue(apiArguments, "payloadFormat");
		
		String signature = getStringValue(apiArguments, "signature");

		// A null or empty To stops the method before any connection is opened.
		if (StringUtils.isEmpty(toString)) {
			testExecutionContext.getTestLogger().severe("The To value is required.");
			return null;
		}

		ExchangeImapConnection conn = ExchangeImapSupport.getConnection(testExecutionContext, connectionDetails, false);

		try {
			SMTPTransport smtpTransport = ExchangeImapSupport.getSmtpTransport(testExecutionContext, conn);
			
			Message message = new MimeMessage(ExchangeImapSupport.getSmtpSession(testExecutionContext, conn));
			
			// InternetAddress parses the user string and throws AddressException, a
			// MessagingException, if it is malformed. The catch below logs that exception.
			Address address = new InternetAddress(conn.getExchangeUrl().getUser());
			
			message.setFrom(address);
			
			// The helper skips null or empty strings, so a missing CC or BCC adds no header.
			setRecipients(message, Message.RecipientType.TO, toString);
			setRecipients(message, Message.RecipientType.CC, ccString);
			setRecipients(message, Message.RecipientType.BCC, bccString);

			message.setSubject(subjectString);
			
			// Only Text_HTML uses the "alternative" subtype, where the text and HTML parts are two
			// renderings of one body. Every other format, including null, uses "mixed".
			Multipart multipart = new MimeMultipart("Text_HTML".equals(payloadFormat) ? "alternative" : "mixed");
			
			// Auto, Text and Text_HTML add a text part; HTML and Text_HTML add an HTML part.
			// Text_HTML therefore yields text then HTML in that order. A null or unrecognised
			// payloadFormat adds neither, leaving only attachments.
			if ("Auto".equals(payloadFormat) || "Text".equals(payloadFormat) || "Text_HTML".equals(payloadFormat)) {
				BodyPart textBodyPart = makeTextBodyPart(bodyString, signature);
				multipart.addBodyPart(textBodyPart);
			}
			
			if ("HTML".equals(payloadFormat) || "Text_HTML".equals(payloadFormat)) {
				BodyPart htmlBodyPart = makeHtmlBodyPart(bodyString, signature);
				multipart.addBodyPart(htmlBodyPart);
			}

			// Attachments are read only when the argument is a list. Each element is cast to
			// INamedValueListValue in the helper, so another element type throws
			// ClassCastException, and the outer catch then stops the send.
			IValue attachments = apiArguments.get("attachments");
			if (attachments instanceof IValueListValue) {
				// One Tika instance detects the MIME type for every attachment of this message.
				Tika tika = new Tika();
				for (IValue value : ((IValueListValue)attachments).getValues()) {
					BodyPart attachmentBodyPart = makeAttachmentBodyPart(testExecutionContext, tika, value);
					if (attachmentBodyPart != null) {
						multipart.addBodyPart(attachmentBodyPart);
					}
				}
			}
			
			message.setContent(multipart);

			// getAllRecipients combines TO, CC and BCC, so BCC addresses receive the mail even
			// though the MIME headers are sent as set.
			smtpTransport.sendMessage(message, message.getAllRecipients());
		}
		catch (Exception e) {
			testExecutionContext.getTestLogger().severe(new StringBuilder()
					.append("Error sending GMail message.")
					.append("  Cause: ").append(MessageSupport.getExceptionClassesAndMessages(e))
					.toString());
		}

		return null;		
	}	

	/**
	 * Sends through the EWS service. It sets the subject, a text body and the to/cc/bcc
	 * collections, then attaches fetched files. Failures are logged and the method still returns
	 * null.
	 */
	public Object performSendEws(ITestExecutionContext testExecutionContext, String operation, IRuntimeConnection connection, IConnectionDetails connectionDetails, Map<String, IValue> apiArguments, Map<String, Object> operationArguments) {
		String toString = getStringValue(apiArguments, "to");
		String ccString = getStringValue(apiArguments, "cc");
		String bccString = getStringValue(apiArguments, "bcc");

		String subjectString = getStringValue(apiArguments, "subject");
		String bodyString = getStringValue(apiArguments, "body");
		getStringValue(apiArguments, "payloadFormat");
		
		getStringValue(apiArguments, "signature");

		if (StringUtils.isEmpty(toString)) {
			testExecutionContext.getTestLogger().severe("The To value is required.");
			return null;
		}

		// Compared with the subscribe path, this call passes true as its last flag.
		ExchangeEwsConnection conn = ExchangeEwsSupport.getConnection(testExecutionContext, connectionDetails, false, true);
		try {
			ExchangeService service = ExchangeEwsSupport.getExchangeService(testExecutionContext, conn);
			// The EWS subscriber synchronizes on the ExchangeService it obtains. When both get the
			// same instance, building and sending this message cannot interleave with a poll, bind
			// or unsubscribe on that service.
			synchronized (service) {
				EmailMessage msg = new EmailMessage(service);
	
				msg.setSubject(subjectString);
				msg.setBody(MessageBody.getMessageBodyFromText(bodyString));
				setRecipients(msg.getToRecipients(), toString);
				setRecipients(msg.getCcRecipients(), ccString);
				setRecipients(msg.getBccRecipients(), bccString);

				IValue attachments = apiArguments.get("attachments");
				if (attachments instanceof IValueListValue) {
					for (IValue value : ((IValueListValue)attachments).getValues()) {
						// A failed attachment is logged inside the helper, and the mail is still
						// sent without it.
						addEwsAttachment(testExecutionContext, msg, value);
					}
				}
		
				msg.send();
			}
		}
		catch (Exception e) {
			testExecutionContext.getTestLogger().severe(new StringBuilder()
					.append("Error sending Exchange message.")
					.append("  Cause: ").append(MessageSupport.getExceptionClassesAndMessages(e))
					.toString());
		}

		return null;		
	}	

	private void setRecipients(EmailAddressCollection emailAddressCollection, String recipients) {
		if (StringUtils.isEmpty(recipients)) return;
		
		String[] recipientTokens = recipients.split("(,)|(;)");
		for (String recipient : recipientTokens) {
			emailAddressCollection.add(recipient.trim());
		}
	}
	
	/**
	 * A null body becomes an empty string. A non-empty signature follows a blank line and a "-- "
	 * delimiter line. For example, body "Hi" with signature "Sig" gives "Hi\n\n-- \nSig\n".
	 */
	private BodyPart makeTextBodyPart(String bodyString, String signature) throws MessagingException {
		// Text
		String bodyText = StringSupport.emptyIfNull(bodyString);
		
		if (!StringUtils.isEmpty(signature)) {
			bodyText += "\n\n"
					+ "-- " + "\n"
					+ signature + "\n";
		}

		BodyPart messageBodyPart = new MimeBodyPart();
		messageBodyPart.setText(bodyText);
		return messageBodyPart;
	}
	
	/**
	 * Converts plain text into the nested-div HTML shape. The first line goes directly inside the
	 * outer div; each later line gets its own div; an empty line becomes <br>. For example,
	 * "a\n\nb" gives lines ["a","","b"] and the body <div dir="ltr">a<div><br></div><div>b</div>,
	 * followed by a newline and the closing div. A null body splits into [""] and yields a single
	 * <br>.
	 */
	private BodyPart makeHtmlBodyPart(String bodyString, String signature) throws MessagingException {
		// HTML
		String[] lines = StringSupport.emptyIfNull(bodyString).split("\n");
		
		StringBuilder bodyBuilder = new StringBuilder(
				"<div dir=\"ltr\">"
				);
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			
			if (i > 0) bodyBuilder.append("<div>");
		
			if (line.isEmpty()) {
				bodyBuilder.append("<br>");
			}
			else {
				bodyBuilder.append(line);
			}
			// The signature block is appended only after the last line. When there are several
			// lines, it lands inside that line's div, before the closing tag below.
			if (i == lines.length - 1 && !StringUtils.isEmpty(signature)) {
				bodyBuilder
						.append("<br clear=\"all\">"
								+ "<div><br></div>"
								+ "-- <br>"
								+ "<div class=\"gmail_signature\"><div dir=\"ltr\">")
						.append(signature)
						.append("</div></div>");
			}
			
			if (i > 0) bodyBuilder.append("</div>");
		}
		bodyBuilder.append("\n</div>\n");
		
		BodyPart htmlMessageBodyPart = new MimeBodyPart();
		// Sets the HTML content type with an explicit UTF-8 charset.
		htmlMessageBodyPart.setContent(bodyBuilder.toString(), MimeContentType.HTML.getContentTypeCode() + "; charset=UTF-8");
		return htmlMessageBodyPart;
	}
	
	/**
	 * Reads "filePath" from the named list, as a primitive value cast to String or as a URL
	 * value's URL. A missing, empty or unfetchable path returns null, and the caller then skips
	 * the attachment. The file name is the text after the last '/'. For example,
	 * "files/report.pdf" becomes "report.pdf", and a path with no '/' gives lastIndexOf -1 plus 1,
	 * which is 0, so the whole string is kept.
	 */
	private BodyPart makeAttachmentBodyPart(ITestExecutionContext testExecutionContext, Tika tika, IValue value) throws MessagingException {
		INamedValueListValue namedListValue = (INamedValueListValue)value;
		INamedValue fpNamedValue = namedListValue.getNamedValue("filePath");
		String filePath = null;
		if (fpNamedValue != null) {
			IValue fpValue = fpNamedValue.getValue();
			
			if (fpValue instanceof IPrimitiveValue) {
				filePath = (String)((IPrimitiveValue)fpValue).getValue();
			}
			else if (fpValue instanceof IUrlValue){
				filePath = ((IUrlValue)fpValue).getUrl();	
			}
		}
		if (StringUtils.isEmpty(filePath)) return null;
		
		testExecutionContext.getTestLogger().info(new StringBuilder()
				.append("Attaching file: ")
				.append(filePath)
				.toString());

		// Content is fetched through the execution context. A null result logs the missing file
		// and still lets the mail go out.
		byte[] buffer = testExecutionContext.fetchUrlContents(filePath);
		if (buffer == null) {
			testExecutionContext.getTestLogger().severe(new StringBuilder()
					.append("Attachment not found. But still sending the mail ")
					.append(" URL: ")
					.append(filePath)
					.toString());
			return null;
		}
		BodyPart attachmentPart = new MimeBodyPart();

		// Tika guesses the MIME type from the bytes themselves, not from the file name.
		DataSource source = new ByteArrayDataSource(buffer, tika.detect(buffer));
		attachmentPart.setDataHandler(new DataHandler(source));
		attachmentPart.setFileName(filePath.substring(filePath.lastIndexOf('/') + 1));
		
		return attachmentPart;
	}

	/**
	 * EWS counterpart of makeAttachmentBodyPart, with the same filePath lookup, fetch and name
	 * rule. It attaches the raw bytes under the derived name without detecting a content type. A
	 * ServiceLocalException while adding is logged and does not stop the send.
	 */
	private void addEwsAttachment(ITestExecutionContext testExecutionContext, EmailMessage toMsg, IValue value) throws MessagingException {
		INamedValueListValue namedListValue = (INamedValueListValue)value;
		INamedValue fpNamedValue = namedListValue.getNamedValue("filePath");
		String filePath = null;
		if (fpNamedValue != null) {
			IValue fpValue = fpNamedValue.getValue();
			
			if (fpValue instanceof IPrimitiveValue) {
				filePath = (String)((IPrimitiveValue)fpValue).getValue();
			}
			else if (fpValue instanceof IUrlValue){
				filePath = ((IUrlValue)fpValue).getUrl();	
			}
		}
		if (StringUtils.isEmpty(filePath)) return;
		
		testExecutionContext.getTestLogger().info(new StringBuilder()
				.append("Attaching file: ")
				.append(filePath)
				.toString());

		byte[] buffer = testExecutionContext.fetchUrlContents(filePath);
		if (buffer == null) {
			testExecutionContext.getTestLogger().severe(new StringBuilder()
					.append("Attachment not found. But still sending the mail ")
					.append(" URL: ")
					.append(filePath)
					.toString());
			return;
		}
		
		String attachmentName = filePath.substring(filePath.lastIndexOf('/') + 1);
		
		try {
			toMsg.getAttachments().addFileAttachment(attachmentName, buffer);
		}
		catch (ServiceLocalException e) {
			testExecutionContext.getTestLogger().severe(new StringBuilder()
					.append("Error adding attachment.")
					.append("  Path: ").append(filePath)
					.append(", cause: ").append(MessageSupport.getExceptionClassesAndMessages(e))
					.toString());
		}
	}

	/**
	 * InternetAddress.parse reads a comma-separated list and throws AddressException on malformed
	 * input. Unlike the EWS overload, this one does not split on ';' itself.
	 */
	private void setRecipients(Message message, Message.RecipientType recipientType, String recipientsString) throws MessagingException {
		if (StringUtils.isEmpty(recipientsString)) return;
		
		message.setRecipients(recipientType, InternetAddress.parse(recipientsString));
	}

	@Override
	public IConnectionUrlImplementation getConnectionUrlImplementation(IConnectionDetails connectionDetails) {
		// Builds a new URL object from the same URL string and secure properties used throughout
		// this class.
		return new ExchangeUrl(connectionDetails.getUrlString(), connectionDetails.getSecureProperties());
	}

	// Get string value
	private String getStringValue(Map<String, IValue> apiArguments, String argumentName) {
		// Returns null when the argument is absent, not a primitive, or holds a null value.
		// Otherwise it returns toString of the value, so a numeric 5 becomes "5".
		IValue value = apiArguments.get(argumentName);

		if(!(value instanceof IPrimitiveValue)) {
			return null;
		}

		IPrimitiveValue portableValue = (IPrimitiveValue) value;
		if(portableValue.getValue() == null) {
			return null;
		}

		return portableValue.getValue().toString();
	}


	/**
	 * Background thread for the EWS subscription. It creates a pull subscription for new mail on
	 * one folder, polls it every POLL_INTERVAL_MS, binds and converts each new message, and
	 * unsubscribes and closes its connection when it stops. The stopped flag and interrupt from
	 * close end the loop.
	 */
	public static class EwsSubscriber extends Thread implements IManagedResource {
		/**
		 * Pause between polls: 10000 ms, so a new mail can take about ten seconds plus request
		 * time to appear.
		 */
		private static final long POLL_INTERVAL_MS = 10000L;

		private ITestExecutionContext testExecutionContext;
		private String subscriptionName;
		private IConnectionState connectionState;
		private String fromFilter;
		private String subjectFilter;
		/**
		 * Checked at the top of every poll iteration; close sets it and interrupts the sleep so
		 * the loop sees it promptly.
		 */
		private boolean stopped;
		/**
		 * Adjusted by reference and release; isReferenced reports whether it is above zero.
		 */
		private int referenceCount;
		private boolean parseAttachment;
		private EwsFolderConnectionProvider folderConnectionProvider;
		/**
		 * Normally the connection from performSubscribeEws; run obtains one itself if this is
		 * null.
		 */
		private ExchangeEwsConnection connection;

		public EwsSubscriber(ITestExecutionContext testExecutionContext, String subscriptionName, IConnectionState connectionState, ExchangeEwsConnection conn, EwsFolderConnectionProvider folderConnectionProvider, String fromFilter, String subjectFilter, boolean parseAttachment) {
			super();
			this.testExecutionContext = testExecutionContext;
			this.subscriptionName = subscriptionName;
			this.fromFilter = fromFilter;
			this.subjectFilter = subjectFilter;
			this.parseAttachment = parseAttachment;
			this.folderConnectionProvider = folderConnectionProvider;
			this.connectionState = connectionState;
			this.connection = conn;
		}

		@Override
		public IConnectionState getConnectionState() {
			return connectionState;
		}

		/**
		 * Subscribes, then alternates between polling under the service lock and sleeping outside
		 * it, until stopped. Exceptions other than ServiceRequestException during polling end the
		 * thread. The finally block unsubscribes when a subscription exists and closes the
		 * connection in every case that reached it.
		 */
		@Override
		public void run() {
			Logger testLogger = testExecutionContext.getTestLogger();

			PullSubscription subscription = null;

			ExchangeService service = null;
			try {
				if (connection == null) {
					connection = ExchangeEwsSupport.getConnection(testExecutionContext, connectionState.getConnectionDetails(), false, false);
				}
				service = ExchangeEwsSupport.getExchangeService(testExecutionContext, connection);
				
				// The provider caches the folder, so this returns the one already looked up by
				// performSubscribeEws.
				Folder folder = folderConnectionProvider.getFolder();

				List<FolderId> folderIds = new ArrayList<FolderId>();
				folderIds.add(folder.getId());

				testLogger.info(new StringBuilder()
						.append("Subscribing to Exchange folder.")
						.append("  Subscription: ").append(subscriptionName)
						.append(", connectionName: ").append(connectionState.getConnectionDetails().getName())
						.append(", folder: ").append(folder.getDisplayName())
						.toString());

				synchronized (service) {
					// Watches one folder for NewMail events only. The null watermark starts from
					// the present, so earlier mail is not delivered. The timeout argument is in
					// minutes in EWS, and the ten-second polling keeps the subscription well
					// inside one minute.
					subscription = service.subscribeToPullNotifications(folderIds, 1, null, EventType.NewMail);
				}

				while (true) {
					if (stopped) {
						testLogger.info(new StringBuilder()
								.append("Unsubscribing from Exchange folder.")
								.append("  Subscription: ").append(subscriptionName)
								.append(", connectionName: ").append(connectionState.getConnectionDetails().getName())
								.append(", folder: ").append(folder.getDisplayName())
								.toString());
						break;
					}

					synchronized (service) {
						try {
							// Each getEvents call returns the events since the previous call,
							// because the subscription tracks its own watermark between polls.
							GetEventsResults events = subscription.getEvents();
							
							for (ItemEvent itemEvent : events.getItemEvents()) {
								if (itemEvent.getEventType() == EventType.NewMail) {
									// bind loads the full message from the server by item id.
									// processMessage catches its own errors, so one bad message
									// does not break the loop.
									EmailMessage emailMessage = EmailMessage.bind(service, itemEvent.getItemId());
									processMessage(emailMessage);
								}
							}
						}
						catch (ServiceRequestException se) {
							// Ignored - polling continues
						}
					}
					try {
						// Sleeping outside the synchronized block leaves the service free for
						// sends in the meantime. An interrupt from close only ends the sleep, and
						// the next iteration then sees stopped.
						Thread.sleep(POLL_INTERVAL_MS);
					} catch (InterruptedException e) {
						// Ignore
					}
				}
			}
			catch (Exception e) {
				testLogger.severe(new StringBuilder()
						.append("Error subscribing to Exchange folder.")
						.append("  Subscription: ").append(subscriptionName)
						.append(", connectionName: ").append(connectionState.getConnectionDetails().getName())
						.append(", cause: ").append(MessageSupport.getExceptionClassesAndMessages(e))
						.toString());
				testLogger.severe(MessageSupport.getStackTrace(e));
			}
			finally {
				if (subscription != null) {
					try {
						synchronized (service) {
							// Unsubscribes under the same service lock used for polling.
							subscription.unsubscribe();
						}
					} catch (Exception e) {
						testLogger.severe(new StringBuilder()
								.append("Error unsubscribing from Exchange folder.")
								.append("  Subscription: ").append(subscriptionName)
								.append(", connectionName: ").append(connectionState.getConnectionDetails().getName())
								.append(", cause: ").append(MessageSupport.getExceptionClassesAndMessages(e))
								.toString());
						testLogger.severe(MessageSupport.getStackTrace(e));
					}
				}
				if (connection != null) {
					synchronized (service) {
						// Closes the connection this thread used, including one passed in from
						// performSubscribeEws.
						connection.close(testExecutionContext);
					}
				}
			}
		}

		/**
		 * Converts one EWS message into an IMessage carrying from, to, cc, bcc, subject and
		 * bodyText, plus a text body part. It then applies the filters, adds attachments, stores
		 * the message and bumps the counters. A filtered-out message returns early and skips the
		 * final updateConnectionState call; stored and failed messages both reach it.
		 */
		private void processMessage(EmailMessage emailMessage) {
			Logger testLogger = testExecutionContext.getTestLogger();
			
			try {
				String messageId = emailMessage.getId().toString();
				
				// from is the sender's address only, without a display name, and the from filter
				// is compared against that.
				String from = toString(emailMessage.getSender());
				String to = toString(emailMessage.getToRecipients());
				String cc = toString(emailMessage.getCcRecipients());
				String bcc = toString(emailMessage.getBccRecipients());
				String subject = emailMessage.getSubject();
				MessageBody body = emailMessage.getBody();
				String bodyString = MessageBody.getStringFromMessageBody(body);
				
				testLogger.info(new StringBuilder()
						.append("Received message for Exchange Mail subscription.")
						.append("  Subscription Name: ").append(subscriptionName)
						.append(", connectionName: ").append(connectionState.getConnectionDetails().getName())
						.append(", message Id: ").append(messageId)
						.append(", from: ").append(from)
						.append(", subject: ").append(subject)
						.toString());
				
				// The message is stamped with the context's current update sequence and the local
				// receive time.
				IMessage message = new MessageImpl(testExecutionContext.getCurrentUpdateSeq());
				message.setReceivedUtc(System.currentTimeMillis());
				message.setMessageId(messageId);
				message.addProperty(ValueFactory.makeNamedValue("from", ValueFactory.makeValue(from)));
				message.addProperty(ValueFactory.makeNamedValue("to", ValueFactory.makeValue(to)));
				message.addProperty(ValueFactory.makeNamedValue("cc", ValueFactory.makeValue(cc)));
				message.addProperty(ValueFactory.makeNamedValue("bcc", ValueFactory.makeValue(bcc)));
				message.addProperty(ValueFactory.makeNamedValue("subject", ValueFactory.makeValue(subject)));
				IValue bodyTextValue = ValueFactory.makeValue(bodyString);
				message.addBodyPart(MimeType.Text.getContentType(), bodyTextValue);
				message.addProperty(ValueFactory.makeNamedValue("bodyText", bodyTextValue));

				// Exact, case-sensitive comparison. An empty or null filter accepts every subject.
				if ((!StringUtils.isEmpty(subjectFilter))
						&& (!subjectFilter.equals(subject))) {
					testLogger.info(new StringBuilder()
							.append("Ignoring message because the Subject doesn't match.")
							.append("  Expected subject: ").append(subjectFilter)
							.append(", actual subject: ").append(subject)
							.toString()
							);
					return;
				}
				if ((!StringUtils.isEmpty(fromFilter))
						&& (!fromFilter.equals(from))) {
					testLogger.info(new StringBuilder()
							.append("Ignoring message because the From doesn't match.")
							.append("  Subscription Name: ").append(subscriptionName)
							.append(", connectionName: ").append(connectionState.getConnectionDetails().getName())
							.append(", expected from: ").append(fromFilter)
							.append(", actual from: ").append(from)
							.toString()
							);
					return;
				}
				
				// Attachments are added only after both filters pass, so ignored messages never
				// load attachment content.
				if (emailMessage.getAttachments().getCount() > 0) {
					for (Attachment att : emailMessage.getAttachments().getItems()) {
						addAttachment(message, null, att);
					}
				}

				// The message is stored first, then both the message and received counters grow by
				// one.
				connectionState.addMessage(message);
				connectionState.incrementCounter(IConnectionState.Counter.message);
				connectionState.incrementCounter(IConnectionState.Counter.received);
			}
			catch (Exception ex) {
				testLogger.warning(new StringBuilder()
						.append("Error processing Exchange message.")
						.append("  Subscription: ").append(subscriptionName)
						.append(", connectionName: ").append(connectionState.getConnectionDetails().getName())
						.append(", cause: ").append(MessageSupport.getExceptionClassesAndMessages(ex))
						.toString()
						);
				// Any failure while reading or converting the message counts as one error; the
				// poll loop goes on.
				connectionState.incrementCounter(IConnectionState.Counter.error);
			}
			testExecutionContext.updateConnectionState(testExecutionContext.getRunId(), connectionState);			
		}

		/**
		 * Loads content only for FileAttachment. Other attachment kinds still get a named part,
		 * with null content. Loaded bytes are parsed as text using the attachment's content type.
		 * The part goes under messagePart when one is given, otherwise at the top level, and is
		 * then appended to the message's "attachments" list property.
		 */
		private void addAttachment(IMessage message, IMessagePart messagePart, Attachment att) throws Exception {
			String name = att.getName();
			String contentType = att.getContentType();
			byte[] contents = null;
			if (att instanceof FileAttachment) {
				FileAttachment fileAttachment = (FileAttachment)att;
				fileAttachment.load();
				contents = fileAttachment.getContent();
			}
			IValue contentPv = null;
			if (contents != null) {
				testExecutionContext.getTestLogger().info("Reading the contents from the attachment");
				contentPv = ContentSupport.parseContent(
						testExecutionContext,
						ContentFormat.Text,
						contentType,
						new ByteArrayInputStream(contents));
			}
			IMessagePart subMessagePart;
			
			if (messagePart != null) {
				subMessagePart = messagePart.addSubPart(contentType, contentPv);
			}
			else {
				subMessagePart = message.addBodyPart(contentType, contentPv);
			}
			
			subMessagePart.setName(name);

			IValueListValue attachmentsValue;

			// Add to "attachments" property
			INamedValue attachmentsProperty = message.getProperty("attachments");
			// The first attachment creates the list property; later ones reuse it, relying on its
			// value being an IValueListValue.
			if (attachmentsProperty == null) {
				attachmentsValue = ValueFactory.makeValueListValue();
				message.addProperty(ValueFactory.makeNamedValue("attachments", attachmentsValue));
			} else {
				attachmentsValue = (IValueListValue)attachmentsProperty.getValue();
			}

			attachmentsValue.addValue(subMessagePart);
		}

		private String toString(EmailAddress emailAddress) {
			// A null address yields null rather than an empty string.
			if (emailAddress == null) return null;

			return emailAddress.getAddress();
		}

		/**
		 * Joins addresses with ',' and no spaces. A null collection gives "" rather than null.
		 */
		private String toString(EmailAddressCollection emailAddresses) {
			StringBuilder builder = new StringBuilder();

			if (emailAddresses != null) { 
				for (EmailAddress emailAddress : emailAddresses) {
					if (builder.length() > 0) {
						builder.append(',');
					}
					builder.append(toString(emailAddress));
				}
			}
			return builder.toString();
		}


		/**
		 * Sets stopped and interrupts the sleep. Unsubscribing and closing the connection then
		 * happen on the subscriber thread in run's finally block.
		 */
		@Override
		public void close(IRuntimeConfiguration testExecutionContext) {
			this.stopped = true;
			this.interrupt();
		}

		@Override
		public void reference() {
			this.referenceCount++;
		}

		@Override
		public void release() {
			this.referenceCount--;
		}

		@Override
		public boolean isReferenced() {
			if (referenceCount > 0) {
				return true;
			}
			return false;
		}
		/**
		 * Title shown for this resource type by the managed-resource machinery.
		 */
		@Override
		public String getResourceTypeTitle() {
			return "Exchange EWS Subscriber";
		}
	}

	/**
	 * Background IDLE loop for an IMAP folder. run opens the folder through the provider,
	 * registers this object as its message-count listener, and blocks in idle; new messages arrive
	 * through messagesAdded. A closed folder triggers a limited number of reconnects; other errors
	 * are retried after five seconds until close stops the loop.
	 */
	public static class ImapSubscriber extends Thread implements IManagedResource, MessageCountListener {
		/**
		 * When true, run also starts a thread that closes the folder every 15 seconds to exercise
		 * the reconnect path.
		 */
		private static final boolean START_CLOSER_THREAD_FOR_TESTING = false;
		
		ITestExecutionContext testExecutionContext;
		private String subscriptionName;
		/**
		 * Null means no folder is open; run reopens one when it finds null here.
		 */
		IMAPFolder imapFolder;
		private IConnectionState connectionState;
		private String fromFilter;
		private String subjectFilter;
		private boolean stopped;
		private int referenceCount;
		private boolean parseAttachment;
		private ImapFolderConnectionProvider folderConnectionProvider;
		/**
		 * Counts reconnects since the last successful open; run resets it to 0 after each open.
		 */
		private int reconnectCounter;

		public ImapSubscriber(ITestExecutionContext testExecutionContext, String subscriptionName, IConnectionState connectionState, ImapFolderConnectionProvider folderConnectionProvider, String fromFilter, String subjectFilter, boolean parseAttachment) {
			super();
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

		/**
		 * Repeats the cycle: open if needed, then idle. FolderClosedException and
		 * IllegalStateException go through checkReconnect, which can end the loop. Any other
		 * exception is logged and retried after five seconds, without counting toward the
		 * reconnect limit. The loop also ends once stopped is set.
		 */
		@Override
		public void run() {
			if (START_CLOSER_THREAD_FOR_TESTING) {
				startCloserThread();
			}

			while (true) {
				if (stopped) {
					break;
				}

				try {
					if (imapFolder == null) {
						openFolderAndAddMessageCountListener();
						// Reset only after an open succeeds, so the limit in checkReconnect counts
						// consecutive closures without a successful reopen.
						reconnectCounter = 0;
					}

					// idle blocks until the server reports a change or the folder is closed.
					// JavaMail delivers listener callbacks for changes seen during it, and the
					// loop then calls idle again.
					imapFolder.idle();
				}
				catch (FolderClosedException fcEx) {
					if (!checkReconnect(fcEx)) {
						break;
					}
				}
				catch (IllegalStateException isEx) {
					if (!checkReconnect(isEx)) {
						break;
					}
				}
				catch (Exception e) {
					// After close, the error caused by closing the folder is not logged, and the
					// next iteration exits.
					if (!stopped){
						testExecutionContext.getTestLogger().warning(new StringBuilder()
								.append("Error idling for Exchange Mail subscription.")
								.append("  Subscription Name: ").append(subscriptionName)
								.append(", ConnectionName: ").append(connectionState.getConnectionDetails().getName())
								.append(", cause: ").append(MessageSupport.getExceptionClassesAndMessages(e))
								.toString());
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e1) {
							// Ignore
						}
					}
				}
			}

			testExecutionContext.getTestLogger().info(new StringBuilder()
					.append("Exchange Mail subscription has ended.")
					.append("  Subscription Name: ").append(subscriptionName)
					.append(", ConnectionName: ").append(connectionState.getConnectionDetails().getName())
					.toString());
		}

		/**
		 * Returns false, ending run, when stopped or once more than three reconnects have happened
		 * without a successful open between them. For example, the counter goes to 1, 2 and 3 and
		 * each returns true; a fourth closure makes it 4 and returns false. Otherwise it tears the
		 * folder down so run reopens it.
		 */
		private boolean checkReconnect(Exception ex) {
			if (stopped) {
				return false;
			}

			reconnectCounter++;
			if (reconnectCounter > 3) {
				testExecutionContext.getTestLogger().severe(new StringBuilder()
						.append("Failed to reconnect to closed Exchange Mail folder after 3 attempts.")
						.append("  Subscription Name: ").append(subscriptionName)
						.append(", ConnectionName: ").append(connectionState.getConnectionDetails().getName())
						.append(", cause: ").append(MessageSupport.getExceptionClassesAndMessages(ex))
						.toString());

				return false;
			}

			testExecutionContext.getTestLogger().info(new StringBuilder()
					.append("Exchange Mail folder has been closed - reconnecting.")
					.append("  Subscription Name: ").append(subscriptionName)
					.append(", ConnectionName: ").append(connectionState.getConnectionDetails().getName())
					.append(", attempt: ").append(reconnectCounter)
					.toString());
			// Nulls imapFolder and closes the provider's folder and connection, so the next loop
			// iteration opens both afresh.
			closeFolderAndRemoveMessageCountListener();
			return true;
		}

		/**
		 * Test aid: every 15 seconds, closes the current folder without expunging; it returns once
		 * the folder reference is null.
		 */
		private void startCloserThread() {
			Runnable closer = new Runnable() {
				public void run() { 
					while (true) {
						try {
							Thread.sleep(15000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (imapFolder == null) {
							return;
						}
						
						try {
							testExecutionContext.getTestLogger().info("Closer: closing IMAP folder");
							imapFolder.close(false);
						} catch (MessagingException e) {
							e.printStackTrace();
						}
					}
				}
			}; 
			
			new Thread(closer).start();
		}

		/**
		 * The provider opens the folder read-only and subscribed; registering this listener is
		 * what routes new mail into messagesAdded.
		 */
		private void openFolderAndAddMessageCountListener() throws Exception {
			imapFolder = folderConnectionProvider.getFolder();

			imapFolder.addMessageCountListener(this);
		}

		@Override
		public void messagesRemoved(MessageCountEvent e) {
			// Ignored
		}

		/**
		 * Processes each message in the event separately. It builds an IMessage with address and
		 * subject properties, applies the subject and from filters, then converts the content. A
		 * top-level string with the HTML content type becomes an HTML body; anything else is
		 * walked by processContents. A failing message adds one to the error counter, and the
		 * state is pushed once after the whole batch.
		 */
		@Override
		public void messagesAdded(MessageCountEvent e) {
			Logger testLogger = testExecutionContext.getTestLogger();
			
			for (Message msg : e.getMessages()) {
				try {
					String from = toString(msg.getFrom());
					String to = toString(msg.getRecipients(MimeMessage.RecipientType.TO));
					String cc = toString(msg.getRecipients(MimeMessage.RecipientType.CC));
					String bcc = toString(msg.getRecipients(MimeMessage.RecipientType.BCC));
					
					String subject = msg.getSubject();

					// The id is the folder's message number, not the Message-ID header. IMAP
					// message numbers shift when earlier messages are removed.
					String messageId = Integer.toString(msg.getMessageNumber());
					
					testLogger.info(new StringBuilder()
							.append("Received message for Exchange Mail subscription.")
							.append("  Subscription Name: ").append(subscriptionName)
							.append(", connectionName: ").append(connectionState.getConnectionDetails().getName())
							.append(", message Id: ").append(messageId)
							.append(", from: ").append(from)
							.append(", subject: ").append(subject)
							.toString());
					
					IMessage message = new MessageImpl(testExecutionContext.getCurrentUpdateSeq());
					message.setReceivedUtc(System.currentTimeMillis());
					message.setMessageId(messageId);
					message.addProperty(ValueFactory.makeNamedValue("from", ValueFactory.makeValue(from)));
					message.addProperty(ValueFactory.makeNamedValue("to", ValueFactory.makeValue(to)));
					message.addProperty(ValueFactory.makeNamedValue("cc", ValueFactory.makeValue(cc)));
					message.addProperty(ValueFactory.makeNamedValue("bcc", ValueFactory.makeValue(bcc)));
					message.addProperty(ValueFactory.makeNamedValue("subject", ValueFactory.makeValue(subject)));
					
					// Filters run before getContent, so ignored messages are never downloaded.
					// from is Address.toString joined by ';', which can include a display name, so
					// a from filter must match that whole string.
					if ((!StringUtils.isEmpty(subjectFilter))
							&& (!subjectFilter.equals(subject))) {
						testLogger.info(new StringBuilder()
								.append("Ignoring message because the Subject doesn't match.")
								.append("  Expected subject: ").append(subjectFilter)
								.append(", actual subject: ").append(subject)
								.toString()
								);
						continue;
					}
					if ((!StringUtils.isEmpty(fromFilter))
							&& (!fromFilter.equals(from))) {
						testLogger.info(new StringBuilder()
								.append("Ignoring message because the From doesn't match.")
								.append("  Expected from: ").append(fromFilter)
								.append(", actual from: ").append(from)
								.toString()
								);
						continue;
					}

					Object msgContent = msg.getContent();
					// The content type is lowercased before the prefix test, so mixed-case headers
					// still match.
					if ((msgContent instanceof String)
							&& msg.getContentType().toLowerCase().startsWith(MimeType.Html.getContentType())) {
						addBodyHtml(message, null, msgContent);
					}
					else {
						processContents(message, null, msgContent);
					}

					connectionState.addMessage(message);
					connectionState.incrementCounter(IConnectionState.Counter.message);
					connectionState.incrementCounter(IConnectionState.Counter.received);
				}
				catch (Exception ex) {
					testExecutionContext.getTestLogger().warning(new StringBuilder()
							.append("Error receiving message from Exchange Mail subscription.")
							.append("  Subscription Name: ").append(subscriptionName)
							.append(", ConnectionName: ").append(connectionState.getConnectionDetails().getName())
							.append(", cause: ").append(MessageSupport.getExceptionClassesAndMessages(ex))
							.toString()
							);
					connectionState.incrementCounter(IConnectionState.Counter.error);
				}
			}
			testExecutionContext.updateConnectionState(testExecutionContext.getRunId(), connectionState);
		}

		/**
		 * Recursively maps MIME structure onto message parts. A Multipart passes each body part on
		 * with the same parent, adding no node of its own. A string becomes body text. A BodyPart
		 * whose type is MultipartMixed, MultipartRelated or MultipartAlternative creates a
		 * container part and recurses into its content; Text and Html parts become body text or
		 * HTML; any other type, such as application/pdf, becomes an attachment. For example, a
		 * mixed message holding an alternative part plus a PDF yields one alternative container
		 * with text and HTML sub-parts, and one top-level attachment.
		 */
		private void processContents(IMessage message, IMessagePart messagePart, Object messageContent) throws Exception {
			if (messageContent instanceof Multipart) {
				Multipart mp = (Multipart) messageContent;

				for (int i = 0; i < mp.getCount(); i++) {
					// getBodyPart returns a BodyPart, so the recursive call always takes the
					// BodyPart branch below.
					processContents(message, messagePart, mp.getBodyPart(i));
				}
				
				return;
			}
			if (messageContent instanceof String) {
				addBodyText(message, messagePart, (String)messageContent);
			}
			else if (messageContent instanceof BodyPart) {
				BodyPart bp = (BodyPart)messageContent;
				String contentType = bp.getContentType();
				Object content = bp.getContent();
				
				if (contentType.toLowerCase().startsWith(MimeType.MultipartMixed.getContentType())) {
					// With no parent, the container becomes a top-level body part; otherwise it
					// nests under the current part.
					IMessagePart subPart;
					if (messagePart == null) {
						subPart = message.addBodyPart(MimeType.MultipartMixed.getContentType(), null);
					}
					else {
						subPart = messagePart.addSubPart(MimeType.MultipartMixed.getContentType(), null);
					}
					processContents(message, subPart, content);
				}
				else if (contentType.toLowerCase().startsWith(MimeType.MultipartRelated.getContentType())) {
					IMessagePart subPart;
					if (messagePart == null) {
						subPart = message.addBodyPart(MimeType.MultipartRelated.getContentType(), null);
					}
					else {
						subPart = messagePart.addSubPart(MimeType.MultipartRelated.getContentType(), null);
					}
					processContents(message, subPart, content);
				}
				else if (contentType.toLowerCase().startsWith(MimeType.MultipartAlternative.getContentType())) {
					IMessagePart subPart;
					if (messagePart == null) {
						subPart = message.addBodyPart(MimeType.MultipartAlternative.getContentType(), null);
					}
					else {
						subPart = messagePart.addSubPart(MimeType.MultipartAlternative.getContentType(), null);
					}
					processContents(message, subPart, content);
				}
				else if (contentType.toLowerCase().startsWith(MimeType.Text.getContentType())) {
					// Text parts are cast to String, relying on JavaMail returning text content as
					// a String.
					addBodyText(message, messagePart, (String)content);
				}
				else if (contentType.toLowerCase().startsWith(MimeType.Html.getContentType())) {
					addBodyHtml(message, messagePart, content);
				}
				else {
					addAttachment(message, messagePart, contentType, content);
				}
			}
		}
		
		/**
		 * Splits the Content-Type header on ';'. The first segment, lowercased, becomes the
		 * content type. Later segments are read as key=value, and a "name" key gives the part name
		 * with surrounding double quotes removed. For example, application/pdf; name="r.pdf" gives
		 * type "application/pdf" and name "r.pdf". The key match is case-sensitive, and the part
		 * is listed in the "attachments" property.
		 */
		private void addAttachment(IMessage message, IMessagePart messagePart, String contentTypeHeader, Object content) throws Exception {
			String[] contentTypeParts = contentTypeHeader.split(";");
			
			String contentType = null;
			String name = null;

			for (String contentTypePart : contentTypeParts) {
				if (contentType == null) {
					contentType = contentTypePart.toLowerCase();
				}
				else {
					String partName;
					String partValue;
					int eqPos = contentTypePart.indexOf('=');
					if (eqPos >= 0) {
						// Key and value are trimmed only when '=' is present; the first segment is
						// lowercased but not trimmed.
						partName = contentTypePart.substring(0, eqPos).trim();
						partValue = contentTypePart.substring(eqPos + 1).trim();
					}
					else {
						partName = contentTypePart;
						partValue = null;
					}
					if ("name".equals(partName)) {
						name = partValue;
						if (name.startsWith("\"") && name.endsWith("\"")) {
							name = name.substring(1, name.length() - 1);
						}
					}
				}
			}
			IValue contentPv;
			// Content is parsed into text only when it is an InputStream and parseAttachment is
			// on. Otherwise the part gets null content and keeps only its type and name.
			if ((content instanceof InputStream) && parseAttachment) {
				testExecutionContext.getTestLogger().info("Reading the contents from the attachment");
				contentPv = ContentSupport.parseContent(
						testExecutionContext,
						ContentFormat.Text,
						contentType,
						(InputStream)content);
			}
			else {
				contentPv = null;
			}
			IMessagePart subMessagePart;
			
			if (messagePart != null) {
				subMessagePart = messagePart.addSubPart(contentType, contentPv);
			}
			else {
				subMessagePart = message.addBodyPart(contentType, contentPv);
			}
			
			subMessagePart.setName(name);

			IValueListValue attachmentsValue;

			// Add to "attachments" property
			INamedValue attachmentsProperty = message.getProperty("attachments");
			if (attachmentsProperty == null) {
				attachmentsValue = ValueFactory.makeValueListValue();
				message.addProperty(ValueFactory.makeNamedValue("attachments", attachmentsValue));
			} else {
				attachmentsValue = (IValueListValue)attachmentsProperty.getValue();
			}

			attachmentsValue.addValue(subMessagePart);
		}
		
		/**
		 * A null content becomes "". The first HTML part also sets the bodyHtml property, and
		 * later parts are appended with a blank line in between. For example, parts "A" then "B"
		 * leave bodyHtml as "A\r\n\r\nB", while each part keeps only its own text.
		 */
		private void addBodyHtml(IMessage message, IMessagePart messagePart, Object content) {
			String contentString = content == null ? "" : content.toString();
			IValue contentPv = ValueFactory.makeValue(contentString);
			if (messagePart != null) {
				messagePart.addSubPart(MimeType.Html.getContentType(), contentPv);
			}
			else {
				message.addBodyPart(MimeType.Html.getContentType(), contentPv);
			}
			
			INamedValue bodyHtmlProperty = message.getProperty("bodyHtml");
			if (bodyHtmlProperty == null) {
				message.addProperty(ValueFactory.makeNamedValue("bodyHtml", contentPv));
			}
			else {
				String existingContent = BaseModel.getValueAsString(bodyHtmlProperty.getValue(), "");
				
				bodyHtmlProperty.setValue(ValueFactory.makeValue(
						new StringBuilder(existingContent)
						.append("\r\n\r\n").append(contentString)
						.toString()));
			}
		}

		/**
		 * Removes at most one trailing CRLF, so "hi\r\n\r\n" becomes "hi\r\n". bodyText
		 * accumulates the same way as bodyHtml: the first text part sets it, later ones are
		 * appended after a blank CRLF line.
		 */
		private void addBodyText(IMessage message, IMessagePart messagePart, String contentString) {
			// Remove a single trailing end of line
			if (contentString.endsWith("\r\n")) {
				contentString = contentString.substring(0, contentString.length() - 2);
			}
			
			String contentType = MimeType.Text.getContentType();
			IValue contentPv = ValueFactory.makeValue(contentString);
			if (messagePart != null) {
				messagePart.addSubPart(contentType, contentPv);
			}
			else {
				message.addBodyPart(contentType, contentPv);
			}
			INamedValue bodyTextProperty = message.getProperty("bodyText");
			if (bodyTextProperty == null) {
				message.addProperty(ValueFactory.makeNamedValue("bodyText", contentPv));
			}
			else {
				String existingContent = BaseModel.getValueAsString(bodyTextProperty.getValue(), "");
				
				bodyTextProperty.setValue(ValueFactory.makeValue(
						new StringBuilder(existingContent)
						.append("\r\n\r\n").append(contentString)
						.toString()));
			}
		}

		
		/**
		 * Joins addresses with ';', unlike the ',' used by the EWS subscriber. A null array gives
		 * null; an empty array gives "".
		 */
		private String toString(Address[] addresses) {
			if (addresses == null) return null;
			
			StringBuilder fromBuilder = new StringBuilder();
			
			for (Address address : addresses) {
				if (fromBuilder.length() > 0) {
					fromBuilder.append(';');
				}
				fromBuilder.append(address.toString());
			}
			return fromBuilder.toString();
		}


		/**
		 * Calling close a second time does nothing. Closing the folder makes a pending idle throw,
		 * and checkReconnect then returns false because stopped is already set, so run ends.
		 */
		@Override
		public void close(IRuntimeConfiguration testExecutionContext) {
			if (stopped) return;
			
			stopped = true;
			closeFolderAndRemoveMessageCountListener();
			this.interrupt();
		}

		/**
		 * Runs on the subscriber thread from checkReconnect and on the closing thread from close.
		 * It does nothing when no folder is open. Otherwise it detaches the listener, closes the
		 * provider's folder and connection, and clears the reference so run knows to reopen.
		 */
		private void closeFolderAndRemoveMessageCountListener() {
			if (imapFolder == null) return;
			
			imapFolder.removeMessageCountListener(this);
			
			testExecutionContext.getTestLogger().info(new StringBuilder()
					.append("Unsubscribed from Exchange Mail folder.")
					.append("  Subscription Name: ").append(subscriptionName)
					.append(", ConnectionName: ").append(connectionState.getConnectionDetails().getName())
					.append(", folder: ").append(imapFolder.getName())
					.toString());
			folderConnectionProvider.close();
			imapFolder = null;
			// The interrupt wakes run if it is sleeping in the five-second retry pause.
			this.interrupt();
		}

		@Override
		public void reference() {
			this.referenceCount++;
		}

		@Override
		public void release() {
			this.referenceCount--;
		}

		@Override
		public boolean isReferenced() {
			if (referenceCount > 0) {
				return true;
			}
			return false;
		}
		@Override
		public String getResourceTypeTitle() {
			// Title shown for this resource type by the managed-resource machinery.
			return "GMail Subscriber";
		}
	}
	
	/**
	 * Lazily opens and caches one IMAP connection and folder for a subscriber. getFolder reuses
	 * both until close releases them; the next getFolder then opens new ones.
	 */
	public static class ImapFolderConnectionProvider {
		private ITestExecutionContext testExecutionContext;
		private IConnectionDetails connectionDetails;
		private String folderName;
		
		private ExchangeImapConnection conn;
		private IMAPFolder imapFolder;
		

		public ImapFolderConnectionProvider(ITestExecutionContext testExecutionContext, IConnectionDetails connectionDetails, String folderName) {
			super();
			this.testExecutionContext = testExecutionContext;
			this.connectionDetails = connectionDetails;
			this.folderName = folderName;
		}

		public void close() {
			if (imapFolder != null) {
				try {
					// close(false) closes without expunging deleted messages. JavaMail throws
					// IllegalStateException when the folder is already closed, which is ignored
					// here.
					imapFolder.close(false);
				} catch (MessagingException e) {
					testExecutionContext.getTestLogger().warning(new StringBuilder()
							.append("Error closing folder.")
							.append("  Folder: ").append(folderName)
							.append(", cause: ").append(MessageSupport.getExceptionClassesAndMessages(e))
							.toString());
				} catch (IllegalStateException ise) {
					// Ignore
				}
				imapFolder = null;
			}
			if (conn != null) {
				conn.close(testExecutionContext);
				// Both references are cleared, so a later getFolder reconnects from scratch.
				conn = null;
			}
		}

		/**
		 * Opens the connection first if needed, then the folder. The folder is opened read-only
		 * and marked subscribed on the server before it is cached.
		 */
		public IMAPFolder getFolder() throws Exception {
			if (conn == null) {
				conn = ExchangeImapSupport.getConnection(testExecutionContext, connectionDetails, false);
			}
			if (imapFolder == null) {
				imapFolder = (IMAPFolder)ExchangeImapSupport.getImapFolder(testExecutionContext, conn, folderName);
				imapFolder.open(javax.mail.Folder.READ_ONLY);
				imapFolder.setSubscribed(true);
			}
			return imapFolder;
		}
	}
	
	/**
	 * Caches the EWS folder for a subscriber. It uses the connection it was given, or obtains one
	 * on the first getFolder. close only drops the cached folder; the connection stays.
	 */
	public static class EwsFolderConnectionProvider {
		private ITestExecutionContext testExecutionContext;
		private IConnectionDetails connectionDetails;
		private String folderName;
		
		private ExchangeEwsConnection conn;
		private Folder ewsFolder;

		public EwsFolderConnectionProvider(ITestExecutionContext testExecutionContext, IConnectionDetails connectionDetails, ExchangeEwsConnection conn, String folderName) {
			super();
			this.testExecutionContext = testExecutionContext;
			this.connectionDetails = connectionDetails;
			this.conn = conn;
			this.folderName = folderName;
		}

		public void close() {
			if (ewsFolder != null) {
				ewsFolder = null;
			}
		}

		/**
		 * Lazily fills the connection and folder; repeated calls return the same folder until
		 * close clears it.
		 */
		public Folder getFolder() throws Exception {
			if (conn == null) {
				conn = ExchangeEwsSupport.getConnection(testExecutionContext, connectionDetails, false, true);
			}
			if (ewsFolder == null) {
				ewsFolder = ExchangeEwsSupport.getEwsFolder(testExecutionContext, conn, folderName, null);
			}
			return ewsFolder;
		}
	}

}
