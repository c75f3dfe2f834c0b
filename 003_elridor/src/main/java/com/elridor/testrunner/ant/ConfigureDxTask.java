/*
 * Ant task that points a test project's Salesforce connections at scratch-org users listed by the
 * sfdx command line. execute runs fixed steps: load the project, make sure the named test
 * environment exists, confirm the admin user is a scratch-org user, check for the ~/.sfdx folder,
 * load the admin's org users into dxUsers, rewrite each "sf" connection's override URL for that
 * environment, then save. Each sfdx call runs as a child process, and Gson parses its JSON output;
 * an I/O failure gives null, which callers turn into a BuildException. Connection URLs are
 * "sf:name=value;..." strings that are split into ordered name-value lists, edited, and joined
 * back.
 */
package com.elridor.testrunner.ant;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.java.NameAndValue;
import com.elridor.core.model.test.api.IConnection;
import com.elridor.core.model.test.api.IConnectionClass;
import com.elridor.core.model.test.api.IConnectionUrl;
import com.elridor.core.model.test.api.ITestEnvironment;
import com.elridor.core.model.test.java.ConnectionUrlImpl;
import com.elridor.core.model.test.java.TestEnvironmentImpl;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.PlatformSupport;
import com.elridor.core.support.java.SecureStorageSupport;
import com.elridor.core.support.java.StringSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class ConfigureDxTask extends AbstractProvarTask {

    /**
     * Username passed to sfdx with -u; it must equal a scratch org username from force:org:list or
     * validateAdminUser fails.
     */
    private String adminUser;
    /**
     * Set by getDxUsersForAdmin and read by updateSfConnEnvOverrideWithDxCreds, so it stays null
     * until that step has run.
     */
    private List<DxUserInfo> dxUsers;
    /**
     * Extra diagnostic logging runs only when the inherited testOutputLevel has exactly this value
     * (Level.FINE); any other level, FINER included, skips it.
     */
    private int debugLogLevel = Level.FINE.intValue();

    /**
     * The step order matters: updateSfConnectionsForReqEnv loops over dxUsers, which only
     * getDxUsersForAdmin sets, and any BuildException stops the task before saveTestProject, so
     * nothing is saved.
     */
    @Override
    public void execute() throws BuildException {

        logHeading("Loading Test Project");
        loadTestProject();

        logHeading("Create the environment if not found");
        findOrCreateTestEnvironment();

        logHeading("Validating Admin user");
        validateAdminUser();

        logHeading("Validating If user is authorised");
        validateIfAuthorise();

        logHeading("Find the Dx Users for scratch org");
        getDxUsersForAdmin();

        logHeading("Updating the connection Urls for the required environment");
        updateSfConnectionsForReqEnv();

        logHeading("Saving Test Project");
        saveTestProject();
    }

    /**
     * Adds an environment named getTestEnvironment() only when no existing environment has that
     * exact, case-sensitive name; the found or created environment is not kept, since later steps
     * match overrides by name alone.
     */
    private void findOrCreateTestEnvironment() {

        ITestEnvironment selection = null;

        List<ITestEnvironment> testEnvironments = this.testProject.getTestEnvironments();
        for (ITestEnvironment testEnvironment : CollectionSupport.safeIterable(testEnvironments)) {

            if (testEnvironment.getName().equals(getTestEnvironment())) {

                // Select the matching context
                selection = testEnvironment;
                break;
            }
        }

        if (selection == null) {
            log("Creating a new environment with name: " + this.testEnvironment, Project.MSG_INFO);
            // Create the new environment
            selection = new TestEnvironmentImpl();
            selection.setName(getTestEnvironment());
            this.testProject.addTestEnvironment(selection);
        } else {
            log("Found an existing environment with name: " + this.testEnvironment, Project.MSG_INFO);
        }
    }

    /**
     * Loads the dx users for the admin.
     */
    private void getDxUsersForAdmin() {

        // Null when the sfdx call hit an IOException; Gson also returns null for empty output, and
        // both cases end in the BuildException below.
        ForceUserListsResult forceUserListsResult = getSalesforceDxUsersForAdmin();

        dxUsers = forceUserListsResult == null ? null : forceUserListsResult.getResult();

        if (CollectionSupport.isNullOrEmpty(dxUsers)) {

            throw new BuildException("No users were found for the scratch org.  Scratch Org Admin: " + getAdminUser());
        }

        log("Found Dx users for the admin connection: " + dxUsers.size(), Project.MSG_INFO);
    }

    /**
     * Updates the salesforce connections of the required environment with the dx user credentials.
     */
    public void updateSfConnectionsForReqEnv() {

        // Only connection classes named exactly "sf" are touched; every connection in them gets an
        // override for the current environment, whether or not a dx user matches.
        for (IConnectionClass connectionClass : CollectionSupport.safeIterable(this.testProject.getConnectionClasses())) {

            if (!StringSupport.equals("sf", connectionClass.getName())) {
                continue;
            }

            for (IConnection connection : CollectionSupport.safeIterable(connectionClass.getConnections())) {
                if(this.debugLogLevel == testOutputLevel.intValue()){
                    log("Testing connection : " +connection.getName(),  Project.MSG_DEBUG);
                }
                updateSfConnEnvOverrideWithDxCreds(connection);
            }
        }
    }

    /**
     * updates an individual connection for specified environment.
     */
    public void updateSfConnEnvOverrideWithDxCreds(IConnection connection){

        // A null environment name fetches the default, non-override details, and the "user" value
        // of that URL is the alias matched against the dx users, e.g. "sf:user=qa1;..." selects
        // the dx user whose alias is qa1.
        IConnectionDetails defaultConnectionDetails = this.testProject.getConnectionDetails(connection.getName(), null);
        List<NameAndValue> defaultConnectionUrl = parseSfUrl(defaultConnectionDetails.getUrlString());
        String origConnUserName = getUrlParameter(defaultConnectionUrl, "user");

        IConnectionUrl envOverrideSfConnUrl = null;

        // The first URL whose environment name equals testEnvironment is reused, so running the
        // task again updates the same override and does not add another.
        List<IConnectionUrl> connectionUrlList = connection.getConnectionUrls();
        for (IConnectionUrl connectionUrl : connectionUrlList) {

            if (StringSupport.equals(connectionUrl.getTestEnvironmentName(), this.testEnvironment)) {

                // Select the matching context
                envOverrideSfConnUrl = connectionUrl;
                if(this.debugLogLevel == testOutputLevel.intValue()){
                    log("Matching environment found for connection : " +connection.getName(), Project.MSG_INFO);
                }
                break;
            }
        }

        // A new override starts as a copy of the default URL with its own random secure-storage
        // node id, and the default's secure properties are copied into that node, so the override
        // holds working credentials even if no dx user matches.
        if (envOverrideSfConnUrl == null) {

            if(this.debugLogLevel == testOutputLevel.intValue()){
                log("New environment created for connection : " +connection.getName(), Project.MSG_INFO);
            }
            // Otherwise, create a new one
            envOverrideSfConnUrl = new ConnectionUrlImpl();
            envOverrideSfConnUrl.setUrl(defaultConnectionDetails.getUrlString());
            envOverrideSfConnUrl.setTestEnvironmentName(this.testEnvironment);
            envOverrideSfConnUrl.setSecureStorageNodeId(UUID.randomUUID().toString());
            Map<String, String> secureProperties = new HashMap<>();
            if (!CollectionSupport.isNullOrEmpty(defaultConnectionDetails.getSecureProperties()))
                secureProperties.putAll(defaultConnectionDetails.getSecureProperties());
            SecureStorageSupport.setSecureProperties(this.testProject, "ConnectionUrls",
                    envOverrideSfConnUrl.getSecureStorageNodeId(), secureProperties);
            connection.addConnectionUrl(envOverrideSfConnUrl);
        }

        boolean dxUserFound = false;

        // Only the first dx user whose alias equals the original user value is applied; the loop
        // breaks after it.
        for (DxUserInfo dxUserInfo : dxUsers) {
            if( this.debugLogLevel == testOutputLevel.intValue()){
                log("Testing dxuser : " +dxUserInfo + " ; to match connection : " +connection.getName(), Project.MSG_INFO);
            }
           if (StringSupport.equals(origConnUserName, dxUserInfo.getAlias())) {

               log("Found Alias and updating the connection Url for connection: " + connection.getName(), Project.MSG_INFO);
               dxUserFound = true;

                // Password and login URLs come from a second sfdx call, force:user:display, keyed
                // by the dx username; that user must already have a generated password or the task
                // fails.
                ForceUserDisplayResult displayUserResult = getForceUserDisplayResult(dxUserInfo.getUsername());

                DxUserInfo dxUserCompleteInfo = displayUserResult == null ? null : displayUserResult.getResult();

                if (dxUserCompleteInfo == null) {

                    throw new BuildException("No details were found for the user: " + dxUserInfo.getUsername());
                }

                if (StringUtils.isEmpty(dxUserCompleteInfo.getPassword())) {

                    throw new BuildException("Please generate a password for the user: " + dxUserInfo.getUsername());
                }

                // The override URL is rebuilt from its current value, keeping existing pairs in
                // place and appending new ones, e.g. "sf:user=qa1;securityToken=x" becomes
                // "sf:user=<dx
                // username>;environment=OTHER;password={password};apiLoginUrl=<instance>;userLoginUrl=<login>".
                // The token disappears because a null value is skipped by formatSfUrl.
                Map<String, String> updatedSecureProperties = new HashMap<>();
                List<NameAndValue> updatedEnvOverrideUrl = parseSfUrl(envOverrideSfConnUrl.getUrl());
                setUrlParameter(updatedEnvOverrideUrl, "environment", "OTHER");
                setUrlParameter(updatedEnvOverrideUrl, "user", dxUserCompleteInfo.getUsername());
                // The URL keeps only the literal {password} placeholder; the real password goes
                // into secure storage two lines below.
                setUrlParameter(updatedEnvOverrideUrl, "password", "{password}");
                updatedSecureProperties.put("password", dxUserCompleteInfo.getPassword());
                setUrlParameter(updatedEnvOverrideUrl, "apiLoginUrl", dxUserCompleteInfo.getInstanceUrl());
                setUrlParameter(updatedEnvOverrideUrl, "userLoginUrl", dxUserCompleteInfo.getLoginUrl());
                setUrlParameter(updatedEnvOverrideUrl, "securityToken", null);
                // An empty token is stored to match the URL, which no longer carries one.
                updatedSecureProperties.put("securityToken", "");
                String updatedEnvOverrideUrlString = formatSfUrl(updatedEnvOverrideUrl);
                envOverrideSfConnUrl.setUrl(updatedEnvOverrideUrlString);
                if(this.debugLogLevel == testOutputLevel.intValue()){
                    log("UpdatedUrlForConnection for connection: " + updatedEnvOverrideUrlString, Project.MSG_INFO);
                }
                // Written under the override's own node id, so the {password} placeholder in its
                // URL pairs with this stored value.
                SecureStorageSupport.setSecureProperties(this.testProject, "ConnectionUrls",
                        envOverrideSfConnUrl.getSecureStorageNodeId(), updatedSecureProperties);
                break;
            }
        }

        // A connection with no matching alias keeps its override as it was, whether just copied
        // from the default or left from an earlier run; only a warning is logged and the task goes
        // on.
        if(!dxUserFound){
            log("No Dx user with alias found for connection: " +connection.getName(),  Project.MSG_WARN);
        }
    }

    /**
     * Runs "sfdx force:user:list --json -u <adminUser>", through "cmd.exe /c" on Windows, and
     * parses the output into ForceUserListsResult; returns null if the command could not be run or
     * read.
     */
    private ForceUserListsResult getSalesforceDxUsersForAdmin() {
        Gson gson = new GsonBuilder().create();
        ForceUserListsResult forceUserListsResult = null;
        String[] commands = PlatformSupport.isWindows() ? new String[] { "cmd.exe", "/c", "sfdx", "force:user:list", "--json", "-u", getAdminUser() }
                : new String[] { "sfdx", "force:user:list", "--json", "-u", getAdminUser() };
        BufferedReader input = null;

        try {
            if (this.debugLogLevel == testOutputLevel.intValue()) {
                // The joined command string is built only for the debug log and is never executed.
                String command = null;
                for (String s : commands) {
                    command = StringUtils.isEmpty(command) ? s : command + " " + s;
                }
                log("Getting info of the scratch org user.");
                log("SFDX Command: " + command, Project.MSG_INFO);
            }
            forceUserListsResult = gson.fromJson(getCommandData(input, commands), ForceUserListsResult.class);

        } catch (IOException ioException) {

            log("Unable to get the SalesforceDx users", Project.MSG_ERR);

        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e1) {
                log("Unable to close the I/O stream", Project.MSG_ERR);
            }
        }
        return forceUserListsResult;
    }

    /**
     * Passes only when the org list reports a scratch org whose username equals adminUser; a
     * failed call, a null result or a missing scratchOrgs list all end in the same BuildException.
     */
    private void validateAdminUser() {

        boolean userFound = false;

        ForceOrgResult forceOrgResult = getForceOrglistResult();

        List<ScratchOrgListResult> scratchOrgListResult = forceOrgResult == null || forceOrgResult.getResult() == null ? null : forceOrgResult.getResult().getScratchOrgs();

        for (ScratchOrgListResult scratchOrg : CollectionSupport.safeIterable(scratchOrgListResult)) {

            if (StringSupport.equals(getAdminUser(), scratchOrg.getUsername())) {
                userFound = true;
                log("Admin user validated");
                break;
            }
        }

        if (!userFound) {
            throw new BuildException("Admin user is not scratch org user");
        }

    }

    /**
     * Counts the presence of a .sfdx folder under the user's home directory as sign that sfdx has
     * been authorised; the admin user's own credentials are not checked here.
     */
    private void validateIfAuthorise() {

        String userHomeDir = System.getProperty("user.home");
        File sfdxFolder = new File(userHomeDir, "/.sfdx");
        if (this.debugLogLevel == testOutputLevel.intValue()) {
            log("Looking for folder: " + sfdxFolder.getAbsolutePath(), Project.MSG_INFO);
        }
        if (sfdxFolder.exists() && sfdxFolder.listFiles().length >= 0) {
            log("Admin user authorised");
        } else {
            throw new BuildException("Admin user is not authorised");
        }
    }

    /**
     * Formats a list of name-value pairs into a SF connection URL.
     */
    private String formatSfUrl(List<NameAndValue> salesforceUrl) {

        // Null or empty input gives null, not a bare "sf:".
        if (CollectionSupport.isNullOrEmpty(salesforceUrl)) {
            return null;
        }

        String url = "sf:";

        for (NameAndValue parameter : salesforceUrl) {

            if (parameter.getValue() == null) {
                continue;
            }

            // A length over the three characters of "sf:" means a pair was already written and
            // needs a ';' first, e.g. [(user,a),(securityToken,null),(environment,OTHER)] gives
            // "sf:user=a;environment=OTHER".
            if (url.length() > 3) {
                url += ';';
            }

            url += parameter.getName() + '=' + parameter.getValue();
        }

        return url;
    }

    /**
     * Sets the value of the named parameter, adding the parameter if it is not present.
     */
    private void setUrlParameter(List<NameAndValue> salesforceUrl, String valueName, String value) {

        // Only the first pair with the name is changed; an unknown name is appended at the end,
        // which fixes its place in formatSfUrl's output.
        for (NameAndValue parameter : salesforceUrl) {
            if (StringSupport.equals(parameter.getName(), valueName)) {

                parameter.setValue(value);
                return;
            }
        }

        NameAndValue newParameter = new NameAndValue(valueName, value);

        salesforceUrl.add(newParameter);
    }

    /**
     * Returns the value of the first pair with that name, or null when none matches, which
     * includes an empty list.
     */
    private String getUrlParameter(List<NameAndValue> salesforceUrl, String valueName) {

        for (NameAndValue parameter : salesforceUrl) {

            if (StringSupport.equals(parameter.getName(), valueName)) {

                return parameter.getValue();
            }
        }
        return null;
    }

    /**
     * Divides a salesforce.com connection string up into name-value pairs.
     */
    private List<NameAndValue> parseSfUrl(String urlString) {

        List<NameAndValue> results = new ArrayList<>();

        // Null or empty input yields an empty, mutable list that setUrlParameter can still append
        // to.
        if (StringUtils.isEmpty(urlString)) {

            return results;
        }

        // Every "sf:" in the string is removed before splitting on ';', e.g.
        // "sf:user=a;password={password}" gives the segments "user=a" and "password={password}".
        String[] urlValues = urlString.replace("sf:", "").split(";");

        for (String urlValue : urlValues) {

            String[] urlProperties = urlValue.split("=", 2);

            NameAndValue result = new NameAndValue(urlProperties[0], urlProperties[1]);

            results.add(result);
        }


        return results;
    }

    /**
     * Same run-and-parse pattern as getSalesforceDxUsersForAdmin, but for force:user:display on
     * one username; returns null on I/O failure.
     */
    private ForceUserDisplayResult getForceUserDisplayResult(String username) {

        Gson gson = new GsonBuilder().create();
        ForceUserDisplayResult forceUserDisplayResult = null;
        String[] commands = PlatformSupport.isWindows() ? new String[] { "cmd.exe", "/c", "sfdx", "force:user:display", "--json", "-u", username }
        : new String[] { "sfdx", "force:user:display", "--json", "-u", username };
        BufferedReader input = null;

        try {
            if (this.debugLogLevel == testOutputLevel.intValue()) {
                String command = null;
                for (String s : commands) {
                    command = StringUtils.isEmpty(command) ? s : command + " " + s;
                }
                log("Displaying information about the user : " + username);
                log("SFDX Command: " + command, Project.MSG_INFO);
            }
            forceUserDisplayResult = gson.fromJson(getCommandData(input, commands), ForceUserDisplayResult.class);

        } catch (IOException ioException) {

            log("Unable to get ForceUserDisplay result", Project.MSG_ERR);

        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e1) {
                log("Unable to close the I/O stream", Project.MSG_ERR);
            }
        }
        return forceUserDisplayResult;
    }

    /**
     * Runs "sfdx force:org:list --json --all" with no -u, so the list covers every org the CLI
     * reports and not just the admin's; returns null on I/O failure.
     */
    private ForceOrgResult getForceOrglistResult() {

        Gson gson = new GsonBuilder().create();
        ForceOrgResult forceOrgResult = null;
        String[] commands = PlatformSupport.isWindows() ? new String[] { "cmd.exe", "/c", "sfdx", "force:org:list", "--json", "--all" }
        : new String[] { "sfdx", "force:org:list", "--json", "--all" };
        BufferedReader input = null;

        try {
            if (this.debugLogLevel == testOutputLevel.intValue()) {
                String command = null;
                for (String s : commands) {
                    command = StringUtils.isEmpty(command) ? s : command + " " + s;
                }
                log("Listing all orgs that the Salesforce CLI has created or authenticated to.");
                log("SFDX Command: " + command, Project.MSG_INFO);
            }
            forceOrgResult = gson.fromJson(getCommandData(input, commands), ForceOrgResult.class);

        } catch (IOException ioException) {

            log("Unable to get the ForceOrgList", Project.MSG_ERR);

        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e1) {
                log("Unable to close the I/O stream", Project.MSG_ERR);
            }
        }
        return forceOrgResult;
    }

    /**
     * Runs the command to run a sfdx command line function
     *
     * @param commands <br>
     *  Example: sfdx force:project:create --json -n <name>
     */
    private String getCommandData(BufferedReader input, String[] commands) throws IOException {

        // The array form of exec passes each element as its own argument, so a username is one
        // argument however it is spelled.
        Runtime runtime = Runtime.getRuntime();
        Process proc = runtime.exec(commands);

        // Only standard output is read, and the exit code is not checked; lines are joined without
        // separators, which Gson's JSON parsing does not need.
        input = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        String lineString = null;
        StringBuilder data = new StringBuilder();

        while ((lineString = input.readLine()) != null) {
            if (this.debugLogLevel == testOutputLevel.intValue()) {
                // The pattern keeps the "password": " prefix and replaces the string contents up
                // to the closing quote, so "password": "abc" is logged as "password": "****".
                log("SFDX Command Output: " + lineString.replaceAll("(\"password\"\\s*:\\s*\")(?:[^\"\\\\]|\\\\.)*", "$1****"), Project.MSG_INFO);
            }
            data.append(lineString);
        }

        return data.toString();
    }



    public String getAdminUser() {
        return adminUser;
    }

    /**
     * Ant calls this setter for an adminUser attribute given on the task element.
     */
    public void setAdminUser(String adminUser) {
        this.adminUser = adminUser;
    }


}
