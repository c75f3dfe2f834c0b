/*
 * Models one test case as an observable node in a test tree: it owns ordered lists of test steps,
 * input and output parameters, input and output arguments, parameter value sources and tags, and
 * re-announces changes from those children as its own property change events. Steps, parameters
 * and arguments added through the setters or add methods get this test case as parent and as
 * property change listener, and the matching remove or replace call undoes both; value sources get
 * only the listener. propertyChange turns each child event into an event named after the list that
 * holds the child. fromPortable and toPortable map the state to numbered serializer fields, and
 * accept, findValue and checkTestItemIds walk the step tree depth-first.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.BaseModelProperties;
import com.elridor.core.model.base.api.FailureBehaviour;
import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.IHasValidationMarkers;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IOutputArgument;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.ITestTreeItem;
import com.elridor.core.model.base.api.IValidationMarker;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValuePath;
import com.elridor.core.model.base.api.IValuePathElement;
import com.elridor.core.model.base.api.TestCaseVisibility;
import com.elridor.core.model.base.api.ValuePathAndValidationMarker;
import com.elridor.core.model.base.java.BaseModel;
import com.elridor.core.model.base.java.FormattedContentImpl;
import com.elridor.core.model.base.java.IdentifierImpl;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.IApiCall;
import com.elridor.core.model.test.api.IParameterValueSource;
import com.elridor.core.model.test.api.ITestCase;
import com.elridor.core.model.test.api.ITestCaseCall;
import com.elridor.core.model.test.api.ITestFolder;
import com.elridor.core.model.test.api.ITestItem;
import com.elridor.core.model.test.api.ITestItemContainer;
import com.elridor.core.model.test.api.ITestItemVisitor;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.model.test.api.ITestStep;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers itself as listener on each step, parameter, argument, value source, summary and
 * remarks it is given, so propertyChange is the single place where child changes become events of
 * this test case.
 */
public class TestCaseImpl extends AbstractTestItem implements ITestCase, PropertyChangeListener, ITestTreeItem {
    public static final String PORTABLE_TAG = "testCase";

    /**
     * Read and written as serializer field 2 under the name registryId; fromPortable assigns it
     * directly, without an event.
     */
    private IIdentifier testCaseRegistryId;
    private String testCaseCallTitle;
    private FormattedContentImpl summary;
    private FormattedContentImpl remarks;
    /**
     * Ordered children, null until a step is added or a list is set; the positions here are the
     * indexes reported in child tree item events and used in value paths under testSteps.
     */
    private List<ITestStep> testSteps;
    private ITestFolder parentTestFolder;
    /**
     * Plain flag: setDirty fires no property change event.
     */
    private boolean dirty;
    /**
     * Private is also the value fromPortable falls back to when the visibility attribute is
     * absent.
     */
    private TestCaseVisibility testCaseVisibility = TestCaseVisibility.Private;

    private String testApplicationName;

    private List<IParameter> parameters;
    private List<IParameter> outputParameters;
    private List<IArgument> arguments;
    protected List<IOutputArgument> outputArguments;

    private List<IParameterValueSource> parameterValueSources;
    private List<String> tags;

    /**
     * Cache built on the first call to getChildTreeItemsWithDetails and returned unchanged by
     * later calls.
     */
    private List<ITestTreeItem> childItemsWithDetails;
    /**
     * Skip is also the default name fromPortable falls back to when the attribute is absent.
     */
    private FailureBehaviour failureBehaviour = FailureBehaviour.Skip;
    /**
     * Source positions are stored as given by their setters, with no range check and no event.
     */
    private int startLine;
    private int startColumn;
    private int endLine;
    private int endColumn;
    /**
     * Cached highest test item id: computed from the tree only while it is zero or below, then
     * kept and advanced by allocateTestItemIds on each checkTestItemIds call.
     */
    private int highestTestItemId;
    /**
     * Neither the setup nor the teardown flag is read or written by fromPortable and toPortable.
     */
    private boolean setupTestCase;
    private boolean teardownTestCase;
    /**
     * Besides its accessors, appears in the message printed when a duplicate test item id is
     * renumbered.
     */
    private String absoluteFilePath;
    private long modificationStamp;

    /**
     * @return the arguments
     */

    @Override
    public List<IArgument> getArguments() {
        return arguments;
    }

    /**
     * @param arguments the arguments to set
     */

    @Override
    public void setArguments(List<IArgument> arguments) {
        // Detaches every old argument first, removing this listener and clearing its parent, so
        // later edits to a discarded argument no longer raise events here.
        if (this.arguments != null) {
            for (IArgument arg : this.arguments) {
                removeArgumentListener(arg);
                arg.setParent(null);
            }
        }

        List oldValue = this.arguments;
        this.arguments = arguments;
        // One whole-list event carries the old and new lists; no per-element events fire. A null
        // list is accepted and leaves the test case with no arguments.
        this.firePropertyChange("arguments", oldValue, arguments);

        if (this.arguments != null) {
            for (IArgument arg : this.arguments) {
                addArgumentListener(arg);
                arg.setParent(this);
            }
            ;
        }

    }

    @Override
    public void setArgument(String name, IValue value) {

        // An argument that already exists for the name keeps its identity and only gets the new
        // value; a new argument is built and appended through addArgument, which fires an
        // insertion event, only when no match is found.
        IArgument existingArgument = getArgument(name);
        if (existingArgument == null) {
            addArgument(TestModelFactory.makeArgument(value, name));
        } else {
            existingArgument.setValue(value);
        }
    }

    @Override
    public IArgument getArgument(IParameter forParameter) {
        // Matches on the parameter's name, so it finds an argument only when that name equals the
        // string id of the argument's parameter id.
        return getArgument(forParameter.getName());
    }

    @Override
    public IArgument getArgument(String forName) {
        // Linear search by the id string of each argument's parameter id; every argument must be
        // an ArgumentImpl whose parameter id is an IdentifierImpl, or the casts throw
        // ClassCastException. Returns the first match, or null when the list is null or nothing
        // matches.
        if (this.arguments == null) {
            return null;
        }
        for (IArgument arg : this.arguments) {
            ArgumentImpl argImpl = (ArgumentImpl) arg;
            IdentifierImpl idImpl = (IdentifierImpl) argImpl.getParameterId();
            if (idImpl.getId().equals(forName)) {
                return arg;
            }
        }
        return null;
    }

    /**
     *
     * Adds the argument and its listener.
     *
     */

    @Override
    public void addArgument(IArgument arg) {
        addArgument(arg, false);
    }

    /**
     *
     * Adds the argument and its listener, optionally without firing a property
     * change event.
     *
     */

    @Override
    public void addArgument(IArgument arg, boolean suppressPropertyChangeEvents) {
        // The list is created lazily, so the first argument added to a test case loaded without
        // arguments still works.
        if (this.arguments == null) {
            this.arguments = new ArrayList<>();
        }
        this.arguments.add(arg);
        arg.setParent(this);
        if (!suppressPropertyChangeEvents) {
            // The index comes from indexOf after appending; for an argument not already present
            // that is the last position, e.g. 2 when two arguments came before it. The listener
            // below is attached even when events are suppressed.
            this.firePropertyChange("arguments", this.arguments.indexOf(arg), null, arg);
        }
        addArgumentListener(arg);
        return;
    }

    /**
     *
     * Removes the argument and its listener.
     *
     */

    @Override
    public void removeArgument(IArgument arg) {
        if (this.arguments == null) {
            return;
        }

        // The position is captured before removal so the event can report where the argument was;
        // an argument not in the list is ignored and keeps its parent and listener.
        int atIndex = this.arguments.indexOf(arg);
        if (atIndex < 0) {
            // it wasnt in the list so cant remove it.
            return;
        }
        this.arguments.remove(atIndex);

        removeArgumentListener(arg);
        arg.setParent(null);

        this.firePropertyChange("arguments", atIndex, arg, null);

    }

    @Override
    public void moveArgument(int toIndex, IArgument arg) {
        if (this.arguments == null) {
            return;
        }

        // Fires a removal event and then an insertion event rather than a single move event.
        // toIndex counts positions after the removal: moving a in [a, b, c] to 2 removes it at 0,
        // leaving [b, c], then inserts at 2, giving [b, c, a]. A toIndex above the shortened size
        // makes List.add throw IndexOutOfBoundsException after the removal event has already gone
        // out.
        int atIndex = this.arguments.indexOf(arg);
        if (atIndex < 0) {
            // it wasnt in the list so cant move it.
            return;
        }
        this.arguments.remove(atIndex);
        this.firePropertyChange("arguments", atIndex, arg, null);

        this.arguments.add(toIndex, arg);
        this.firePropertyChange("arguments", toIndex, null, arg);

    }

    private void addArgumentListener(IArgument arg) {
        arg.addPropertyChangeListener(this);

    }

    private void removeArgumentListener(IArgument arg) {
        arg.removePropertyChangeListener(this);
    }

    // PROPERTIES

    /**
     * @return the name
     */

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * @param name the name to set
     */

    @Override
    public void setName(String name) {
        // Also fires treeTitle because getTreeTitle returns the name, so a rename changes the tree
        // title as well; both events carry the raw old and new names.
        String oldName = this.name;
        this.name = name;
        this.firePropertyChange("name", oldName, this.name);
        this.firePropertyChange("treeTitle", oldName, this.name);

    }

    /**
     * @return the summary
     */

    @Override
    public IFormattedContent getSummary() {
        return this.summary;
    }

    /**
     * @param summary the summary to set
     */

    @Override
    public void setSummary(IFormattedContent summary) {
        // Moves this listener from the old summary to the new one. The summary event fires only
        // when BaseModel.hasFormattedContentChanged reports a difference, but the field is
        // replaced either way. A non-null argument that is not a FormattedContentImpl makes the
        // cast throw ClassCastException.
        if (this.summary != null) {
            this.summary.removePropertyChangeListener(this);
        }
        if (BaseModel.hasFormattedContentChanged(this.summary, summary)) {
            FormattedContentImpl oldSummary = this.summary;
            this.summary = (FormattedContentImpl) summary;
            this.firePropertyChange("summary", oldSummary, this.summary);
        } else {
            this.summary = (FormattedContentImpl) summary;
        }

        if (this.summary != null) {
            this.summary.addPropertyChangeListener(this);
        }
    }

    /**
     * @return the remarks
     */

    @Override
    public IFormattedContent getRemarks() {
        return this.remarks;
    }

    /**
     * @param remarks the remarks to set
     */

    @Override
    public void setRemarks(IFormattedContent remarks) {
        // Same steps as setSummary, applied to the remarks: listener moved, event only on a
        // reported content change, field always replaced.
        if (this.remarks != null) {
            this.remarks.removePropertyChangeListener(this);
        }

        if (BaseModel.hasFormattedContentChanged(this.remarks, remarks)) {
            FormattedContentImpl oldRemarks = this.remarks;
            this.remarks = (FormattedContentImpl) remarks;
            this.firePropertyChange("remarks", oldRemarks, this.remarks);
        } else {
            this.remarks = (FormattedContentImpl) remarks;
        }
        if (this.remarks != null) {
            this.remarks.addPropertyChangeListener(this);
        }
    }

    /**
     * Not supported for test cases.
     */

    @Override
    public String getDocumentationUrlString() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Not supported for test cases.
     */

    @Override
    public void setDocumentationUrlString(String urlString) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * @return the parent test folder of this test case
     */

    @Override
    public ITestItemContainer getParentTestItem() {
        return this.parentTestFolder;
    }

    /**
     * @param parent the parent test folder of this test case
     */

    @Override
    public void setParentTestItem(ITestItemContainer parent) {
        // The cast allows only an ITestFolder as parent; any other container throws
        // ClassCastException. No event is fired and the parent's own child list is not touched
        // here.
        this.parentTestFolder = (ITestFolder) parent;
    }

    /**
     * @return {@code true} if this test case contains test steps
     */

    @Override
    public boolean hasChildTestItems() {
        // False for both a null and an empty step list.
        return !CollectionSupport.isNullOrEmpty(testSteps);
    }

    /**
     * @return the child ITestItem(s) of this component
     */

    @Override
    public List<? extends ITestItem> getChildTestItems() {
        // Returns the internal list itself, so callers that modify it bypass the parent, project
        // and listener bookkeeping of addTestItem and removeTestItem.
        return this.testSteps;
    }

    @Override
    public boolean hasTags() {
        return !CollectionSupport.isNullOrEmpty(tags);
    }

    /**
     * @return the tags
     */

    @Override
    public List<String> getTags() {
        return this.tags;
    }

    @Override
    public String getTagsString() {
        return CollectionSupport.toString(tags, ",", null);
    }

    /**
     * @param tags the tags to set
     */

    @Override
    public void setTags(List<String> tags) {
        // Replaces the list without firing any event, unlike addTag and removeTag.
        this.tags = tags;
    }

    @Override
    public boolean hasTag(String withName) {
        if (this.tags == null) {
            return false;
        }
        return this.tags.contains(withName);
    }

    @Override
    public void addTag(String tag) {
        // Duplicates are not checked, so the same tag can be added twice; the event has null as
        // old value and the added tag as new value.
        assert tag != null;
        if (this.tags == null) {
            this.tags = new ArrayList<>();
        }
        @SuppressWarnings("unused")
        int listSize = this.tags.size();
        this.tags.add(tag);
        this.firePropertyChange("tags", null, tag);
    }

    @Override
    public void removeTag(String tag) {
        assert tag != null;
        if (this.tags == null) {
            return;
        }
        // Removes only the first occurrence of the tag; the event carries the removed tag as old
        // value and null as new value.
        int atIndex = this.tags.indexOf(tag);
        if (atIndex < 0) {
            return;
        }
        this.tags.remove(atIndex);
        this.firePropertyChange("tags", tag, null);

    }

    /**
     * @return the dirty
     */

    @Override
    public boolean isDirty() {
        return dirty;
    }

    /**
     * @param dirty the dirty to set
     */

    @Override
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * @return the testSteps
     */

    @Override
    public List<? extends ITestItem> getTestItems() {
        return testSteps;
    }

    /**
     * @param testSteps the testSteps to set
     */

    @Override
    public void setTestItems(List<? extends ITestItem> testSteps) {
        // Every element must be an ITestStep or the cast throws ClassCastException. Old steps lose
        // their parent and this listener before the swap.
        if (this.testSteps != null) {
            for (ITestItem tstep : this.testSteps) {
                ITestStep testStep = (ITestStep) tstep;
                testStep.setParentTestItem(null);
                removeTestStepListener(testStep);
            }
        }

        List<ITestStep> oldTestSteps = this.testSteps;
        this.testSteps = (List<ITestStep>) testSteps;
        // Two whole-list events go out, one under testSteps and one under the child tree items
        // property name, both with the old and new lists.
        this.firePropertyChange("testSteps", oldTestSteps, this.testSteps);
        this.firePropertyChange(BaseModelProperties.CHILD_TREE_ITEMS.propName, oldTestSteps, this.testSteps);

        // New steps get this test case as parent, the current test project and this listener;
        // while testProject is null they get null, until setTestProject pushes a project down to
        // them.
        if (testSteps != null) {
            for (ITestItem rtstep : testSteps) {
                ITestStep testStep = (ITestStep) rtstep;
                testStep.setParentTestItem(this);
                testStep.setTestProject(this.testProject);
                addTestStepListener(testStep);
            }
            ;
        }

    }

    /**
     * Add a test step to the end of this test case
     *
     * @param testStep
     */
    @Override
    public void addTestItem(ITestItem testStep) {
        // The step must be an ITestStep and testProject must already be set, because
        // fireTestItemAdded is called on it; with a null project that call throws
        // NullPointerException after the step has already been appended and the tree event fired.
        assert testStep != null;
        if (this.testSteps == null) {
            this.testSteps = new ArrayList<>();
        }
        this.testSteps.add((ITestStep) testStep);
        testStep.setParentTestItem(this);
        testStep.setTestProject(this.testProject);
        // The appended step sits at the last position, e.g. index 3 after three earlier steps;
        // that index goes into the child tree items event.
        int atIndex = this.testSteps.size() - 1;

        this.firePropertyChange(BaseModelProperties.CHILD_TREE_ITEMS.propName, atIndex, null, testStep);

        addTestStepListener((ITestStep) testStep);

        this.testProject.fireTestItemAdded(testStep);

    }

    /**
     * Add a test step at the index position of this test case
     *
     * @param atIndex
     * @param testStep
     */
    @Override
    public void addTestItem(int atIndex, ITestItem testStep) {
        // atIndex must lie between 0 and the current step count; anything else makes List.add
        // throw IndexOutOfBoundsException before any parent, project or event is set.
        assert testStep != null;
        if (this.testSteps == null) {
            this.testSteps = new ArrayList<>();
        }
        this.testSteps.add(atIndex, (ITestStep) testStep);
        testStep.setParentTestItem(this);
        testStep.setTestProject(this.testProject);

        this.firePropertyChange(BaseModelProperties.CHILD_TREE_ITEMS.propName, atIndex, null, testStep);

        addTestStepListener((ITestStep) testStep);

        this.testProject.fireTestItemAdded(testStep);

    }

    /**
     * Remove a test step from this test case
     *
     * @param testStep
     */
    @Override
    public void removeTestItem(ITestItem testStep) {
        assert testStep != null;
        assert testSteps != null;

        // The listener is removed before the lookup; a step that is not found returns early, while
        // a found one is removed, loses its parent, and is reported both by a tree event with the
        // step as old value and by the project's fireTestItemRemoved.
        removeTestStepListener((ITestStep) testStep);
        {
            int atIndex = this.testSteps.indexOf(testStep);
            if (atIndex < 0) {
                return;
            }
            this.testSteps.remove(atIndex);
            testStep.setParentTestItem(null);
            this.firePropertyChange(BaseModelProperties.CHILD_TREE_ITEMS.propName, atIndex, testStep, null);
            this.testProject.fireTestItemRemoved(this, testStep);
        }

    }

    private void addTestStepListener(ITestStep testStep) {
        testStep.addPropertyChangeListener(this);
    }

    private void removeTestStepListener(ITestStep testStep) {
        testStep.removePropertyChangeListener(this);
    }

    /**
     * @return {@code false}, a test case has no set up steps.
     *
     * @param forTestItemType
     */
    @Override
    public boolean hasSetUpSteps(Class<?> forTestItemType) {
        return false;
    }

    /**
     *
     * @return {@code null}, a test case has no set up steps.
     */
    @Override
    public List<IApiCall> getSetUpSteps() {
        return null;
    }

    /**
     * @return the testApplicationName
     */

    @Override
    public String getTestApplicationName() {
        return testApplicationName;
    }

    /**
     * @param testApplicationName the testApplicationName to set
     */

    @Override
    public void setTestApplicationName(String testApplicationName) {
        String oldValue = this.testApplicationName;
        this.testApplicationName = testApplicationName;
        this.firePropertyChange("testApplicationName", oldValue, testApplicationName);
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        {
            // Reads fields by the same numbers and names toPortable writes, so the two methods
            // must change together; number 9 is used by neither. id, registryId,
            // testApplicationName and callTitle are assigned directly without events, while
            // summary, remarks and the lists go through their setters so parents and listeners are
            // attached.
            this.id = (IIdentifier) serializer.getPortable(1, "id", "id",
                    IPortable.FieldPlacement.AsAttribute, null);
        }
        {
            this.testCaseRegistryId = (IIdentifier) serializer.getPortable(2,
                    "registryId", "id", IPortable.FieldPlacement.AsAttribute, null);
        }
        {   // summary
            setSummary((IFormattedContent) serializer.getPortable(3, "summary", "content",
                    IPortable.FieldPlacement.AsElement, null));
        }

        {   // remarks
            setRemarks((IFormattedContent) serializer.getPortable(4, "remarks", "content",
                    IPortable.FieldPlacement.AsElement, null));
        }

        this.testApplicationName = serializer.getString(5, "testApplicationName",
                IPortable.FieldPlacement.AsAttribute, null);

        {
            // When the visibility attribute is absent the name Private is used; a stored name that
            // matches no TestCaseVisibility constant makes valueOf throw IllegalArgumentException.
            this.testCaseVisibility = TestCaseVisibility.valueOf(serializer.getString(6, "visibility",
                    IPortable.FieldPlacement.AsAttribute, TestCaseVisibility.Private.name()));

        }

        this.testCaseCallTitle = serializer.getString(7, "callTitle",
                IPortable.FieldPlacement.AsAttribute, null);

        {
            // Same rule as visibility: Skip when absent, IllegalArgumentException for a name that
            // matches no FailureBehaviour constant.
            this.failureBehaviour = FailureBehaviour.valueOf(serializer.getString(8, "failureBehaviour",
                    IPortable.FieldPlacement.AsAttribute, FailureBehaviour.Skip.name()));
        }
        // steps
        {
            // Steps go through setTestItems, which hands them the test project held at this point;
            // a later setTestProject pushes the project down to them.
            this.setTestItems((List<ITestItem>) serializer.getList(10, "steps",
                    IPortable.FieldPlacement.AsElement, null));
        }

        // params
        {
            this.setParameters((List<IParameter>) serializer.getList(11, "params",
                    IPortable.FieldPlacement.AsElement, null));
        }

        // output params
        {
            this.setOutputParameters((List<IParameter>) serializer.getList(12, "outputParams",
                    IPortable.FieldPlacement.AsElement, null));
        }

        // args
        {
            this.setArguments((List<IArgument>) serializer.getList(13, "args",
                    IPortable.FieldPlacement.AsElement, null));
        }

        // output args
        {
            this.setOutputArguments((List<IOutputArgument>) serializer.getList(14, "outputArgs",
                    IPortable.FieldPlacement.AsElement, null));
        }

        // values
        {
            this.setParameterValueSources((List<IParameterValueSource>) serializer.getList(15, "parameterValueSources",
                    IPortable.FieldPlacement.AsElement, null));
        }

        // tags
        {
            this.setTags((List<String>) serializer.getList(16, "tags", IPortable.FieldPlacement.AsElement, null));
        }

        // tag references
        {
            this.setTagReferences(serializer.getList(17, "tagReferences", IPortable.FieldPlacement.AsElement, null));
        }

        // associations
        {
            this.setAssociations(serializer.getList(18, "associations", IPortable.FieldPlacement.AsElement, null));
        }

        // Returns this same instance, filled in place, rather than a new object.
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        {
            // Each value is written under the same number and name that fromPortable reads.
            serializer.put(this.id, 1, "id", IPortable.FieldPlacement.AsAttribute,
                    null);
        }
        {
            serializer.put(this.testCaseRegistryId, 2, "registryId",
                    IPortable.FieldPlacement.AsAttribute, null);
        }
        {
            serializer.put(this.summary, 3, "summary", "content", IPortable.FieldPlacement.AsElement, null);
        }

        {
            serializer.put(this.remarks, 4, "remarks", "content", IPortable.FieldPlacement.AsElement, null);
        }
        {
            serializer.put(this.testApplicationName, 5, "testApplicationName",
                    IPortable.FieldPlacement.AsAttribute, null);
        }
        {
            // A null visibility is written as null rather than as a constant name; Private is
            // passed alongside as the default name, the one fromPortable falls back to.
            serializer.put(this.testCaseVisibility == null ? null : this.testCaseVisibility.name(), 6, "visibility",
                    IPortable.FieldPlacement.AsAttribute, TestCaseVisibility.Private.name());
        }
        {
            serializer.put(this.testCaseCallTitle, 7, "callTitle",
                    IPortable.FieldPlacement.AsAttribute, null);
        }
        {
            serializer.put(this.failureBehaviour == null ? null : this.failureBehaviour.name(), 8, "failureBehaviour",
                    IPortable.FieldPlacement.AsAttribute, FailureBehaviour.Skip.name());
        }
        // steps
        {
            serializer.put(this.testSteps, 10, "steps", IPortable.FieldPlacement.AsElement,
                    null);
        }
        // params
        {
            serializer.put(this.parameters, 11, "params", IPortable.FieldPlacement.AsElement,
                    null);
        }

        // output params
        {
            serializer.put(this.outputParameters, 12, "outputParams", IPortable.FieldPlacement.AsElement,
                    null);
        }

        // args
        {
            serializer.put(this.arguments, 13, "args", IPortable.FieldPlacement.AsElement,
                    null);
        }

        // output args
        {
            serializer.put(this.outputArguments, 14, "outputArgs", IPortable.FieldPlacement.AsElement,
                    null);
        }

        // values
        {
            serializer.put(this.parameterValueSources, 15, "parameterValueSources",
                    IPortable.FieldPlacement.AsElement,
                    null);
        }

        // tags
        {
            serializer.put(this.tags, 16, "tags", IPortable.FieldPlacement.AsElement,
                    null);
        }

        // tag references
        {
            serializer.put(this.getTagReferences(), 17, "tagReferences", IPortable.FieldPlacement.AsElement,
                    null);
        }

        // associations
        {
            serializer.put(this.getAssociations(), 18, "associations", IPortable.FieldPlacement.AsElement,
                    null);
        }

        // Set the parents of all children
        if (this.testSteps != null) {
            for (ITestStep testStep : this.testSteps) {
                testStep.setParentTestItem(this);
                testStep.setTestProject(this.testProject);
            }
            ;
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {

        // Has the data in the model changed, therefore the validation markers are no
        // longer valid?
        if ("validationMarkers".equals(evt.getPropertyName())) {
            this.firePropertyChange("validationMarkers", false, true);
            return;
        }

        if ("breakpoint".equals(evt.getPropertyName())) {
            return;
        }

        // Propagate title changes of test case calls
        if (evt.getSource() instanceof ITestCaseCall && "title".equals(evt.getPropertyName())) {
            this.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
        }

        // Propagate the change notification to listeners of this test case
        if (evt.getSource() instanceof ITestStep) {
            this.firePropertyChange(
                    BaseModelProperties.CHILD_TREE_ITEMS.propName,
                    this.testSteps.indexOf(evt.getSource()),
                    null,
                    evt.getSource());
        } else if (evt.getSource() instanceof IParameterValueSource) {
            this.firePropertyChange(
                    "parameterValueSources",
                    this.parameterValueSources.indexOf(evt.getSource()),
                    null,
                    evt.getSource());
        } else if (evt.getSource() == this.summary) {
            this.firePropertyChange("summary", null, evt.getSource());
        } else if (evt.getSource() == this.remarks) {
            this.firePropertyChange("remarks", null, evt.getSource());
        } else if (evt.getSource() instanceof IParameter) {

            // A parameter is looked up in both lists and an event fires for each list containing
            // it, carrying that whole list, not the parameter, as new value.
            if (this.parameters != null) {
                int index = this.parameters.indexOf(evt.getSource());
                if (index >= 0) {
                    this.firePropertyChange("parameters", index, null, this.parameters);
                }
            }
            if (this.outputParameters != null) {
                int index = this.outputParameters.indexOf(evt.getSource());
                if (index >= 0) {
                    this.firePropertyChange("outputParameters", index, null, this.outputParameters);
                }
            }

        } else if (evt.getSource() instanceof IArgument) {
            // An argument change is reported at the argument's index within the input argument
            // list, with the argument as new value.
            this.firePropertyChange("arguments", this.arguments.indexOf(evt.getSource()), null, evt.getSource());
        }
    }

    @Override
    public ITestTreeItem getTreeParent() {
        return null;
    }

    @Override
    public String getTreeTitle() {
        return this.name;
    }

    @Override
    public List<? extends ITestTreeItem> getChildTreeItems() {
        return this.testSteps;
    }

    @Override
    public void setTestProject(ITestProject testProject) {
        // The inherited setter runs first so this.testProject holds the new project before it is
        // pushed to each step.
        super.setTestProject(testProject);

        if (this.testSteps != null) {
            for (ITestItem tstep : this.testSteps) {
                ITestStep testStep = (ITestStep) tstep;
                testStep.setTestProject(this.testProject);
            }
            ;
        }
    }

    @Override
    public List<IParameterValueSource> getParameterValueSources() {
        return parameterValueSources;
    }

    @Override
    public void setParameterValueSources(List<IParameterValueSource> sources) {
        // Value sources get this listener but, unlike parameters and arguments, no parent; old
        // sources lose the listener before the swap.
        if (this.parameterValueSources != null) {
            for (IParameterValueSource source : this.parameterValueSources) {
                source.removePropertyChangeListener(this);
            }
        }
        List oldParameterValueSources = this.parameterValueSources;
        this.parameterValueSources = sources;
        this.firePropertyChange("parameterValueSources", oldParameterValueSources, this.parameterValueSources);

        if (this.parameterValueSources != null) {
            for (IParameterValueSource source : this.parameterValueSources) {
                source.addPropertyChangeListener(this);
            }
            ;
        }
    }

    /**
     * Add a value source with data for this test case
     *
     * @param source
     */
    @Override
    public void addParameterValueSource(IParameterValueSource source) {
        if (this.parameterValueSources == null) {
            this.parameterValueSources = new ArrayList<>();
        }

        this.parameterValueSources.add(source);

        // The new source is last, so its index is the size minus one, e.g. 0 for the first source.
        int index = this.parameterValueSources.size() - 1;
        this.firePropertyChange("parameterValueSources", index, null, source);
        source.addPropertyChangeListener(this);
    }

    /**
     * Add a value source with data for this test case at the index position
     *
     * @param source
     * @param atIndex
     */
    @Override
    public void addParameterValueSource(IParameterValueSource source, int atIndex) {
        if (this.parameterValueSources == null) {
            this.parameterValueSources = new ArrayList<>();
        }

        // atIndex must lie between 0 and the current size, or List.add throws
        // IndexOutOfBoundsException before any event.
        this.parameterValueSources.add(atIndex, source);

        this.firePropertyChange("parameterValueSources", atIndex, null, source);
        source.addPropertyChangeListener(this);
    }

    /**
     * Remove a value source from this test case
     *
     * @param source
     */
    @Override
    public void removeParameterValueSource(IParameterValueSource source) {
        if (this.parameterValueSources == null) {
            return;
        }
        // The listener is removed even when the source turns out not to be in the list; the event
        // carries the removed source as old value.
        source.removePropertyChangeListener(this);

        int atIndex = this.parameterValueSources.indexOf(source);
        if (atIndex < 0) {
            return;
        }
        this.parameterValueSources.remove(atIndex);
        this.firePropertyChange("parameterValueSources", atIndex, source, null);
    }

    @Override
    public List<IParameter> getParameters() {
        return this.parameters;
    }

    @Override
    public void addParameter(IParameter param) {
        if (this.parameters == null) {
            this.parameters = new ArrayList<>();
        }

        // The index is taken before adding, so it equals the old size and is the new parameter's
        // position, e.g. 0 for the first parameter.
        int atIndex = this.parameters.size();
        this.parameters.add(param);
        param.setParent(this);

        param.addPropertyChangeListener(this);

        this.firePropertyChange("parameters", atIndex, null, param);
    }


    @Override
    public void addParameter(int atIndex, IParameter param) {
        if (this.parameters == null) {
            this.parameters = new ArrayList<>();
        }

        this.parameters.add(atIndex, param);
        param.setParent(this);

        param.addPropertyChangeListener(this);

        this.firePropertyChange("parameters", atIndex, null, param);
    }


    @Override
    public void removeParameter(IParameter parameter) {
        if (this.parameters == null) {
            return;
        }

        int atIndex = this.parameters.indexOf(parameter);
        if (atIndex < 0) {
            return;
        }
        this.parameters.remove(atIndex);
        parameter.setParent(null);
        parameter.removePropertyChangeListener(this);

        this.firePropertyChange("parameters", atIndex, parameter, null);
    }

    @Override
    public IParameter getParameter(String paramName) {
        // Searches only the input parameter list, by name, through
        // CollectionSupport.findNamedEntry.
        return CollectionSupport.findNamedEntry(this.parameters, paramName);
    }

    @Override
    public IParameter getParameter(IIdentifier paramId) {
        // An IdentifierImpl contributes its id string; any other identifier is converted with
        // toString, and the result is looked up as a parameter name.
        assert paramId != null;
        String paramName = null;
        if (paramId instanceof IdentifierImpl) {
            paramName = ((IdentifierImpl) paramId).getId();
        } else {
            paramName = paramId.toString();
        }
        return this.getParameter(paramName);
    }

    @Override
    public void setParameters(List<IParameter> parameters) {
        // Replaces the list without any property change event, unlike setArguments; old parameters
        // are detached and new ones get this test case as parent and listener.
        if (this.parameters != null) {
            for (IParameter param : this.parameters) {
                param.setParent(null);
                param.removePropertyChangeListener(this);
            }
        }
        this.parameters = parameters;
        if (this.parameters != null) {
            for (IParameter param : this.parameters) {
                param.setParent(this);
                param.addPropertyChangeListener(this);
            }
            ;
        }

    }

    /**
     * @return first level child items within this test item
     */
    @Override
    public List<? extends ITestTreeItem> getChildTreeItemsWithParameters() {
        return getChildTreeItems();
    }

    /**
     * @return the testCaseVisibility
     */

    @Override
    public TestCaseVisibility getTestCaseVisibility() {
        return this.testCaseVisibility;
    }

    /**
     * @param visibility the testCaseVisibility to set
     */

    @Override
    public void setTestCaseVisibility(TestCaseVisibility visibility) {
        TestCaseVisibility oldValue = this.testCaseVisibility;
        this.testCaseVisibility = visibility;
        this.firePropertyChange("testCaseVisibility", oldValue, visibility);
    }

    /**
     * @return the testCaseRegistryId
     */

    @Override
    public IIdentifier getTestCaseRegistryId() {
        return this.testCaseRegistryId;
    }

    /**
     * @param id the testCaseRegistryId to set
     */

    @Override
    public void setTestCaseRegistryId(IIdentifier id) {
        IIdentifier oldValue = this.testCaseRegistryId;
        this.testCaseRegistryId = id;
        this.firePropertyChange("testCaseRegistryId", oldValue, id);
    }

    /**
     * @return the testCaseCallTitle
     */

    @Override
    public String getTestCaseCallTitle() {
        return this.testCaseCallTitle;
    }

    /**
     * @param title the testCaseCallTitle to set
     */

    @Override
    public void setTestCaseCallTitle(String title) {
        String oldValue = this.testCaseCallTitle;
        this.testCaseCallTitle = title;
        this.firePropertyChange("testCaseCallTitle", oldValue, title);
    }

    @Override
    public String getTitle() {
        // A null or empty name gives the text <unknown>; otherwise a trailing .testcase suffix of
        // nine characters is stripped, so login.testcase becomes login and login stays unchanged.
        if (StringUtils.isEmpty(this.name)) {
            return "<unknown>";
        }

        return (this.name.endsWith(".testcase")) ? this.name.substring(0, this.name.length() - 9) : this.name;
    }

    /**
     * Ignored, the title is derived from the name.
     */

    @Override
    public void setTitle(String title) {
    }

    @Override
    public List<IParameter> getOutputParameters() {
        return this.outputParameters;
    }

    @Override
    public void addOutputParameter(IParameter param) {
        if (this.outputParameters == null) {
            this.outputParameters = new ArrayList<>();
        }
        // Same as addParameter but for the output list: the old size is the new parameter's index
        // and goes into an outputParameters event.
        int atIndex = this.outputParameters.size();
        this.outputParameters.add(param);
        param.setParent(this);
        param.addPropertyChangeListener(this);
        this.firePropertyChange("outputParameters", atIndex, null, param);
    }

    @Override
    public void addOutputParameter(int atIndex, IParameter param) {
        if (this.outputParameters == null) {
            this.outputParameters = new ArrayList<>();
        }

        this.outputParameters.add(atIndex, param);
        param.setParent(this);
        param.addPropertyChangeListener(this);
        this.firePropertyChange("outputParameters", atIndex, null, param);
    }

    @Override
    public void removeOutputParameter(IParameter outputParameter) {
        if (this.outputParameters == null) {
            return;
        }

        outputParameter.removePropertyChangeListener(this);
        outputParameter.setParent(null);
        int atIndex = this.outputParameters.indexOf(outputParameter);
        if (atIndex < 0) {
            return;
        }
        // The event carries the removed parameter as old value and its former index.
        this.outputParameters.remove(atIndex);
        this.firePropertyChange("outputParameters", atIndex, outputParameter, null);
    }

    @Override
    public IParameter getOutputParameter(String paramName) {
        // Searches only the output parameter list, by name.
        return CollectionSupport.findNamedEntry(this.outputParameters, paramName);
    }

    @Override
    public IParameter getOutputParameter(IIdentifier paramId) {
        // Same identifier-to-name conversion as getParameter, resolved against the output
        // parameters.
        assert paramId != null;
        String paramName = null;
        if (paramId instanceof IdentifierImpl) {
            paramName = ((IdentifierImpl) paramId).getId();
        } else {
            paramName = paramId.toString();
        }
        return this.getOutputParameter(paramName);
    }

    @Override
    public void setOutputParameters(List<IParameter> outputParameters) {
        // Replaces the list without any property change event; old output parameters are detached
        // and new ones get this test case as parent and listener.
        if (this.outputParameters != null) {
            for (IParameter param : this.outputParameters) {
                param.setParent(null);
                param.removePropertyChangeListener(this);
            }
        }
        this.outputParameters = outputParameters;
        if (this.outputParameters != null) {
            for (IParameter param : this.outputParameters) {
                param.setParent(this);
                param.addPropertyChangeListener(this);
            }
            ;
        }
    }

    @Override
    public int getStartLine() {
        return this.startLine;
    }

    @Override
    public void setStartLine(int startLine) {
        this.startLine = startLine;
    }

    @Override
    public int getStartColumn() {
        return this.startColumn;
    }

    @Override
    public void setStartColumn(int startColumn) {
        this.startColumn = startColumn;
    }

    @Override
    public int getEndLine() {
        return this.endLine;
    }

    @Override
    public void setEndLine(int endLine) {
        this.endLine = endLine;
    }

    @Override
    public int getEndColumn() {
        return this.endColumn;
    }

    @Override
    public void setEndColumn(int endColumn) {
        this.endColumn = endColumn;
    }

    /**
     * @return the failureBehaviour
     */
    @Override
    public FailureBehaviour getFailureBehaviour() {
        return failureBehaviour;
    }

    /**
     * @param value the failureBehaviour to set
     */
    @Override
    public void setFailureBehaviour(FailureBehaviour value) {
        FailureBehaviour oldValue = this.failureBehaviour;
        this.failureBehaviour = value;
        this.firePropertyChange("failureBehaviour", oldValue, value);
    }


    /**
     * @return the childItemsWithDetails
     */
    @Override
    public List<? extends ITestTreeItem> getChildTreeItemsWithDetails() {
        // Built on the first call and cached: an Overview group holding Summary and Remarks detail
        // rows, followed by a Steps group. Summary and remarks are turned into strings at build
        // time, and a missing one becomes a null value.
        if (this.childItemsWithDetails == null) {
            this.childItemsWithDetails = new ArrayList<>();

            List<ITestTreeItem> overviewItems = new ArrayList<>();
            GroupingTestTreeItem overviewTestTreeItem = this.new GroupingTestTreeItem(this, overviewItems, "Overview");
            overviewItems.add(this.new DetailTestTreeItem(overviewTestTreeItem, "Summary", getSummary() == null ? null : getSummary().toString()));
            overviewItems.add(this.new DetailTestTreeItem(overviewTestTreeItem, "Remarks", getRemarks() == null ? null : getRemarks().toString()));
            this.childItemsWithDetails.add(overviewTestTreeItem);

            // The Steps group holds the step list object present at build time, which is null when
            // no step exists yet.
            this.childItemsWithDetails.add(this.new GroupingTestTreeItem(this, getChildTestItems(), "Steps"));
        }

        return this.childItemsWithDetails;
    }

    /**
     * Inner class, created with this.new so each instance belongs to the enclosing test case. A
     * grouping node with a fixed title whose three child accessors all return the same children
     * list.
     */
    class GroupingTestTreeItem extends PropertyChangeBase implements ITestTreeItem {

        private ITestTreeItem parent;
        private List<? extends ITestTreeItem> children;
        private String title;

        public GroupingTestTreeItem(ITestTreeItem parent, List<? extends ITestTreeItem> children, String title) {
            super();
            this.parent = parent;
            this.children = children;
            this.title = title;
        }

        @Override
        public ITestTreeItem getTreeParent() {
            return this.parent;
        }

        @Override
        public List<? extends ITestTreeItem> getChildTreeItems() {
            return this.children;
        }

        public List<? extends ITestTreeItem> getChildTreeItemsWithDetails() {
            return this.children;
        }

        @Override
        public List<? extends ITestTreeItem> getChildTreeItemsWithParameters() {
            return this.children;
        }

        @Override
        public String getTreeTitle() {
            return this.title;
        }

        public String getTagsString() {
            return "";
        }

    }

    /**
     * Leaf node showing one labelled value; all of its child accessors return null.
     */
    class DetailTestTreeItem extends PropertyChangeBase implements ITestTreeItem {

        private ITestTreeItem parent;
        private String title;
        private String value;

        public DetailTestTreeItem(ITestTreeItem parent, String title, String value) {
            super();
            this.parent = parent;
            this.title = title;
            this.value = value;
        }

        @Override
        public ITestTreeItem getTreeParent() {
            return this.parent;
        }

        @Override
        public List<? extends ITestTreeItem> getChildTreeItems() {
            return null;
        }

        public List<? extends ITestTreeItem> getChildTreeItemsWithDetails() {
            return null;
        }

        @Override
        public List<? extends ITestTreeItem> getChildTreeItemsWithParameters() {
            return null;
        }

        @Override
        public String getTreeTitle() {
            // Joins title and value with a colon, e.g. Summary: null when the summary was absent
            // at build time, because string concatenation prints null as the word null.
            return title + ": " + value;
        }

        public String getTagsString() {
            return "";
        }

    }

    @Override
    public void accept(ITestItemVisitor visitor, IValuePath testItemPath) {
        // Pre-order walk: the visitor sees the test case first, and a false return skips all its
        // steps.
        if (!visitor.visit(this, testItemPath)) {
            return;
        }
        if (this.testSteps != null) {
            int testStepIndex = 0;
            for (ITestStep childTestItem : this.testSteps) {
                // Each step gets the path extended with testSteps and its position 0, 1, 2 and so
                // on; with a null path the steps get null and the counter stays unchanged, since
                // the increment sits in the non-null branch.
                childTestItem.accept(visitor, testItemPath == null ? null : testItemPath.extend("testSteps", testStepIndex++));
            }
        }
    }

    @Override
    public Object findValue(IValuePath valuePath) {

        // The first path element picks the branch; a path without an element 0 resolves to this
        // test case itself.
        IValuePathElement element = valuePath.getElement(0);
        if (element == null) {
            return this;
        } else if ("parameters".equals(element.getElementName()) || "outputParameters".equals(element.getElementName())) {
            // Both parameters and outputParameters take the second element's name and resolve it
            // through getArgument, which searches the input argument list; the path from element 2
            // on is handed to that argument, and a missing element or argument gives null.
            IValuePathElement parameterElement = valuePath.getElement(1);
            if (parameterElement == null) {
                return null;
            }
            IArgument arg = getArgument(parameterElement.getElementName());
            if (arg == null) {
                return null;
            }
            return arg.findValue(valuePath.getSubPath(2));
        } else if ("testSteps".equals(element.getElementName())) {
            // An index at or beyond the step count gives null; with three steps, index 3 gives
            // null and index 1 continues in the second step with the sub-path starting at position
            // 1.
            if (CollectionSupport.isNullOrEmpty(this.testSteps) || this.testSteps.size() <= element.getElementIndex()) {
                return null;
            }
            ITestStep testStep = this.testSteps.get(element.getElementIndex());
            return testStep.findValue(valuePath.getSubPath(1));
        } else {
            return super.findValue(valuePath);
        }
    }

    @Override
    public List<ValuePathAndValidationMarker> getAllTestItemPathAndValidationMarkers() {
        // Collects one entry per validation marker found on the arguments and values the walk
        // visits, in visit order; objects without markers add nothing. The walk starts from a new
        // TestItemPathImpl rather than null, so each entry gets a path.
        List<ValuePathAndValidationMarker> result = new ArrayList<>();
        this.accept(new TestItemVisitor(false, true, true, true) {

            @Override
            public boolean visit(IArgument argument, IValuePath testItemPath) {
                loadValidationMarkers(argument, testItemPath);
                return true;
            }

            @Override
            public boolean visit(IValue value, IValuePath testItemPath) {
                loadValidationMarkers(value, testItemPath);
                return true;
            }

            private void loadValidationMarkers(Object fromObject, IValuePath testItemPath) {
                if (!(fromObject instanceof IHasValidationMarkers)) {
                    return;
                }
                IHasValidationMarkers hasValidationMarkers = (IHasValidationMarkers) fromObject;
                if (!hasValidationMarkers.hasValidationMarkers()) {
                    return;
                }

                for (IValidationMarker marker : hasValidationMarkers.getValidationMarkers()) {
                    result.add(new ValuePathAndValidationMarker(testItemPath, marker));
                }
            }

        }, new TestItemPathImpl());
        return result;
    }

    @Override
    public List<ITestStep> getTestSteps() {
        return this.testSteps;
    }

    @Override
    public boolean isSetupTestCase() {
        return this.setupTestCase;
    }

    @Override
    public boolean isTeardownTestCase() {
        return this.teardownTestCase;
    }


    @Override
    public void setSetupTestCase(boolean setupTestCase) {
        this.setupTestCase = setupTestCase;
    }

    @Override
    public void setTeardownTestCase(boolean teardownTestCase) {
        this.teardownTestCase = teardownTestCase;
    }

    @Override
    public void checkTestItemIds() {
        // Get the highest id
        if (this.highestTestItemId <= 0) {
            // The tree is scanned only while the cache is zero or below; once set, later calls
            // start from the cached value.
            this.highestTestItemId = findHighestTestItemId(this, 0);
        }

        // Now allocate id's to all items that do not have them or have duplicates
        List<Integer> existingIds = new ArrayList<>();
        // Example: steps with ids 3, 0 and 3 in visit order and no cached highest. The scan finds
        // 3; allocation keeps the first 3, gives the 0 id 4, renumbers the second 3 to 5 with a
        // printed message, and 5 is cached.
        this.highestTestItemId = allocateTestItemIds(this, this.highestTestItemId, existingIds);
    }

    private int findHighestTestItemId(ITestItem withinTestItem, int highest) {
        if (withinTestItem == null) {
            return highest;
        }

        // The test case's own id is skipped; containers are searched recursively and the highest
        // id below is returned, or the starting value when there are no steps.
        if (withinTestItem != this && withinTestItem.getTestItemId() > highest) {
            highest = withinTestItem.getTestItemId();

        }

        if ((withinTestItem instanceof ITestItemContainer)) {
            ITestItemContainer testItemContainer = (ITestItemContainer) withinTestItem;
            if (testItemContainer.getTestItems() != null) {
                for (ITestItem childTestItem : testItemContainer.getTestItems()) {
                    int i = findHighestTestItemId(childTestItem, highest);
                    if (i > highest) {
                        highest = i;
                    }
                }
            }
        }
        return highest;
    }


    private int allocateTestItemIds(ITestItem withinTestItem, int highest, List<Integer> existingIds) {

        // Pre-order walk that threads the running highest through the recursion and returns it, so
        // new ids are handed out in visit order. An id of zero or below counts as missing, and
        // because existingIds grows as items are visited, the first holder of an id keeps it while
        // later holders are renumbered.
        if (withinTestItem != null && withinTestItem != this) {

            if (withinTestItem.getTestItemId() <= 0) {
                withinTestItem.setTestItemId(++highest);
            } else if (existingIds.contains(withinTestItem.getTestItemId())) {
                // We have a duplicate
                ++highest;
                int newTestItemId = (highest);

                // The message goes to standard output and names the file path, the duplicate id
                // and its replacement.
                System.out.println("Fixing duplicate test item id.  Test case: " + this.absoluteFilePath + ", duplicate id: " + withinTestItem.getTestItemId() + ", new id: " + newTestItemId);

                withinTestItem.setTestItemId(newTestItemId);
            }
            existingIds.add(withinTestItem.getTestItemId());
        }


        if ((withinTestItem instanceof ITestItemContainer)) {
            ITestItemContainer testItemContainer = (ITestItemContainer) withinTestItem;
            if (testItemContainer.getTestItems() != null) {
                for (ITestItem childTestItem : testItemContainer.getTestItems()) {
                    highest = allocateTestItemIds(childTestItem, highest, existingIds);
                }
            }
        }
        return highest;
    }

    @Override
    public String getAbsoluteFilePath() {
        return this.absoluteFilePath;
    }

    @Override
    public void setAbsoluteFilePath(String absoluteFilePath) {
        this.absoluteFilePath = absoluteFilePath;
    }

    @Override
    public long getModificationStamp() {
        return this.modificationStamp;
    }

    @Override
    public void setModificationStamp(long modificationStamp) {
        this.modificationStamp = modificationStamp;
    }

    @Override
    public ITestItem getChildTestItemWithTestItemId(int withTestItemId) {
        return findChildTestItemWithTestItemId(this, withTestItemId);
    }

    @Override
    public void invokeChildTestStep(ITestStep testStep) {
        // Invoked by a child step so that listeners of this test case are notified
        this.firePropertyChange("childTestStep", null, testStep);
    }

    private ITestItem findChildTestItemWithTestItemId(ITestItem withinTestItem, int withTestItemId) {
        // Pre-order search that returns the first item whose id matches and null when none does;
        // the test case's own id never matches.
        if (withinTestItem == this) {
            // Ignore, otherwise loop through children
        } else if (withinTestItem.getTestItemId() == withTestItemId) {
            return withinTestItem;
        }

        if ((withinTestItem instanceof ITestItemContainer)) {
            ITestItemContainer testItemContainer = (ITestItemContainer) withinTestItem;
            if (testItemContainer.getTestItems() != null) {
                for (ITestItem childTestItem : testItemContainer.getTestItems()) {
                    ITestItem childMatch = findChildTestItemWithTestItemId(childTestItem, withTestItemId);
                    if (childMatch != null) {
                        return childMatch;
                    }
                }
            }
        }
        return null;
    }


    @Override
    public List<IOutputArgument> getOutputArguments() {
        return this.outputArguments;
    }


    @Override
    public void setOutputArguments(List<IOutputArgument> outputArguments) {


        // Mirrors setArguments for output arguments: old ones lose parent and listener, one
        // whole-list event fires, and new ones are attached after it.
        if (this.outputArguments != null) {
            for (IOutputArgument arg : this.outputArguments) {
                arg.setParent(null);
                removeOutputArgumentListener(arg);
            }
        }

        List oldValue = this.outputArguments;
        this.outputArguments = outputArguments;
        this.firePropertyChange("outputArguments", oldValue, outputArguments);

        if (this.outputArguments != null) {
            for (IOutputArgument arg : this.outputArguments) {
                arg.setParent(this);
                addOutputArgumentListener(arg);
            }
            ;
        }

    }


    @Override
    public IOutputArgument getOutputArgument(IParameter forParameter) {
        return getOutputArgument(forParameter.getName());
    }


    @Override
    public IOutputArgument getOutputArgument(String forName) {
        // Same search as getArgument, but each element must be an OutputArgumentImpl whose
        // parameter id is an IdentifierImpl, or the casts throw ClassCastException.
        if (this.outputArguments == null) {
            return null;
        }
        for (IOutputArgument arg : this.outputArguments) {
            OutputArgumentImpl argImpl = (OutputArgumentImpl) arg;
            IdentifierImpl idImpl = (IdentifierImpl) argImpl.getParameterId();
            if (idImpl.getId().equals(forName)) {
                return arg;
            }
        }
        return null;
    }


    @Override
    public void addOutputArgument(IOutputArgument arg) {
        if (this.outputArguments == null) {
            this.outputArguments = new ArrayList<>();
        }
        // Unlike addArgument there is no way to suppress the event; the index comes from indexOf
        // after appending.
        this.outputArguments.add(arg);
        arg.setParent(this);
        this.firePropertyChange("outputArguments", this.outputArguments.indexOf(arg), null, arg);
        addOutputArgumentListener(arg);
    }


    @Override
    public void removeOutputArgument(IOutputArgument arg) {
        if (this.outputArguments == null) {
            return;
        }

        int atIndex = this.outputArguments.indexOf(arg);
        if (atIndex < 0) {
            // it wasnt in the list so cant remove it.
            return;
        }
        this.outputArguments.remove(atIndex);

        arg.setParent(null);
        removeOutputArgumentListener(arg);

        this.firePropertyChange("outputArguments", atIndex, arg, null);
    }

    @Override
    public void moveOutputArgument(int toIndex, IOutputArgument arg) {
        if (this.outputArguments == null) {
            return;
        }

        // Same remove-then-insert semantics as moveArgument: toIndex counts positions after the
        // removal, and an out-of-range toIndex throws only after the removal event has fired.
        int atIndex = this.outputArguments.indexOf(arg);
        if (atIndex < 0) {
            // it wasnt in the list so cant move it.
            return;
        }
        this.outputArguments.remove(atIndex);
        this.firePropertyChange("outputArguments", atIndex, arg, null);

        this.outputArguments.add(toIndex, arg);
        this.firePropertyChange("outputArguments", toIndex, null, arg);
    }

    private void addOutputArgumentListener(IOutputArgument arg) {
        arg.addPropertyChangeListener(this);

    }

    private void removeOutputArgumentListener(IOutputArgument arg) {
        arg.removePropertyChangeListener(this);
    }
}
