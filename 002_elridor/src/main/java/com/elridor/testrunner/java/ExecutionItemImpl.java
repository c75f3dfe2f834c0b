/*
 * Represents one node in a test-execution tree, pointing at a test folder, test case, API call,
 * test case call or clause, and holding its run status, counters, timings, log entries and
 * artifacts. Each node keeps three ordered lists of setup, main and teardown children, and
 * flattens them into one run order, inlining the children of hidden clauses. Adding, moving or
 * removing main children raises structural events that bubble up the parent chain and reach only
 * the listeners on the root. Status, pause type, title and counters raise property-change events
 * through the base class. The node saves to and loads from the portable serializer, and keeps
 * before and after value snapshots as XML files in a folder derived from its id.
 */
package com.elridor.testrunner.java;

import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.IValueSnapshot;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.IApiCall;
import com.elridor.core.model.test.api.ITestCase;
import com.elridor.core.model.test.api.ITestCaseCall;
import com.elridor.core.model.test.api.ITestClause;
import com.elridor.core.model.test.api.ITestFolder;
import com.elridor.core.model.test.api.ITestItem;
import com.elridor.core.model.test.api.testplan.ITestPlanFeature;
import com.elridor.core.model.test.api.testplan.ITestPlanSetting;
import com.elridor.core.model.test.java.TestItemSupport;
import com.elridor.core.model.test.java.testplan.TestPlanFeatureType;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.serialization.api.IXmlSerializer;
import com.elridor.core.serialization.api.PortableSerializerFactory;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.FileSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testexecution.common.java.TestExecutionSupport;
import com.elridor.testrunner.api.IExecutionItem;
import com.elridor.testrunner.api.IExecutionItemLogEntry;
import com.elridor.testrunner.api.IExecutionItemStructuralListener;
import com.elridor.testrunner.api.ITestArtifactFile;
import com.elridor.testrunner.api.TestRunnerProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class ExecutionItemImpl extends PropertyChangeBase implements IExecutionItem
{

	/**
	 * Fixed version stamp for Java serialization of this class.
	 */
	private static final long	serialVersionUID		= 2159860646690612906L;

	/** 
	 * Location on filesystem to write additional files such as snapshots to.
	 * Built from the id with ':' replaced by '/'.
	 */
	private File artifactsFolder;

	/** 
	 * The parent node - null for root nodes. 
	 */
	private IExecutionItem parent;
	/**
	 * Node id.
	 */
	private String		id;

	/**
	 * Absolute path of a test case, test plan or folder of test cases OR test plans
	 */
	private File				file;
	
	/**
	 * The model object this node runs; null makes setTestItem record the node as a folder.
	 */
	private ITestItem testItem;

	/**
	 * Some test clauses are hidden in the execution model
	 */
	private boolean				hidden;
	/**
	 * Setup items are set up by this item before the <code>childItems</code> are executed
	 */
	private List<IExecutionItem> setupItems	= new ArrayList<>();

	/**
	 * For top level nodes, this is the list of first level children
	 */
	private List<IExecutionItem> childItems	= new ArrayList<>();
	/**
	 * Teardown items are torn down after the <code>childItems</code> has been executed
	 */
	private List<IExecutionItem> teardownItems	= new ArrayList<>();
	
	/**
	 * Calculated list of child items
	 */
	private List<IExecutionItem>			resolvedChildren = new ArrayList<>();
	
	/**
	 * Iteration this item is under, -1 when not iterated.
	 */
	private int					iterationIndex			= -1;
	/**
	 * Optional display title for this item
	 */
	private String				title					= null;

	/**
	 * Flag kept for callers through isChildNodesUpdated and setChildNodesUpdated; nothing in this
	 * class reads it.
	 */
	private boolean				childNodesUpdated;
	/**
	 * Use this to detect pauses
	 */
	private ExecutionStatus		executionStatus;
	/**
	 * Use this to determine the resons for a pause
	 */
	private PauseType			pauseType;

	/**
	 * Set through setItemCount, which fires an "itemCount" change; reset leaves it untouched.
	 */
	private int					itemCount;

	/**
	 * Result counters, raised only through the increment methods, each of which fires a change
	 * event carrying the old and new totals.
	 */
	private int					successfulCount;
	private int					failureCount;
	private int					skippedCount;
	private int					executionErrorCount;
	private int					executionWarningCount;

	/**
	 * An optional message showing pass/fail messages, or cause of failure
	 */
	private String				feedback;
	/**
	 * Timestamp of beginning of this selector - in ms from 1st Jan 1970
	 */
	private long				startedUtc;
	/**
	 * Timestamp of ending of this selector - in ms from 1st Jan 1970
	 */
	private long				endedUtc;
	
	/**
	 * Created on the first addLogEntry and set to null by prune, so getLogEntries can return null.
	 */
	private List<IExecutionItemLogEntry> executionItemLogEntries;
	
	/**
	 * Created on the first addTestArtifact, so getTestArtifacts returns null until an artifact is
	 * added.
	 */
	private List<ITestArtifactFile>	testArtifacts;

	/**
	 * Listeners are notified only while this node has no parent, because fireItemAdded and
	 * fireItemRemoved hand events to the parent first.
	 */
	private List<IExecutionItemStructuralListener> structuralListeners;
	
    /**
     * The type of test item - 'ITestCase' etc. for this execution item
     */
    private String testItemClass;

	/**
	 *  Folder containing the test case file - only valid if testItemClass == 'ITestCase'
	 */
	private String testCasePath;
	
	/**
	 * The unique id for a Rest API or Web service being called in a test
	 */
	private String testApiId;

    /**
     *  e.g. 'then' etc. - only valid if testItemClass is a clause
     */
	private String testClauseName;
	
	/**
	 * The summary of the test item
	 */
	private IFormattedContent testItemSummary;
	
	/**
	 * Held for callers only; neither list is read here or saved by toPortable.
	 */
	private List<ITestPlanSetting> testPlanSettings;
	private List<ITestPlanFeature> testPlanFeatures;

	/**
	 * Package-private and not serialized; set and read only through the executing-feature
	 * accessors.
	 */
	TestPlanFeatureType executingFeatureType;
	String executingFeatureName;

	
	
	/**
	 * Empty constructor so this class can be deserialized.
	 */
	private ExecutionItemImpl(){
	}
	
	/**
	 * Takes the test item before the id so that testItemClass and the type-specific fields are
	 * filled at once. The id's colons become folder separators, so id "plan:suite:case" with
	 * artifacts path "/out" gives the folder /out/plan/suite/case, which the snapshot methods use.
	 */
	public ExecutionItemImpl(File file, ITestItem testItem, IExecutionItem parent, String id, String testArtifactsPath){

		this.file   = file;
		this.parent = parent;
		setTestItem(testItem);
		this.id	    = id;
		String artifactsFolderName = id.replace(':', '/');
		artifactsFolder = new File(testArtifactsPath, artifactsFolderName);
		
	}

	@Override
	public void setTitle(String title) {
		// The old value is kept so the "title" event carries both the old and the new title.
		String title_ = this.title;
		this.title = title;
		firePropertyChange("title", title_, title);
	}
	
	/**
	 * Call to release unneeded resources
	 */
	@Override
	public void prune(){

		// After this call every method that touches childItems directly, such as addChildItem,
		// moveChildItem, removeChildItem and clearChildItems, throws NullPointerException;
		// addSetupItem and addTeardownItem recreate their lists, and the resolving methods treat
		// null lists as empty.
		setupItems			 = null;
		childItems			 = null;
		teardownItems		 = null;
		resolvedChildren     = null;
		executionItemLogEntries = null;
		
	}

	@Override
	public void addChildItem(IExecutionItem child){
		
		// Appends the child to the end of the main list and announces it to the root's structural
		// listeners.
		int childIndex = childItems.size();
		childItems.add(child);
		fireItemAdded(child);

	}

	@Override
	public void addChildItem(int atIndex, IExecutionItem child){
		
		// Inserts at the given position, shifting later children right; an index outside 0..size
		// throws before any event is fired.
		childItems.add(atIndex, child);
		fireItemAdded(child);

	}
	@Override
	public void moveChildItem(int fromIndex, int toIndex){
		
		// toIndex counts positions after the removal: for [A, B, C], moveChildItem(0, 2) removes A
		// giving [B, C], then inserts it at 2 giving [B, C, A]. Listeners see a removal followed
		// by an addition, not a move event.
		IExecutionItem childItem = childItems.remove(fromIndex);
		fireItemRemoved(childItem);
		childItems.add(toIndex, childItem);
		fireItemAdded(childItem);

	}
	
	@Override
	public boolean removeChildItem(IExecutionItem child){

		// Matches by equals and removes only the first occurrence; a child that is not in the list
		// returns false and fires nothing.
		int atIndex = childItems.indexOf(child);
		if(atIndex < 0){
			return false;
		}
		childItems.remove(atIndex);
		fireItemRemoved(child);
		return true;
	}
	
	public void addSetupItem(ExecutionItemImpl item){
		
		// The list may be null after prune or after setSetupItems(null), so it is recreated on
		// demand; unlike addChildItem no structural event is fired.
		if(setupItems == null)
		{
			setupItems = new ArrayList<>();
		}
		setupItems.add(item);
		
	}
	
	public void addTeardownItem(ExecutionItemImpl item){
		
		if(teardownItems == null)
		{
			teardownItems = new ArrayList<>();
		}
		teardownItems.add(item);
		
	}
	
	/**
	 * Returns the user-defined title - or the name itself is no user-defined title
	 * @return String - The title to be used to display in tree, etc.
	 */
	@Override
	public String getTitle(){
		
		// Order of preference: an explicit title, then an iteration title for iterated clauses or
		// test cases, then the item's tree title, and finally the file name for folders without a
		// test item.
		if(title != null){
			return title;
		}

		if(testItem != null){
			
			// An index of -1 means the node is not inside an iteration, so 0 is the first
			// iteration that gets a decorated title.
			if(iterationIndex >= 0  && (testItem instanceof ITestClause || testItem instanceof ITestCase)){
				return TestItemSupport.getIterationTitle(testItem, iterationIndex);
			}
			return testItem.getTreeTitle();
			
		}
		
		return file.getName();
		
	}

	/**
	 * Core test item name without iteration or test plan title descorations
	 */
	@Override
	public String getName() {
		// Unlike getTitle this ignores any explicit title and iteration, returning the plain item
		// name or, for folders, the file name.
		if(testItem != null) {
			return testItem.getName();
		}else {
			return file.getName();
		}
	}

	@Override
	public File getFile() {

		return file;
		
	}

	@Override
	public void setFile(File file) {

		this.file = file;
		
	}

	@Override
	public List<IExecutionItem> getSetupItems()
	{
		return setupItems;
	}

	public void setSetupItems(List<IExecutionItem> items)
	{
		this.setupItems = items;
	}

	@Override
	public List<IExecutionItem> getChildItems()
	{
		return childItems;
	}
	
	public void setChildItems(List<IExecutionItem> items)
	{
		this.childItems = items;
	}

	@Override
	public List<IExecutionItem> getTeardownItems()
	{
		return teardownItems;
	}
	
	public void setTeardownItems(List<IExecutionItem> items)
	{
		this.teardownItems = items;
	}
	
	@Override
	public IExecutionItem getParent()
	{
		return parent;
	}
	
	public void setParent(IExecutionItem parent)
	{
		this.parent = parent;
	}
	
	@Override
	public String getId()
	{
		return id;
	}
	
	@Override
	public void setId(String id)
	{
		this.id = id;
	}
	
	@Override
	public int getIterationIndex(){
		return iterationIndex;
	}

	public void setIterationIndex(int iterationIndex){
		this.iterationIndex = iterationIndex;
		
	}

	@Override
	public ITestItem getTestItem() {

		return testItem;

	}

	@Override
	public void setTestItem(ITestItem testItem) {
		
		this.testItem = testItem;

		// A null item marks a folder; testCasePath, testApiId and testClauseName keep whatever
		// values they had.
		if(testItem == null){
			
			this.testItemClass  = ITestFolder.class.getSimpleName();
			
			return;
			
		}
		
		// The checks run in a fixed order and the first matching interface wins, so an item
		// implementing both ITestCase and ITestClause is recorded as a test case; an item matching
		// none leaves testItemClass unchanged.
		if(testItem instanceof ITestCase){
			
			ITestCase testCase = (ITestCase) testItem;
			
			// Cuts the file name off the test case path: with separator '/',
			// "/tests/login/case.xml" gives "/tests/login". A path with no separator makes
			// lastIndexOf return -1 and substring throw.
			this.testCasePath   = testCase.getAbsoluteFilePath().substring(0, testCase.getAbsoluteFilePath().lastIndexOf(File.separator));
			this.testItemClass  = ITestCase.class.getSimpleName();
			this.testItemSummary = testCase.getSummary();
			return;
			
		}
		
		if(testItem instanceof IApiCall){
			
			IApiCall apiCall = (IApiCall) testItem;
			
			this.testApiId        = apiCall.getApiRegistryId().asString();
			this.testItemClass  = IApiCall.class.getSimpleName();
			return;
			
		}
		
		if(testItem instanceof ITestCaseCall){
			
			this.testItemClass  = ITestCaseCall.class.getSimpleName();
			return;
			
		}
		
		if(testItem instanceof ITestClause){
			
			ITestClause testClause = (ITestClause) testItem;
			
			this.testItemClass  = ITestClause.class.getSimpleName();
			this.testClauseName = testClause.getName();
			return;
		}

	}

	@Override
	public String getTestItemClass() {
		
		return testItemClass;
		
	}

	@Override
	public void setTestItemClass(String testItemClass) {
		
		this.testItemClass = testItemClass;
		
	}

	@Override
	public String getTestCasePath() {
		return testCasePath;
	}

	@Override
	public void setTestCasePath(String testCasePath) {
		this.testCasePath = testCasePath;
	}

	@Override
	public String getTestClauseName() {
		return testClauseName;
	}

	@Override
	public void setTestClauseName(String testClauseName) {
		this.testClauseName = testClauseName;
	}

	@Override
	public String getTestApiId() {
		return testApiId;
	}

	@Override
	public void setTestApiId(String testApiId) {
		this.testApiId = testApiId;
	}

	@Override
	public IFormattedContent getTestItemSummary() {

		return testItemSummary;
	}

	@Override
	public void setTestItemSummary(IFormattedContent testItemSummary) {
		this.testItemSummary = testItemSummary;
	}

	@Override
	public boolean isTestCase(){
		// Type checks compare the stored simple interface name, so they still work on nodes loaded
		// by fromPortable, which have no test item object.
		return ITestCase.class.getSimpleName().equals(testItemClass);
	}

	@Override
	public boolean isApiCall(){
		return IApiCall.class.getSimpleName().equals(testItemClass);
	}

	@Override
	public boolean isTestCaseCall(){
		return ITestCaseCall.class.getSimpleName().equals(testItemClass);
	}

	@Override
	public boolean isTestClause(){
		return ITestClause.class.getSimpleName().equals(testItemClass);
	}

	@Override
	public boolean isTestFolder(){
		return ITestFolder.class.getSimpleName().equals(testItemClass);
	}

	@Override
	public boolean isTestPlan() {
		// Test plan kinds are matched by literal names, so they are true only when testItemClass
		// was set to those strings through setTestItemClass or fromPortable.
		return "ITestPlan".equals(testItemClass);
	}

	@Override
	public boolean isTestPlanFolder() {
		return "ITestPlanFolder".equals(testItemClass);
	}

	@Override
	public boolean isITestPlanInstance() {
		return "ITestPlanInstance".equals(testItemClass);
	}
	

	/**
	 * Returns the list of children that need to actually be executed
	 */
	@Override
	public synchronized List<IExecutionItem> getResolvedChildren() {
		
		// Reuses one list and refills it on every call, so a list returned earlier changes under
		// the caller the next time this runs; getResolvedChildrenCopy returns a fresh list
		// instead.
		if(resolvedChildren == null){
			
			resolvedChildren = new ArrayList<>();
			
		} else {
			
			resolvedChildren.clear();
			
		}
		
		if(setupItems != null){
			
			resolvedChildren.addAll(setupItems);
			
		}
		
		if(childItems != null){
			
			// Setup items come first, then the main children, then teardown items. With setup [S],
			// children [A, H] where H is a hidden clause resolving to [h1, h2], and teardown [T],
			// the result is [S, A, h1, h2, T].
			for(IExecutionItem childItem: childItems){
				
				// Handle nested hidden clauses
				if(childItem.getTestItem() instanceof ITestClause && childItem.isHidden()){
					
					// Recursing through getResolvedChildren flattens hidden clauses at any depth,
					// since the hidden child inlines its own hidden clauses in turn.
					List<IExecutionItem> childResolvedChildren = childItem.getResolvedChildren();
					if(childResolvedChildren != null){
						
						resolvedChildren.addAll(childResolvedChildren);
						
					}
					
					continue;
					
				}
				
				resolvedChildren.add(childItem);
			}
			
		}
				
		if(teardownItems != null){
			
			resolvedChildren.addAll(teardownItems);
			
		}
		
		return resolvedChildren;
	}

	@Override
	public List<IExecutionItem> getResolvedChildrenCopy() {
				
		// Builds the same order as getResolvedChildren into a new list; hidden children are still
		// resolved through their shared getResolvedChildren lists, which therefore get refilled.
		List<IExecutionItem> result = new ArrayList<>();
		if(setupItems != null){
			
			result.addAll(setupItems);
			
		}
		
		if(childItems != null){
			
			for(IExecutionItem childItem: childItems){
				
				// Handle nested hidden clauses
				if(childItem.getTestItem() instanceof ITestClause && childItem.isHidden()){
					
					List<IExecutionItem> childResolvedChildren = childItem.getResolvedChildren();
					if(childResolvedChildren != null){
						
						result.addAll(childResolvedChildren);
						
					}
					
					continue;
					
				}
				
				result.add(childItem);
			}
			
		}
				
		if(teardownItems != null){
			
			result.addAll(teardownItems);
			
		}
		
		return result;
	}
	

	@Override
	public IValueSnapshot getBeforeValueSnapshot() {
		return readSnapshot(true);
	}

	@Override
	public void setBeforeValueSnapshot(IValueSnapshot snapshot) {
		writeSnapshot(snapshot, true);
	}

	@Override
	public IValueSnapshot getAfterValueSnapshot() {
		return readSnapshot(false);
	}

	@Override
	public void setAfterValueSnapshot(IValueSnapshot snapshot) {
		writeSnapshot(snapshot, false);
	}

	/**
	 * Reads beforeSnapshot.xml or afterSnapshot.xml from the artifacts folder. A missing file
	 * gives null, and any read, parse or cast failure is printed and also gives null, so callers
	 * cannot tell an absent snapshot from a broken one.
	 */
	private IValueSnapshot readSnapshot(boolean before){
		try{
			
			File file = new File(artifactsFolder, before ? "beforeSnapshot.xml" : "afterSnapshot.xml");
			if(!file.exists()) {
				return null;
			}
			String xmlString = FileSupport.readFileAsString(file.getAbsolutePath(), null);
			
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
			// Reject DOCTYPE declarations and entity expansion
			dbfactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbfactory.setExpandEntityReferences(false);
	
			DocumentBuilder builder = dbfactory.newDocumentBuilder();
			
			Document doc = builder.parse(new ByteArrayInputStream(xmlString.getBytes(TestExecutionSupport.UTF8)));
			IXmlSerializer s = PortableSerializerFactory.getInstance().getXmlSerializer(doc, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
			// The snapshot is expected under the "valueSnapshot" key written by the portable
			// serializer.
			return (IValueSnapshot) s.getPortable("valueSnapshot");
			
		}catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	private void writeSnapshot(IValueSnapshot snapshot, boolean before){

		// A null snapshot is ignored, so an earlier file for the same slot stays on disk and is
		// still returned by the getter.
		if(snapshot == null){
			
			return;
			
		}
		
		File file = new File(artifactsFolder, before ? "beforeSnapshot.xml" : "afterSnapshot.xml");
		// The serializer is built on the calling thread, so the snapshot is turned into XML form
		// before the write thread starts; only the folder creation and file output run later.
		IXmlSerializer serializer = PortableSerializerFactory.getInstance().getXmlSerializer(snapshot, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
		
		// Write the xml file on a separate thread
		Runnable writer = new Runnable(){

			@Override
			public void run() {
				try {
					
					// Creates the id-derived folder chain the first time a snapshot is written; an
					// IOException is printed and the file is simply not written.
					artifactsFolder.mkdirs();
					serializer.toFile(file);
					
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}};

		(new Thread(writer)).start();

	}
	
	@Override
	public boolean hasFailures(){

		// Reflects only this node's own counter, which includes whatever totals were added to it
		// through incrementFailureCount.
		if(failureCount > 0){
				return true;
		}

		return false;

	}
	
	@Override
	public boolean hasSkippedItems(){
		
		if(skippedCount > 0){
			return true;
		}

		return false;

	}

	@Override
	public int getItemCount() {
		return itemCount;
	}

	@Override
	public int getFailureCount() {
		return failureCount;
	}

	@Override
	public int getSkippedCount() {
		return skippedCount;
	}

	@Override
	public String getFeedback(){

		return null;
	}

	@Override
	public long getStartedUtc(){

		return startedUtc;
	}

	@Override
	public void setStartedUtc(long startedUtc){

		this.startedUtc = startedUtc;
	}

	@Override
	public Date getStartedDate(){

		// Zero is treated as "not set", so an item that has not started gives null rather than a
		// 1970 date.
		return startedUtc > 0l ? new Date(startedUtc) : null;
	}

	@Override
	public long getEndedUtc(){

		return endedUtc;
	}

	@Override
	public void setEndedUtc(long endedUtc){

		this.endedUtc = endedUtc;
	}

	@Override
	public Date getEndedDate(){

		return endedUtc > 0l ? new Date(endedUtc) : null;
	}

	@Override
	public long getElapsedMs(){

		// Simple difference of the two stamps, e.g. started 1000 and ended 3500 gives 2500 ms; no
		// check is made that both have been set.
		return endedUtc - startedUtc;
	}
	
	@Override
	public List<IExecutionItemLogEntry> getLogEntries(){
		return executionItemLogEntries;
	}
	
	@Override
	public void addLogEntry(IExecutionItemLogEntry child){
		// The list is created on first use and set to null again by prune, after which a new entry
		// starts a fresh list.
		if(executionItemLogEntries == null){
			executionItemLogEntries = new ArrayList<>();
		}
		executionItemLogEntries.add(child);
	}
	@Override
	public ExecutionStatus getExecutionStatus()
	{
		return executionStatus;
	}

	@Override
	public void setExecutionStatus(ExecutionStatus status)
	{
		ExecutionStatus s = executionStatus;
		executionStatus = status;
		firePropertyChange("executionStatus", s, status);
	}

	@Override
	public PauseType getPauseType()
	{
		return pauseType;
	}

	@Override
	public void setPauseType(PauseType value)
	{
		PauseType p = pauseType;
		pauseType = value;
		firePropertyChange("pauseType", p, value);
	}
	
	@Override
	public void setItemCount(int count){
		Integer i = itemCount;
		itemCount = count;
		// The old count is boxed before the assignment so the event reports the previous value.
		firePropertyChange("itemCount", i, Integer.valueOf(count));
	}

	@Override
	public int getSuccessfulCount(){
		return successfulCount;
	}
	@Override
	public int getExecutionErrorCount(){
		return executionErrorCount;
	}
	@Override
	public int getExecutionWarningCount(){
		return executionWarningCount;
	}
	
	@Override
	public void incrementSuccessfulCount(int count){
		// Java evaluates arguments left to right, so the first argument boxes the old total before
		// += changes it: successfulCount 2 incremented by 3 fires old 2, new 5 and leaves the
		// field at 5.
		firePropertyChange("successfulCount", Integer.valueOf(successfulCount), Integer.valueOf(successfulCount+=count));
	}
	
	@Override
	public void incrementFailureCount(int count){
		// Same pattern as incrementSuccessfulCount; a count of 0 leaves the total unchanged and
		// still fires an event with equal values.
		firePropertyChange("failureCount", Integer.valueOf(failureCount), Integer.valueOf(failureCount+=count));
	}
	
	@Override
	public void incrementSkippedCount(int count){
		firePropertyChange("skippedCount", Integer.valueOf(skippedCount), Integer.valueOf(skippedCount+=count));
	}
	
	@Override
	public void incrementExecutionErrorCount(int count){
		firePropertyChange("executionErrorCount", Integer.valueOf(executionErrorCount), Integer.valueOf(executionErrorCount+=count));
	}
	
	@Override
	public void incrementExecutionWarningCount(int count){
		firePropertyChange("executionWarningCount", Integer.valueOf(executionWarningCount), Integer.valueOf(executionWarningCount+=count));
	}


	@Override
	public void addStructuralListener(IExecutionItemStructuralListener l){
		
		// The listener list is created on the first registration; the same listener added twice is
		// stored and notified twice.
		if(structuralListeners == null){
			structuralListeners = new ArrayList<>();
		}
		structuralListeners.add(l);

	}
	
	@Override
	public void removeStructuralListener(IExecutionItemStructuralListener l){

		// Nothing happens when no listener was ever added; otherwise only the first matching entry
		// is removed.
		if(structuralListeners == null){
			return;
		}
		structuralListeners.remove(l);

	}

	protected void fireItemAdded(IExecutionItem item){

		// Events bubble up to the root, and only the root notifies listeners, passing itself
		// rather than the direct parent as the source. Every ancestor must be an
		// ExecutionItemImpl, or the cast throws ClassCastException.
		if(getParent() != null){
			((ExecutionItemImpl)getParent()).fireItemAdded(item);
			return;
		}

		if(structuralListeners == null){
			return;
		}
		
		for(IExecutionItemStructuralListener l : structuralListeners){
			l.childItemAdded(this, item);
		}
		
	}

	protected void fireItemRemoved(IExecutionItem item){

		// Mirrors fireItemAdded: removals also reach only the root's listeners, with the root as
		// the source.
		if(getParent() != null){
			((ExecutionItemImpl)getParent()).fireItemRemoved(item);
			return;
		}
		
		if(structuralListeners == null){
			return;
		}
		
		for(IExecutionItemStructuralListener l : structuralListeners){
			l.childItemRemoved(this, item);
		}

	}

	@Override
	public boolean isHidden(){
		return hidden;
	}

	public void setHidden(boolean hidden){
		this.hidden = hidden;
	}

	
	@Override
	public boolean isChildNodesUpdated() {
		return childNodesUpdated;
	}
	
	@Override
	public void setChildNodesUpdated(boolean childNodesUpdated) {
		this.childNodesUpdated = childNodesUpdated;
	}

	@Override
	public void clearChildItems(){

		// A null or already empty list returns at once without firing anything.
		if(CollectionSupport.isNullOrEmpty(childItems)){
			return;
		}

		while(!childItems.isEmpty()){

			// Children are removed from the end, so listeners get one removal event per child,
			// last child first.
			int atIndex = childItems.size() - 1;

			IExecutionItem childItem = childItems.remove(atIndex);
			fireItemRemoved(childItem);

		}

	}

	@Override
	public TestCaseCounts getTestCaseCounts() {
		
		TestCaseCounts counts = new TestCaseCounts();
		// Both flags are false, so test cases marked as setup or teardown are left out of the
		// counts.
		collectTestCaseCounts(counts, false, false);
		return counts;
		
	}
	
	protected void collectTestCaseCounts(TestCaseCounts counts, boolean includeSetupSteps, boolean includeTeardownSteps){
		
		// A test case node is a leaf for counting: it adds at most one to each total and its own
		// children are never visited.
		if(testItem instanceof ITestCase){
			
			ITestCase testCase = (ITestCase) testItem;
			
			// if this is a setup test case and setup steps should not be included, skip it
			if(!includeSetupSteps && testCase.isSetupTestCase())
			{
				return;
			}
			// if this is a teardown test case and teardown steps should not be included, skip it
			if(!includeTeardownSteps && testCase.isTeardownTestCase())
			{
				return;
			}

			counts.incrementTestCaseCount(1);
			// Only executed test cases get an outcome. A failure wins over skips, so a case with
			// failureCount 1 and skippedCount 2 counts as failed, and one with neither counts as
			// successful.
			if(executionStatus == ExecutionStatus.Executed) {
				if(hasFailures()){
					counts.incrementFailedCount(1);
				}else if(hasSkippedItems()){
					counts.incrementSkippedCount(1);
				}else{
					counts.incrementSuccessfulCount(1);
				}
				
			}
			return;
		}
		
		// Only the main children are walked, so test cases placed in the setup or teardown lists
		// are not counted. Each child must be an ExecutionItemImpl for the cast to work.
		if(!CollectionSupport.isNullOrEmpty(childItems)){
			
			for(IExecutionItem child : childItems){
				((ExecutionItemImpl)child).collectTestCaseCounts(counts, includeSetupSteps, includeTeardownSteps);
			}
		}
		
	}

	@Override
	public IExecutionItem findExecutionItem(String withId){
		
		// Depth-first search that checks this node, then main children, then setup items, then
		// teardown items, returning the first match found.
		if(StringSupport.equals(id, withId)){
			return this;
		}

		if(getChildItems() != null){

			for(IExecutionItem childNode : getChildItems()){
				IExecutionItem childMatch = childNode.findExecutionItem(withId);
				if(childMatch != null){
					return childMatch;
				}
			}
		}
		
		if(getSetupItems() != null){

			for(IExecutionItem childNode : getSetupItems()){
				IExecutionItem childMatch = childNode.findExecutionItem(withId);
				if(childMatch != null){
					return childMatch;
				}
			}
		}
		if(getTeardownItems() != null){

			for(IExecutionItem childNode : getTeardownItems()){
				IExecutionItem childMatch = childNode.findExecutionItem(withId);
				if(childMatch != null){
					return childMatch;
				}
			}
		}

		return null;

}
	@Override
	public List<ITestArtifactFile> getTestArtifacts(){
		
		return testArtifacts;
	}
	
	@Override
	public void addTestArtifact(ITestArtifactFile value){
		
		if(testArtifacts == null){
			
			testArtifacts = new ArrayList<>();
			
		}
		
		testArtifacts.add(value);
		
	}	

	@Override
	public void accept(IExecutionItemVisitor visitor) {
		
		// When visit returns false the subtree is skipped, but leave is still called on this node.
		if(visitor.visit(this)){
		
			if(childItems != null){

				// Iterating over a snapshot lets the visitor add or remove children during the
				// walk without a ConcurrentModificationException. Main children are visited before
				// setup and teardown items, unlike the run order.
				List<IExecutionItem> childCopy = new ArrayList<>(childItems);
				for(IExecutionItem child : childCopy){
					child.accept(visitor);
				}
			}
			
			if(setupItems != null){

				List<IExecutionItem> childCopy = new ArrayList<>(setupItems);
				for(IExecutionItem child : childCopy){
					child.accept(visitor);
				}
			}
			
			if(teardownItems != null){

				List<IExecutionItem> childCopy = new ArrayList<>(teardownItems);
				for(IExecutionItem child : childCopy){
					child.accept(visitor);
				}
			}
		
		}
				
		// Visitors implementing the leave variant get a post-order callback after all descendants
		// of this node have been handled.
		if(visitor instanceof IExecutionItemVisitorWithLeave){
			
			IExecutionItemVisitorWithLeave visitorWithLeave = (IExecutionItemVisitorWithLeave) visitor;
			visitorWithLeave.leave(this);
			
		}

	}
	

	@Override
	public void fireResolvedChildrenAdditionForHiddenChild(IExecutionItem child) {
		
		// Rebuilds the resolved list to find where a hidden clause's child now sits; a child that
		// is not in the resolved list fires nothing.
		int atIndex = getResolvedChildren().indexOf(child);
		if(atIndex < 0){
			return;
		}
		
		// Sends an indexed property change with no old value, so listeners on the resolved list
		// can insert the child at its position.
		firePropertyChange(TestRunnerProperties.RESOLVED_CHILDREN.propName, atIndex, null, child);
		
	}

	@Override
	public void reset (ExecutionStatus newStatus, PauseType newPauseType, boolean resetCounters, boolean resetTimings){
		
		// Fields are assigned directly, so unlike the setters no property-change events fire for
		// status, pause type or counters.
		this.executionStatus = newStatus;
		this.pauseType       = newPauseType;
		
		if(resetCounters){
			
			// itemCount is left as it was, since only the result counters are cleared.
			this.failureCount           = 0;
			this.skippedCount           = 0;
			this.successfulCount        = 0;
			this.executionErrorCount    = 0;
			this.executionWarningCount  = 0;

		}
		
		if(resetTimings){
			
			// Zero stamps make getStartedDate and getEndedDate return null again.
			this.startedUtc = 0l;
			this.endedUtc   = 0l;
			
		}
		
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {

		// Field numbers and names must match those written by toPortable. The item parent, file,
		// artifacts folder, test item and the setup and teardown lists are not read, so a loaded
		// node has no parent and empty setup and teardown lists.
		id	 			    = serializer.getString(1, "id", IPortable.FieldPlacement.AsAttribute, null);
		title	 			= serializer.getString(2, "title", IPortable.FieldPlacement.AsAttribute, null);
		iterationIndex		= serializer.getInt(3, "iterationIndex", IPortable.FieldPlacement.AsAttribute, -1);
		
		testItemClass		= serializer.getString(4, "testItemClass", IPortable.FieldPlacement.AsAttribute, null);
		testCasePath		= serializer.getString(5, "testCasePath", IPortable.FieldPlacement.AsAttribute, null);
		testApiId		    = serializer.getString(6, "testApiId", IPortable.FieldPlacement.AsAttribute, null);
		testClauseName		= serializer.getString(7, "testClauseName", IPortable.FieldPlacement.AsAttribute, null);
		
		// Counters missing from the input come back as -1 rather than 0.
		failureCount		= serializer.getInt(11, "failureCount", IPortable.FieldPlacement.AsAttribute, -1);
		skippedCount		= serializer.getInt(12, "skippedCount", IPortable.FieldPlacement.AsAttribute, -1);
		successfulCount		= serializer.getInt(13, "successfulCount", IPortable.FieldPlacement.AsAttribute, -1);
		executionErrorCount	= serializer.getInt(14, "executionErrorCount", IPortable.FieldPlacement.AsAttribute, -1);
		executionWarningCount = serializer.getInt(15, "executionWarningCount", IPortable.FieldPlacement.AsAttribute, -1);

		startedUtc	        = serializer.getLong(21, "startedUtc", IPortable.FieldPlacement.AsAttribute, null);
		endedUtc	        = serializer.getLong(22, "endedUtc", IPortable.FieldPlacement.AsAttribute, null);
		
		String status		= serializer.getString(23, "executionStatus", IPortable.FieldPlacement.AsAttribute, null);
		if(status != null){
			// valueOf throws IllegalArgumentException for a name that is not a constant of
			// ExecutionStatus.
			this.executionStatus= ExecutionStatus.valueOf(status);
		}else{
			this.executionStatus= null;
		}

		testItemSummary     = (IFormattedContent) serializer.getPortable(30, "testItemSummary", "content", IPortable.FieldPlacement.AsElement, null);
		// The loaded children do not get this node as their parent through this call.
		setChildItems((List<IExecutionItem>) serializer.getList(31, "childItems", IPortable.FieldPlacement.AsElement, null));
		executionItemLogEntries = (List<IExecutionItemLogEntry>) serializer.getList(32, "logEntries", IPortable.FieldPlacement.AsElement, null);
		testArtifacts		= (List<ITestArtifactFile>) serializer.getList(33, "testArtifacts", IPortable.FieldPlacement.AsElement, null);
		
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) 
	{
		serializer.put(id, 1, "id", IPortable.FieldPlacement.AsAttribute, null);
		// Writes the computed title rather than the raw field, so after loading the title is fixed
		// to what getTitle showed at save time, including any iteration decoration.
		serializer.put(getTitle(), 2, "title", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(Integer.valueOf(iterationIndex), 3, "iterationIndex", IPortable.FieldPlacement.AsAttribute, null);
		
		serializer.put(testItemClass, 4, "testItemClass", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(testCasePath, 5, "testCasePath", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(testApiId, 6, "testApiId", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(testClauseName, 7, "testClauseName", IPortable.FieldPlacement.AsAttribute, null);
		
		serializer.put(Integer.valueOf(failureCount), 11, "failureCount", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(Integer.valueOf(skippedCount), 12, "skippedCount", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(Integer.valueOf(successfulCount), 13, "successfulCount", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(Integer.valueOf(executionErrorCount), 14, "executionErrorCount", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(Integer.valueOf(executionWarningCount), 15, "executionWarningCount", IPortable.FieldPlacement.AsAttribute, null);
		
		serializer.put(Long.valueOf(startedUtc), 21, "startedUtc", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(Long.valueOf(endedUtc), 22, "endedUtc", IPortable.FieldPlacement.AsAttribute, null);
		// The status is stored by constant name, matching the valueOf lookup in fromPortable; a
		// null status writes null.
		serializer.put(executionStatus == null ? null : executionStatus.name(), 23, "executionStatus", IPortable.FieldPlacement.AsAttribute, null);
		
		serializer.put(testItemSummary, 30, "testItemSummary", "content", IPortable.FieldPlacement.AsElement, null);
		// Only the main children are written, each through its own toPortable, so setup and
		// teardown items are not part of the saved tree.
		serializer.put(childItems, 31, "childItems", IPortable.FieldPlacement.AsElement, null);
		serializer.put(executionItemLogEntries, 32, "logEntries", IPortable.FieldPlacement.AsElement, null);
		serializer.put(testArtifacts, 33, "testArtifacts", IPortable.FieldPlacement.AsElement, null);
		
	}

	@Override
	public List<ITestPlanSetting> getTestPlanSettings() {
		return testPlanSettings;
	}

	@Override
	public void setTestPlanSettings(List<ITestPlanSetting> testPlanSettings) {
		this.testPlanSettings = testPlanSettings;
	}

	@Override
	public List<ITestPlanFeature> getTestPlanFeatures() {
		return testPlanFeatures;
	}
	
	@Override
	public void setTestPlanFeatures(List<ITestPlanFeature> testPlanFeatures) {
		this.testPlanFeatures = testPlanFeatures;
	}

	@Override
	public void setExecutingFeatureType(TestPlanFeatureType testPlanFeatureType) 
	{
		this.executingFeatureType = testPlanFeatureType;
	}

	@Override
	public void setExecutingFeatureName(String name) 
	{
		this.executingFeatureName = name;
	}
	
	@Override
	public TestPlanFeatureType getExecutingFeatureType() 
	{
		return this.executingFeatureType;
	}
	
	@Override
	public String getExecutionFeatureName() 
	{
		return this.executingFeatureName;
	}

	@Override
	public File getArtifactsFolder()
	{
		return artifactsFolder;
	}

	/**
	 * Replacing the folder changes where later snapshots are read from and written to; existing
	 * files are not moved.
	 */
	public void setArtifactsFolder(File artifactsFolder) 
	{
		this.artifactsFolder = artifactsFolder;
	}
}
