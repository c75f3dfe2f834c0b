/*
 * Provides the shared steps of Ant tasks that run tests: resolving the user and install folders
 * and the library location, checking the Java and jar versions and the license, and loading the
 * test project file with the browser and environment settings applied. After a run it writes a PDF
 * report, zips the results folder and mails a summary. The steps depend on each other: home
 * folders resolve before the library path, the library path before loadTestProject,
 * loadTestProject before validateLicense, and exportPdf and createZip before sendEmailIfRequired,
 * because each step reads fields an earlier one fills in. Ant fills the configuration fields
 * through the public setters and the create methods for nested elements. The calculated fields
 * such as resultsDirectory and rootExecutionItem must hold values before the reporting methods
 * run. Problems in reporting and mail are mostly logged rather than thrown, while missing folders,
 * files or browser settings fail the build with a BuildException.
 */
package com.elridor.testrunner.ant;

import com.elridor.core.connection.ssl.SSLUtilities;
import com.elridor.core.connection.support.SmtpConfig;
import com.elridor.core.connection.support.SmtpSupport;
import com.elridor.core.model.base.api.WebBrowserType;
import com.elridor.core.model.base.api.exceptions.ProvarVersionCreationFailedException;
import com.elridor.core.model.test.api.IBrowserProvider;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.LicenseSupport;
import com.elridor.core.support.java.LoggingSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.PlatformSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.support.proxy.ProxySupport;
import com.elridor.testrunner.api.IExecutionItem;
import com.elridor.testrunner.exporters.PdfExporter;
import com.elridor.testrunner.exporters.TagReportingOptions;
import com.elridor.testrunner.exporters.TestCaseReportingOptions;
import com.elridor.testrunner.java.TestRunnerSupport;
import com.elridor.testrunner.support.ChartSupport;
import com.elridor.testrunner.support.PortableSupport;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.util.JavaEnvUtils;

/**
 * Concrete subclasses provide the Ant execute step and call the protected helpers below in the
 * order they need. All state lives in instance fields, so each task instance in a build carries
 * its own configuration and results.
 */
public abstract class AbstractProvarTask extends Task {
	/**
	 * Dash run that logHeading cuts down to the heading's length, so a heading longer than this
	 * string gets an underline capped at this string's length.
	 */
	private static final String UNDERLINE = "---------------------------------------------";
	/**
	 * Padding source for logNameAndValue, which takes up to 40 characters of it to line values up
	 * in one column.
	 */
	private static final String SPACES = "                                         ";

	private static final String TEST_RUN_EMAIL_SUBJECT = "Provar test run report";
	private static final String TEST_CYCLE_EMAIL_SUBJECT = "Provar test cycle report";

	/**
	 * Compared through JavaEnvUtils.isJavaVersion in compareJavaVersion; a mismatch only logs a
	 * warning.
	 */
	private static final String JAVA_MAJOR_VERSION = "1.8";

	//
	// Task configuration
	protected String provarHome;
	/**
	 * Empty means resolveUserHome falls back to the user.home system property.
	 */
	protected String userHome;
	protected String projectCachePath;
	/**
	 * Optional; when empty, resolveProvarJarPaths derives the library folder from the install
	 * layout, and a relative value is taken under provarHome.
	 */
	protected String provarLibPath;
	protected String testEnvironment;
	/**
	 * Null leaves the browser choice to the project; setWebBrowser sets it only from an exact enum
	 * constant name.
	 */
	protected WebBrowserType webBrowserType = null;
	/**
	 * Also serves as the device name fallback in setBrowserConfigurations when no device name is
	 * given.
	 */
	protected String webBrowserConfiguration = null;
	protected String webBrowserProviderName = null;
	protected String webBrowserDeviceName = null;
	/**
	 * Default output level; setTestOutputLevel replaces it through the logging support mapping.
	 */
	protected Level testOutputLevel = Level.WARNING;
	protected String projectPath;
	/**
	 * Filled by resolveProvarJarPaths and read by the jar version check and by loadTestProject, so
	 * it must be resolved before either runs.
	 */
	protected String coreBundlePath;
	/**
	 * Null when not supplied; setTestCyclePath sets testCycleFolder along with it, and
	 * loadTestProject passes the folder on only when this is non-null.
	 */
	protected String testCyclePath;
	protected File testProjectFile;
	protected File testCycleFolder;

	// Email config
	protected List<EmailProperties> emailPropertiesList = new ArrayList<EmailProperties>();
	/**
	 * Each nested element adds one entry, but the reporting methods only ever read the first entry
	 * of this list and of emailPropertiesList.
	 */
	protected List<AttachmentProperties> attachmentPropertiesList = new ArrayList<AttachmentProperties>();

	// List of test environments configured at runtime
	protected List<TestEnvironments> testEnvironments = new ArrayList<TestEnvironments>();

	// List of Test Plan configured at runtime
	protected List<PlanFeature> planFeature = new ArrayList<PlanFeature>();

	//
	// Calculated values
	protected File artifactsDirectory;
	/**
	 * Not set in this class; exportPdf, createZip, createArtifactsDirectory and sendEmail all
	 * build paths under it, so it must be set before they run.
	 */
	protected File resultsDirectory;
	/**
	 * Set by exportPdf to the fixed Test_Run_Report.pdf path under resultsDirectory, then attached
	 * by sendEmail.
	 */
	protected File executionPdfReport;
	protected TestProject testProject;
	/**
	 * Absolute path of the results archive, set by createZip and read by sendEmail when attaching
	 * it.
	 */
	protected String outputZipFile;
	/**
	 * Paths relative to resultsDirectory, appended to by generateFileList and read by createZip.
	 */
	protected List<String> fileList = new ArrayList<String>();
	/**
	 * Root of the executed items; sendEmail reads its times and counts and exportPdf exports it,
	 * so it must be set before either runs.
	 */
	protected IExecutionItem rootExecutionItem;
	/**
	 * Attachment budget in kilobytes: 25600 KB is 25 × 1024, the 25MB named in the mail messages.
	 */
	private double maxAttachmentSize = 25600;
	/**
	 * Running total in kilobytes of what sendEmail has attached so far; the chart is added first,
	 * then the PDF, then the zip.
	 */
	private double attachmentSize;

	// Smtp settings
	protected SmtpConfig smtpConfig;
	protected String smtpPath;

	static {
		// Runs once when the class is loaded, before any task instance exists, so these JVM-wide
		// settings apply to every task in the build.
		initRequiredJvmParameters();
	}


	/**
	 * Log a heading string.
	 */
	protected void logHeading(String heading) {
		// Example: a 10-character heading gets 10 dashes, while a heading longer than UNDERLINE
		// gets the whole of UNDERLINE.
		String underline = UNDERLINE.substring(0, Math.min(UNDERLINE.length(), heading.length()));
		log(underline);
		log(heading);
		log(underline);
	}

	/**
	 * Resolve and validate the User Home folder.
	 */
	protected void resolveUserHome() {
		// Calculate the user home
		if (StringUtils.isEmpty(this.userHome)) {
			// An explicit userHome attribute wins; only an empty value falls back to the JVM
			// property.
			this.userHome = System.getProperty("user.home");
		}

		// Checks existence only, so a plain file at that path also passes.
		if (!(new File(this.userHome)).exists()) {
			throw new BuildException("The User Home folder does not exist.  userHome: " + this.userHome);
		}

		logNameAndValue("Resolved User Home location.", this.userHome, 2);
	}

	/**
	 * Resolve and validate the Provar Home folder.
	 */
	protected void resolveProvarHome() {
		// Calculate Provar Home
		if (StringUtils.isEmpty(this.provarHome)) {
			// Lookup order is the attribute, then this system property, then the environment
			// variable, then a per-OS default folder; nullIfEmpty makes an empty value fall
			// through to the next source.
			this.provarHome =  StringSupport.nullIfEmpty(System.getProperty("com.elridor.home"));
		}

		if (StringUtils.isEmpty(this.provarHome)) {
			this.provarHome =  StringSupport.nullIfEmpty(System.getenv("PROVAR_HOME"));
		}

		if (StringUtils.isEmpty(this.provarHome)) {
			// Reached only when no earlier source gave a value; the check below then fails the
			// build if this default folder is missing.
			if (PlatformSupport.isWindows()) {
				this.provarHome = "C:\\Program Files\\Provar";
			} else {
				this.provarHome = "/Applications/Provar";
			}
		}

		// The resolved folder must exist, whichever source supplied it.
		if (!(new File(this.provarHome)).exists()) {
			throw new BuildException("The Provar Home folder does not exist.  provarHome: " + this.provarHome);
		}
	}

	/**
	 * Resolve and validate the Jar Path folders.
	 */
	protected String resolveProvarJarPaths() {
		//
		// If a provarLibPath is specified, use it otherwise use provarHome as the base
		if (StringUtils.isEmpty(this.provarLibPath)) {
			//
			// Full install: plugins / testrunner folder
			File provarPluginsFolder = new File(this.provarHome, "plugins");
			// A plugins folder marks a full install, and the library location is then the plugins
			// folder itself, as the parent of the matched testrunner plugin folder.
			if (provarPluginsFolder.exists()) {
				// findPluginFolder searches by name prefix; a plugins folder without the matching
				// sub-folder fails the build rather than falling back to lib.
				File testRunnerDir = TestRunnerSupport.findPluginFolder(provarPluginsFolder, "com.elridor.testrunner_");
				if (testRunnerDir == null) {
					throw new BuildException("The Provar Install location is a full Provar installation, but the plugins/com.elridor.testrunner_* sub-folder was not found.  Expected location: " + this.provarHome);
				}
				coreBundlePath = testRunnerDir.getParentFile().getAbsolutePath();	
				logNameAndValue("Resolved Provar Core Library location.", coreBundlePath, 2);
				// In both layout branches the value returned is the provarLibPath field as it
				// stands, which is null or empty here; the resolved location is in coreBundlePath.
				return provarLibPath;
			}

			//
			// Ant install
			File coreLibDir = new File(this.provarHome, "lib");

			// Without a plugins folder the install is treated as an Ant layout whose libraries sit
			// in lib under the home folder.
			if (!coreLibDir.exists()) {
				throw new BuildException("The Provar Install location is an ANT installation, but the Library sub-folder was not found.  Expected location: " + coreLibDir.getAbsolutePath());
			}
			coreBundlePath = coreLibDir.getAbsolutePath();	

			logNameAndValue("Resolved Provar Core Library location.", coreBundlePath, 2);
			return provarLibPath;
		} else {
			File provarLibFile = new File(provarLibPath);

			// A relative library path is resolved against provarHome, not the working directory;
			// e.g. lib2 with home /opt/p gives /opt/p/lib2, which must exist.
			if (!provarLibFile.isAbsolute()) {
				provarLibFile = new File(provarHome, provarLibFile.getPath());
				if (!provarLibFile.exists()) {
					throw new BuildException("The Provar Library Path doesn't exist under the Provar Install location.  Expected location: " + provarLibFile.getAbsolutePath());
				}
				coreBundlePath = provarLibFile.getAbsolutePath();	
			} else {
				if (!provarLibFile.exists()) {
					throw new BuildException("The Provar Library Path doesn't exist.  Expected location: " + provarLibFile.getAbsolutePath());
				}
				coreBundlePath = provarLibFile.getAbsolutePath();
			}

			logNameAndValue("Resolved Provar Core Library location.", coreBundlePath, 2);
		}

		// Only the explicit-path branch reaches here, so it alone returns the resolved
		// coreBundlePath.
		return coreBundlePath;
	}

	/**
	 * Check verions of Ant and Ant Dx runner jars
	 */
	protected void compareProvarAntJarVersion() {
		String actualReleaseVersion;
		try {
			// Uses coreBundlePath and this task's class loader, so resolveProvarJarPaths must have
			// run first; the returned release version is shown in the heading below.
			actualReleaseVersion = TestRunnerSupport.compareAntDxRunnerWithProvarLibraries(coreBundlePath,
					this.getClass().getClassLoader(),
					"Provar ant jars version mismatches with libraries, please copy latest ant jars in <ANT_HOME>/lib.");
		} catch (ProvarVersionCreationFailedException ex) {
			// A version failure becomes a BuildException and stops the build, unlike the Java
			// check, which only warns.
			throw new BuildException(MessageSupport.getExceptionClassesAndMessages(ex), ex);
		}

		logHeading("Ant Execution started with Provar Version " + actualReleaseVersion);
	}

	/**
	 * Check version of Java
	 */
	protected void compareJavaVersion() {
		// The running JVM is matched against the 1.8 spec; any other version logs a warning and
		// the task carries on.
		if (!JavaEnvUtils.isJavaVersion(JAVA_MAJOR_VERSION)) {
			String javaVersion = System.getProperty("java.version");
			if (javaVersion == null) {
				javaVersion = "Unknown";
			}
			log("Java Version Mismatch, Please use java version " + JAVA_MAJOR_VERSION + ", current java version: " + javaVersion, Project.MSG_WARN);
		}
	}	

	/**
	 * Obtain the Provar license and validate it.
	 */
	protected void validateLicense(String licensePath) {
		//
		// Look for a license
		List<LicenseSupport.ILicenseDetails> licenseList = LicenseSupport.getLicenses(true, true, this.userHome, this.provarHome, licensePath);
		// An empty result only warns and the run goes on under a temporary grant.
		if (CollectionSupport.isNullOrEmpty(licenseList)) {
			log("No licenses are found.  License path: " + licensePath + ", resolved license path: " + 
					LicenseSupport.getLicensesFolder(this.userHome, null, licensePath), Project.MSG_WARN);
			log("Temporary license granted. Please contact Provar Customer Success to resolve this issue permanently", Project.MSG_WARN);
		}

		// Dereferences testProject, so loadTestProject must have run before this method.
		this.testProject.setLicensePath(licensePath);

		// Licenses are tried in list order; the first one that activates, where needed, and
		// validates ends the loop, so later licenses are never touched.
		for (int index=0; index < licenseList.size(); index++) {
			//
			// Read the license
			LicenseSupport.ILicenseDetails licenseDetails = licenseList.get(index);

			logNameAndValue("Found Provar license.", licenseDetails.getFile().getAbsolutePath(), 2);

			//
			// Check and validate license
			try {
				// A license without an activated key is activated first; activation errors land in
				// the same catch as validation errors.
				if (licenseDetails.getActivatedKey() == null) {
					log("Activating license ...", 2);
					LicenseSupport.activateLicense(licenseDetails);
					logNameAndValue("Provar license activated successfully.", licenseDetails.getFile().getAbsolutePath(), 2);
				}
				LicenseSupport.validateLicense(licenseDetails, true, true);
				logNameAndValue("Provar license validated successfully.", licenseDetails.getFile().getAbsolutePath(), 2);

				//
				// License was validated, so no job left to do
				break;
			} catch (Exception ex) {
				// A failure on any license but the last moves on to the next; only a failure on
				// the last one prints the trace and warns, and even then no exception leaves the
				// method.
				if (index != licenseList.size()-1) {
					logNameAndValue("License validation failed.", licenseDetails.getFile().getAbsolutePath(), 2);
					log("Checking for another license.", 2);
				} else {
					ex.printStackTrace();
					log("No valid license found.", Project.MSG_WARN);
					log("Temporary license granted. Please contact Provar Customer Success to resolve this issue permanently", Project.MSG_WARN);
				}
			}
		}
	}

	/**
	 * Get the ANT message level, optionally adjusted
	 */
	protected int getMsgLevel(Level level, int adj) {
		int msgLevel;
		// Maps java.util.logging levels to Ant priorities, where a lower Ant number is more
		// severe, from MSG_ERR 0 up to MSG_DEBUG 4; a null level counts as info.
		if (level == null) {
			msgLevel = Project.MSG_INFO;
		} else if (level.intValue() <= Level.FINER.intValue()) {
			msgLevel = Project.MSG_DEBUG;
		} else if (level.intValue() <= Level.FINE.intValue()) {
			msgLevel = Project.MSG_VERBOSE;
		} else if (level.intValue() <= Level.INFO.intValue()) {
			msgLevel = Project.MSG_INFO;
		} else if (level.intValue() <= Level.WARNING.intValue()) {
			msgLevel = Project.MSG_WARN;
		} else {
			msgLevel = Project.MSG_ERR;
		}

		//
		// Adjust the msgLevel
		if (adj != 0) {
			msgLevel += adj;
			msgLevel = Math.max(msgLevel, Project.MSG_ERR);
			msgLevel = Math.min(msgLevel, Project.MSG_DEBUG);
		}

		return msgLevel;
	}

	/**
	 * Loads SMTP Configuration
	 * 
	 * @return True if the SMTP properties are available.
	 */
	protected boolean loadSmtpConfig() {
		boolean smtpPropertiesAvailable = false;
		//
		// Get SMTP Config details
		//
		try {
			// Any exception while loading is logged at warn level and reported as false, so a
			// broken mail configuration never fails the build.
			smtpConfig = SmtpSupport.getSmtpConfig(true, this.userHome, this.provarHome, this.smtpPath);	
			// A null config also yields false; otherwise doPropertiesExist decides.
			if(smtpConfig != null) {
				smtpPropertiesAvailable = smtpConfig.doPropertiesExist(); 
			}		
		} catch (Exception e) {
			logNameAndValue("Failed to load SMTP config.", MessageSupport.getExceptionClassesAndMessages(e), 1);
		}
		return smtpPropertiesAvailable;
	}

	/**
	 * Send the Results as an email
	 */
	protected void sendEmailIfRequired(boolean testCycleMode) {
		// Only the presence of a nested email element is checked here; its sendEmail flag is
		// checked inside sendEmail.
		if (!CollectionSupport.isNullOrEmpty(this.emailPropertiesList)) {
			//
			// Load SMTP Config
			//
			if (loadSmtpConfig()) {
				sendEmail(testCycleMode);				
			} else {
				logNameAndValue("Send Email", "No proper SMTP properties found to send an email", 1);
			}
		} else {
			logNameAndValue("Send an email after execution.", "False", 2);
		}
	}

	/**
	 * Send the Results as an email
	 */
	protected void sendEmail(boolean testCycleMode) {
		//
		// Get the email/attachment config
		//
		EmailProperties emailProps = CollectionSupport.first(this.emailPropertiesList);
		// Only the first configured email and attachment elements are used; any further nested
		// elements are ignored.
		AttachmentProperties attachmentProps = CollectionSupport.first(this.attachmentPropertiesList);
		// Size in kilobytes of the attachment being considered, reused for the PDF and then the
		// zip.
		double fileSize = 0.0;
		
		// Only an explicit TRUE sends mail; null or FALSE returns before any session is created.
		if (emailProps == null || !Boolean.TRUE.equals(emailProps.sendEmail)) {
			logNameAndValue("Send an email after execution.", "False", 2);
			return;
		} else {
			logNameAndValue("Send an email after execution.", emailProps.sendEmail.toString(), 2);
		}

		Session session=null;
		Message message =null;
		Transport smtpTransport =null;
		//
		// Create mail session and set from
		//
		session = SmtpSupport.createSmtpSession(this.smtpConfig);
		message = new MimeMessage(session);
		// Everything from here to the send sits in one try, so any failure, including a malformed
		// address or port, is logged at info level and the build goes on without mail.
		try {
			//
			// Get the properties
			//
			message.setFrom(new InternetAddress(this.smtpConfig.getUserName()));

			//
			// Primary recipients - required
			//
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(emailProps.getPrimaryRecipients())); 

			//
			// CC recipients - optional
			//
			if (!StringUtils.isEmpty(emailProps.getCcRecipients())) {
				message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(emailProps.getCcRecipients()));
			}

			//
			// BCC recipients - optional
			//
			if (!StringUtils.isEmpty(emailProps.getBccRecipients())) {
				message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(emailProps.getBccRecipients()));
			}

			//
			// Optional sub
			//
			if(testCycleMode) {
				//Cycle report
				message.setSubject(StringUtils.isEmpty(emailProps.getEmailSubject())?TEST_CYCLE_EMAIL_SUBJECT:emailProps.getEmailSubject());
			} else {
				//Run report
				message.setSubject(StringUtils.isEmpty(emailProps.getEmailSubject())?TEST_RUN_EMAIL_SUBJECT:emailProps.getEmailSubject());
			}

			//
			// Create the email body
			//
			Multipart multipart = new MimeMultipart();  
			// The body text is built alongside the attachments so that attachment failures can add
			// their own lines before the text part is added at the end.
			StringBuilder txtContent=new StringBuilder();
			txtContent.append("Hi,\n\n");
			txtContent.append("Provar ANT execution task has completed successfully.\n\n");

			//
			// Add run details
			//
			txtContent.append("Run Details:\n");
			txtContent.append("-----------------\n");
			// getCanonicalPath can throw IOException, which the outer catch turns into a logged
			// send failure.
			txtContent.append("\tProject Path:  " + (new File(this.projectPath)).getCanonicalPath() + "\n");
			// Times are epoch milliseconds turned into Date objects and printed in the JVM's
			// default time zone.
			txtContent.append("\tStart Time:     " + new Date(rootExecutionItem.getStartedUtc()).toString() + "\n");
			txtContent.append("\tEnd Time:      " + new Date(rootExecutionItem.getEndedUtc()).toString() + "\n\n");

			//
			// Add result details
			//
			txtContent.append("Result Summary:\n");
			txtContent.append("-------------------------\n");
			txtContent.append("\tPassed:  " + rootExecutionItem.getSuccessfulCount() + "\n");
			txtContent.append("\tFailed:  " + rootExecutionItem.getFailureCount() + "\n");
			txtContent.append("\tSkipped: " + rootExecutionItem.getSkippedCount() + "\n\n");

			//
			// Create and attach the chart
			//
			try {
				BodyPart messageAttachmentBodyPart = null;
				// In run mode the chart file in resultsDirectory is attached when present and its
				// size counts against the budget; in cycle mode a pie chart is drawn in memory
				// from the pass, fail and skip counts and its size is not counted.
				if ((!testCycleMode) && new File(resultsDirectory.toString() + File.separator + "testrun_chart_600x250.png").isFile()) {
					// length()/1024 is long division before widening, so sizes are whole kilobytes
					// rounded down: 5000 bytes counts as 4 KB.
					attachmentSize = (new File(resultsDirectory.toString() + File.separator + "testrun_chart_600x250.png").length()/1024);
					messageAttachmentBodyPart = new MimeBodyPart();
					DataSource source = new FileDataSource(resultsDirectory.toString() + File.separator + "testrun_chart_600x250.png"); 
					messageAttachmentBodyPart.setDataHandler(new DataHandler(source));
					messageAttachmentBodyPart.setFileName("testrun_chart_600x250.png");
					multipart.addBodyPart(messageAttachmentBodyPart);
				} else if(testCycleMode) {
					//Creating chart for cycle report
					messageAttachmentBodyPart = new MimeBodyPart();
					byte[] runSummaryChartBytes;
					runSummaryChartBytes = ChartSupport.createPieChart(600, 250, 
							new String[] {"Passed", "Failed", "Skipped"}, 
							new Color[] {Color.green, Color.red, Color.yellow},
							new int[] {rootExecutionItem.getSuccessfulCount(), rootExecutionItem.getFailureCount(), rootExecutionItem.getSkippedCount()});
					DataSource source = new ByteArrayDataSource(runSummaryChartBytes, "image/png");
					messageAttachmentBodyPart.setDataHandler(new DataHandler(source));
					messageAttachmentBodyPart.setFileName("testrun_chart_600x250.png");
					multipart.addBodyPart(messageAttachmentBodyPart);
				} 
			} catch (Exception e) {
				// A chart failure is noted in the mail body and the log but does not stop the
				// mail.
				txtContent.append("Failed to attach Test Run Chart.");
				logNameAndValue("Failed to attach Test Run Chart.", MessageSupport.getExceptionClassesAndMessages(e), 1);
			}

			//
			// Create and attach the PDF if requested
			//
			logNameAndValue("Attach PDF execution report.", emailProps.getAttachExecutionReport().toString(), 2);
			// The same condition under which exportPdf creates the report: the first email element
			// asks for it and an attachment element exists.
			if (emailProps.getSendEmail() && emailProps.getAttachExecutionReport()  && attachmentProps!=null) {
				try {
					fileSize = (executionPdfReport.length()/1024);
					// Both the current total and the total with this file are checked against
					// 25600 KB. Example: chart 40 KB plus PDF 25000 KB gives 25040, under the
					// limit, so the PDF goes in; a 1000 KB zip would then make 26040 and is left
					// out, reported as 26040/1024 ≈ 25.4MB.
					if (attachmentSize < maxAttachmentSize && (attachmentSize+fileSize) < maxAttachmentSize) {
						attachmentSize += fileSize;
						BodyPart messagePdfAttachmentBodyPart = new MimeBodyPart();
						DataSource pdfSource = new FileDataSource(executionPdfReport);
						messagePdfAttachmentBodyPart.setDataHandler(new DataHandler(pdfSource));
						if(testCycleMode) {
							messagePdfAttachmentBodyPart.setFileName("Test_Cycle_report.pdf");
						} else {
							messagePdfAttachmentBodyPart.setFileName("Test_Run_report.pdf");
						}
						multipart.addBodyPart(messagePdfAttachmentBodyPart);
					} else {
						// Over the budget, the mail body points to the report's path instead and
						// shows the would-be total in MB.
						txtContent.append("Failed to attach PDF report: maximum size (25MB) exceeded: "+((attachmentSize+fileSize)/1024)+"MB.  See the full report at: " + executionPdfReport.getCanonicalPath() + ".\n");
						logNameAndValue("Failed to attach PDF report.", "Maximum size (25MB) exceeded: "+((attachmentSize+fileSize)/1024)+"MB.  See the full report at: " + executionPdfReport.getCanonicalPath(), 1);
					}
				} catch (Exception e) {
					txtContent.append("Failed to attach PDF report.\n");
					logNameAndValue("Failed to attach PDF report.", MessageSupport.getExceptionClassesAndMessages(e), 1);
				}	
			} 
			//
			// Create and attach the HTML zip if requested
			//
			if(!testCycleMode) {
				logNameAndValue("Attach zipped HTML report.", emailProps.getAttachZip().toString(), 2);
				if (emailProps.getSendEmail() && emailProps.getAttachZip()) {
					try {
						// Relies on createZip having set outputZipFile; a null path throws inside
						// this try and is reported as a failed attachment.
						fileSize = (new File(this.outputZipFile).length()/1024);
						if (attachmentSize < maxAttachmentSize && (attachmentSize+fileSize) < maxAttachmentSize) {
							attachmentSize += fileSize;
							BodyPart messageZipAttachmentBodyPart = new MimeBodyPart();
							DataSource zipSource = new FileDataSource(this.outputZipFile);
							messageZipAttachmentBodyPart.setDataHandler(new DataHandler(zipSource));
							messageZipAttachmentBodyPart.setFileName("Ant_Results_Zip.zip");
							multipart.addBodyPart(messageZipAttachmentBodyPart);
						} else {
							txtContent.append("Failed to attach Zipped HTML report: maximum size (25MB) exceeded: "+((attachmentSize+fileSize)/1024)+"MB.  See the full report at: " + new File(this.outputZipFile).getCanonicalPath() + ".\n");
							logNameAndValue("Failed to attach Zipped HTML report.", "Maximum size (25MB) exceeded: "+((attachmentSize+fileSize)/1024)+"MB.  See the full report at: " + new File(this.outputZipFile).getCanonicalPath(), 1);
						}
					} catch (Exception e) {
						txtContent.append("Failed to attach Zipped HTML report.\n");
						logNameAndValue("Failed to attach zipped HTML report.", MessageSupport.getExceptionClassesAndMessages(e), 1);
					}
				} 
			}
			//
			// Add location of full report
			//
			if(!testCycleMode) {
				txtContent.append("See the complete report at: " + resultsDirectory.getCanonicalPath()+ File.separator + "Index.html\n");
			}

			//
			// Add the text part
			//
			BodyPart messageTextBodyPart = new MimeBodyPart();
			// The text part is added after the attachments, so it comes last in the multipart.
			messageTextBodyPart.setText(txtContent.toString());
			multipart.addBodyPart(messageTextBodyPart);

			//
			// Send the mail
			//
			message.setContent(multipart);
			// Connects with explicit host, port, user and password; a non-numeric port makes
			// Integer.parseInt throw, which ends up in the outer catch.
			smtpTransport = session.getTransport("smtp");
			smtpTransport.connect(this.smtpConfig.getSmtpHost(), 
					Integer.parseInt(this.smtpConfig.getSmtpPort()), 
					this.smtpConfig.getUserName(), this.smtpConfig.getPassword());
			// saveChanges updates the message headers to match the content before sending.
			message.saveChanges();

			// Makes this task's class loader the thread context loader, so mail and activation
			// lookups that go through the context loader see the same classes as this task.
			Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
			smtpTransport.sendMessage(message, message.getAllRecipients());  

			logNameAndValue("Email sent successfully.", "", 2);
		} catch (Exception e) {
			logNameAndValue("Failed to send email.", MessageSupport.getExceptionClassesAndMessages(e), 2);
		} finally {
			// The transport is closed whether or not the send worked; a close failure is only
			// logged.
			if (smtpTransport != null) {
				try {
					smtpTransport.close();
				} catch (Exception e) {
					logNameAndValue("Failed to close SMTP transport.", MessageSupport.getExceptionClassesAndMessages(e), 2);
				}
			}
		}
	}

	/**
	 * Export to PDF if requested
	 */
	protected void exportPdf() {
		AttachmentProperties attachmentProps = CollectionSupport.first(this.attachmentPropertiesList);
		EmailProperties emailProps = CollectionSupport.first(this.emailPropertiesList);
		//
		// Create the PDF report if requested
		//
		if (emailProps == null || !emailProps.attachExecutionReport || attachmentProps==null) {
			logNameAndValue("Create PDF execution report.", "False", 2);
			return;
		}

		// Deprecated attributes that were set are only warned about; their values never reach the
		// report options.
		ArrayList<String> deprecatedAttList = getDeprecatedAttributeList(attachmentProps);

		if(!(CollectionSupport.isNullOrEmpty(deprecatedAttList))) {
			log("WARNING: The attributes "
					+ deprecatedAttList + " has been deprecated. Please update the ANT build file.");
		}
		logNameAndValue("Create PDF execution report.", emailProps.attachExecutionReport.toString(), 2);

		// Create reporting options from configuration
		boolean includeAllFailuresInSummary = Boolean.TRUE.equals(attachmentProps.includeAllFailuresInSummary);
		boolean includeBdd = Boolean.TRUE.equals(attachmentProps.includeBdd);
		boolean includeTestCaseShowSummary = Boolean.TRUE.equals(attachmentProps.includeTestCaseShowSummary);
		boolean includeScreenshotThumbnail = Boolean.TRUE.equals(attachmentProps.includeScreenshotThumbnail);
		boolean includeBasicLogs = Boolean.TRUE.equals(attachmentProps.includeBasicLogs);
		boolean includeDetailLogs = Boolean.TRUE.equals(attachmentProps.includeDetailLogs);
		boolean includeTestStepTime = Boolean.TRUE.equals(attachmentProps.includeTestStepTime);
		boolean includeFullScreenShot = Boolean.TRUE.equals(attachmentProps.includeFullScreenShot);
		boolean includeNoScreenshot = Boolean.TRUE.equals(attachmentProps.includeNoScreenshot);
		boolean includeDiagnosticTrace = Boolean.TRUE.equals(attachmentProps.includeDiagnosticTrace);
		boolean includeTestCasePathHierarchy = Boolean.TRUE.equals(attachmentProps.includeTestCasePathHierarchy);

		// The file name is fixed, so each call writes the same PDF path; sendEmail chooses the
		// attachment name by mode.
		executionPdfReport = new File(this.resultsDirectory, "Test_Run_Report.pdf");
		try {
			createPdfReportForReportingOptions(includeAllFailuresInSummary, includeBdd, includeTestCaseShowSummary, includeScreenshotThumbnail,
					includeBasicLogs, includeDetailLogs, includeTestStepTime, includeFullScreenShot, includeNoScreenshot, includeDiagnosticTrace, includeTestCasePathHierarchy);
		} catch (Exception e) {
			logNameAndValue("Failed to create PDF report.", "", 2);
			e.printStackTrace();
		}
	}

	/**
	 * Builds the option objects in the positional order the exporter constructors take and writes
	 * the PDF to executionPdfReport, which must already be set.
	 */
	private void createPdfReportForReportingOptions(boolean includeAllFailuresInSummary, boolean includeBdd, boolean includeTestCaseShowSummary, boolean includeScreenshotThumbnail,
			boolean includeBasicLogs, boolean includeDetailLogs, boolean includeTestStepTime, boolean includeFullScreenShot, boolean includeNoScreenshot, boolean includeDiagnosticTrace,
			boolean includeTestCasePathHierarchy) throws Exception {
		// Creates an empty file first when none exists, so a file is present at the path before
		// the export.
		if (!executionPdfReport.exists()) {
			executionPdfReport.createNewFile();
		}

		// Argument order matters: the flags are passed positionally, and two of the slots are
		// fixed literals rather than configured values.
		TestCaseReportingOptions testCaseReportingOptions = new TestCaseReportingOptions(true, includeAllFailuresInSummary,
				includeDiagnosticTrace, includeTestCaseShowSummary, includeScreenshotThumbnail, includeNoScreenshot, 
				includeBasicLogs,includeDetailLogs, false, includeTestStepTime, includeTestCasePathHierarchy, includeFullScreenShot, includeBdd);

		// Tag types come from the loaded project, so loadTestProject must have run.
		TagReportingOptions slaReportingOptions = new TagReportingOptions(false, testProject.getTagTypes());

		PdfExporter pdfExporter = new PdfExporter();

		// Artifacts are read from artifactsDirectory, so createArtifactsDirectory must have run
		// first.
		pdfExporter.exportExecutionItem(testProject.getRuntimeConfiguration(), executionPdfReport.getAbsolutePath(), rootExecutionItem, this.artifactsDirectory.toString(), testCaseReportingOptions, slaReportingOptions, false, "pdf",
				null, null, 0);
		logNameAndValue("PDF report created successfully.", executionPdfReport.getCanonicalPath(), 2);
	}

	/**
	 * Create zip attachment of the HTML results if requested
	 */
	protected void createZip() {
		EmailProperties emailProps = CollectionSupport.first(this.emailPropertiesList);
		// Only the first email element's attachZip decides; without it no archive is made and
		// outputZipFile stays unset.
		if(emailProps==null || !emailProps.attachZip) {
			logNameAndValue("Create zipped HTML report.", "False", 2);
			return;
		} 

		logNameAndValue("Create zipped HTML report.", emailProps.attachZip.toString(), 2);

		// One copy buffer, reused for every file.
		byte[] buffer = new byte[1024];

		FileOutputStream fos=null  ;
		ZipOutputStream zos=null ;
		try{ 	
			// The list is built before the archive file is opened, so the new Ant_Results_Zip.zip
			// is not among the entries; fileList is appended to, not cleared.
			generateFileList(this.resultsDirectory);
			// The archive lives inside resultsDirectory itself, beside the files it packs.
			this.outputZipFile = this.resultsDirectory.getAbsolutePath()+File.separator+"Ant_Results_Zip.zip";
			fos = new FileOutputStream(this.outputZipFile);
			zos = new ZipOutputStream(fos);
			//
			//Adding each file within directory to zip
			//
			for(String file: this.fileList){                
				// Entry names are the relative paths from generateFileList, so the archive mirrors
				// the folder layout under resultsDirectory.
				ZipEntry ze= new ZipEntry(file);
				zos.putNextEntry(ze);
				FileInputStream in = new FileInputStream(this.resultsDirectory.getAbsolutePath()+File.separator+file);
				int len;
				while ((len = in.read(buffer)) > 0) {
					zos.write(buffer, 0, len);
				}
				in.close();
			}
			// Ends the last entry; putNextEntry already closed each earlier one.
			zos.closeEntry();
			//
			//Zip created
			//
			logNameAndValue("Zipped report created successfully", new File(outputZipFile).getCanonicalPath(), 2);
		} catch(IOException ex){
			logNameAndValue("Failed to create zipped report.", "", 2);
			// Logs the exception at info level; the build continues without an archive.
			log(ex, 2);
		}
		finally{
			//fos, zos close
			try{
				// zos is closed before fos: closing zos writes the archive's central directory and
				// also closes fos, so the second close repeats a finished close.
				if(zos!=null){
					zos.close();
				}
			}catch (IOException e){
				logNameAndValue("Failed to create close zipped report stream.", "", 2);
			}
			try{
				if(fos!=null){
					fos.close();  
				}
			}catch (IOException e){
				logNameAndValue("Failed to create close report stream.", "", 2);
			}
		}
	}

	/**
	 * Walks node depth-first and appends each file's path relative to resultsDirectory to
	 * fileList; folders add nothing themselves. Example: with results /r, the file /r/a/b.html is
	 * listed as a/b.html.
	 */
	public void generateFileList(File node){
		//add file only
		if(node.isFile()){
			// Cuts off the results folder's absolute path plus one separator character, so node
			// must lie under resultsDirectory.
			this.fileList.add(node.getAbsoluteFile().toString().substring(this.resultsDirectory.getAbsolutePath().length()+1, node.getAbsolutePath().length()));
		}

		if(node.isDirectory()){
			String[] subNote = node.list();
			for(String filename : subNote){
				generateFileList(new File(node, filename));
			}
		}
	}

	/**
	 * Get the jar containing a resource.
	 */
	protected String getJarForResource(URL resourceUrl) {
		// Expects a jar URL holding '!'; without one indexOf gives -1 and substring throws.
		String jarPath = resourceUrl.toExternalForm();
		jarPath = jarPath.substring(0, jarPath.indexOf('!'));
		// Index 11 holds ':' only when a drive letter follows the slash. Example:
		// jar:file:/C:/lib/x.jar!/a.class becomes C:/lib/x.jar, while jar:file:/opt/x.jar!/a.class
		// becomes /opt/x.jar, keeping its leading slash.
		if (jarPath.startsWith("jar:file:/")) {
			if (jarPath.length() > 11 && jarPath.charAt(11) == ':') {
				jarPath = jarPath.substring("jar:file:/".length());
			} else {
				jarPath = jarPath.substring("jar:file:".length());
			}
		}

		// Decodes URL escapes such as %20 into spaces with the platform default encoding; a plus
		// sign also becomes a space.
		return URLDecoder.decode(jarPath);
	}

	/**
	 * Load the test project from disk using the configuration provided.
	 */
	protected void loadTestProject() throws BuildException {
		// The path may name the project folder or the .testproject file itself.
		if (StringUtils.isEmpty(this.projectPath)) {
			throw new BuildException("The Test Project is required.  Please supply the location of the folder containing the .testproject file in the projectPath attribute.");
		}

		String projectFilePath = this.projectPath;
		// Example: C:\proj becomes C:\proj/.testproject and proj/ becomes proj/.testproject; a
		// path already ending in .testproject is used as is.
		if (!projectFilePath.endsWith(".testproject")) {
			if (!projectFilePath.endsWith("\\") && !projectFilePath.endsWith("/")) {
				projectFilePath += '/';
			}
			projectFilePath += ".testproject";
		}

		File projectFile = new File(projectFilePath);
		if (!projectFile.exists()) {
			throw new BuildException("Failed to locate .testproject file.  Expected location: " + projectFile.getAbsolutePath());
		}

		// The loaded file is kept in testProjectFile so saveTestProject writes back to the same
		// place.
		this.testProject = PortableSupport.loadPortable(projectFile, TestProject.class, "testProject");
		this.testProjectFile = projectFile;

		if (this.testProject == null) {
			throw new BuildException("Failed to load test project.  Location: " + projectFile.getAbsolutePath());
		}
		try {
			logNameAndValue("Loaded test project configuration.", projectFile.getCanonicalPath(), 2);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Relative paths inside the project resolve against its folder; the canonical form is
		// preferred and the absolute form used if canonicalisation fails.
		try {
			this.testProject.setRelativePathRoot(projectFile.getParentFile().getCanonicalPath());
		} catch (IOException e) {
			logNameAndValue("Setting absolute path rather than canocical path : ", projectFile.getParentFile().getAbsolutePath(), 1);
			this.testProject.setRelativePathRoot(projectFile.getParentFile().getAbsolutePath());
		}

		// Needs resolveProvarJarPaths to have run, or the project receives a null library path.
		this.testProject.setCoreBundlePath(this.coreBundlePath);

		// Only an explicit cache path is applied; setProjectCachePath has already created the
		// folder and made the path absolute.
		if (this.projectCachePath != null) {
			try {
				this.testProject.setTestProjectCachePath(this.projectCachePath);
			} catch (IOException e) {
				throw new BuildException("Failed to set the projectCachePath.  projectCachePath: " + this.projectCachePath + ", cause: " + e.getMessage());
			}
		}

		// A null environment name leaves the choice to the project; the log line below shows
		// <default> for null or empty.
		this.testProject.setSelectedTestEnvironmentName(this.testEnvironment);
		this.testProject.setTestPlanEnvironments(this.testEnvironments);

		// testCycleFolder was set together with testCyclePath by its setter.
		if (this.testCyclePath != null) {
			this.testProject.setTestCycleFolderPath(this.testCycleFolder.getAbsolutePath());
		}

		// Browser settings are skipped when the task type is null or is the cycle report task, so
		// those tasks need no browser attributes.
		if(this.getTaskType()!= null && 
				!"Test-Cycle-Report".equals(this.getTaskType())) {
			setBrowserConfigurations();
		}

		logNameAndValue("Test Environment.", StringSupport.firstNotNullOrEmpty(this.testProject.getSelectedTestEnvironmentName(), "<default>"), 2);
	}

	/**
	 * Copies the browser attributes into the project and fills gaps with fallbacks; a missing
	 * provider name or device name with no fallback fails the build.
	 */
	private void setBrowserConfigurations() {
		// The browser type is copied even when null.
		this.testProject.setSelectedWebBrowserType(this.webBrowserType);
		if(this.webBrowserConfiguration != null) {
			testProject.setSelectedBrowserConfigurationName(this.webBrowserConfiguration);
		}

		// Without a provider name the first provider of type SeleniumLocal is used, and the build
		// fails if there is none.
		if (this.webBrowserProviderName != null) {
			this.testProject.setSelectedBrowserProviderName(this.webBrowserProviderName);
		} else {
			String selLocalBPName = getSeleniumLocalBrowserProviderName();
			if (StringUtils.isEmpty(selLocalBPName)) {
				throw new BuildException("Failed to set Browser Provider Name from ANT File");
			}
			this.testProject.setSelectedBrowserProviderName(getSeleniumLocalBrowserProviderName());
		}

		// Without a device name the configuration name stands in for it; if that is empty too the
		// build fails.
		if (this.webBrowserDeviceName != null) {
			this.testProject.setSelectedBrowserProviderDeviceName(this.webBrowserDeviceName);
		} else {
			if (StringUtils.isEmpty(this.webBrowserConfiguration)) {
				throw new BuildException("Failed to set Browser Provider Device Name from ANT File");
			} else {
				this.testProject.setSelectedBrowserProviderDeviceName(this.webBrowserConfiguration);
			}
		}

		logNameAndValue("Web Browser Configuration.", testProject.getSelectedBrowserConfigurationName() == null ? "<default>" : testProject.getSelectedBrowserConfigurationName(), 2);
		// Unset values are logged as a pair of quotes.
		logNameAndValue("Web Browser.", testProject.getSelectedWebBrowserType() == null ? "\"\"" : testProject.getSelectedWebBrowserType().name(), 2);
		logNameAndValue("Browser Provider.", testProject.getSelectedBrowserProviderName() == null ? "\"\"" : testProject.getSelectedBrowserProviderName(), 2);
		logNameAndValue("Browser Provider Device.", testProject.getSelectedBrowserProviderDeviceName() == null ? "\"\""
				: testProject.getSelectedBrowserProviderDeviceName(), 2);
	}

	/**
	 * Gets Browser Provider driver type Selenium Local
	 * 
	 * @return null if no driver type found
	 */
	private String getSeleniumLocalBrowserProviderName() {
		// Returns the name of the first provider, in project order, whose type name matches; null
		// when there is no project or no match.
		if (this.testProject != null) {
			for (IBrowserProvider browserProvider : this.testProject.getBrowserProviders())
				if ("SeleniumLocal".equals(browserProvider.getBrowserProviderTypeName())) {
					return browserProvider.getName();
				}
		}
		return null;
	}

	/**
	 * Create the artifacts folder used for storing artifacts from the test run (screenshots, logs and HTML).
	 */
	protected void createArtifactsDirectory() {
		try {
			// mkdirs returns false when the folder already exists, so an Artifacts folder left
			// from an earlier run fails the build here.
			this.artifactsDirectory = new File(this.resultsDirectory, "Artifacts");
			if (!this.artifactsDirectory.mkdirs()) {
				throw new BuildException("Failed to create artifacts directory.  artifactsDirectory: " + this.artifactsDirectory.getCanonicalPath());
			}

			logNameAndValue("Created artifacts directory.", this.artifactsDirectory.getCanonicalPath(), 2);
		} catch (BuildException ex) {
			// Rethrown as is so its message is not wrapped a second time by the general catch
			// below.
			throw ex;
		} catch (Exception ex) {
			throw new BuildException("Error creating artifacts directory.  artifactsDirectory: " + this.artifactsDirectory.getAbsolutePath() + ", Message: " + MessageSupport.getExceptionClassesAndMessages(ex), ex);
		}
	}

	public void setProjectPath(String projectPath) {
		this.projectPath = projectPath;
	}

	/**
	 * Stores a blank value as null but checks the value as given as a folder, so Ant fails the
	 * build as soon as the attribute names anything but an existing directory.
	 */
	public void setTestCyclePath(String testCyclePath) {
		this.testCyclePath = StringSupport.nullIfEmpty(testCyclePath);

		this.testCycleFolder = new File(testCyclePath);

		if (!(this.testCycleFolder.exists() && testCycleFolder.isDirectory())) {
			throw new BuildException("The Test Cycle Path must exist and be a directory.  Value: " + testCyclePath);
		}
	}

	/**
	 * Collects, depth-first, each folder under inDirectory that directly holds at least one .class
	 * file, each added once; a missing path or a plain file adds nothing.
	 */
	protected void findPackagePaths(File inDirectory, List<String> packagePaths) {
		if (!inDirectory.exists() || inDirectory.isFile()) {
			return;
		}

		// added keeps a folder with many class files from being listed more than once, while
		// recursion into its sub-folders continues.
		boolean added = false;
		for (File file : inDirectory.listFiles()) {
			if (file.isFile()) {
				if (!added && file.getName().endsWith(".class")) {
					packagePaths.add(inDirectory.getAbsolutePath());
					added = true;
				}
			} else {
				findPackagePaths(file, packagePaths);
			}
		}
	}

	/**
	 * Collects the absolute path of every .jar file at any depth; order follows listFiles, which
	 * is not sorted.
	 */
	protected void findJarPaths(File inDirectory, List<String> jarPaths) {
		if (!inDirectory.exists() || inDirectory.isFile()) {
			return;
		}

		for (File file : inDirectory.listFiles()) {
			if (file.isFile()) {
				if (file.getName().endsWith(".jar")) {
					jarPaths.add(file.getAbsolutePath());
				}
			} else {
				findJarPaths(file, jarPaths);
			}
		}
	}

	public String getUserHome() {
		return this.userHome;
	}

	public void setUserHome(String userHome) {
		this.userHome = userHome;
	}

	public String getProvarHome() {
		return this.provarHome;
	}

	public void setProvarHome(String provarHome) {
		this.provarHome = provarHome;
	}

	/**
	 * Legacy alias for the Provar installation location.
	 */
	public String getEclipseHome() {
		return this.provarHome;
	}

	/**
	 * Legacy alias for the Provar installation location.
	 */
	public void setEclipseHome(String eclipseHome) {
		// Writes the same field as setProvarHome, so whichever attribute Ant applies last wins.
		log("WARNING: The eclipseHome attribute is deprecated and will be removed in a future Provar release.  Please use provarInstall instead.", Project.MSG_WARN);
		this.provarHome = eclipseHome;
	}

	public String getProjectCachePath() {
		return this.projectCachePath;
	}

	/**
	 * Creates the folder straight away if missing and stores the absolute path, so a relative
	 * value resolves against the JVM working directory at the moment Ant sets it.
	 */
	public void setProjectCachePath(String projectCachePath) {
		File file = new File(projectCachePath);
		if (!file.exists()) {
			try {
				file.mkdirs();
			} catch (Exception ex) {
				throw new BuildException("Failed to create Project Cache folder.  Location: " + projectCachePath + ", cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
			}
		}

		this.projectCachePath = file.getAbsolutePath();
	}

	public String getProvarLibPath() {
		return this.provarLibPath;
	}

	public void setProvarLibPath(String provarLibPath) {
		this.provarLibPath = provarLibPath;
	}

	public String getTestEnvironment() {
		return this.testEnvironment;
	}

	public void setTestEnvironment(String testEnvironment) {
		this.testEnvironment = testEnvironment;
	}

	public String getTestOutputLevel() {
		return this.testOutputLevel.getName();
	}

	/**
	 * The string is mapped through LoggingSupport rather than Level.parse, so accepted names come
	 * from that mapping.
	 */
	public void setTestOutputLevel(String testOutputLevel) {
		this.testOutputLevel = LoggingSupport.TestOutLoggingLevel.getTestOutLoggingLevelForGivenLevel(testOutputLevel).getLoggingLevel();
	}

	/**
	 * Return the webBrowser setting.
	 */
	public String getWebBrowser() {
		return this.webBrowserType == null ? null : this.webBrowserType.name();
	}

	/**
	 * Set the Web Browser to use for UI Testing.
	 */
	public void setWebBrowser(String webBrowserTypeString) {
		// An empty value clears the choice and leaves it to the project.
		if (StringUtils.isEmpty(webBrowserTypeString)) {
			this.webBrowserType = null;
			return;
		}

		try {
			// valueOf needs the exact, case-sensitive constant name; otherwise the build fails
			// with the list of accepted names.
			this.webBrowserType = WebBrowserType.valueOf(webBrowserTypeString);
		} catch (IllegalArgumentException iaEx) {
			throw new BuildException("Unsupported webBrowser.  Value: " + webBrowserTypeString + ", supported: " + CollectionSupport.toString(WebBrowserType.getEffectiveValues(), ",", null));
		}
	}

	/**
	 * Return the webBrowserProviderName setting.
	 */
	public String getWebBrowserProviderName() {
		return this.webBrowserProviderName;
	}

	/**
	 * Sets the Web Browser Provider to use for UI Testing.
	 */
	public void setWebBrowserProviderName(String webBrowserProviderName) {
		this.webBrowserProviderName = webBrowserProviderName;
	}

	/**
	 * Return the webBrowserDeviceName setting.
	 */
	public String getWebBrowserDeviceName() {
		return this.webBrowserDeviceName;
	}

	/**
	 * Sets the webBrowserDeviceName setting.
	 */
	public void setWebBrowserDeviceName(String webBrowserDeviceName) {
		this.webBrowserDeviceName = webBrowserDeviceName;
	}

	public String getSmtpPath() {
		return this.smtpPath;
	}

	public void setSmtpPath(String smtpPath) {
		this.smtpPath = smtpPath;
	}

	/**
	 * Parse a String into a Level object and throw a BuildException if an unsupported Level.
	 */
	protected Level parseLevel(String levelString, String descr) {
		try {
			// Level.parse also accepts numeric strings, e.g. 800 yields INFO.
			return Level.parse(levelString);
		} catch (IllegalArgumentException iaEx) {
			throw new BuildException("Unsupported " + descr + " Level.  Value: " + levelString + ", supported: SEVERE, WARNING, INFO, FINE, FINER, FINEST");
		}
	}

	/**
	 * Log name, value on a single line.
	 */
	protected void logNameAndValue(String message, String location, int msgLevel) {
		// Pads the label to 40 columns before the value. Example: a 28-character label gets 12
		// spaces; a label of 40 or more characters gets none and the value follows directly.
		message += SPACES.substring(0, Math.max(0, 40 - message.length())) + location;
		// msgLevel is an Ant priority; this class passes 1 for warnings and 2 for info.
		log(message, msgLevel);
	}

	/**
	 * Still read by setBrowserConfigurations, both as the configuration name and as the device
	 * name fallback.
	 */
	@Deprecated
	public void setWebBrowserConfiguration(String webBrowserConfiguration) {
		this.webBrowserConfiguration=webBrowserConfiguration;
	}

	/**
	 * Ant calls this for each nested email element and then sets attributes on the returned
	 * object; repeated elements are all kept, but only the first is read.
	 */
	public EmailProperties createEmailProperties() {
		EmailProperties result = new EmailProperties();
		this.emailPropertiesList.add(result);
		return result;
	}

	/**
	 * Same pattern for attachment elements; exportPdf and sendEmail read only the first one.
	 */
	public AttachmentProperties createAttachmentProperties() {
		AttachmentProperties result = new AttachmentProperties();
		this.attachmentPropertiesList.add(result);
		return result;
	}

	/**
	 * A nested planFeature element: switches a test plan feature on or off for the run.
	 */
	public PlanFeature createPlanFeature() {
		// Each nested element appends one entry, in build-file order.
		PlanFeature result = new PlanFeature();
		this.planFeature.add(result);
		return result;
	}

	/**
	 * A nested testEnvironments element: the secrets password of a test environment used by the
	 * test plans.
	 */
	public TestEnvironments createTestEnvironments() {
		// The whole list is handed to the project by loadTestProject, so these elements must be
		// created before it runs.
		TestEnvironments result = new TestEnvironments();
		this.testEnvironments.add(result);
		return result;
	}

	/**
	 * Boolean fields stay null for absent attributes; sendEmail treats only TRUE as a request to
	 * send.
	 */
	public class EmailProperties {
		private Boolean sendEmail;
		private Boolean attachExecutionReport;
		private Boolean attachZip;
		private String emailSubject;
		/**
		 * Comma-separated addresses parsed by InternetAddress.parse for the To header.
		 */
		private String primaryRecipients;
		private String ccRecipients;
		private String bccRecipients;

		public Boolean getSendEmail() {
			return this.sendEmail;
		}

		public void setSendEmail(Boolean sendEmail) {
			this.sendEmail = sendEmail;
		}

		public Boolean getAttachExecutionReport() {
			return this.attachExecutionReport;
		}

		public void setAttachExecutionReport(Boolean attachExecutionReport) {
			this.attachExecutionReport = attachExecutionReport;
		}

		public Boolean getAttachZip() {
			return this.attachZip;
		}

		public void setAttachZip(Boolean attachZip) {
			this.attachZip = attachZip;
		}

		public String getPrimaryRecipients() {
			return this.primaryRecipients;
		}

		public void setPrimaryRecipients(String primaryRecipients) {
			this.primaryRecipients = primaryRecipients;
		}

		public String getCcRecipients() {
			return this.ccRecipients;
		}

		public void setCcRecipients(String ccRecipients) {
			this.ccRecipients = ccRecipients;
		}

		public String getBccRecipients() {
			return this.bccRecipients;
		}

		public void setBccRecipients(String bccRecipients) {
			this.bccRecipients = bccRecipients;
		}

		public String getEmailSubject() {
			return this.emailSubject;
		}

		public void setEmailSubject(String emailSubject) {
			this.emailSubject = emailSubject;
		}
	}

	/**
	 * Each current flag maps to one PDF option in exportPdf, where null counts as false.
	 */
	public class AttachmentProperties {
		private Boolean includeAllFailuresInSummary;
		private Boolean includeBdd;
		private Boolean includeTestCaseShowSummary; 
		private Boolean includeScreenshotThumbnail;
		private Boolean includeBasicLogs;
		private Boolean includeDetailLogs;
		private Boolean includeTestStepTime;
		private Boolean includeFullScreenShot;
		private Boolean includeNoScreenshot;
		private Boolean includeDiagnosticTrace;
		private Boolean includeTestCasePathHierarchy;

		/**
		 * Kept so old build files still load; exportPdf lists these as deprecated when set and
		 * otherwise ignores them.
		 */
		@Deprecated
		private Boolean includeOnlyFailures;
		@Deprecated
		private Boolean includeSkipped;
		@Deprecated
		private Boolean includeWarningMessages;

		public Boolean getIncludeBdd() {
			return this.includeBdd;
		}
		public void setIncludeBdd(Boolean includeBdd) {
			this.includeBdd = includeBdd;
		}

		public Boolean getIncludeTestCasePathHierarchy() {
			return this.includeTestCasePathHierarchy;
		}
		public void setIncludeTestCasePathHierarchy(Boolean includeTestCasePathHierarchy) {
			this.includeTestCasePathHierarchy = includeTestCasePathHierarchy;
		}

		public Boolean getIncludeDiagnosticTrace() {
			return this.includeDiagnosticTrace;
		}

		public Boolean getIncludeScreenshotThumbnail() {
			return this.includeScreenshotThumbnail;
		}

		public void setIncludeScreenshotThumbnail(Boolean includeScreenshotThumbnail) {
			this.includeScreenshotThumbnail = includeScreenshotThumbnail;
		}

		public void setIncludeDiagnosticTrace(Boolean includeDiagnosticTrace) {
			this.includeDiagnosticTrace = includeDiagnosticTrace;
		}

		public Boolean getIncludeNoScreenshot() {
			return this.includeNoScreenshot;
		}

		public void setIncludeNoScreenshot(Boolean includeNoScreenshot) {
			this.includeNoScreenshot = includeNoScreenshot;
		}

		public Boolean getIncludeAllFailuresInSummary() {
			return this.includeAllFailuresInSummary;
		}

		public void setIncludeAllFailuresInSummary(Boolean includeAllFailuresInSummary) {
			this.includeAllFailuresInSummary = includeAllFailuresInSummary;
		}

		public Boolean getIncludeTestCaseShowSummary() {
			return this.includeTestCaseShowSummary;
		}

		public void setIncludeTestCaseShowSummary(Boolean includeTestCaseShowSummary) {
			this.includeTestCaseShowSummary = includeTestCaseShowSummary;
		}

		public Boolean getIncludeBasicLogs() {
			return this.includeBasicLogs;
		}

		public void setIncludeBasicLogs(Boolean includeBasicLogs) {
			this.includeBasicLogs = includeBasicLogs;
		}

		public Boolean getIncludeDetailLogs() {
			return this.includeDetailLogs;
		}

		public void setIncludeDetailLogs(Boolean includeDetailLogs) {
			this.includeDetailLogs = includeDetailLogs;
		}

		public Boolean getIncludeTestStepTime() {
			return this.includeTestStepTime;
		}

		public void setIncludeTestStepTime(Boolean includeTestStepTime) {
			this.includeTestStepTime = includeTestStepTime;
		}

		public Boolean getIncludeFullScreenShot() {
			return this.includeFullScreenShot;
		}

		public void setIncludeFullScreenShot(Boolean includeFullScreenShot) {
			this.includeFullScreenShot = includeFullScreenShot;
		}

		/**
		 * Old attribute names that write the same fields as the current ones, so when both are
		 * given the one Ant sets last wins.
		 */
		@Deprecated
		public Boolean getIncludeScreenshots()  {
			return this.includeScreenshotThumbnail;
		}

		@Deprecated
		public void setIncludeScreenshots(Boolean includeScreenshotThumbnail)  {
			this.includeScreenshotThumbnail = includeScreenshotThumbnail;
		}

		@Deprecated
		public Boolean getIncludeOnlyBdd()  {
			return this.includeBdd;
		}

		@Deprecated
		public void setIncludeOnlyBdd(Boolean includeBdd)  {
			this.includeBdd = includeBdd;
		}

		@Deprecated
		public Boolean getIncludeTestStepPathHierarchy()  {
			return this.includeTestCasePathHierarchy;
		}

		@Deprecated
		public void setIncludeTestStepPathHierarchy(Boolean includeTestStepPathHierarchy)  {
			this.includeTestCasePathHierarchy = includeTestStepPathHierarchy;
		}

		@Deprecated
		public Boolean getIncludeTestCaseDescription()  {
			return this.includeTestCaseShowSummary;
		}

		@Deprecated
		public void setIncludeTestCaseDescription(Boolean includeTestCaseShowSummary)  {
			this.includeTestCaseShowSummary = includeTestCaseShowSummary;
		}

		@Deprecated
		public Boolean getIncludeInfoMessages()  {
			return this.includeBasicLogs;
		}

		@Deprecated
		public void setIncludeInfoMessages(Boolean includeBasicLogs)  {
			this.includeBasicLogs = includeBasicLogs;
		}

		@Deprecated
		public Boolean getIncludeDebugMessages()  {
			return this.includeDetailLogs;
		}

		@Deprecated
		public void setIncludeDebugMessages(Boolean includeDetailLogs)  {
			this.includeDetailLogs = includeDetailLogs;
		}

		@Deprecated
		public Boolean getIncludeOnlyFailures()  {
			return this.includeOnlyFailures;
		}

		@Deprecated
		public void setIncludeOnlyFailures(Boolean includeOnlyFailures)  {
			this.includeOnlyFailures = includeOnlyFailures;
		}

		@Deprecated
		public Boolean getIncludeSkipped()  {
			return this.includeSkipped;
		}

		@Deprecated
		public void setIncludeSkipped(Boolean includeSkipped)  {
			this.includeSkipped = includeSkipped;
		}

		@Deprecated
		public Boolean getIncludeWarningMessages()  {
			return this.includeWarningMessages;
		}

		@Deprecated
		public void setIncludeWarningMessages(Boolean includeWarningMessages)  {
			this.includeWarningMessages = includeWarningMessages;
		}
	}

	/**
	 * Writes the in-memory project back to the file it was loaded from; it does nothing before
	 * loadTestProject and only logs on failure.
	 */
	public void saveTestProject() {
		//
		// Re-save the project
		//
		try {
			if (this.testProject != null && this.testProjectFile != null) {
				PortableSupport.savePortable(this.testProjectFile, this.testProject, "testProject");
			}
		} catch (Exception e) {
			log("Error saving Test Project");
		}
	}

	/**
	 * Called from the static initialiser, so these process-wide security and proxy settings are in
	 * place before any task method runs.
	 */
	private static void initRequiredJvmParameters() {
		SSLUtilities.setTlsDisabledAlgosManuallyInJavaSecurity();
		ProxySupport.setHttpsAuthProxyTunnelingParams();
	}

	/**
	 * Copies the remote browser service's user name and access key from Ant properties into JVM
	 * system properties, skipping empty values; system properties are process-wide, so later tasks
	 * in the same JVM see them too.
	 */
	protected void setBrowserStackProperties() {
		String browserStackUserName = getProject().getProperty("provar.browserstack.username");
		String browserStackAccessKey = getProject().getProperty("provar.browserstack.accesskey");
		if (!StringUtils.isEmpty(browserStackUserName)) {
			System.setProperty("provar.browserstack.username", browserStackUserName);
		}
		if (!StringUtils.isEmpty(browserStackAccessKey)) {
			System.setProperty("provar.browserstack.accesskey", browserStackAccessKey);
		}
	}

	protected void loadBrowserStackVariablesForLocalTesting() {
		// Unlike the credentials above, an empty identifier is still copied; only a missing
		// property is skipped.
		String browserStackLocalIdentifier = getProject().getProperty("provar.browserstack.localidentifier");
		if (browserStackLocalIdentifier != null) {
			System.setProperty("provar.browserstack.localidentifier",
					browserStackLocalIdentifier);
		}
	}

	/**
	 * Get the deprecate attribute list
	 */
	private ArrayList<String> getDeprecatedAttributeList(AttachmentProperties attachmentProps) {
		// Reports names by presence, not value, so an explicit FALSE still counts as set; two
		// fields are reported under names that differ from the field names.
		ArrayList<String> deprecatedAttList = new ArrayList<String>();

		if(attachmentProps.includeOnlyFailures != null) {
			deprecatedAttList.add("includeOnlyFailures");
		}

		if(attachmentProps.includeSkipped != null) {
			deprecatedAttList.add("includeSkippedTestSteps");
		}

		if(attachmentProps.includeWarningMessages != null) {
			deprecatedAttList.add("includeTestCaseWarningMessages");
		}

		return deprecatedAttList;
	}
}
