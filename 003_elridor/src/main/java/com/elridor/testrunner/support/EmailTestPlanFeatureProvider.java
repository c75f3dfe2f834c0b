/*
 * Sends an HTML notification email when a test plan run completes, if the execution item carries
 * an enabled EMAIL notification feature. The feature's settings supply the recipients, the subject
 * and a body expression. The body is parsed with a function manager that adds a TestArtifact
 * function, then walked recursively. Plain pieces are resolved to strings through a value provider
 * that exposes the run's success, failure and skip counts, while TestArtifact calls become File
 * parts. Each file is read through the artifact manager, Base64-encoded and added as an inline
 * MIME part, and images are referenced from the HTML by content ID.
 */
package com.elridor.testrunner.support;

import com.elridor.core.connection.support.SmtpConfig;
import com.elridor.core.connection.support.SmtpSupport;
import com.elridor.core.model.api.api.ITestApiParameter;
import com.elridor.core.model.api.api.ITestFunction;
import com.elridor.core.model.api.api.ITestFunctionManager;
import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.ICompoundValue;
import com.elridor.core.model.base.api.IFunctionCall;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueProvider;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.java.BaseModel;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.model.test.api.testplan.ITestPlanFeature;
import com.elridor.core.model.test.java.testplan.TestPlanFeatureImpl;
import com.elridor.core.model.test.java.testplan.TestPlanFeatureType;
import com.elridor.core.support.expression.ExpressionSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.testapi.ITestArtifactManager;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testexecution.common.java.TestApiParameterImpl;
import com.elridor.core.testexecution.common.java.TestExecutionContextImpl;
import com.elridor.core.testexecution.common.java.TestFunctionImpl;
import com.elridor.core.testexecution.common.java.ValueResolutionContextImpl;
import com.elridor.testrunner.api.IExecutionItem;
import com.elridor.testrunner.api.ITestPlanFeatureProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang3.StringUtils;

public class EmailTestPlanFeatureProvider implements ITestPlanFeatureProvider {

    private static final String SUBJECT = "subject";
	private static final String EMAIL_BODY = "emailBody";
    private static final String MAIL_CC = "cc";
	private static final String MAILTO = "to";
    private static final String EMAIL = "EMAIL";
    /**
     * Static cache shared by every instance. It is set after the first successful load and reused
     * for later runs; a failed load leaves it null, so the next run tries again.
     */
    private static SmtpConfig smtpConfig;
    
    @Override
    public void testPlanRunStarting(ITestExecutionContext testExecutionContext, IExecutionItem executionItem) {     
    }

    @Override
    public void testPlanInstanceRunStarting(ITestExecutionContext testExecutionContext, IExecutionItem executionItem) {
    }

    @Override
    public void testPlanInstanceRunCompleted(ITestExecutionContext testExecutionContext, IExecutionItem executionItem) {
    }

    @Override
    public void testPlanRunCompleted(ITestExecutionContext tec, IExecutionItem executionItem) {
        Logger testLogger = tec.getTestLogger();
        
        List<ITestPlanFeature> exeItemFeatures = executionItem.getTestPlanFeatures();
        for (ITestPlanFeature feature:exeItemFeatures) {
        	// Only the first enabled EMAIL notification feature sends mail; the return stops any
        	// further matching features from sending a second message.
        	if (feature.getPlanFeatureType() == TestPlanFeatureType.NOTIFICATION && feature.getName().equals(EMAIL) && feature.isEnabled()) {
        		sendMailForTestPlan(tec, executionItem, testLogger, feature);
        		return;
        	}
        }
    }

    private void sendMailForTestPlan(ITestExecutionContext tec, IExecutionItem executionItem, Logger testLogger,
			ITestPlanFeature testPlanFeature) {
    	// Each setting is fetched twice, once for the null check and once for toString, so a
    	// missing key is passed as null rather than throwing.
    	if(smtpConfig == null) {
	        try {
	        	smtpConfig = SmtpSupport.getSmtpConfig(true, 
	            		tec.getValue("userHome", null)==null?null:tec.getValue("userHome", null).toString()
	            		,tec.getValue("provarHome", null)==null?null:tec.getValue("provarHome", null).toString()
	            		,tec.getValue("smtpPath", null)==null?null:tec.getValue("smtpPath", null).toString());
	        } catch (Exception e) {
	            testLogger.warning(
	                "Failed to load smtp configuration, sending email will fail, cause: " + MessageSupport.getExceptionClassesAndMessages(e));
	        }	        
    	}
        // Reached both when loading threw and when the loader returned null; in either case
        // nothing is sent.
        if(smtpConfig == null) {
	        testLogger.warning(
	        "Can not find Smtp Config to send the mail for test plans, exiting");
	    	return;        	
        }
        
        Session session = SmtpSupport.createSmtpSession(smtpConfig);
        Message message = new MimeMessage(session);
		try {
			message.setFrom(new InternetAddress(smtpConfig.getUserName()));
			// A missing "to" setting aborts before any body parts are built or the SMTP connection
			// is opened.
			if (!validateAndSetRecipients(testPlanFeature, message)) {
				testLogger.warning(
				        "Can not find Smtp valid receipients to send the mail for test plans, exiting");
				    	return;
			}
			
			// A "related" multipart lets the HTML part refer to sibling image parts through cid:
			// URLs.
			Multipart multiPart = new MimeMultipart("related");							
			String htmlBody = "";
			
			List<Object> parts = processParsedExpressionToMakeEmailParts(tec, executionItem, testLogger, testPlanFeature);
			
			// Parts come in expression order, so artifact output is spliced into the HTML where
			// the TestArtifact call appeared. processFilePart adds the attachment to multiPart as
			// a side effect and returns the markup or message to inline.
			for(Object part : parts) {
				if( part instanceof String){
					htmlBody += part;
				}else {
					htmlBody += processFilePart(tec, testLogger, multiPart, (File)part);
				}
			}
			
			final MimeBodyPart bodyPart = new MimeBodyPart();
			bodyPart.setContent(htmlBody, "text/html");
			// The HTML part is inserted at index 0 after the artifact parts were appended, so the
			// body is the first part of the related multipart.
			multiPart.addBodyPart(bodyPart, 0);
			message.setContent(multiPart);
			
			Transport smtpTransport = session.getTransport("smtp");
			// The port setting is a string and is parsed here, so a non-numeric port throws
			// NumberFormatException, which the MessagingException handler does not catch.
			smtpTransport.connect(smtpConfig.getSmtpHost(), Integer.parseInt(smtpConfig.getSmtpPort()), smtpConfig.getUserName(), smtpConfig.getPassword());
			ClassLoader previousLoader = Thread.currentThread().getContextClassLoader();
			try {

			message.saveChanges();
			// Mail-library lookups that go through the thread context class loader run against
			// this class's loader during the send. The finally block restores the caller's loader
			// and closes the transport even when sending throws.
			Thread.currentThread().setContextClassLoader(EmailTestPlanFeatureProvider.class.getClassLoader());			
			smtpTransport.sendMessage(message, message.getAllRecipients());
			} finally {
				Thread.currentThread().setContextClassLoader(previousLoader);
				smtpTransport.close();
			}
			
		} catch (MessagingException mse) {
			testLogger.warning(
	        "Can not send the mail for test plans, exiting, cause: " + MessageSupport.getExceptionClassesAndMessages(mse));
	    	return;	        	
		}
	}

    /**
     * Returns false only when "to" is absent. Both "to" and "cc" are cast to String and parsed as
     * comma-separated address lists, and "cc" and "subject" are optional.
     */
    private boolean validateAndSetRecipients(ITestPlanFeature testPlanFeature, Message message) throws AddressException, MessagingException {
		INamedValueListValue nvlv = testPlanFeature.getSettings();
		Object to = nvlv.get(MAILTO);
		Object cc = nvlv.get(MAIL_CC);
		Object subject = nvlv.get(SUBJECT);
		
		if(to == null) {
			return false;
		}
		
	    message.setRecipients(Message.RecipientType.TO, InternetAddress.parse((String)to));
	    if(cc != null) {
	    	message.setRecipients(Message.RecipientType.CC, InternetAddress.parse((String)cc));    	
	    }
	    
	    if(subject != null) {
	    	message.setSubject((String)subject);
	    }
	    
	    return true;
	}


	private List<Object> processParsedExpressionToMakeEmailParts(ITestExecutionContext tec, IExecutionItem executionItem, Logger testLogger,
			ITestPlanFeature testPlanFeature) {
		List<Object> parts = new ArrayList<>();	
		
		INamedValueListValue nvlv = testPlanFeature.getSettings();
		Object body = nvlv.get(EMAIL_BODY);

		// With no body setting an empty list is returned, and the mail is still sent with an empty
		// HTML body.
		if(body == null) {
			return parts;
		}
		
		// Needed during parsing so that TestArtifact(artifactName=...) is recognised as a function
		// with that parameter; other names go to the context's function lookup.
		ITestFunctionManager testFunctionManager = new EmailFeatureTestFunctionManager(tec);
		IValue parsedExpressionValue = null;
		try {
			parsedExpressionValue = ExpressionSupport.parse(testFunctionManager, (String) body, false);
		} catch (ExpressionSupport.ExpressionError e) {
			// Email body is an invalid expression, so no body parts are built.
			testLogger.warning("Can not parse the email body expression, cause: " + MessageSupport.getExceptionClassesAndMessages(e));
			return parts;
		}
		
		iterateAndResolveParsedValueRecursively(tec, executionItem, testFunctionManager, parsedExpressionValue, parts);
		
		return parts;
	}

	/*
	 * Recursive call to iterate value parts and resolve each part.
	 * A TestArtifact function call is collected as a File part, to be attached to the mail later.
	 * Any other part is resolved through the value provider and converted to a string,
	 * joined with the previous part when that one is a string too.
	 */
	private void iterateAndResolveParsedValueRecursively(ITestExecutionContext tec, IExecutionItem exeItem
			, ITestFunctionManager testFunctionManager
			, IValue value
			, List<Object> resolvedParts) {
		
		// Compound values are flattened depth-first, which keeps the pieces in the order they
		// appear in the body.
		if (value instanceof ICompoundValue) {
  	      ICompoundValue compoundVal = (ICompoundValue) value;
  	      for (IValue vaPart: compoundVal.getParts()) {  	    	  
  	    	  iterateAndResolveParsedValueRecursively(tec, exeItem, testFunctionManager, vaPart, resolvedParts);
  	    	  
  	      }
  	      return;
  	      
		} else if (value instanceof IFunctionCall
				&& ((IFunctionCall) value).getTestFunctionId().asString().equals("TestArtifact")) {
			       IFunctionCall functionCall = (IFunctionCall) value;
			       // A TestArtifact call with no artifactName argument, or with a non-primitive
			       // argument, adds nothing to the parts.
			       IArgument argument = functionCall.getArgument("artifactName");
			       if (argument != null) {
			    	   IValue artifactValue = argument.getValue();
				       if (artifactValue instanceof IPrimitiveValue) {
				    	   final String artifactName = BaseModel.getValueAsString(artifactValue, null);
				    	   resolvedParts.add(new File(artifactName));
				       }
			       }
				   
		} else {
				// A fresh resolution context is built for each leaf value, each with its own
				// EmailFeatureValueProvider over the same context and execution item.
				ValueResolutionContextImpl resolutionContextImpl = new ValueResolutionContextImpl(
						tec.getTestLogger()
						, new EmailFeatureValueProvider(tec, exeItem)
						, testFunctionManager
						, null
						, tec.getTestProjectPath()
						, false
						, null
						);
					
					try {
						IValue resolvedValue = resolutionContextImpl.resolveValue(value);
						if(resolvedValue != null) {
							
							Object prevPart = null;
							//Check last value;
							if(resolvedParts.size() > 0) {
								prevPart = resolvedParts.get(resolvedParts.size() - 1);
							}
							//If the previous value is a String concatenate the resolved value 
							//with previous and save it back in list
							if(prevPart != null && prevPart instanceof String) {
								// Adjacent text is merged into one string. For example, with parts
								// ["Passed: "] and a resolved count of 5, the list becomes
								// ["Passed: 5"], while a String that follows a File starts a new
								// entry.
								resolvedParts.remove(resolvedParts.size() - 1);
								resolvedParts.add(prevPart + BaseModel.getValueAsString(resolvedValue, ""));
								
							} else {
								// The first string after a File, or at the start of the list, is
								// skipped when it converts to null; when merging, the empty-string
								// default is used instead.
								final String valueAsString = BaseModel.getValueAsString(resolvedValue, null);
								if(valueAsString != null) {
									resolvedParts.add(valueAsString);
								}								
							}
						}
					} catch (ValueResolutionFailure e) {
						tec.getTestLogger().warning("Can not resolve a value from expression, omiting, Cause: " + MessageSupport.getExceptionClassesAndMessages(e));
					} catch (InterruptedException e) {
						// The interrupt flag is restored so callers up the stack can still see it;
						// the value is dropped and the walk continues.
						Thread.currentThread().interrupt();
						tec.getTestLogger().warning("Can not resolve a value from expression, omiting, Cause:" + MessageSupport.getExceptionClassesAndMessages(e));
					}
		}
			
	}	
	
	/**
	 * Returns the HTML fragment to splice into the body. This is an img tag for png or jpg, an
	 * empty string for a pdf that is only attached, or a readable message when the artifact cannot
	 * be included.
	 */
	private String processFilePart(ITestExecutionContext tec, Logger testLogger, Multipart multiPart, File file) {
        if (!StringUtils.isEmpty(file.getName())) {
            try {
                // The same random ID goes into the part's Content-ID and the img tag's cid: URL,
                // which is what links the inline image to the HTML.
                String generatedContentId = "" + UUID.randomUUID();
                byte[] encodedBytes = readAndEncodeArtifactBytes(tec, file, testLogger);

        		if (encodedBytes == null || encodedBytes.length == 0) {
        			return "Artifact, " + file.getName() + ", was empty.";
        		}
        		
        		String inlineHTML = "";
        		InternetHeaders headers = new InternetHeaders();
           		// The extension starts after the first dot. "chart.png" gives "png" and
           		// "report.v2.png" gives "v2.png", which is unsupported. A name with no dot gives
           		// indexOf -1, so the whole name is used, and only a name ending in its first dot,
           		// such as "chart.", gives an empty extension.
           		String fileExtension = file.getName().substring(file.getName().indexOf(".") + 1);
           		if (StringUtils.isEmpty(fileExtension)) {
           			return "Artifact, " + file.getName() + ", has an unknown mime type.";
        		} else if (fileExtension.contentEquals("pdf")) {
                    headers.addHeader("Content-Type", "application/pdf");
                    headers.addHeader("Content-Transfer-Encoding", "base64");
			} else if (fileExtension.equals("png") || fileExtension.equals("jpg")) {
				//Appending the cid of the type of image as embedded img in html
		                headers.addHeader("Content-Type", "image/" + fileExtension);
		                headers.addHeader("Content-Transfer-Encoding", "base64");
		                inlineHTML = "<img src=\"cid:" + generatedContentId + "\" />";
			} else {
	           			return "Artifact, " + file.getName() + ", has an unsupported mime type.";
			}
        		
                // The bytes are already Base64 text, and the Content-Transfer-Encoding header
                // declares them as such so the part carries them without encoding them again.
                MimeBodyPart inlinePart = new MimeBodyPart(headers, encodedBytes);
                inlinePart.setDisposition("inline");
                inlinePart.setContentID("<" + generatedContentId + ">");
            	inlinePart.setFileName(file.getName());
            	multiPart.addBodyPart(inlinePart);
                return inlineHTML;
                            
            } catch (Exception ex) {
                testLogger.warning(
                        "Can not attach the artifact " + file + " in mail for test plans, cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
                return "Unable to include artifact, " + file.getName();
            }
        }
		// Reached only when the File has an empty name, for example from an empty artifactName.
		return "No artifact available";		
	}

    /**
     * Returns null when there is no artifact manager or the artifact is missing or empty;
     * processFilePart reports both cases as an empty artifact.
     */
    private static byte[] readAndEncodeArtifactBytes(ITestExecutionContext testExecutionContext, File artifactFile,
            Logger testLogger) {
        ITestArtifactManager artifactManager = testExecutionContext.getTestArtifactManager();
        if (artifactManager == null) {
            testLogger.warning("Can not read the artifact " + artifactFile + " while sending mail for test plans, " +
                    "cause: Artifact Manager can not be found");
            return null;
        }

        // Only the last path segment is passed, so any directories in artifactName are ignored
        // when looking up the artifact.
        byte[] readTestArtifact = artifactManager.readTestArtifact(artifactFile.getName());
        if (readTestArtifact == null || readTestArtifact.length == 0) {
            testLogger.warning("Can not read the artifact " + artifactFile + " while sending mail for test plans, " +
                    "cause: Artifact Not found or has no content");
            return null;
        }
        
        byte[] encodedBytes = Base64.getEncoder().encode(readTestArtifact);
        return encodedBytes;
    }    

    /**
     * Checked exception that carries a message and a cause.
     */
    static class EmailFeatureExecutionException extends Exception {
        private static final long serialVersionUID = 1L;

        public EmailFeatureExecutionException(String message, Throwable cause) {
            super(message, cause);
        }

    }
    
    /**
     * Advertises the single EMAIL notification feature that testPlanRunCompleted matches on,
     * returning a new list each call.
     */
    @Override
    public ArrayList<ITestPlanFeature> getSupportedFeatures() {
        ArrayList<ITestPlanFeature> supportedFeatures = new ArrayList<>();
        ITestPlanFeature feature =  new TestPlanFeatureImpl(EMAIL, TestPlanFeatureType.NOTIFICATION);
        supportedFeatures.add(feature);
        return supportedFeatures;
    }

    /**
     * Function lookup used only while parsing and resolving the email body.
     */
    static class EmailFeatureTestFunctionManager implements ITestFunctionManager {

		ITestExecutionContext tec = null;
		public EmailFeatureTestFunctionManager(ITestExecutionContext tec) {
			this.tec = tec;
		}

		@Override
		public ITestFunction getTestFunction(String functionName) {
		   // Builds TestArtifact each time with one parameter, artifactName, which is the argument
		   // name the recursive walk reads.
		   if (functionName.equals("TestArtifact")) {
				TestFunctionImpl testFunctionImpl = new TestFunctionImpl();
				testFunctionImpl.setName(functionName);
				ITestApiParameter param = new TestApiParameterImpl();
				param.setName("artifactName");
				testFunctionImpl.addParameter(param);
				return testFunctionImpl;	
			}
		   
		    // Every other function name is looked up by casting the context's UI screen mapping
		    // manager to a function manager.
		    return ((ITestFunctionManager)tec.getUiScreenMappingManager()).getTestFunction(functionName); 
		}
    }
    
    /**
     * Variable source for body expressions. Three count names are answered from the execution
     * item, and everything else comes from the context's value manager.
     */
    static class EmailFeatureValueProvider implements IValueProvider {
    	private ITestExecutionContext tec = null;
		private IExecutionItem exeItem = null;
    	
    	public EmailFeatureValueProvider(ITestExecutionContext tec, IExecutionItem exeItem) {
			this.tec = tec;
			this.exeItem = exeItem;
		}

		@Override
		public IValue getVariableValue(String varName) {
			return ValueFactory.makeValue(getVariable(varName));
		}

		@Override
		public Object getVariable(String varName, Object defaultValue) {
			
			// SuccessfulCount, FailureCount and SkippedCount take priority over variables of the
			// same name in the value manager.
			if("SuccessfulCount".equals(varName)) {
				return exeItem.getSuccessfulCount();
			}
			if("FailureCount".equals(varName)) {
				return exeItem.getFailureCount();
			}
			if("SkippedCount".equals(varName)) {
				return exeItem.getSkippedCount();
			}
			
			// Requires the context to be a TestExecutionContextImpl; the default value is returned
			// by the value manager when the variable is unknown.
			return ((TestExecutionContextImpl)tec).getValueManager().getVariable(varName, defaultValue);
		}

		@Override
		public Object getVariable(String varName) {
			return getVariable(varName, null);
		}

		/**
		 * Substitutions are not supported in email bodies, and no variable is treated as a
		 * password.
		 */
		@Override
		public IValue getSubstitutionValue(String varName) {
			return null;
		}

		@Override
		public Object getSubstitution(String varName, Object defaultValue) {
			return null;
		}

		@Override
		public boolean isPasswordVariable(String varName) {
			return false;
		}

    }
    
}
