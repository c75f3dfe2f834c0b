package com.elridor.testrunner.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elridor.core.connection.support.SmtpConstants;
import com.elridor.testrunner.InstallFolder;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;
import javax.mail.internet.MimeMessage;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RunnerTaskRunTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void withNoValidLicenceTheRunGoesOnWritesTheResultsAndMailsThem() throws Exception {
        GreenMail mailServer = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] { ServerSetupTest.SMTP }));
        mailServer.start();
        mailServer.setUser("runner@example.org", "runner@example.org", "pw");
        // The SMTP settings file, unencrypted.
        Properties smtp = new Properties();
        smtp.setProperty(SmtpConstants.MAIL_SMTP_USERNAME, "runner@example.org");
        smtp.setProperty(SmtpConstants.MAIL_SMTP_PASSWORD, "pw");
        smtp.setProperty(SmtpConstants.MAIL_SMTP_HOST, "localhost");
        smtp.setProperty(SmtpConstants.MAIL_SMTP_PORT, Integer.toString(mailServer.getSmtp().getPort()));
        File smtpFile = folder.newFile("smtp.config");
        try (FileWriter writer = new FileWriter(smtpFile)) {
            smtp.store(writer, null);
        }

        File home = InstallFolder.create(folder.newFolder("provar"));
        File project = InstallFolder.copyTestProject(folder.newFolder("testproject"));
        File results = new File(folder.getRoot(), "results");
        StringBuilder log = new StringBuilder();

        Project antProject = new Project();
        antProject.init();
        antProject.addBuildListener(new DefaultLogger() {
            @Override
            public void messageLogged(BuildEvent event) {
                log.append(event.getMessage()).append('\n');
            }
        });
        RunnerTask task = new RunnerTask();
        task.setProject(antProject);
        task.setTaskType("Run-Test-Case");
        task.setProvarHome(home.getAbsolutePath());
        task.setUserHome(folder.newFolder("user").getAbsolutePath());
        task.setProjectPath(project.getAbsolutePath());
        task.setResultsPath(results.getAbsolutePath());
        task.setTestEnvironment("QA");
        task.setSmtpPath(smtpFile.getAbsolutePath());
        task.setWebBrowser("Chrome");
        task.setWebBrowserProviderName("Desktop");
        task.setWebBrowserDeviceName("Full Screen");
        FileSet tests = new FileSet();
        tests.setDir(new File(project, "tests"));
        task.addFileSet(tests);
        AbstractProvarTask.EmailProperties email = task.createEmailProperties();
        email.setSendEmail(true);
        email.setPrimaryRecipients("qa@example.org");
        email.setAttachExecutionReport(true);
        email.setAttachZip(true);
        task.createAttachmentProperties().setIncludeBasicLogs(true);
        task.execute();
        MimeMessage[] mails = mailServer.getReceivedMessages();
        mailServer.stop();

        assertTrue(log.toString(), log.toString().contains("No licenses are found."));
        assertTrue(log.toString(), log.toString().contains("Temporary license granted."));
        for (String page : new String[] { "Index.html", "Navigator.html", "Overview.html", "testrun_chart_600x250.png", "Test_Run_Report.pdf",
                "Ant_Results_Zip.zip" }) {
            assertTrue(page, new File(results, page).isFile());
        }
        assertTrue(new File(results, "Test_Run_Report.pdf").length() > 1000);
        assertEquals(log.toString(), 1, mails.length);
        assertEquals("qa@example.org", mails[0].getAllRecipients()[0].toString());
    }
}
