/*
 * Talks to Jira and to the Zephyr test-management REST API (ZAPI) for one Jira project, in either
 * a Cloud or a Server variant, chosen by the runtime type of the ZephyrUrl passed in. Public
 * methods build relative URLs and JSON bodies, then hand them to private jira* or zapi* helpers.
 * Those helpers open an authenticated HttpURLConnection, write any body, check the status code and
 * parse the reply with the shared Gson; every failure comes out as a ZephyrConnectionException.
 * The project is fetched once and cached for most calls. Paged issue searches and test-step loads
 * can run as tasks on a small priority-ordered thread pool.
 */
package com.elridor.integration.zephyr;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.elridor.core.model.base.api.IExecutionContext;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.FileSupport;
import com.elridor.core.support.java.HttpSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.support.java.UrlSupport;
import com.elridor.integration.zephyr.model.Configuration;
import com.elridor.integration.zephyr.model.CreatedIssue;
import com.elridor.integration.zephyr.model.Cycle;
import com.elridor.integration.zephyr.model.Execution;
import com.elridor.integration.zephyr.model.ExecutionResponse;
import com.elridor.integration.zephyr.model.Folder;
import com.elridor.integration.zephyr.model.Issue;
import com.elridor.integration.zephyr.model.IssueSearchResponse;
import com.elridor.integration.zephyr.model.IssueType;
import com.elridor.integration.zephyr.model.Project;
import com.elridor.integration.zephyr.model.StepResult;
import com.elridor.integration.zephyr.model.StepResultResponse;
import com.elridor.integration.zephyr.model.StepResultServer;
import com.elridor.integration.zephyr.model.Teststep;
import com.elridor.integration.zephyr.model.Version;
import com.thed.zephyr.cloud.rest.ZFJCloudRestClient;
import com.thed.zephyr.cloud.rest.client.JwtGenerator;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class ZephyrClientImpl {

    /**
     * Prefix of a Server reply that wraps the step array in a root object. zapiGetList and
     * zapiPostReturnList strip this prefix and the reply's last two characters before parsing the
     * remainder as an array.
     */
    private static final String STEP_BEAN_COLLECTION = "{\"stepBeanCollection\":";
    /**
     * Issue type name used in the JQL of getAllTests and to look up the issue type id sent by
     * createIssue and updateIssue.
     */
    public static final String ISSUETYPE_TEST = "Test";

    private IRuntimeConfiguration runtimeConfiguration;
    private ZephyrUrl zephyrUrl;
    /**
     * Filled lazily by getProject and reused afterwards, so a project that is renamed or changed
     * on the Jira side is not reread during this client's life.
     */
    private Project project;

    /**
     * Loads one page of Test issues into a list shared with the other page tasks of the same
     * getAllTests call. run() stores a ZephyrConnectionException instead of throwing it, and
     * waitForCompletion lets the submitting thread block until done is set. Its priority sorts it
     * ahead of queued test-step tasks in the pool's PriorityBlockingQueue.
     */
    private class IssueLoaderTask implements Runnable, IHasExecutionPriority, Comparable<IHasExecutionPriority> {

        private Project project;
        private String issueType;
        private int fromIndex;
        private int batchSize;
        /**
         * Non-null only for the first page, which getAllTests has already fetched; run() then
         * skips the request and just copies its issues.
         */
        private IssueSearchResponse issueSearchResponse;
        private List<Issue> resultList;
        /**
         * Written and read only while holding this task's monitor, so the waiting thread also sees
         * exception and the list additions made before done was set.
         */
        private boolean done;
        /**
         * Read by getAllTests after waitForCompletion returns and rethrown there, because run()
         * cannot throw a checked exception.
         */
        private ZephyrConnectionException exception;

        public IssueLoaderTask(Project forProject, String issueType, int fromIndex, int batchSize,
                IssueSearchResponse issueSearchResponse, List<Issue> resultList) {
            project = forProject;
            this.issueType = issueType;
            this.fromIndex = fromIndex;
            this.batchSize = batchSize;
            this.issueSearchResponse = issueSearchResponse;
            this.resultList = resultList;
        }

        /**
         * Blocks until run() has set done. An interrupt ends the wait and reaches the caller as an
         * InterruptedException.
         */
        public void waitForCompletion() throws InterruptedException {
            // done is tested while holding the same lock that run() uses to set it, so a task that
            // finished before the wait began is not missed. The loop also absorbs spurious
            // wakeups.
            synchronized (this) {
                while (!done) {
                    try {
                        wait();
                    }
                    catch (InterruptedException interruptedException) {
                        throw interruptedException;
                    }
                }
            }
        }

        @Override
        public void run() {
            // A failed fetch returns early with exception set. An empty page adds nothing. In both
            // cases the finally block still marks the task as done.
            try {
                if (issueSearchResponse == null) {
                    try {
                        issueSearchResponse = getIssues(project, issueType, fromIndex, batchSize);
                    }
                    catch (ZephyrConnectionException zephyrConnectionException) {
                        exception = zephyrConnectionException;
                        return;
                    }
                }
                // Covers a search that yields no reply object and a page with no issues; nothing
                // is added and the task simply completes.
                if (issueSearchResponse == null || CollectionSupport.isNullOrEmpty(issueSearchResponse.getIssues())) {
                    return;
                }

                // Several pool threads append to the same ArrayList, so each whole page is added
                // under the list's lock. Pages land in the order their tasks finish, not in page
                // order.
                synchronized (resultList) {
                    for (Issue issue : issueSearchResponse.getIssues()) {
                        resultList.add(issue);
                    }
                }
            }
            finally {
                // Setting done in finally means waitForCompletion returns even if the fetch fails
                // or a runtime exception escapes. Otherwise getAllTests would block forever.
                synchronized (this) {
                    done = true;
                    notifyAll();
                }
            }
        }

        @Override
        public Integer getExecutionPriority() {
            // A lower number comes out of the priority queue first. Page loads (1000) therefore
            // overtake queued test-step loads (Integer.MAX_VALUE) when all four threads are busy.
            return 1000;
        }

        @Override
        public int compareTo(IHasExecutionPriority o) {
            // Ascending natural order on the priority value. This is the order the pool's
            // PriorityBlockingQueue uses to pick the next waiting task.
            return getExecutionPriority().compareTo(o.getExecutionPriority());
        }
    }

    /**
     * Fetches the test steps of one issue, stores them on the issue and reports the outcome to an
     * optional listener. loadTeststeps runs it on the caller's thread; loadTeststepsAsync queues
     * it on the pool at the lowest priority.
     */
    private class TeststepsLoaderTask implements Runnable, IHasExecutionPriority, Comparable<IHasExecutionPriority> {

        private Project project;
        private Issue issue;
        private ITeststepsLoadedListener teststepsLoadedListener;
        private ZephyrConnectionException exception;

        public TeststepsLoaderTask(Project forProject, Issue issue, ITeststepsLoadedListener teststepsLoadedListener) {
            project = forProject;
            this.issue = issue;
            this.teststepsLoadedListener = teststepsLoadedListener;
        }

        @Override
        public void run() {
            try {
                List<Teststep> zephyrTeststeps;
                try {
                    // On success the issue's step list is replaced. On failure the issue keeps
                    // whatever steps it had, and the error is kept in exception.
                    zephyrTeststeps = getTeststeps(project.getId(), issue.getId());
                    issue.setTeststeps(zephyrTeststeps);
                }
                catch (ZephyrConnectionException zephyrConnectionException) {
                    exception = zephyrConnectionException;
                }
                // The listener is called on the thread that ran the task. It gets the issue
                // together with the stored exception, which is null when the load succeeded.
                if (teststepsLoadedListener != null) {
                    teststepsLoadedListener.teststepsLoaded(issue, exception);
                }
            }
            finally {
                synchronized (this) {
                    notifyAll();
                }
            }
        }

        @Override
        public Integer getExecutionPriority() {
            // Integer.MAX_VALUE makes step loads the last choice among queued tasks, behind any
            // waiting issue-page task.
            return Integer.MAX_VALUE;
        }

        @Override
        public int compareTo(IHasExecutionPriority o) {
            return getExecutionPriority().compareTo(o.getExecutionPriority());
        }
    }

    /**
     * Built on the first Cloud ZAPI request by appendZephyrJwtTokenAuth and then reused to sign
     * every later Cloud request.
     */
    private JwtGenerator jwtGenerator = null;

    /**
     * One Gson instance shared by all helpers and by pool threads. Gson instances can be used from
     * several threads at once.
     */
    private Gson gson = new Gson();

    /**
     * The PriorityBlockingQueue is unbounded, so the pool never grows past its four core threads,
     * which end after 1000 ms idle. The queue only orders tasks that wait; while fewer
     * than four threads exist, a task starts at once whatever its priority.
     */
    private ThreadPoolExecutor asyncThreadPool = new ThreadPoolExecutor(4, 10, 1000, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<Runnable>());

    /**
     * Nothing contacts the server here; the first request happens on the first method call that
     * needs one.
     */
    public ZephyrClientImpl(IRuntimeConfiguration runtimeConfiguration, ZephyrUrl zephyrUrl) {
        this.runtimeConfiguration = runtimeConfiguration;
        this.zephyrUrl = zephyrUrl;
        // Lets the idle timeout apply to the core threads too, so the pool can shrink to zero when
        // nothing is loading.
        asyncThreadPool.allowCoreThreadTimeOut(true);
    }

    /**
     * Returns the cached project or fetches it by the configured key. jiraGet gives null on a 404,
     * and that null becomes JIRA_PROJECT_NOT_FOUND carrying the key. Other HTTP or network
     * failures come through jiraGet as their own error codes.
     */
    public Project getProject() throws ZephyrConnectionException {
        if (project != null) {
            return project;
        }
        project = jiraGet("/project/" + zephyrUrl.getProjectKey(), Project.class);
        if (project == null) {
            throw new ZephyrConnectionException(ZephyrErrorCode.JIRA_PROJECT_NOT_FOUND)
                    .property(ZephyrErrorProperty.PROJECT_KEY, zephyrUrl.getProjectKey());
        }
        return project;
    }

    /**
     * Reads the ZAPI general-information endpoint into a Configuration. Any status of 400 or
     * above, including 404, is raised by checkZapiResponse.
     */
    public Configuration getConfig() throws ZephyrConnectionException {
        String relativeUrl = "/config/generalinformation";
        return zapiGet(relativeUrl, Configuration.class);
    }

    /**
     * Asks only for the summary and description fields plus their rendered form. A 404 yields null
     * rather than an exception, through jiraGet.
     */
    public Issue getIssue(String key) throws ZephyrConnectionException {
        String relativeUrl = "/issue/" + key + "?fields=summary,description" + "&expand=renderedFields";
        return jiraGet(relativeUrl, Issue.class);
    }

    /**
     * Counts the Test issues with the first search request, then queues one IssueLoaderTask per
     * page on the pool and waits for each in turn. Progress is reported in equal shares of one
     * million units. maxResults of zero or less means no cap. The returned list holds issues in
     * the order the pages completed.
     */
    public List<Issue> getAllTests(IExecutionContext executionContext, Project forProject, int maxResults,
            int batchSize) throws ZephyrConnectionException {
        // A large fixed total keeps integer division into per-task shares precise enough for
        // progress reporting.
        int totalWork = 1000000;
        executionContext.beginTask("", totalWork);
        try {

            List<Issue> result = new ArrayList<Issue>();

            IssueSearchResponse issueSearchResponse = getIssues(forProject, ISSUETYPE_TEST, 0, batchSize);
            // Example: total 250 with maxResults 0 gives totalCount 250; with maxResults 120 it
            // gives 120.
            int totalCount = Math.min(issueSearchResponse.getTotal(), maxResults <= 0 ? Integer.MAX_VALUE : maxResults);
            // The server may cap the page size below the requested batchSize, so the paging step
            // follows the size it actually used.
            batchSize = issueSearchResponse.getMaxResults();

            List<IssueLoaderTask> loaderTasks = new ArrayList<IssueLoaderTask>();

            // We have read page 1.
            IssueLoaderTask firstLoaderTask = new IssueLoaderTask(forProject, ISSUETYPE_TEST, 0, batchSize,
                    issueSearchResponse, result);
            asyncThreadPool.execute(firstLoaderTask);
            loaderTasks.add(firstLoaderTask);

            // Page 2 onwards as required.
            for (int i = issueSearchResponse.getIssues().length; i < totalCount; i = i + batchSize) {
                IssueLoaderTask loaderThread = new IssueLoaderTask(forProject, ISSUETYPE_TEST, i,
                        Math.min(batchSize, totalCount - i), null,
                        result);
                asyncThreadPool.execute(loaderThread);
                loaderTasks.add(loaderThread);
            }

            // With three tasks each share is 1,000,000 / 3 = 333,333 units. The list always holds
            // at least the first task, so this never divides by zero.
            int workPerTask = totalWork / loaderTasks.size();
            for (IssueLoaderTask loaderTask : loaderTasks) {
                try {
                    // Tasks are awaited in list order. The first failure found is thrown only
                    // after all earlier tasks have finished, and tasks later in the list keep
                    // running on the pool.
                    loaderTask.waitForCompletion();
                }
                catch (InterruptedException interruptedException) {
                    // Restores the interrupt flag cleared by the wait. The interrupt is then
                    // reported through the same exception path as a failed page load.
                    Thread.currentThread().interrupt();
                    loaderTask.exception = new ZephyrConnectionException(ZephyrErrorCode.ZAPI_EXCEPTION)
                            .property(ZephyrErrorProperty.CONTEXT, "Thread was interrupted while awaiting completion.")
                            .property(ZephyrErrorProperty.CAUSE,
                                    MessageSupport.getExceptionClassesAndMessages(interruptedException));
                }
                executionContext.worked(workPerTask);
                // Progress is counted before the failure check, so a failed page still advances
                // the monitor. The finally block then calls done().
                if (loaderTask.exception != null) {
                    throw loaderTask.exception;
                }
            }

            return result;
        }
        finally {
            executionContext.done();
        }
    }

    /**
     * Runs the task on the caller's thread, with no listener, and turns a stored failure back into
     * a thrown exception. getProject may throw before any request is made.
     */
    public void loadTeststeps(Issue forIssue) throws ZephyrConnectionException {
        TeststepsLoaderTask loaderTask = new TeststepsLoaderTask(getProject(), forIssue, null);
        loaderTask.run();
        if (loaderTask.exception != null) {
            throw loaderTask.exception;
        }
    }

    /**
     * Returns as soon as the task is queued. Success or failure reaches only the listener, and
     * only if one is given; getProject is still resolved on the caller's thread first.
     */
    public void loadTeststepsAsync(Issue forIssue, ITeststepsLoadedListener testcasesLoadedListener)
            throws ZephyrConnectionException {
        TeststepsLoaderTask loaderTask = new TeststepsLoaderTask(getProject(), forIssue, testcasesLoadedListener);
        asyncThreadPool.execute(loaderTask);
    }

    /**
     * Returns one page of issues of the given type, sorted by key so that startAt offsets line up
     * across separate requests. A 404 yields null.
     */
    public IssueSearchResponse getIssues(Project forProject, String issueType, int startAt, int maxResults)
            throws ZephyrConnectionException {
        // Example: key ABC and type Test give: project = "ABC" and issueType = "Test" order by
        // key. The key and type are inserted without escaping quotes.
        String jql = "project = \"" + forProject.getKey() + "\"" + " and issueType = \"" + issueType + "\"" + " order by key";
        String jqlEncoded;
        try {
            jqlEncoded = URLEncoder.encode(jql, "UTF-8");
        }
        catch (UnsupportedEncodingException unsupportedEncodingException) {
            runtimeConfiguration.getTestLogger().log(Level.SEVERE,
                    "UnsupportedEncodingException encoding JQL string.  Cause: " + MessageSupport.getExceptionClassesAndMessages(unsupportedEncodingException),
                    unsupportedEncodingException);
            // On this path the JQL goes out unencoded, so its spaces and quotes reach the URL as
            // they are.
            jqlEncoded = jql;
        }
        // Only summary and description are requested, which keeps page replies small.
        String relativeUrl = "/search?jql=" + jqlEncoded + "&fields=summary,description" + "&startAt=" + startAt
                + "&maxResults=" + maxResults;
        return jiraGet(relativeUrl, IssueSearchResponse.class);
    }

    /**
     * A negative projectId means unknown and is replaced by the cached project's id. A 404 yields
     * null; an issue with no steps yields an empty list.
     */
    public List<Teststep> getTeststeps(int projectId, String forIssueId) throws ZephyrConnectionException {
        if (projectId < 0) {
            Project project = getProject();
            projectId = project.getId();
        }
        String teststepsUri = "/teststep/" + forIssueId + "?projectId=" + projectId;
        return zapiGetList(teststepsUri, Teststep.class);
    }

    /**
     * POSTs a new issue of the Test type to Jira in the configured project. The body has the shape
     * {"update":{},"fields":{"summary","project":{"key"},"issuetype":{"id"},"description"?}}. The
     * new id and key are copied back into the given issue.
     */
    public CreatedIssue createIssue(Issue issue) throws ZephyrConnectionException {
        JsonObject projectObject = new JsonObject();
        projectObject.add("key", new JsonPrimitive(zephyrUrl.getProjectKey()));

        JsonObject issueTypeObject = new JsonObject();
        // The id is null when the project lists no issue type named Test. The request is sent
        // anyway, and Jira decides how to answer.
        issueTypeObject.addProperty("id", getTestIssueTypeId());

        JsonObject updateObject = new JsonObject();

        JsonObject fieldsObject = new JsonObject();
        fieldsObject.add("summary", new JsonPrimitive(issue.getFields().getSummary()));
        fieldsObject.add("project", projectObject);
        fieldsObject.add("issuetype", issueTypeObject);
        // The description is added as the JSON element the issue already holds, not as a string,
        // and is left out entirely when null.
        if (issue.getFields().getDescription() != null)
            fieldsObject.add("description", issue.getFields().getDescription());

        JsonObject bodyObject = new JsonObject();
        bodyObject.add("update", updateObject);
        bodyObject.add("fields", fieldsObject);

        // A fresh Gson is used, although the shared instance would give the same output for a
        // JsonObject.
        String payload = new Gson().toJson(bodyObject);

        CreatedIssue createdIssue = jiraPost("/issue", payload, CreatedIssue.class);

        // Copy the created id and key back to the original issue.
        issue.setId(createdIssue.getId());
        issue.setKey(createdIssue.getKey());

        return createdIssue;
    }

    /**
     * Builds the same body as createIssue and PUTs it to the issue's key. Summary, project, type
     * and description are therefore all sent again, and the issue must already have a key.
     */
    public void updateIssue(Issue issue) throws ZephyrConnectionException {
        JsonObject projectObject = new JsonObject();
        projectObject.add("key", new JsonPrimitive(zephyrUrl.getProjectKey()));

        JsonObject issueTypeObject = new JsonObject();
        issueTypeObject.addProperty("id", getTestIssueTypeId());

        JsonObject updateObject = new JsonObject();

        JsonObject fieldsObject = new JsonObject();
        fieldsObject.add("summary", new JsonPrimitive(issue.getFields().getSummary()));
        fieldsObject.add("project", projectObject);
        fieldsObject.add("issuetype", issueTypeObject);
        if (issue.getFields().getDescription() != null)
            fieldsObject.add("description", issue.getFields().getDescription());

        JsonObject bodyObject = new JsonObject();
        bodyObject.add("update", updateObject);
        bodyObject.add("fields", fieldsObject);

        String payload = new Gson().toJson(bodyObject);

        // jiraPut reads no reply body, so nothing from the server is copied back into the issue.
        jiraPut("/issue/" + issue.getKey(), payload);
    }

    /**
     * Serialises the whole Teststep with Gson and returns the server's version of it, which
     * usually carries the new id. The project is resolved through getProject first.
     */
    public Teststep createTeststep(Issue issue, Teststep teststep) throws ZephyrConnectionException {
        Project project = getProject();
        String relativeUrl = "/teststep/" + issue.getId() + "?projectId=" + project.getId();
        Gson gson = new Gson();
        String bodyJson = gson.toJson(teststep);

        return zapiPost(relativeUrl, bodyJson, Teststep.class);
    }

    /**
     * PUTs the full serialised step to the step's own path under the issue. The reply body is not
     * read.
     */
    public void updateTeststep(Issue issue, Teststep teststep) throws ZephyrConnectionException {
        Project project = getProject();
        String relativeUrl = "/teststep/" + issue.getId() + "/" + teststep.getId() + "?projectId=" + project.getId();
        Gson gson = new Gson();
        String bodyJson = gson.toJson(teststep);

        zapiPut(relativeUrl, bodyJson);
    }

    /**
     * Moves a step so that it follows beforeTeststepId, or to the top when that is null. The
     * body's shape depends on the variant, as described in the comments below. The reordered list
     * that comes back is not used.
     */
    public void moveTeststep(Issue issue, Teststep teststep, String beforeTeststepId) throws ZephyrConnectionException {
        Project project = getProject();
        String relativeUrl = "/teststep/" + issue.getId() + "/" + teststep.getId() + "/move?projectId=" + project.getId();
        String bodyJson;
        // For Zephyr Cloud, "after" references a step ID. To move to top/first, send {"position":"First"}
        // For Zephyr Server, "after" references a step path, e.g. {"after":"jira/rest/zephyr/latest/teststep/{issueId}/{stepId}"}. To move to top/first, send {"position":"First"}
        if (isZephyrCloud()) {
            if (beforeTeststepId == null)
                bodyJson = "{\"position\":\"First\"}";
            else
                bodyJson = "{\"after\":\"" + beforeTeststepId + "\"}";
        }
        else {
            if (beforeTeststepId == null)
                bodyJson = "{\"position\":\"First\"}";
            else
                bodyJson = "{\"after\":\"jira/rest/zephyr/latest/teststep/" + issue.getId() + "/" + beforeTeststepId + "\"}";
        }

        // The Server reply may arrive wrapped in stepBeanCollection, so the list-returning POST
        // helper is used to unwrap it.
        zapiPostReturnList(relativeUrl, bodyJson, Teststep.class);
    }

    /**
     * Sends DELETE for one step. A failure status raises an exception and success returns nothing.
     */
    public void deleteTeststep(Issue issue, Teststep teststep) throws ZephyrConnectionException {
        Project project = getProject();
        String relativeUrl = "/teststep/" + issue.getId() + "/" + teststep.getId() + "?projectId=" + project.getId();

        zapiDelete(relativeUrl);
    }

    /**
     * Lists the project's versions straight from Jira. A 404 here becomes JIRA_BAD_REQUEST,
     * because jiraGetList has no not-found case.
     */
    public List<Version> getVersions() throws ZephyrConnectionException {
        return jiraGetList("/project/" + zephyrUrl.getProjectKey() + "/versions", Version.class);
    }

    /**
     * Picks the Cloud or Server lookup. With any other URL type the configuration error is thrown,
     * so the trailing null is never returned.
     */
    public List<Cycle> getCycles(Version forVersion) throws ZephyrConnectionException {
        if (isZephyrCloud())
            return getCyclesFromCloud(forVersion);
        if (isZephyrServer())
            return getCyclesFromServer(forVersion);

        throwUnsupportedZephyrUrlException();
        return null;
    }

    /**
     * The Cloud search endpoint returns a plain array, which zapiGetList parses directly into
     * Cycles.
     */
    private List<Cycle> getCyclesFromCloud(Version forVersion) throws ZephyrConnectionException {
        Project project = getProject();
        String relativeUrl = "/cycles/search?versionId=" + forVersion.getId() + "&projectId=" + project.getId();
        return zapiGetList(relativeUrl, Cycle.class);
    }

    /**
     * The Server reply is an object keyed by cycle id, plus a recordsCount entry. Each other entry
     * becomes a Cycle whose id is set from its key, because the value alone does not carry it. A
     * null reply gives an empty list.
     */
    private List<Cycle> getCyclesFromServer(Version forVersion) throws ZephyrConnectionException {
        Project project = getProject();
        String relativeUrl = "/cycle?projectId=" + project.getId() + "&versionId=" + forVersion.getId() + "&offset=0";
        JsonObject cyclesMap = zapiGet(relativeUrl, JsonObject.class);

        List<Cycle> resultList = new ArrayList<Cycle>();
        if (cyclesMap == null) {
            return resultList;
        }

        for (Map.Entry<String, JsonElement> cycleEntry : cyclesMap.entrySet()) {
            // Example: {"-1":{...},"12":{...},"recordsCount":2} gives two cycles, with ids "-1"
            // and "12".
            if ("recordsCount".contentEquals(cycleEntry.getKey())) {
                continue;
            }
            Cycle cycle = gson.fromJson(cycleEntry.getValue(), Cycle.class);
            cycle.setId(cycleEntry.getKey());
            resultList.add(cycle);
        }

        return resultList;
    }

    /**
     * Creates an execution of an issue in a cycle, optionally inside a folder, with a status id
     * and an optional comment. The reply is read in the shape of whichever variant answered.
     */
    public Execution createExecution(Version version, Cycle cycle, Folder folder, Issue issue, int executionStatus,
            String comment) throws ZephyrConnectionException {
        Project project = getProject();
        String relativeUrl = "/execution";
        JsonObject bodyJson = new JsonObject();
        bodyJson.addProperty("projectId", project.getId());
        bodyJson.addProperty("versionId", version.getId());
        bodyJson.addProperty("cycleId", cycle.getId());
        bodyJson.addProperty("issueId", issue.getId());
        if (folder != null) {
            bodyJson.addProperty("folderId", folder.getId());
        }
        if (comment != null) {
            bodyJson.addProperty("comment", comment);
        }
        JsonObject statusJson = new JsonObject();
        // The status is sent as a nested object, {"status":{"id":n}}, not as a bare number.
        statusJson.addProperty("id", executionStatus);
        bodyJson.add("status", statusJson);
        JsonObject responseJson = zapiPost(relativeUrl, bodyJson.toString(), JsonObject.class);
        // Cloud wraps the execution in an ExecutionResponse. Server returns an object keyed by
        // execution id. Only the first key is used, and it also becomes the execution's id.
        if (isZephyrCloud()) {
            ExecutionResponse executionResponse = gson.fromJson(responseJson, ExecutionResponse.class);
            return executionResponse == null ? null : executionResponse.getExecution();
        }
        else if (isZephyrServer()) {
            // The loop returns on its first entry, so an empty reply object falls through to null.
            for (Iterator<Map.Entry<String, JsonElement>> iterator = responseJson.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, JsonElement> entry = iterator.next();
                Execution result = gson.fromJson(entry.getValue(), Execution.class);
                result.setId(entry.getKey());
                return result;
            }
            return null;
        }
        else {
            throwUnsupportedZephyrUrlException();
            return null;
        }
    }

    /**
     * Cloud PUTs the whole serialised execution. Server PUTs only the status id and the comment to
     * the execute path. The comment is URL-encoded, and a null comment is sent as an empty string.
     */
    public void updateExecution(Execution execution) throws ZephyrConnectionException {
        String relativeUrl;
        String bodyJson;
        if (isZephyrCloud()) {
            relativeUrl = "/execution/" + execution.getId();
            bodyJson = gson.toJson(execution);
        }
        else if (isZephyrServer()) {
            // PUT /rest/zapi/latest/execution/{id}/execute
            relativeUrl = "/execution/" + execution.getId() + "/execute";
            // Example: status 1 with comment "ok" gives {"status": "1","comment": "ok"}. The
            // status id is sent as a JSON string here.
            bodyJson = "{\"status\": \"" + execution.getStatus().getId() + "\"" + ",\"comment\": \""
                    + StringSupport.emptyIfNull(UrlSupport.encodeString(execution.getComment())) + "\"" + "}";
        }
        else {
            throwUnsupportedZephyrUrlException();
            return;
        }

        zapiPut(relativeUrl, bodyJson);
    }

    /**
     * Uploads a file to an execution as a PDF named Report.pdf, whatever the file is called
     * locally. The comment and the project, issue and cycle ids travel only in the Cloud query
     * string; Server gets just the entity id and type.
     */
    public void createAttachment(Execution execution, File attachmentFile, String comment)
            throws ZephyrConnectionException {
        String relativeUrl;
        if (isZephyrCloud()) {
            // The versionId is always sent as -1 here, not taken from the execution.
            relativeUrl = "/attachment?entityId=" + execution.getId() + "&entityName=execution" + "&comment="
                    + StringSupport.emptyIfNull(UrlSupport.encodeString(comment))
                    + "&projectId=" + execution.getProjectId() + "&issueId=" + execution.getIssueId() + "&cycleId="
                    + execution.getCycleId() + "&versionId=-1";
        }
        else if (isZephyrServer()) {
            // POST /rest/zapi/latest/attachment?entityId={id}&entityType=Execution
            relativeUrl = "/attachment?entityId=" + execution.getId() + "&entityType=Execution";
        }
        else {
            throwUnsupportedZephyrUrlException();
            return;
        }

        zapiPostFile(relativeUrl, attachmentFile);
    }

    /**
     * Returns the execution's step results in one common StepResult form. On Server each
     * StepResultServer is converted one by one. Either variant yields null when the reply is null,
     * and on Server also on a 404.
     */
    public List<StepResult> getStepResults(Execution execution) throws ZephyrConnectionException {
        if (isZephyrCloud()) {
            String relativeUrl = "/stepresult/search?executionId=" + execution.getId() + "&issueId=" + execution.getIssueId()
                    + "&isOrdered=true";
            // The Cloud search is asked for ordered results and comes wrapped in a
            // StepResultResponse.
            StepResultResponse response = zapiGet(relativeUrl, StepResultResponse.class);
            return response == null ? null : response.getStepResults();
        }
        else if (isZephyrServer()) {
            String relativeUrl = "/stepResult?executionId=" + execution.getId() + "&expand=true";
            // Server answers 404 with null through zapiGetList, instead of throwing.
            List<StepResultServer> serverStepResults = zapiGetList(relativeUrl, StepResultServer.class);
            if (serverStepResults == null)
                return null;

            // Translate the server StepResultServer objects into the standard StepResult object format.
            // We need to do this as the server format splits the fields we want into several sub-objects.
            List<StepResult> stepResults = new ArrayList<StepResult>();
            for (StepResultServer stepResultServer : serverStepResults) {
                stepResults.add(new StepResult(stepResultServer));
            }
            return stepResults;
        }
        else {
            throwUnsupportedZephyrUrlException();
            return null;
        }
    }

    /**
     * Serialises the result in the matching variant's shape and PUTs it.
     */
    public void updateStepResult(StepResult stepResult) throws ZephyrConnectionException {
        String relativeUrl;
        String bodyJson;
        if (isZephyrCloud()) {
            relativeUrl = "/stepresult/" + stepResult.getId();
            bodyJson = new Gson().toJson(stepResult);
        }
        else {
            // Every URL type other than Cloud is handled as Server here. This method never throws
            // the unsupported-URL error itself, although building the absolute URL still can.
            relativeUrl = "/stepResult/" + stepResult.getId();
            StepResultServer stepResultServer = new StepResultServer(stepResult);
            bodyJson = new Gson().toJson(stepResultServer);
        }
        zapiPut(relativeUrl, bodyJson);
    }

    /**
     * Lists the folders of a cycle within a version. Cloud uses a query-only URL; Server nests the
     * path under the cycle id and asks from offset 0. A Server 404 yields null.
     */
    public List<Folder> getFolders(Version version, Cycle cycle) throws ZephyrConnectionException {
        Project project = getProject();
        String relativeUrl;
        if (isZephyrCloud()) {
            relativeUrl = "/folders?versionId=" + version.getId() + "&expand=false" + "&cycleId=" + cycle.getId()
                    + "&projectId=" + project.getId();
        }
        else if (isZephyrServer()) {
            // GET /rest/zapi/latest/cycle/{cycleId}/folders
            relativeUrl = "/cycle/" + cycle.getId() + "/folders" + "?versionId=" + version.getId() + "&projectId="
                    + project.getId() + "&offset=0";
        }
        else {
            throwUnsupportedZephyrUrlException();
            return null;
        }

        return zapiGetList(relativeUrl, Folder.class);
    }

    /**
     * The same relative path is used for both variants; toAbsoluteZephyrUrl adds the Cloud or
     * Server prefix.
     */
    public Cycle createCycle(Cycle cycle) throws ZephyrConnectionException {
        // POST /rest/zapi/latest/cycle
        String relativeUrl = "/cycle";
        String bodyJson = new Gson().toJson(cycle);

        Cycle createdCycle = zapiPost(relativeUrl, bodyJson, Cycle.class);
        // Only when the reply lacks a name are project, version and name copied over from the
        // request, so the caller gets a usable Cycle.
        if (createdCycle != null && createdCycle.getName() == null) {
            // The response may omit these fields. Ensure they are included:
            createdCycle.setProjectId(cycle.getProjectId());
            createdCycle.setVersionId(cycle.getVersionId());
            createdCycle.setName(cycle.getName());
        }
        return createdCycle;
    }

    /**
     * POSTs the serialised folder and returns the server's copy of it. Only the endpoint path
     * differs between Cloud and Server.
     */
    public Folder createFolder(Folder folder) throws ZephyrConnectionException {
        String relativeUrl;
        if (isZephyrCloud()) {
            relativeUrl = "/folder";
        }
        else if (isZephyrServer()) {
            // POST /rest/zapi/latest/folder/create
            relativeUrl = "/folder/create";
        }
        else {
            throwUnsupportedZephyrUrlException();
            return null;
        }

        String bodyJson = new Gson().toJson(folder);

        return zapiPost(relativeUrl, bodyJson, Folder.class);
    }

    // Returns the chart response if the Zephyr project can be reached
    public Object checkZephyrProject() throws ZephyrConnectionException {
        // Resolving the project first means a missing Jira project fails before Zephyr is asked
        // anything.
        Project project = getProject();

        String relativeUrl;
        if (isZephyrCloud()) {
            relativeUrl = "/chart/tests/created?daysPrevious=1" + "&periodName=daily" + "&projectId=" + project.getId();
        }
        else if (isZephyrServer()) {
            // /rest/zapi/latest/zchart/issueStatuses?projectId={projectId}
            relativeUrl = "/zchart/issueStatuses?projectId=" + project.getId();
        }
        else {
            throwUnsupportedZephyrUrlException();
            return null;
        }
        // The reply is returned as a raw JsonElement. Reaching this line without an exception is
        // what shows that the project can be reached.
        return zapiGet(relativeUrl, JsonElement.class);
    }

    /**
     * Looks the id up in the cached project's issue-type list and returns null when no type is
     * named Test.
     */
    private String getTestIssueTypeId() throws ZephyrConnectionException {
        Project project = getProject();
        IssueType issueType = project.findIssueType(ISSUETYPE_TEST);
        return issueType == null ? null : issueType.getId();
    }

    /**
     * GET against Jira. A 404 returns null, and any other status of 400 or above is raised by
     * checkJiraResponse. Every exception, including the ones raised inside the try block, passes
     * through handleJiraException.
     */
    private <T> T jiraGet(String relativeUrl, Class<T> resultClass) throws ZephyrConnectionException {
        String url = toAbsoluteJiraUrl(relativeUrl);
        try {
            HttpURLConnection httpUrlConnection = getHttpUrlConnectionWithAuthParam("GET", url, true);
            // The not-found check comes before checkJiraResponse; otherwise a 404 would be
            // reported as JIRA_BAD_REQUEST.
            if (IsNotFound(httpUrlConnection))
                return null;

            checkJiraResponse(httpUrlConnection);
            String jsonString = FileSupport.readStreamAsString(httpUrlConnection.getInputStream(), FileSupport.UTF8);
            return gson.fromJson(jsonString, resultClass);
        }
        catch (Exception ex) {
            handleJiraException(ex, url, null);
            return null;
        }
    }

    /**
     * Like jiraGet but parses a JSON array through toList, and has no special 404 case.
     */
    private <T> List<T> jiraGetList(String relativeUrl, Class<T> resultClass) throws ZephyrConnectionException {
        String url = toAbsoluteJiraUrl(relativeUrl);
        try {
            HttpURLConnection httpUrlConnection = getHttpUrlConnectionWithAuthParam("GET", url, true);
            checkJiraResponse(httpUrlConnection);
            String jsonString = FileSupport.readStreamAsString(httpUrlConnection.getInputStream(), FileSupport.UTF8);
            return toList(jsonString, resultClass);
        }
        catch (Exception ex) {
            handleJiraException(ex, url, null);
            return null;
        }
    }

    /**
     * Opens a POST, writes the UTF-8 body, then reads the status; reading the status is what
     * completes the exchange. The JSON reply is parsed into resultClass. The connection and stream
     * are always released in finally.
     */
    private <T> T jiraPost(String relativeUrl, String bodyJson, Class<T> resultClass) throws ZephyrConnectionException {
        String url = toAbsoluteJiraUrl(relativeUrl);
        HttpURLConnection httpUrlConnection = null;
        OutputStream outputStream = null;
        try {
            httpUrlConnection = getHttpUrlConnectionWithAuthParam("POST", url, true);
            // The body must be written before getResponseCode is called, because once the response
            // has been read the output stream can no longer be written.
            outputStream = writeToHttpUrlConnectionStream(httpUrlConnection, bodyJson);

            checkJiraResponse(httpUrlConnection);
            String jsonString = FileSupport.readStreamAsString(httpUrlConnection.getInputStream(), FileSupport.UTF8);
            return gson.fromJson(jsonString, resultClass);
        }
        catch (Exception ex) {
            handleJiraException(ex, url, bodyJson);
            return null;
        }
        finally {
            closeResources(httpUrlConnection, outputStream);
        }
    }

    /**
     * Same order as jiraPost: write the body, then check the status. No reply body is read.
     */
    private void jiraPut(String relativeUrl, String bodyJson) throws ZephyrConnectionException {
        String url = toAbsoluteJiraUrl(relativeUrl);
        HttpURLConnection httpUrlConnection = null;
        OutputStream outputStream = null;
        try {
            httpUrlConnection = getHttpUrlConnectionWithAuthParam("PUT", url, true);

            outputStream = writeToHttpUrlConnectionStream(httpUrlConnection, bodyJson);

            checkJiraResponse(httpUrlConnection);
        }
        catch (Exception ex) {
            handleJiraException(ex, url, bodyJson);
        }
        finally {
            closeResources(httpUrlConnection, outputStream);
        }
    }

    /**
     * Sets up a connection through the configured proxy with a JSON Accept header. PUT and POST
     * also get a JSON Content-Type and output enabled. Auth comes last, because the Cloud JWT
     * signs the request method that must already be set at that point.
     */
    private HttpURLConnection getHttpUrlConnectionWithAuthParam(String methodName, String url, boolean forJira)
            throws ZephyrConnectionException, IOException {
        HttpURLConnection httpUrlConnection = HttpSupport.getHttpURLConnectionWithProxy(runtimeConfiguration, url);
        httpUrlConnection.setRequestMethod(methodName);
        httpUrlConnection.setRequestProperty("Accept", ContentType.APPLICATION_JSON.getMimeType());
        // DELETE is not included here, so zapiDelete enables output itself.
        if ("PUT".equals(methodName) || "POST".equals(methodName)) {
            httpUrlConnection.setRequestProperty("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
            httpUrlConnection.setDoOutput(true);
        }
        // Jira calls always use Basic auth. ZAPI calls use a JWT on Cloud and the same Basic auth
        // on Server.
        if (forJira)
            appendJiraAuth(httpUrlConnection);
        else
            appendZephyrAuth(httpUrlConnection, url);
        return httpUrlConnection;
    }

    /**
     * Returns the stream unclosed so that the caller's finally block can close it together with
     * the connection.
     */
    private OutputStream writeToHttpUrlConnectionStream(HttpURLConnection httpUrlConnection, String bodyJson)
            throws IOException {
        OutputStream outputStream = httpUrlConnection.getOutputStream();
        byte[] input = bodyJson.getBytes(FileSupport.UTF8);
        outputStream.write(input, 0, input.length);
        return outputStream;
    }

    private String toAbsoluteJiraUrl(String relativeUrl) {
        return zephyrUrl.getJiraInstanceUrl() + zephyrUrl.getJiraEndpoint() + relativeUrl;
    }

    /**
     * Always throws. An existing ZephyrConnectionException passes through unchanged, so codes set
     * by checkJiraResponse survive. An unknown host maps to JIRA_UNKNOWN_HOST. Anything else is
     * logged with the URL and body and becomes JIRA_EXCEPTION carrying the cause text.
     */
    private void handleJiraException(Exception exception, String url, String body) throws ZephyrConnectionException {

        if (exception instanceof ZephyrConnectionException) {
            throw (ZephyrConnectionException) exception;
        }

        if (exception instanceof UnknownHostException) {
            runtimeConfiguration.getTestLogger().log(Level.SEVERE,
                    "UnknownHostException expection when connecting to JIRA.  URL: " + url
                            + (body == null ? "" : ", body: " + body) + ", cause: "
                            + MessageSupport.getExceptionClassesAndMessages(exception),
                    exception);
            throw new ZephyrConnectionException(ZephyrErrorCode.JIRA_UNKNOWN_HOST, exception).property(ZephyrErrorProperty.REQUEST_URL, url);
        }

        String cause = MessageSupport.getExceptionClassesAndMessages(exception);
        runtimeConfiguration.getTestLogger().log(Level.SEVERE,
                "Failed to send request to JIRA.  URL: " + url + (body == null ? "" : ", body: " + body) + ", cause: "
                        + cause,
                exception);
        throw new ZephyrConnectionException(ZephyrErrorCode.JIRA_EXCEPTION, exception).property(ZephyrErrorProperty.REQUEST_URL, url)
                .property(ZephyrErrorProperty.CAUSE, cause);
    }
    
    /**
     * Calling getResponseCode sends the request if it has not been sent yet.
     */
    private boolean IsNotFound(HttpURLConnection httpUrlConnection) throws IOException {
    	int responseCode = httpUrlConnection.getResponseCode();
        if (responseCode == 404) {
        	return true;
        }
        return false;
    }

    /**
     * Statuses below 400 pass silently. 401 and 403 get their own codes, and any other 400+ status
     * becomes JIRA_BAD_REQUEST carrying the error body. Redirects and other 3xx codes are not
     * treated as failures.
     */
    private void checkJiraResponse(HttpURLConnection httpUrlConnection) throws ZephyrConnectionException, IOException {
        int responseCode = httpUrlConnection.getResponseCode();
        if (responseCode == 401) {
            runtimeConfiguration.getTestLogger().severe("Unauthorised response returned by JIRA.  URL: "
                    + httpUrlConnection.getURL() + ", status line: " + httpUrlConnection.getResponseMessage());
            throw new ZephyrConnectionException(ZephyrErrorCode.JIRA_UNAUTHORISED);
        }

        if (responseCode == 403) {
            runtimeConfiguration.getTestLogger().log(Level.SEVERE,
                    "Forbidden response returned by JIRA.  URL: " + httpUrlConnection.getURL() + ", status line: "
                            + httpUrlConnection.getResponseMessage());
            throw new ZephyrConnectionException(ZephyrErrorCode.JIRA_FORBIDDEN)
                    .property(ZephyrErrorProperty.REQUEST_URL, httpUrlConnection.getURL())
                    .property(ZephyrErrorProperty.HTTP_STATUS_LINE, httpUrlConnection.getResponseMessage());
        }

        if (responseCode >= 400) {
            String jsonString = null;
            try {
                // The error stream may be null or unreadable. A failure to read it is logged and
                // leaves jsonString null, so the bad-request exception is still thrown.
                jsonString = FileSupport.readStreamAsString(httpUrlConnection.getErrorStream(), FileSupport.UTF8);
            }
            catch (IllegalStateException | IOException ioException) {
                runtimeConfiguration.getTestLogger().log(Level.SEVERE,
                        "Failed to read reason for Zephyr failure response.  URL: " + httpUrlConnection.getURL()
                                + ", status line: " + httpUrlConnection.getResponseMessage() + ", cause: "
                                + MessageSupport.getExceptionClassesAndMessages(ioException),
                        ioException);
            }

            runtimeConfiguration.getTestLogger().log(Level.SEVERE,
                    "Bad response received from JIRA.  URL: " + httpUrlConnection.getURL() + ", method: "
                            + httpUrlConnection.getRequestMethod()
                            + ", status line: " + httpUrlConnection.getResponseMessage() + ", response body: "
                            + jsonString);

            throw new ZephyrConnectionException(ZephyrErrorCode.JIRA_BAD_REQUEST)
                    .property(ZephyrErrorProperty.REQUEST_URL, httpUrlConnection.getURL())
                    .property(ZephyrErrorProperty.HTTP_STATUS_LINE, httpUrlConnection.getResponseMessage())
                    .property(ZephyrErrorProperty.CLIENT_FEEDBACK, jsonString);
        }
    }

    /**
     * GET against ZAPI. Unlike jiraGet, a 404 throws ZAPI_NOT_FOUND through checkZapiResponse and
     * does not return null.
     */
    private <T> T zapiGet(String relativeUrl, Class<T> resultClass) throws ZephyrConnectionException {
        String absoluteUrl = toAbsoluteZephyrUrl(relativeUrl);
        try {
            HttpURLConnection httpUrlConnection = getHttpUrlConnectionWithAuthParam("GET", absoluteUrl, false);

            checkZapiResponse(httpUrlConnection);

            // A null resultClass lets a caller check only the status, without reading the body.
            if (resultClass == null)
                return null;

            String jsonString = FileSupport.readStreamAsString(httpUrlConnection.getInputStream(), FileSupport.UTF8);
            return gson.fromJson(jsonString, resultClass);
        }
        catch (Exception ex) {
            handleZapiException(ex, absoluteUrl, null);
            return null;
        }
    }

    /**
     * Lists from ZAPI. A 404 returns null here before checkZapiResponse can turn it into
     * ZAPI_NOT_FOUND. An empty array gives an empty list.
     */
    private <T> List<T> zapiGetList(String relativeUrl, Class<T> resultClass) throws ZephyrConnectionException {
        String absoluteUrl = toAbsoluteZephyrUrl(relativeUrl);
        try {
            HttpURLConnection httpUrlConnection = getHttpUrlConnectionWithAuthParam("GET", absoluteUrl, false);
            
            if (IsNotFound(httpUrlConnection))
                return null;

            checkZapiResponse(httpUrlConnection);

            String jsonString = FileSupport.readStreamAsString(httpUrlConnection.getInputStream(), FileSupport.UTF8);

            // Zephyr Server may return a root object wrapping the array; unwrap it.
            if (jsonString != null && jsonString.startsWith(STEP_BEAN_COLLECTION)) {
                // The prefix and the reply's last two characters are cut off, and only what lies
                // between them is handed to toList.
                jsonString = jsonString.substring(STEP_BEAN_COLLECTION.length(), jsonString.length() - 2);
            }
            return toList(jsonString, resultClass);
        }
        catch (Exception ex) {
            handleZapiException(ex, absoluteUrl, null);
            return null;
        }
    }

    /**
     * The reply is parsed as a JsonObject first and then mapped onto resultClass. A reply that is
     * not a JSON object therefore fails to parse, and the failure is reported as ZAPI_EXCEPTION.
     */
    private <T> T zapiPost(String relativeUrl, String bodyJson, Class<T> resultClass) throws ZephyrConnectionException {
        String absoluteUrl = toAbsoluteZephyrUrl(relativeUrl);
        HttpURLConnection httpUrlConnection = null;
        OutputStream outputStream = null;
        try {
            httpUrlConnection = getHttpUrlConnectionWithAuthParam("POST", absoluteUrl, false);

            outputStream = writeToHttpUrlConnectionStream(httpUrlConnection, bodyJson);

            checkZapiResponse(httpUrlConnection);

            String jsonString = FileSupport.readStreamAsString(httpUrlConnection.getInputStream(), FileSupport.UTF8);
            JsonObject jsonObject = gson.fromJson(jsonString, JsonObject.class);
            return gson.fromJson(jsonObject, resultClass);
        }
        catch (Exception ex) {
            handleZapiException(ex, absoluteUrl, bodyJson);
            return null;
        }
        finally {
            closeResources(httpUrlConnection, outputStream);
        }
    }

    /**
     * Sends the file as multipart form data. The Content-Type set by the connection helper is
     * replaced with a multipart one whose boundary matches the entity's. The file part's layout
     * differs between Cloud and Server.
     */
    @SuppressWarnings("deprecation")
    private void zapiPostFile(String relativeUrl, File file) throws ZephyrConnectionException {
        String absoluteUrl = toAbsoluteZephyrUrl(relativeUrl);
        HttpURLConnection httpUrlConnection = null;
        OutputStream outputStream = null;
        try {
            httpUrlConnection = getHttpUrlConnectionWithAuthParam("POST", absoluteUrl, false);
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            // Server gets X-Atlassian-Token: nocheck, which Jira's XSRF check requires on
            // multipart uploads.
            if (this.isZephyrServer()) {
                httpUrlConnection.setRequestProperty("X-Atlassian-Token", "nocheck");
            }
            // The same boundary string goes into both the header and the MultipartEntity; if they
            // differed, the server could not split the parts.
            String boundary = "----WebKitFormBoundaryAqXwKgb5AZAnsXcq";
            httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, boundary,
                    FileSupport.UTF8);
            // Cloud takes a separate attachmentFileName field plus a files[] part. Server takes a
            // single part named file that carries the file name itself.
            if (isZephyrCloud()) {
                entity.addPart(new FormBodyPart("attachmentFileName", new StringBody("Report.pdf")));
                entity.addPart(new FormBodyPart("files[]", new FileBody(file, "application/pdf")));
            }
            else if (isZephyrServer()) {
                entity.addPart(new FormBodyPart("file", new FileBody(file, "Report.pdf", "application/pdf", "UTF-8")));
            }
            else {
                throwUnsupportedZephyrUrlException();
            }

            // The whole entity, including the file contents, is written to the connection before
            // the status is read.
            outputStream = httpUrlConnection.getOutputStream();
            entity.writeTo(outputStream);

            checkZapiResponse(httpUrlConnection);
            return;
        }
        catch (Exception ex) {
            handleZapiException(ex, absoluteUrl, null);
        }
        finally {
            closeResources(httpUrlConnection, outputStream);
        }
    }

    /**
     * PUT with a JSON body to ZAPI. Only the status is checked; the reply body is ignored.
     */
    private void zapiPut(String relativeUrl, String bodyJson) throws ZephyrConnectionException {
        String absoluteUrl = toAbsoluteZephyrUrl(relativeUrl);
        HttpURLConnection httpUrlConnection = null;
        OutputStream outputStream = null;
        try {
            httpUrlConnection = getHttpUrlConnectionWithAuthParam("PUT", absoluteUrl, false);

            outputStream = writeToHttpUrlConnectionStream(httpUrlConnection, bodyJson);

            checkZapiResponse(httpUrlConnection);
        }
        catch (Exception ex) {
            handleZapiException(ex, absoluteUrl, bodyJson);
        }
        finally {
            closeResources(httpUrlConnection, outputStream);
        }
    }

    /**
     * Sends DELETE with no body. The connection and its streams are not closed or disconnected
     * here.
     */
    private void zapiDelete(String relativeUrl) throws ZephyrConnectionException {
        String absoluteUrl = toAbsoluteZephyrUrl(relativeUrl);
        try {
            HttpURLConnection httpUrlConnection = getHttpUrlConnectionWithAuthParam("DELETE", absoluteUrl, false);
            httpUrlConnection.setDoOutput(true);

            // Reading the status code is what actually sends the request. checkZapiResponse then
            // reads the same cached code.
            httpUrlConnection.getResponseCode();

            checkZapiResponse(httpUrlConnection);
        }
        catch (Exception ex) {
            handleZapiException(ex, absoluteUrl, null);
        }
    }

    /**
     * POST whose reply is a list. It unwraps the Server stepBeanCollection wrapper in the same way
     * as zapiGetList, but has no 404 shortcut.
     */
    private <T> List<T> zapiPostReturnList(String relativeUrl, String bodyJson, Class<T> resultClass)
            throws ZephyrConnectionException {
        String absoluteUrl = toAbsoluteZephyrUrl(relativeUrl);
        HttpURLConnection httpUrlConnection = null;
        OutputStream outputStream = null;
        try {
            httpUrlConnection = getHttpUrlConnectionWithAuthParam("POST", absoluteUrl, false);

            outputStream = writeToHttpUrlConnectionStream(httpUrlConnection, bodyJson);

            checkZapiResponse(httpUrlConnection);

            String jsonString = FileSupport.readStreamAsString(httpUrlConnection.getInputStream(), FileSupport.UTF8);
            // Zephyr Server may return a root object wrapping the array; unwrap it.
            if (jsonString != null && jsonString.startsWith(STEP_BEAN_COLLECTION)) {
                jsonString = jsonString.substring(STEP_BEAN_COLLECTION.length(), jsonString.length() - 2);
            }
            return toList(jsonString, resultClass);
        }
        catch (Exception ex) {
            handleZapiException(ex, absoluteUrl, bodyJson);
            return null;
        }
        finally {
            closeResources(httpUrlConnection, outputStream);
        }
    }

    /**
     * Disconnects first and then closes the body stream. An IOException from close is discarded,
     * so cleanup never hides the original result or exception.
     */
    private void closeResources(HttpURLConnection httpUrlConnection, OutputStream outputStream) {
        if (httpUrlConnection != null) {
            httpUrlConnection.disconnect();
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            }
            catch (IOException ioException) {}
        }
    }

    /**
     * Adds the variant's base URL and API prefix. An unsupported URL type throws the configuration
     * error.
     */
    private String toAbsoluteZephyrUrl(String relativeUrl) throws ZephyrConnectionException {
        if (isZephyrCloud())
            return toAbsoluteZephyrCloudUrl(relativeUrl);
        else if (isZephyrServer())
            return toAbsoluteZephyrServerUrl(relativeUrl);

        throwUnsupportedZephyrUrlException();
        return null;
    }

    /**
     * Example: "/cycle" becomes base + "/public/rest/api/1.0/cycle". A path that already starts
     * with /public/rest/api/ is kept as it is.
     */
    private String toAbsoluteZephyrCloudUrl(String relativeUrl) {
        if (!relativeUrl.startsWith("/public/rest/api/")) {
            relativeUrl = "/public/rest/api/1.0" + relativeUrl;
        }
        ZephyrCloudUrl zephyrCloudUrl = (ZephyrCloudUrl) zephyrUrl;
        return zephyrCloudUrl.getZephyrBaseUrl() + relativeUrl;
    }

    /**
     * Example: "/cycle" becomes jiraInstance + "/rest/zapi/latest/cycle". Server ZAPI lives on the
     * Jira instance itself.
     */
    private String toAbsoluteZephyrServerUrl(String relativeUrl) {
        if (!relativeUrl.startsWith("/rest/zapi/latest")) {
            relativeUrl = "/rest/zapi/latest" + relativeUrl;
        }
        ZephyrServerUrl zephyrCloudUrl = (ZephyrServerUrl) zephyrUrl;
        return zephyrCloudUrl.getJiraInstanceUrl() + relativeUrl;
    }

    /**
     * Always throws, mirroring handleJiraException with ZAPI codes. Here, though, an unknown-host
     * error is raised without the original exception attached.
     */
    private void handleZapiException(Exception exception, String url, String body) throws ZephyrConnectionException {

        if (exception instanceof ZephyrConnectionException) {
            throw (ZephyrConnectionException) exception;
        }

        if (exception instanceof UnknownHostException) {
            runtimeConfiguration.getTestLogger().log(Level.SEVERE,
                    "UnknownHostException expection when connecting to Zephyr.  URL: " + url
                            + (body == null ? "" : ", body: " + body) + ", cause: "
                            + MessageSupport.getExceptionClassesAndMessages(exception),
                    exception);
            throw new ZephyrConnectionException(ZephyrErrorCode.ZAPI_UNKNOWN_HOST).property(ZephyrErrorProperty.REQUEST_URL, url);
        }

        String cause = MessageSupport.getExceptionClassesAndMessages(exception);
        runtimeConfiguration.getTestLogger().log(Level.SEVERE,
                "Failed to send request to Zephyr.  URL: " + url + (body == null ? "" : ", body: " + body) + ", cause: "
                        + cause,
                exception);
        throw new ZephyrConnectionException(ZephyrErrorCode.ZAPI_EXCEPTION, exception).property(ZephyrErrorProperty.REQUEST_URL, url)
                .property(ZephyrErrorProperty.CAUSE, cause);
    }

    /**
     * Statuses below 400 pass. 401, 403 and 404 each map to their own code, with the 403 error
     * body attached as client feedback. Any other 400+ status becomes ZAPI_BAD_REQUEST, or
     * ZAPI_PROJECT_NOT_VALID when the feedback mentions a null projectId.
     */
    private void checkZapiResponse(HttpURLConnection httpUrlConnection) throws ZephyrConnectionException, IOException {

        int responseCode = httpUrlConnection.getResponseCode();
        if (responseCode == 401) {
            runtimeConfiguration.getTestLogger().severe("Unauthorised response returned by Zephyr.  URL: "
                    + httpUrlConnection.getURL() + ", status line: " + httpUrlConnection.getResponseMessage());
            throw new ZephyrConnectionException(ZephyrErrorCode.ZAPI_UNAUTHORISED);
        }

        // The error body is read only on a best-effort basis. If it cannot be read, clientFeedback
        // stays null and the Forbidden exception is still thrown.
        if (responseCode == 403) {
            String clientFeedback = null;
            try {
                clientFeedback = FileSupport.readStreamAsString(httpUrlConnection.getErrorStream(), FileSupport.UTF8);
            }
            catch (IllegalStateException | IOException exception) {
                runtimeConfiguration.getTestLogger().log(Level.SEVERE,
                        "Failed to read reason for Zephyr failure response.  URL: " + httpUrlConnection.getURL()
                                + ", status line: " + httpUrlConnection.getResponseMessage() + ", cause: "
                                + MessageSupport.getExceptionClassesAndMessages(exception),
                        exception);
            }
            runtimeConfiguration.getTestLogger().severe("Forbidden response returned by Zephyr.  URL: "
                    + httpUrlConnection.getURL() + ", status line: " + httpUrlConnection.getResponseMessage()
                    + ", clientFeedback: " + clientFeedback);
            throw new ZephyrConnectionException(ZephyrErrorCode.ZAPI_FORBIDDEN).property(ZephyrErrorProperty.CLIENT_FEEDBACK, clientFeedback);
        }

        // Callers that expect a missing resource, such as zapiGetList, must test for 404 before
        // calling this.
        if (responseCode == 404) {
            runtimeConfiguration.getTestLogger().severe("Not Found response returned by Zephyr.  URL: "
                    + httpUrlConnection.getURL() + ", status line: " + httpUrlConnection.getResponseMessage());
            throw new ZephyrConnectionException(ZephyrErrorCode.ZAPI_NOT_FOUND);
        }

        // For a status with no special code, the error body is read and, when present, parsed as
        // JSON.
        if (responseCode >= 400) {
            String jsonString = null;
            try {
                jsonString = FileSupport.readStreamAsString(httpUrlConnection.getErrorStream(), FileSupport.UTF8);
            }
            catch (IllegalStateException | IOException exception) {
                runtimeConfiguration.getTestLogger().log(Level.SEVERE,
                        "Failed to read reason for Zephyr failure response.  URL: " + httpUrlConnection.getURL()
                                + ", status line: " + httpUrlConnection.getResponseMessage() + ", cause: "
                                + MessageSupport.getExceptionClassesAndMessages(exception),
                        exception);
            }

            String clientFeedback = jsonString;
            if (!StringUtils.isEmpty(jsonString)) {
                // The client feedback may be wrapped in JSON. Detect this and copy the "clientMessage" value only.
                JsonObject json = new JsonParser().parse(jsonString).getAsJsonObject();
                JsonElement clientMessageJson = json.get("clientMessage");
                // JsonElement.toString keeps the JSON quoting, so a clientMessage string comes out
                // with its quotes. If the body is not a JSON object, the parse throws, and the
                // calling helper reports the failure as ZAPI_EXCEPTION.
                clientFeedback = clientMessageJson == null ? jsonString : clientMessageJson.toString();
            }

            runtimeConfiguration.getTestLogger().log(Level.SEVERE,
                    "Bad response received from Zephyr.  URL: " + httpUrlConnection.getURL() + ", method: "
                            + httpUrlConnection.getRequestMethod()
                            + ", status line: " + httpUrlConnection.getResponseMessage() + ", response body: "
                            + jsonString);

            // A substring match on the server's message turns this one rejection into a dedicated
            // project-not-valid code.
            if (clientFeedback != null
                    && clientFeedback.contains("projectId field value is null or ")) {
                throw new ZephyrConnectionException(ZephyrErrorCode.ZAPI_PROJECT_NOT_VALID);
            }

            throw new ZephyrConnectionException(ZephyrErrorCode.ZAPI_BAD_REQUEST)
                    .property(ZephyrErrorProperty.REQUEST_URL, httpUrlConnection.getURL())
                    .property(ZephyrErrorProperty.HTTP_STATUS_LINE, httpUrlConnection.getResponseMessage())
                    .property(ZephyrErrorProperty.CLIENT_FEEDBACK, clientFeedback);
        }
    }

    /**
     * Builds HTTP Basic auth from the Jira username and either the Cloud API token or the Server
     * password. An unsupported URL type throws instead of leaving the request without auth.
     */
    private void appendJiraAuth(HttpURLConnection httpUrlConnection) throws ZephyrConnectionException {
        String apiTokenOrPassword;
        if (isZephyrCloud()) {
            apiTokenOrPassword = ((ZephyrCloudUrl) zephyrUrl).getJiraApiToken();
        }
        else if (isZephyrServer()) {
            apiTokenOrPassword = ((ZephyrServerUrl) zephyrUrl).getJiraPassword();
        }
        else {
            throwUnsupportedZephyrUrlException();
            return;
        }

        // For Zephyr Server the password is used in place of the API token.
        String usernameAndApiToken = zephyrUrl.getJiraUsername() + ':' + apiTokenOrPassword;

        // getBytes() with no argument uses the platform's default charset. Example: user "u" with
        // token "t" encodes "u:t" and sends it as Basic followed by the Base64 text.
        String usernameAndApiTokenEnc = Base64.getEncoder().encodeToString(usernameAndApiToken.getBytes());
        httpUrlConnection.setRequestProperty("Authorization", "Basic " + usernameAndApiTokenEnc);
    }

    /**
     * Server ZAPI accepts the same Basic credentials as Jira, so it reuses appendJiraAuth.
     */
    private void appendZephyrAuth(HttpURLConnection httpUrlConnection, String forUri) throws ZephyrConnectionException {
        if (isZephyrCloud())
            appendZephyrJwtTokenAuth(httpUrlConnection, forUri);
        else if (isZephyrServer()) {
            appendJiraAuth(httpUrlConnection);
        }
        else {
            throwUnsupportedZephyrUrlException();
        }
    }

    /**
     * Signs each Cloud request with a JWT built from its method and full URI, so the token cannot
     * be reused for another URL. It also sends the access key as a separate header.
     */
    private void appendZephyrJwtTokenAuth(HttpURLConnection httpUrlConnection, String forUri)
            throws ZephyrConnectionException {

        ZephyrCloudUrl zephyrCloudUrl = (ZephyrCloudUrl) zephyrUrl;

        // The generator is built from the Cloud keys on first use and cached in the field for all
        // later requests.
        if (jwtGenerator == null) {
            ZFJCloudRestClient client = ZFJCloudRestClient
                    .restBuilder(zephyrCloudUrl.getZephyrBaseUrl(), zephyrCloudUrl.getZephyrAccessKey(),
                            zephyrCloudUrl.getZephyrSecretKey(), zephyrCloudUrl.getZephyrUsername())
                    .build();
            jwtGenerator = client.getJwtGenerator();
        }

        // Use Zephyr Jwt Token Auth
        String jwtToken;
        // The token is valid for 360 seconds. An absolute URL that cannot be parsed as a URI
        // becomes ZAPI_EXCEPTION before any request is sent.
        try {
            // authTokenExpirationInSec=360
            jwtToken = jwtGenerator.generateJWT(httpUrlConnection.getRequestMethod(), new URI(forUri), 360);
        }
        catch (URISyntaxException uRISyntaxException) {
            runtimeConfiguration.getTestLogger().log(Level.SEVERE,
                    "The URL is not valid while appending Zephyr Authorisation. Cause: " + MessageSupport.getExceptionClassesAndMessages(uRISyntaxException),
                    uRISyntaxException);
            throw new ZephyrConnectionException(ZephyrErrorCode.ZAPI_EXCEPTION)
                    .property(ZephyrErrorProperty.CONTEXT, "Invalid URL error while appending Zephyr Authorisation.")
                    .property(ZephyrErrorProperty.CAUSE, MessageSupport.getExceptionClassesAndMessages(uRISyntaxException));
        }
        // The JWT goes into the Authorization header as it is, without a scheme word in front.
        httpUrlConnection.setRequestProperty("Authorization", jwtToken);
        httpUrlConnection.setRequestProperty("zapiAccessKey", zephyrCloudUrl.getZephyrAccessKey());
    }

    /**
     * Parses a JSON array into a mutable list of resultClass. A null or empty array, including the
     * null Gson returns for empty input, gives an empty list.
     */
    private <T> List<T> toList(String jsonString, Class<T> resultClass) {

        // Gson needs a Type for T[] that survives erasure. This anonymous GenericArrayType names
        // resultClass as the component type.
        Type arrayListType = new GenericArrayType() {

            @Override
            public Type getGenericComponentType() {
                return resultClass;
            }
        };

        T[] resultArray = gson.fromJson(jsonString, arrayListType);

        List<T> resultList = new ArrayList<T>(resultArray == null ? 0 : resultArray.length);
        if (CollectionSupport.isNullOrEmpty(resultArray))
            return resultList;

        for (T result : resultArray) {
            resultList.add(result);
        }

        return resultList;
    }

    /**
     * The variant depends only on the runtime class of zephyrUrl. An instance of neither class
     * makes most public methods throw the configuration error.
     */
    private boolean isZephyrCloud() {
        return (zephyrUrl instanceof ZephyrCloudUrl);
    }

    private boolean isZephyrServer() {
        return (zephyrUrl instanceof ZephyrServerUrl);
    }

    /**
     * Always throws, reporting the URL through toPublicString. Callers still write a return after
     * the call to satisfy the compiler.
     */
    private void throwUnsupportedZephyrUrlException() throws ZephyrConnectionException {
        throw new ZephyrConnectionException(ZephyrErrorCode.GENERAL_CONFIGURATION_ERROR)
                .property(ZephyrErrorProperty.CAUSE, "Unsupported Zephyr URL: " + zephyrUrl.toPublicString());
    }
}
