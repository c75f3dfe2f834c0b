/*
 * Runs the runtests target through runTests, which builds an install folder and project copy and
 * passes the results path, a fresh cycle folder and the fail.build flag to Ant. When a GreenMail
 * server is given, runTests also writes an SMTP properties file pointing at it on loopback and
 * registers the matching user. The first test checks log lines, report files and two mails; the
 * second expects exit status 1 because one test fails and fail.build is true.
 */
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the README's Ant file (target runtests) on the small test project in a child JVM, as users
 * run it, with the install folder and a mail server on loopback.
 */
public class RunnerTaskRunTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void withNoValidLicenceTheRunGoesOnWritesTheResultsAndMailsThem() throws Exception {
        // dynamicPort has GreenMail pick a free port, which runTests then reads back into the SMTP
        // file.
        GreenMail mailServer = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] { ServerSetupTest.SMTP }));
        mailServer.start();
        try {
            File results = new File(folder.getRoot(), "results");
            StringBuilder log = new StringBuilder();
            int status = runTests(log, mailServer, results, "-Dfail.build=false");
            // The messages are read after the child JVM has ended, so every mail of the run has
            // already arrived.
            MimeMessage[] mails = mailServer.getReceivedMessages();

            assertEquals(log.toString(), 0, status);
            assertTrue(log.toString(), log.toString().contains("No licenses are found."));
            assertTrue(log.toString(), log.toString().contains("Temporary license granted."));
            assertTrue(log.toString(), log.toString().contains("Test Run completed.                     Successful: 3, Skipped: 0, Failed: 1"));
            // The custom API of a plain test case gets the browser that the task selects.
            assertTrue(log.toString(), log.toString().contains("Selected browser: Desktop/Full Screen/Chrome"));
            // Each listed report page and artifact must exist as a file under the results folder.
            for (String page : new String[] { "Index.html", "Navigator.html", "Overview.html", "testrun_chart_600x250.png", "Ant_Results_Zip.zip",
                    "testproject/tests/Smoke/Passing.testcase.html", "testproject/tests/Smoke/Failing.testcase.html",
                    "testproject/Regression/Passing.testinstance/Passing.testcase.html", "Artifacts/Regression.png" }) {
                assertTrue(page, new File(results, page).isFile());
            }
            assertTrue(new File(results, "Test_Run_Report.pdf").length() > 1000);
            // The plan's PDF feature.
            assertTrue(new File(results, "Artifacts/Regression.pdf").length() > 1000);
            // The plan's e-mail feature, then the task's mail with the report.
            List<String> recipients = new ArrayList<>();
            // Each mail is reduced to its first recipient and subject, so one list holds both
            // checks.
            for (MimeMessage mail : mails) {
                recipients.add(mail.getAllRecipients()[0].toString() + ": " + mail.getSubject());
            }
            assertEquals(log.toString(), 2, mails.length);
            assertTrue(recipients.toString(), recipients.contains("plan@example.org: Regression plan finished"));
            // The second mail is expected to be the task's report mail, matched only by its
            // recipient prefix.
            assertTrue(recipients.toString(), recipients.get(1).startsWith("qa@example.com: "));
        } finally {
            mailServer.stop();
        }
    }

    @Test
    public void theBuildFailsWhenATestFailsAndFailBuildIfFailuresIsSet() throws Exception {
        StringBuilder log = new StringBuilder();
        // With no mail server, smtp.path is passed empty, and only the exit status and log are
        // checked.
        int status = runTests(log, null, new File(folder.getRoot(), "results"), "-Dfail.build=true");

        assertEquals(log.toString(), 1, status);
        assertTrue(log.toString(), log.toString().contains("Failing build due to Test Case failures.  Successful: 3, Skipped: 0, Failed: 1"));
    }

    private int runTests(StringBuilder log, GreenMail mailServer, File results, String failBuild) throws Exception {
        File home = InstallFolder.create(folder.newFolder("provar"));
        File project = InstallFolder.copyTestProject(folder.newFolder("testproject"));
        // The empty string stays when there is no mail server, so -Dsmtp.path= is still passed
        // with no value.
        String smtpPath = "";
        if (mailServer != null) {
            File smtpFile = folder.newFile("smtp.config");
            smtpPath = smtpFile.getAbsolutePath();
            // The SMTP settings file, unencrypted.
            Properties smtp = new Properties();
            smtp.setProperty(SmtpConstants.MAIL_SMTP_USERNAME, "runner@example.org");
            smtp.setProperty(SmtpConstants.MAIL_SMTP_PASSWORD, "pw");
            smtp.setProperty(SmtpConstants.MAIL_SMTP_HOST, "127.0.0.1");
            // The port is the one GreenMail actually bound.
            smtp.setProperty(SmtpConstants.MAIL_SMTP_PORT, Integer.toString(mailServer.getSmtp().getPort()));
            try (FileWriter writer = new FileWriter(smtpFile)) {
                smtp.store(writer, null);
            }
            // Registers the login and password that the SMTP file names, so the run can
            // authenticate.
            mailServer.setUser("runner@example.org", "runner@example.org", "pw");
        }
        // The fail.build flag is passed before runtests, which stays last so that it is the
        // target.
        return InstallFolder.runAnt(log, project, home, Arrays.asList("-Duser.home=" + folder.newFolder("user")),
                "-Dtestproject.results=" + results, "-Dtestcycle.path=" + folder.newFolder("cycle"), "-Dsmtp.path=" + smtpPath, failBuild,
                "runtests");
    }
}
