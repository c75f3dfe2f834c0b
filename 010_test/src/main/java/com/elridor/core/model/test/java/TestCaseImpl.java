/*
 * Models one test case: an ordered list of test steps, input and output parameters, arguments and
 * output arguments, parameter value sources, tags, and formatted summary and remarks. Each add,
 * remove, move or set call keeps parent links and listener registration in line with list
 * membership, then fires a property-change event; single-element changes carry the element's
 * index. The object listens to its own children and re-fires their changes under its own property
 * names, so a listener on the test case sees edits made anywhere below it. It also reads and
 * writes itself through numbered portable fields, presents itself as a tree node with a detail
 * view that is built once, and walks its step tree to visit items, resolve value paths, collect
 * validation markers and assign unique test item ids. A test project must be set before steps are
 * added or removed, because those calls notify it directly.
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
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Fields such as name, id and testProject are used here but not declared in this class, so they
 * come from AbstractTestItem. The class listens to its own children through the single
 * propertyChange method below.
 */
public class TestCaseImpl
        extends AbstractTestItem
        implements ITestCase, PropertyChangeListener, ITestTreeItem {
    public static final String PORTABLE_TAG = "testCase";

    /**
     * Read and written as portable field 2, "registryId", stored as an attribute. It changes only
     * through its setter, which fires an event, or through fromPortable, which fires none.
     */
    private IIdentifier testCaseRegistryId;
    /**
     * Portable field 7, "callTitle". It is separate from getTitle, which is derived from name.
     */
    private String testCaseCallTitle;
    /**
     * Stored as the concrete FormattedContentImpl, so setSummary throws ClassCastException for any
     * other IFormattedContent implementation. While set, this object is registered as a listener
     * on it.
     */
    private FormattedContentImpl summary;
    private FormattedContentImpl remarks;
    /**
     * Null until the first step is added or a list is set. List order gives the index reported in
     * child-tree events and in value paths of the form ("testSteps", i).
     */
    private List<ITestStep> testSteps;
    /**
     * Typed as a folder, so setParentTestItem casts its argument and fails for any other container
     * type.
     */
    private ITestFolder parentTestFolder;
    /**
     * Changed only through setDirty, which fires no event.
     */
    private boolean dirty;

    /**
     * Private is also the default that fromPortable uses when the "visibility" attribute is
     * absent, and the default passed to the serializer in toPortable.
     */
    private TestCaseVisibility testCaseVisibility = TestCaseVisibility.Private;
    private String testApplicationName;
    // Parameters are used to specify the (input/output) connection points for calling, and being called by, other Test
    // Cases
    private List<IParameter> parameters;
    /**
     * Kept like parameters: each element has this object as parent and as a listener while it is
     * in the list.
     */
    private List<IParameter> outputParameters;
    // Arguments are used to supply values to the Parameters when calling a TestCase, e.g. by an ApiStep
    private List<IArgument> arguments;
    /**
     * Matched by parameter id in getOutputArgument, in the same way arguments are matched in
     * getArgument.
     */
    protected List<IOutputArgument> outputArguments;
    /**
     * This object listens to each source while it is in the list, but no parent link is set on a
     * source, unlike arguments and parameters.
     */
    private List<IParameterValueSource> parameterValueSources;

    /**
     * Stored exactly as given to setTags, may be null, and can hold the same tag more than once
     * because addTag does not check for duplicates.
     */
    private List<String> tags;
    /**
     * Cache for getChildTreeItemsWithDetails. It is built on first call and never rebuilt.
     */
    private List<ITestTreeItem> childItemsWithDetails;
    /**
     * Skip is also the default used in fromPortable when "failureBehaviour" is absent.
     */
    private FailureBehaviour failureBehaviour = FailureBehaviour.Skip;
    /**
     * The four position fields are plain storage: their setters fire no events and nothing in this
     * class reads them.
     */
    private int startLine;
    private int startColumn;
    private int endLine;
    private int endColumn;
    /**
     * A value of zero or less means the highest id is not yet known, so checkTestItemIds scans the
     * step tree once to find it. After that, numbering continues from this cached value.
     */
    private int highestTestItemId;
    private boolean setupTestCase;
    private boolean teardownTestCase;
    /**
     * Used only in the console message printed when a duplicate test item id is renumbered.
     */
    private String absoluteFilePath;
    private long modificationStamp;

    @Override
    public List<IArgument> getArguments() {
        return arguments;
    }

    /**
     * Old arguments are detached first: the listener is removed and the parent cleared, so
     * detached arguments stop reporting here. The whole-list event fires between detaching and
     * attaching. Passing null clears the list and attaches nothing.
     */
    public void setArguments(List<IArgument> arguments) {
        if (this.arguments != null) {
            for (IArgument arg : this.arguments) {
                removeArgumentListener(arg);
                arg.setParent(null);
            }
        }

        List<IArgument> oldValue = this.arguments;
        this.arguments = arguments;
        firePropertyChange("arguments", oldValue, arguments);

        if (this.arguments == null) {
            return;
        }

        for (IArgument arg : this.arguments) {
            addArgumentListener(arg);
            arg.setParent(this);
        }
    }

    /**
     * Inserts or updates by name. If no argument's parameter id matches, a new argument is built
     * through TestModelFactory and appended, which fires an indexed "arguments" event. Otherwise
     * only the value of the existing argument changes, and listeners hear of it only if that
     * argument fires its own event, which propertyChange then re-fires as "arguments".
     */
    public void setArgument(String name, IValue value) {
        IArgument existingArgument = getArgument(name);
        if (existingArgument == null) {
            addArgument(TestModelFactory.makeArgument(value, name));
        }
        else {
            existingArgument.setValue(value);
        }
    }

    @Override
    public IArgument getArgument(IParameter forParameter) {
        return getArgument(forParameter.getName());
    }

    @Override
    public IArgument getArgument(String forName) {
        // A null list means no arguments, so every lookup returns null.
        if (arguments == null) {
            return null;
        }

        // Each argument must be an ArgumentImpl whose parameter id is an IdentifierImpl, or the
        // casts throw. The id string is compared with equals, so matching is exact and
        // case-sensitive, and the first match in list order wins.
        for (IArgument arg : arguments) {
            ArgumentImpl argImpl = (ArgumentImpl) arg;
            IdentifierImpl idImpl = (IdentifierImpl) argImpl.getParameterId();
            if (idImpl.getId().equals(forName)) {
                return arg;
            }
        }

        return null;
    }

    @Override
    public void addArgument(IArgument arg) {
        addArgument(arg, false);
    }

    /**
     * With suppressPropertyChangeEvents set, bulk loading can add arguments silently. The parent
     * link and the listener are still attached either way.
     */
    public void addArgument(IArgument arg, boolean suppressPropertyChangeEvents) {
        if (arguments == null) {
            arguments = new ArrayList<IArgument>();
        }

        arguments.add(arg);
        arg.setParent(this);

        if (suppressPropertyChangeEvents == false) {
            // The index comes from indexOf, which finds the first equal element. For a newly
            // appended argument that is its own position, size - 1, unless an equal argument
            // already sits earlier in the list.
            firePropertyChange("arguments", arguments.indexOf(arg), null, arg);
        }

        addArgumentListener(arg);
    }

    public void removeArgument(IArgument arg) {
        if (arguments == null) {
            return;
        }

        // Removing an argument that is not in the list does nothing and fires no event. Otherwise
        // the listener and parent are removed before the event, so listeners see an argument that
        // is already detached.
        int atIndex = arguments.indexOf(arg);
        if (atIndex < 0) {
            return;
        }

        arguments.remove(atIndex);
        removeArgumentListener(arg);
        arg.setParent(null);
        firePropertyChange("arguments", atIndex, arg, null);
    }

    /**
     * A move is reported as a removal at the old index followed by an insertion at toIndex.
     * toIndex counts positions in the list after the removal. Example: with [a, b, c],
     * moveArgument(2, a) removes a to give [b, c], then inserts at 2 to give [b, c, a]. The parent
     * link and the listener stay as they were.
     */
    public void moveArgument(int toIndex, IArgument arg) {
        if (arguments == null) {
            return;
        }

        int atIndex = arguments.indexOf(arg);
        if (atIndex < 0) {
            return;
        }

        arguments.remove(atIndex);
        firePropertyChange("arguments", atIndex, arg, null);
        arguments.add(toIndex, arg);
        firePropertyChange("arguments", toIndex, null, arg);
    }

    private void addArgumentListener(IArgument arg) {
        arg.addPropertyChangeListener(this);
    }

    private void removeArgumentListener(IArgument arg) {
        arg.removePropertyChangeListener(this);
    }


    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        // "treeTitle" is fired as well, because getTreeTitle returns name and tree views listen
        // for that property.
        String oldName = this.name;
        this.name = name;
        firePropertyChange("name", oldName, this.name);
        firePropertyChange("treeTitle", oldName, this.name);
    }

    public IFormattedContent getSummary() {
        return summary;
    }

    public void setSummary(IFormattedContent summary) {
        // The listener is taken off the old content before the swap, so it does not keep reporting
        // into this object after replacement.
        if (this.summary != null) {
            this.summary.removePropertyChangeListener(this);
        }

        // An event fires only when BaseModel.hasFormattedContentChanged reports a difference.
        // Otherwise the reference is still replaced, but silently. The listener is then attached
        // to whatever value is now held, if it is not null.
        if (BaseModel.hasFormattedContentChanged(this.summary, summary)) {
            FormattedContentImpl oldValue = this.summary;
            this.summary = (FormattedContentImpl) summary;
            firePropertyChange("summary", oldValue, this.summary);
        }
        else {
            this.summary = (FormattedContentImpl) summary;
        }

        if (this.summary != null) {
            this.summary.addPropertyChangeListener(this);
        }
    }

    public IFormattedContent getRemarks() {
        return remarks;
    }

    /**
     * Follows the same pattern as setSummary: detach the old value, fire only on a reported
     * change, then attach to the new value. The cast to FormattedContentImpl applies here too.
     */
    public void setRemarks(IFormattedContent remarks) {
        if (this.remarks != null) {
            this.remarks.removePropertyChangeListener(this);
        }

        if (BaseModel.hasFormattedContentChanged(this.remarks, remarks)) {
            FormattedContentImpl oldValue = this.remarks;
            this.remarks = (FormattedContentImpl) remarks;
            firePropertyChange("remarks", oldValue, this.remarks);
        }
        else {
            this.remarks = (FormattedContentImpl) remarks;
        }

        if (this.remarks != null) {
            this.remarks.addPropertyChangeListener(this);
        }
    }

    public String getDocumentationUrlString() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setDocumentationUrlString(String urlString) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ITestItemContainer getParentTestItem() {
        return parentTestFolder;
    }

    @Override
    public void setParentTestItem(ITestItemContainer parent) {
        this.parentTestFolder = (ITestFolder) parent;
    }

    @Override
    public boolean hasChildTestItems() {
        // True only when at least one step exists; a null list and an empty list both give false.
        return (CollectionSupport.isNullOrEmpty(testSteps) == false);
    }

    @Override
    public List<? extends ITestItem> getChildTestItems() {
        // Returns the live step list, or null, and not a copy.
        return testSteps;
    }

    @Override
    public boolean hasTags() {
        return (CollectionSupport.isNullOrEmpty(tags) == false);
    }

    @Override
    public List<String> getTags() {
        return tags;
    }

    @Override
    public String getTagsString() {
        // Joins the tags with "," through CollectionSupport.toString.
        return CollectionSupport.toString(tags, ",", null);
    }

    @Override
    public void setTags(List<String> tags) {
        // Replaces the tag list directly, with no property-change event.
        this.tags = tags;
    }

    @Override
    public boolean hasTag(String withName) {
        if (tags == null) {
            return false;
        }

        return (tags.contains(withName));
    }

    @Override
    public void addTag(String tag) {
        // The assert applies only when assertions are enabled; otherwise null can be appended.
        assert (tag != null);

        if (tags == null) {
            tags = new ArrayList<String>();
        }

        int atIndex = tags.size();
        tags.add(tag);
        // The event carries the tag as its new value rather than an index. A tag that is already
        // present is appended again.
        firePropertyChange("tags", null, tag);
    }

    @Override
    public void removeTag(String tag) {
        assert (tag != null);
        if (tags == null) {
            return;
        }

        // Only the first occurrence is removed when a tag appears more than once.
        int atIndex = tags.indexOf(tag);
        if (atIndex < 0) {
            return;
        }

        tags.remove(atIndex);
        firePropertyChange("tags", tag, null);
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    @Override
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    @Override
    public List<? extends ITestItem> getTestItems() {
        return testSteps;
    }

    @Override
    public void setTestItems(List<? extends ITestItem> testSteps) {
        // Old steps lose their parent and their listener. Their test project reference is left
        // unchanged.
        if (this.testSteps != null) {
            for (ITestStep testStep : this.testSteps) {
                testStep.setParentTestItem(null);
                removeTestStepListener(testStep);
            }
        }

        List<ITestStep> oldValue = this.testSteps;
        // Unchecked cast, so every element must actually be an ITestStep or later loops throw
        // ClassCastException.
        this.testSteps = (List<ITestStep>) testSteps;
        // Two events fire so that both "testSteps" listeners and tree listeners see the whole list
        // replaced.
        firePropertyChange("testSteps", oldValue, this.testSteps);
        firePropertyChange(BaseModelProperties.CHILD_TREE_ITEMS.propName, oldValue, this.testSteps);

        if (this.testSteps == null) {
            return;
        }

        // Each new step receives this object as parent and the current test project, which may be
        // null during loading. setTestProject or toPortable refreshes the project later.
        for (ITestStep testStep : this.testSteps) {
            testStep.setParentTestItem(this);
            testStep.setTestProject(testProject);
            addTestStepListener(testStep);
        }
    }

    @Override
    public void addTestItem(ITestItem testStep) {
        // The step must be an ITestStep, because of the casts below, and a test project must
        // already be set, because fireTestItemAdded is called on it without a null check.
        assert (testStep != null);

        if (testSteps == null) {
            testSteps = new ArrayList<ITestStep>();
        }

        testSteps.add((ITestStep) testStep);
        // The parent and project are set before the event fires, so listeners receive a step that
        // is already attached.
        testStep.setParentTestItem(this);
        testStep.setTestProject(testProject);
        // Computed after the append, so it is the new step's position: a list of 3 steps gives
        // index 3.
        int atIndex = testSteps.size() - 1;
        firePropertyChange(BaseModelProperties.CHILD_TREE_ITEMS.propName, atIndex, null, testStep);
        addTestStepListener((ITestStep) testStep);

        testProject.fireTestItemAdded(testStep);
    }

    /**
     * atIndex must lie in 0..size; the list add throws before any link or event is set up
     * otherwise.
     */
    @Override
    public void addTestItem(int atIndex, ITestItem testStep) {
        assert (testStep != null);

        if (testSteps == null) {
            testSteps = new ArrayList<ITestStep>();
        }

        testSteps.add(atIndex, (ITestStep) testStep);
        testStep.setParentTestItem(this);
        testStep.setTestProject(testProject);
        firePropertyChange(BaseModelProperties.CHILD_TREE_ITEMS.propName, atIndex, null, testStep);
        addTestStepListener((ITestStep) testStep);

        testProject.fireTestItemAdded(testStep);
    }

    @Override
    public void removeTestItem(ITestItem testStep) {
        assert (testStep != null);
        // Removing requires an existing step list when assertions are enabled, and a test project
        // for the final notification.
        assert (testSteps != null);

        // The listener is removed even if the step turns out not to be in this list.
        removeTestStepListener((ITestStep) testStep);
        int atIndex = testSteps.indexOf(testStep);
        if (atIndex < 0) {
            return;
        }

        testSteps.remove(atIndex);
        testStep.setParentTestItem(null);
        firePropertyChange(BaseModelProperties.CHILD_TREE_ITEMS.propName, atIndex, testStep, null);

        // The project is told which container lost the step. The step keeps its test project
        // reference.
        testProject.fireTestItemRemoved(this, testStep);
    }

    private void addTestStepListener(ITestStep testStep) {
        testStep.addPropertyChangeListener(this);
    }

    private void removeTestStepListener(ITestStep testStep) {
        testStep.removePropertyChangeListener(this);
    }

    /**
     * Always false, whatever the type, and getSetUpSteps below returns null rather than an empty
     * list.
     */
    @Override
    public boolean hasSetUpSteps(Class<?> forTestItemType) {
        return false;
    }

    @Override
    public List<IApiCall> getSetUpSteps() {
        return null;
    }

    @Override
    public String getTestApplicationName() {
        return testApplicationName;
    }

    @Override
    public void setTestApplicationName(String testApplicationName) {
        String oldValue = this.testApplicationName;
        this.testApplicationName = testApplicationName;
        firePropertyChange("testApplicationName", oldValue, testApplicationName);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        id = (IIdentifier) serializer.getPortable(1, "id", "id", IPortable.FieldPlacement.AsAttribute, null);
        testCaseRegistryId = (IIdentifier) serializer
                .getPortable(2, "registryId", "id", IPortable.FieldPlacement.AsAttribute, null);

        setSummary((IFormattedContent) serializer
                .getPortable(3, "summary", "content", IPortable.FieldPlacement.AsElement, null));
        setRemarks((IFormattedContent) serializer
                .getPortable(4, "remarks", "content", IPortable.FieldPlacement.AsElement, null));

        testApplicationName = serializer.getString(5, "testApplicationName", IPortable.FieldPlacement.AsAttribute, null);
        // The default string is returned when the attribute is absent. A stored name that matches
        // no constant makes valueOf throw IllegalArgumentException.
        testCaseVisibility = TestCaseVisibility
                .valueOf(serializer.getString(6, "visibility", IPortable.FieldPlacement.AsAttribute,
                        TestCaseVisibility.Private.name()));
        testCaseCallTitle = serializer.getString(7, "callTitle", IPortable.FieldPlacement.AsAttribute, null);
        failureBehaviour = FailureBehaviour
                .valueOf(serializer.getString(8, "failureBehaviour", IPortable.FieldPlacement.AsAttribute,
                        FailureBehaviour.Skip.name()));
        // Steps are attached using whatever test project is set at this moment, possibly null.
        // setTestProject pushes the project down to the steps later.
        setTestItems((List<ITestStep>) serializer.getList(10, "steps", IPortable.FieldPlacement.AsElement, null));
        setParameters((List<IParameter>) serializer.getList(11, "params", IPortable.FieldPlacement.AsElement, null));
        setOutputParameters(
                (List<IParameter>) serializer.getList(12, "outputParams", IPortable.FieldPlacement.AsElement, null));
        setArguments((List<IArgument>) serializer.getList(13, "args", IPortable.FieldPlacement.AsElement, null));
        setOutputArguments(
                (List<IOutputArgument>) serializer.getList(14, "outputArgs", IPortable.FieldPlacement.AsElement, null));
        setParameterValueSources((List<IParameterValueSource>) serializer
                .getList(15, "parameterValueSources", IPortable.FieldPlacement.AsElement, null));
        setTags((List<String>) serializer.getList(16, "tags", IPortable.FieldPlacement.AsElement, null));
        // Raw List casts, because the element types are left to the serializer and the setters
        // inherited from the base class.
        setTagReferences((List) serializer
                .getList(17, "tagReferences", IPortable.FieldPlacement.AsElement, null));
        setAssociations(
                (List) serializer.getList(18, "associations", IPortable.FieldPlacement.AsElement, null));
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        // Each call pairs a field number and name with a placement. The final argument is the
        // default value, which here is null except for visibility and failure behaviour, whose
        // enum names are written as strings.
        serializer.put(id, 1, "id", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(testCaseRegistryId, 2, "registryId", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(summary, 3, "summary", "content", IPortable.FieldPlacement.AsElement, null);
        serializer.put(remarks, 4, "remarks", "content", IPortable.FieldPlacement.AsElement, null);
        serializer.put(testApplicationName, 5, "testApplicationName", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put((testCaseVisibility == null ? null : testCaseVisibility.name()), 6, "visibility",
                IPortable.FieldPlacement.AsAttribute, TestCaseVisibility.Private.name());
        serializer.put(testCaseCallTitle, 7, "callTitle", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put((failureBehaviour == null ? null : failureBehaviour.name()), 8, "failureBehaviour",
                IPortable.FieldPlacement.AsAttribute, FailureBehaviour.Skip.name());
        serializer.put(testSteps, 10, "steps", IPortable.FieldPlacement.AsElement, null);
        serializer.put(parameters, 11, "params", IPortable.FieldPlacement.AsElement, null);
        serializer.put(outputParameters, 12, "outputParams", IPortable.FieldPlacement.AsElement, null);
        serializer.put(arguments, 13, "args", IPortable.FieldPlacement.AsElement, null);
        serializer.put(outputArguments, 14, "outputArgs", IPortable.FieldPlacement.AsElement, null);
        serializer.put(parameterValueSources, 15, "parameterValueSources", IPortable.FieldPlacement.AsElement, null);
        serializer.put(tags, 16, "tags", IPortable.FieldPlacement.AsElement, null);
        serializer.put(getTagReferences(), 17, "tagReferences", IPortable.FieldPlacement.AsElement, null);
        serializer.put(getAssociations(), 18, "associations", IPortable.FieldPlacement.AsElement, null);

        // handle any late set of object references
        if (testSteps == null) {
            // All fields have already been written at this point, so the loop below does not
            // change the output; it only refreshes links on the current steps.
            return;
        }

        for (ITestStep testStep : testSteps) {
            testStep.setParentTestItem(this);
            testStep.setTestProject(testProject);
        }
    }


    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Any validation marker change, from any child, is collapsed into a generic
        // "validationMarkers" false-to-true signal, and no other handling takes place.
        if ("validationMarkers".equals(evt.getPropertyName())) {
            firePropertyChange("validationMarkers", false, true);
            return;
        }

        // Changes to breakpoints are ignored
        if ("breakpoint".equals(evt.getPropertyName())) {
            return;
        }

        // A title change from a test case call is re-fired under the same name and values. If that
        // source is also a step, it additionally falls through to the child-tree event below.
        if ((evt.getSource() instanceof ITestCaseCall) && "title".equals(evt.getPropertyName())) {
            // i.e. Test Step Call Title changed. Reflect this change in the UI Test Tree
            firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
        }

        if (evt.getSource() instanceof ITestStep) {
            // The step's index in this list is reported, with the step itself as the new value, so
            // tree views can refresh that one row.
            firePropertyChange(BaseModelProperties.CHILD_TREE_ITEMS.propName, testSteps.indexOf(evt.getSource()), null,
                    evt.getSource());
        }
        else if (evt.getSource() instanceof IParameterValueSource) {
            firePropertyChange("parameterValueSources", parameterValueSources.indexOf(evt.getSource()), null,
                    evt.getSource());
        }
        else if (evt.getSource() == summary) {
            firePropertyChange("summary", null, evt.getSource());
        }
        else if (evt.getSource() == remarks) {
            firePropertyChange("remarks", null, evt.getSource());
        }
        else if (evt.getSource() instanceof IParameter) {
            // A parameter is searched for in both lists. If the same instance is in both, two
            // events fire, each carrying the whole list as the new value.
            if (parameters != null) {
                int index = parameters.indexOf(evt.getSource());
                if (index >= 0) {
                    firePropertyChange("parameters", index, null, parameters);
                }
            }
            if (outputParameters != null) {
                int index = outputParameters.indexOf(evt.getSource());
                if (index >= 0) {
                    firePropertyChange("outputParameters", index, null, outputParameters);
                }
            }
        }
        else if (evt.getSource() instanceof IArgument) {
            // The argument's position comes from indexOf, with the argument as the new value.
            firePropertyChange("arguments", arguments.indexOf(evt.getSource()), null, evt.getSource());
        }
    }

    // Implement ITestTreeItem interface
    @Override
    public ITestTreeItem getTreeParent() {
        // Returns null, so the test case acts as the root of the tree views built from it.
        return null;
    }

    @Override
    public String getTreeTitle() {
        return name;
    }

    @Override
    public List<? extends ITestTreeItem> getChildTreeItems() {
        return testSteps;
    }

    @Override
    public void setTestProject(ITestProject testProject) {
        // The base class stores the project first. The value then read back from this.testProject
        // is passed down to every step.
        super.setTestProject(testProject);

        if (testSteps == null) {
            return;
        }

        for (ITestStep testStep : testSteps) {
            testStep.setTestProject(this.testProject);
        }
    }

    @Override
    public List<IParameterValueSource> getParameterValueSources() {
        return parameterValueSources;
    }

    @Override
    public void setParameterValueSources(List<IParameterValueSource> sources) {
        // Listeners on the old sources are removed. Sources get no parent link, so there is none
        // to clear.
        if (parameterValueSources != null) {
            for (IParameterValueSource source : parameterValueSources) {
                source.removePropertyChangeListener(this);
            }
        }

        Object oldParameterValueSources = this.parameterValueSources;
        this.parameterValueSources = sources;
        firePropertyChange("parameterValueSources", oldParameterValueSources, parameterValueSources);

        if (parameterValueSources == null) {
            return;
        }

        for (IParameterValueSource source : parameterValueSources) {
            source.addPropertyChangeListener(this);
        }
    }

    @Override
    public void addParameterValueSource(IParameterValueSource source) {
        if (parameterValueSources == null) {
            parameterValueSources = new ArrayList<IParameterValueSource>();
        }

        parameterValueSources.add(source);
        // Computed after the append, so it equals the new source's position.
        int atIndex = parameterValueSources.size() - 1;
        firePropertyChange("parameterValueSources", atIndex, null, source);
        source.addPropertyChangeListener(this);
    }

    @Override
    public void addParameterValueSource(IParameterValueSource source, int atIndex) {
        if (parameterValueSources == null) {
            parameterValueSources = new ArrayList<IParameterValueSource>();
        }

        parameterValueSources.add(atIndex, source);
        // atIndex must lie in 0..size, otherwise the list insert throws before the event fires.
        firePropertyChange("parameterValueSources", atIndex, null, source);
        source.addPropertyChangeListener(this);
    }

    @Override
    public void removeParameterValueSource(IParameterValueSource source) {
        if (parameterValueSources == null) {
            return;
        }

        // The listener is removed before the membership check, so this also happens for a source
        // that is not in the list.
        source.removePropertyChangeListener(this);

        int atIndex = parameterValueSources.indexOf(source);
        if (atIndex < 0) {
            return;
        }

        parameterValueSources.remove(atIndex);
        firePropertyChange("parameterValueSources", atIndex, source, null);
    }

    @Override
    public List<IParameter> getParameters() {
        return parameters;
    }

    public void addParameter(IParameter param) {
        if (parameters == null) {
            parameters = new ArrayList<IParameter>();
        }

        // Taken before the append, so it is the position the new parameter will occupy: 2 existing
        // parameters give index 2.
        int atIndex = parameters.size();

        parameters.add(param);
        param.setParent(this);
        param.addPropertyChangeListener(this);
        firePropertyChange("parameters", atIndex, null, param);
    }

    public void addParameter(int atIndex, IParameter param) {
        if (parameters == null) {
            parameters = new ArrayList<IParameter>();
        }

        parameters.add(atIndex, param);
        param.setParent(this);
        param.addPropertyChangeListener(this);
        firePropertyChange("parameters", atIndex, null, param);
    }

    public void removeParameter(IParameter parameter) {
        if (parameters == null) {
            return;
        }

        // A parameter that is not in the list is ignored, with no event. Otherwise it is detached
        // before the event fires.
        int atIndex = parameters.indexOf(parameter);
        if (atIndex < 0) {
            return;
        }

        parameters.remove(atIndex);
        parameter.setParent(null);
        parameter.removePropertyChangeListener(this);
        firePropertyChange("parameters", atIndex, parameter, null);
    }

    @Override
    public IParameter getParameter(String paramName) {
        // Looks up by name through CollectionSupport.findNamedEntry.
        return (IParameter) CollectionSupport.findNamedEntry(parameters, paramName);
    }

    @Override
    public IParameter getParameter(IIdentifier paramId) {
        assert (paramId != null);

        String paramName;
        // An IdentifierImpl supplies its id string. Any other identifier falls back to toString,
        // and the result is then looked up as a parameter name.
        if (paramId instanceof IdentifierImpl) {
            paramName = ((IdentifierImpl) paramId).getId();
        }
        else {
            paramName = paramId.toString();
        }

        return getParameter(paramName);
    }

    public void setParameters(List<IParameter> parameters) {
        // Replaces the list and re-links the parents and listeners, but fires no property-change
        // event, unlike setArguments.
        if (this.parameters != null) {
            for (IParameter parameter : this.parameters) {
                parameter.setParent(null);
                parameter.removePropertyChangeListener(this);
            }
        }

        this.parameters = parameters;

        if (this.parameters == null) {
            return;
        }

        for (IParameter parameter : this.parameters) {
            parameter.setParent(this);
            parameter.addPropertyChangeListener(this);
        }
    }

    @Override
    public List<? extends ITestTreeItem> getChildTreeItemsWithParameters() {
        // The same step list that getChildTreeItems returns; no parameter nodes are added.
        return getChildTreeItems();
    }

    public TestCaseVisibility getTestCaseVisibility() {
        return testCaseVisibility;
    }

    public void setTestCaseVisibility(TestCaseVisibility visibility) {
        TestCaseVisibility oldValue = this.testCaseVisibility;
        this.testCaseVisibility = visibility;
        firePropertyChange("testCaseVisibility", oldValue, visibility);
    }

    @Override
    public IIdentifier getTestCaseRegistryId() {
        return testCaseRegistryId;
    }

    @Override
    public void setTestCaseRegistryId(IIdentifier id) {
        IIdentifier oldValue = this.testCaseRegistryId;
        this.testCaseRegistryId = id;
        firePropertyChange("testCaseRegistryId", oldValue, id);
    }

    @Override
    public String getTestCaseCallTitle() {
        return testCaseCallTitle;
    }

    @Override
    public void setTestCaseCallTitle(String title) {
        String oldValue = this.testCaseCallTitle;
        this.testCaseCallTitle = title;
        firePropertyChange("testCaseCallTitle", oldValue, title);
    }

    /**
     * Get the title: the name without its ".testcase" extension.
     */
    @Override
    public String getTitle() {
        // Example: "login.testcase" gives "login", ".testcase" gives an empty string, "login" is
        // returned unchanged, and a null or empty name gives "<unknown>".
        if (StringUtils.isEmpty(name)) {
            return "<unknown>";
        }
        else if (name.endsWith(".testcase")) {
            return name.substring(0, name.length() - ".testcase".length());
        }
        else {
            return name;
        }
    }

    /**
     * The title is derived from name in getTitle, so this setter stores nothing.
     */
    public void setTitle(String title) {
    }

    @Override
    public List<IParameter> getOutputParameters() {
        return outputParameters;
    }

    public void addOutputParameter(IParameter param) {
        if (outputParameters == null) {
            outputParameters = new ArrayList<IParameter>();
        }

        // Taken before the append, so it is the new output parameter's position.
        int atIndex = outputParameters.size();

        outputParameters.add(param);
        param.setParent(this);
        param.addPropertyChangeListener(this);
        firePropertyChange("outputParameters", atIndex, null, param);
    }

    public void addOutputParameter(int atIndex, IParameter param) {
        if (outputParameters == null) {
            outputParameters = new ArrayList<IParameter>();
        }

        outputParameters.add(atIndex, param);
        param.setParent(this);
        param.addPropertyChangeListener(this);
        firePropertyChange("outputParameters", atIndex, null, param);
    }

    public void removeOutputParameter(IParameter outputParameter) {
        if (outputParameters == null) {
            return;
        }

        // The listener and parent are removed before the membership check, so this happens even
        // when the parameter is not in this list. The event fires only if it was found.
        outputParameter.removePropertyChangeListener(this);
        outputParameter.setParent(null);

        int atIndex = outputParameters.indexOf(outputParameter);
        if (atIndex < 0) {
            return;
        }

        outputParameters.remove(atIndex);
        firePropertyChange("outputParameters", atIndex, outputParameter, null);
    }

    public IParameter getOutputParameter(String paramName) {
        // Looks up by name through CollectionSupport.findNamedEntry, in the output list only.
        return (IParameter) CollectionSupport.findNamedEntry(outputParameters, paramName);
    }

    @Override
    public IParameter getOutputParameter(IIdentifier paramId) {
        assert (paramId != null);

        String paramName;
        // Resolves the name the same way as getParameter(IIdentifier): an IdentifierImpl gives its
        // id, and any other identifier gives its toString.
        if (paramId instanceof IdentifierImpl) {
            paramName = ((IdentifierImpl) paramId).getId();
        }
        else {
            paramName = paramId.toString();
        }

        return getOutputParameter(paramName);
    }

    public void setOutputParameters(List<IParameter> outputParameters) {
        // Same re-linking as setParameters: parents and listeners are updated, and no event fires.
        if (this.outputParameters != null) {
            for (IParameter outputParameter : this.outputParameters) {
                outputParameter.setParent(null);
                outputParameter.removePropertyChangeListener(this);
            }
        }

        this.outputParameters = outputParameters;

        if (this.outputParameters == null) {
            return;
        }

        for (IParameter outputParameter : this.outputParameters) {
            outputParameter.setParent(this);
            outputParameter.addPropertyChangeListener(this);
        }
    }

    /**
     * The start and end line and column accessors are plain storage with no events and no checks
     * on range or order.
     */
    @Override
    public int getStartLine() {
        return startLine;
    }

    @Override
    public void setStartLine(int startLine) {
        this.startLine = startLine;
    }

    @Override
    public int getStartColumn() {
        return startColumn;
    }

    @Override
    public void setStartColumn(int startColumn) {
        this.startColumn = startColumn;
    }

    @Override
    public int getEndLine() {
        return endLine;
    }

    @Override
    public void setEndLine(int endLine) {
        this.endLine = endLine;
    }

    @Override
    public int getEndColumn() {
        return endColumn;
    }

    @Override
    public void setEndColumn(int endColumn) {
        this.endColumn = endColumn;
    }

    @Override
    public FailureBehaviour getFailureBehaviour() {
        return failureBehaviour;
    }

    @Override
    public void setFailureBehaviour(FailureBehaviour value) {
        // Fires with old and new values. A null value is stored as is, and toPortable then writes
        // null for it.
        FailureBehaviour oldValue = this.failureBehaviour;
        this.failureBehaviour = value;
        firePropertyChange("failureBehaviour", oldValue, value);
    }

    @Override
    public List<? extends ITestTreeItem> getChildTreeItemsWithDetails() {
        // The view is built once and cached. Summary and remarks text is captured with toString at
        // build time, so later edits do not show in the detail rows. The "Steps" group keeps the
        // step list reference that existed at build time, which is null if there were no steps
        // yet.
        if (childItemsWithDetails == null) {
            childItemsWithDetails = new ArrayList<ITestTreeItem>();

            List<ITestTreeItem> overviewItems = new ArrayList<ITestTreeItem>();
            // The grouping node is created before its rows, so each row can point to it as its
            // tree parent. The rows are added to the same list that the node already holds.
            GroupingTestTreeItem overviewTestTreeItem = new GroupingTestTreeItem(this, overviewItems, "Overview");
            overviewItems
                    .add(new DetailTestTreeItem(overviewTestTreeItem, "Summary", getSummary() == null ? null :
                            getSummary().toString()));
            overviewItems
                    .add(new DetailTestTreeItem(overviewTestTreeItem, "Remarks", getRemarks() == null ? null :
                            getRemarks().toString()));
            childItemsWithDetails.add(overviewTestTreeItem);

            childItemsWithDetails.add(new GroupingTestTreeItem(this, getChildTestItems(), "Steps"));

        }

        return childItemsWithDetails;
    }


    /**
     * A fixed-title grouping node. It returns the same children list for all three child views and
     * reports an empty tags string.
     */
    class GroupingTestTreeItem
            extends PropertyChangeBase
            implements ITestTreeItem {
        private ITestTreeItem parent;
        private List<? extends ITestTreeItem> children;
        private String title;

        public GroupingTestTreeItem(ITestTreeItem parent, List<? extends ITestTreeItem> children, String title) {
            this.parent = parent;
            this.children = children;
            this.title = title;
        }

        public ITestTreeItem getTreeParent() {
            return parent;
        }

        public List<? extends ITestTreeItem> getChildTreeItems() {
            return children;
        }

        public List<? extends ITestTreeItem> getChildTreeItemsWithDetails() {
            return children;
        }

        public List<? extends ITestTreeItem> getChildTreeItemsWithParameters() {
            return children;
        }

        public String getTreeTitle() {
            return title;
        }

        public String getTagsString() {
            return "";
        }
    }

    /**
     * A leaf node that shows "title: value". The title is built by string concatenation, so a null
     * value appears as "Summary: null".
     */
    class DetailTestTreeItem
            extends PropertyChangeBase
            implements ITestTreeItem {
        private ITestTreeItem parent;
        private String title;
        private String value;

        public DetailTestTreeItem(ITestTreeItem parent, String title, String value) {
            this.parent = parent;
            this.title = title;
            this.value = value;
        }

        public ITestTreeItem getTreeParent() {
            return parent;
        }

        public List<? extends ITestTreeItem> getChildTreeItems() {
            // Returns null rather than an empty list, in all three child views.
            return null;
        }

        public List<? extends ITestTreeItem> getChildTreeItemsWithDetails() {
            return null;
        }

        public List<? extends ITestTreeItem> getChildTreeItemsWithParameters() {
            return null;
        }

        public String getTreeTitle() {
            return title + ": " + value;
        }

        public String getTagsString() {
            return "";
        }
    }

    @Override
    public void accept(ITestItemVisitor visitor, IValuePath testItemPath) {
        // A visitor returns false from visit to skip this test case's steps.
        if (visitor.visit(this, testItemPath) == false) {
            return;
        }

        if (testSteps == null) {
            return;
        }

        // The index starts at 0 and counts each step in list order. With a root path p, the second
        // step is visited with p.extend("testSteps", 1). A null path is passed down as null.
        int testStepIndex = 0;
        for (ITestStep testStep : testSteps) {
            testStep.accept(visitor, (testItemPath == null) ? null : testItemPath.extend("testSteps", testStepIndex++));
        }
    }

    // Finds a value (e.g. an argument or output) given a path
    @Override
    public Object findValue(IValuePath valuePath) {
        // An empty path, where element 0 is null, resolves to the test case itself.
        IValuePathElement element = valuePath.getElement(0);
        if (element == null) {
            return this;
        }

        // For both "parameters" and "outputParameters", the name in element 1 is looked up among
        // the input arguments through getArgument, and the rest of the path, from element 2 on,
        // goes to that argument. Example: parameters/x/... calls
        // getArgument("x").findValue(subPath(2)).
        if ("parameters".equals(element.getElementName()) || "outputParameters".equals(element.getElementName())) {
            IValuePathElement parameterElement = valuePath.getElement(1);
            if (parameterElement == null) {
                return null;
            }

            IArgument arg = getArgument(parameterElement.getElementName());
            if (arg == null) {
                return null;
            }
            return arg.findValue(valuePath.getSubPath(2));
        }
        else if ("testSteps".equals(element.getElementName())) {
            // The index is checked only against the upper bound: with 3 steps, index 3 gives null,
            // while index 2 resolves within the third step using the path from element 1.
            if ((CollectionSupport.isNullOrEmpty(testSteps) == false) && (testSteps.size() > element.getElementIndex())) {
                ITestStep testStep = testSteps.get(element.getElementIndex());
                return testStep.findValue(valuePath.getSubPath(1));
            }
            else {
                return null;
            }
        }
        else {
            // Any other first element name is resolved by the base class.
            return super.findValue(valuePath);
        }
    }

    @Override
    public List<ValuePathAndValidationMarker> getAllTestItemPathAndValidationMarkers() {
        // Filled by the anonymous visitor below as it walks the tree, then returned. It is empty
        // if no visited object has markers.
        final List<ValuePathAndValidationMarker> result = new ArrayList<ValuePathAndValidationMarker>();

        // Only arguments and values are inspected. Each marker becomes one entry paired with the
        // path at which it was found. The walk starts from a new TestItemPathImpl, so paths are
        // relative to this test case.
        accept(new TestItemVisitor(false, true, true, true) {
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
                // Objects that cannot carry markers, or that currently have none, add nothing.
                if (fromObject instanceof IHasValidationMarkers == false) {
                    return;
                }

                IHasValidationMarkers hasValidationMarkers = (IHasValidationMarkers) fromObject;
                if (hasValidationMarkers.hasValidationMarkers() == false) {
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
        return testSteps;
    }

    @Override
    public boolean isSetupTestCase() {
        return setupTestCase;
    }

    @Override
    public boolean isTeardownTestCase() {
        return teardownTestCase;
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
        // The tree is scanned only while the cached highest id is zero or less. Later calls
        // continue from the cached value.
        if (highestTestItemId <= 0) {
            highestTestItemId = findHighestTestItemId(this, 0);
        }

        // A new list is used on every call, so duplicates are detected only within a single pass.
        List<Integer> existingIds = new ArrayList<Integer>();
        // Example: steps with ids 3, 0, 3 give a highest value of 3. The first 3 is kept, the 0
        // becomes 4, the second 3 is a duplicate and becomes 5, and 5 is stored as the new
        // highest.
        highestTestItemId = allocateTestItemIds(this, highestTestItemId, existingIds);
    }

    /**
     * A recursive maximum over the subtree. The test case's own id is left out, and null children
     * return the running maximum unchanged.
     */
    private int findHighestTestItemId(ITestItem withinTestItem, int highest) {
        if (withinTestItem == null) {
            return highest;
        }

        if ((withinTestItem != this) && (withinTestItem.getTestItemId() > highest)) {
            highest = withinTestItem.getTestItemId();
        }

        if (withinTestItem instanceof ITestItemContainer) {
            ITestItemContainer testItemContainer = (ITestItemContainer) withinTestItem;
            if (testItemContainer.getTestItems() != null) {
                for (ITestItem childTestItem : testItemContainer.getTestItems()) {
                    int i = findHighestTestItemId(childTestItem, highest);
                    if (i > highest) {
                        highest = i;
                    }
                }
                return highest;
            }
        }

        return highest;
    }

    /**
     * A depth-first, pre-order walk: each item is numbered before its children. An id of zero or
     * less, or an id already in existingIds, receives highest + 1. Every item other than the test
     * case records its final id in existingIds.
     */
    private int allocateTestItemIds(ITestItem withinTestItem, int highest, List<Integer> existingIds) {
        if ((withinTestItem != null) && (withinTestItem != this)) {
            if (withinTestItem.getTestItemId() <= 0) {
                highest++;
                withinTestItem.setTestItemId(highest);
            }
            else if (existingIds.contains(withinTestItem.getTestItemId())) {
                // Duplicate id: allocate a new one, as for a missing id
                highest++;
                // The message goes to standard output and includes the file path, the duplicate id
                // and the replacement id.
                int newTestItemId = highest;
                System.out.println("Fixing duplicate test item id.  Test case: " + absoluteFilePath +
                                ", duplicate id: " + withinTestItem.getTestItemId() + ", new id: " + newTestItemId);
                withinTestItem.setTestItemId(newTestItemId);
            }
            existingIds.add(withinTestItem.getTestItemId());
        }

        if (withinTestItem instanceof ITestItemContainer) {
            ITestItemContainer testItemContainer = (ITestItemContainer) withinTestItem;
            if (testItemContainer.getTestItems() != null) {
                for (ITestItem childTestItem : testItemContainer.getTestItems()) {
                    // The running highest is threaded through every child, so ids assigned in one
                    // branch are not reused in the next.
                    highest = allocateTestItemIds(childTestItem, highest, existingIds);
                }
                return highest;
            }
        }

        return highest;
    }

    @Override
    public String getAbsoluteFilePath() {
        return absoluteFilePath;
    }

    @Override
    public void setAbsoluteFilePath(String absoluteFilePath) {
        this.absoluteFilePath = absoluteFilePath;
    }

    @Override
    public long getModificationStamp() {
        return modificationStamp;
    }

    @Override
    public void setModificationStamp(long modificationStamp) {
        this.modificationStamp = modificationStamp;
    }

    @Override
    public ITestItem getChildTestItemWithTestItemId(int withTestItemId) {
        // Depth-first, pre-order: the first item in step order with a matching id is returned. The
        // test case's own id is never matched, and null means no match.
        return findChildTestItemWithTestItemId(this, withTestItemId);
    }

    @Override
    public void invokeChildTestStep(ITestStep testStep) {
        // Only fires a "childTestStep" event with the step as its new value; listeners decide what
        // to do with it.
        firePropertyChange("childTestStep", null, testStep);
    }

    private ITestItem findChildTestItemWithTestItemId(ITestItem withinTestItem, int withTestItemId) {
        if ((withinTestItem != this) && (withinTestItem.getTestItemId() == withTestItemId)) {
            return withinTestItem;
        }

        if ((withinTestItem instanceof ITestItemContainer) == false) {
            return null;
        }

        ITestItemContainer testItemContainer = (ITestItemContainer) withinTestItem;
        if (testItemContainer.getTestItems() == null) {
            return null;
        }

        for (ITestItem childTestItem : testItemContainer.getTestItems()) {
            ITestItem childMatch = findChildTestItemWithTestItemId(childTestItem, withTestItemId);
            if (childMatch != null) {
                return childMatch;
            }
        }

        return null;
    }

    @Override
    public List<IOutputArgument> getOutputArguments() {
        return outputArguments;
    }

    public void setOutputArguments(List<IOutputArgument> outputArguments) {
        // Follows the same pattern as setArguments: detach the old elements, fire the whole-list
        // event, then attach the new ones. Null clears the list.
        if (this.outputArguments != null) {
            for (IOutputArgument arg : this.outputArguments) {
                arg.setParent(null);
                removeOutputArgumentListener(arg);
            }
        }

        List<IOutputArgument> oldValue = this.outputArguments;
        this.outputArguments = outputArguments;
        firePropertyChange("outputArguments", oldValue, outputArguments);

        if (this.outputArguments == null) {
            return;
        }

        for (IOutputArgument arg : this.outputArguments) {
            arg.setParent(this);
            addOutputArgumentListener(arg);
        }
    }

    public IOutputArgument getOutputArgument(IParameter forParameter) {
        return getOutputArgument(forParameter.getName());
    }

    public IOutputArgument getOutputArgument(String forName) {
        if (outputArguments == null) {
            return null;
        }

        for (IOutputArgument arg : outputArguments) {
            // Each output argument must be an OutputArgumentImpl with an IdentifierImpl parameter
            // id, or the casts throw. The first exact match on the id string is returned.
            OutputArgumentImpl argImpl = (OutputArgumentImpl) arg;
            IdentifierImpl idImpl = (IdentifierImpl) argImpl.getParameterId();
            if (idImpl.getId().equals(forName)) {
                return arg;
            }
        }

        return null;
    }

    /**
     * Unlike addArgument there is no option to suppress events. The index comes from indexOf, as
     * in addArgument.
     */
    public void addOutputArgument(IOutputArgument arg) {
        if (outputArguments == null) {
            outputArguments = new ArrayList<IOutputArgument>();
        }

        outputArguments.add(arg);
        arg.setParent(this);
        firePropertyChange("outputArguments", outputArguments.indexOf(arg), null, arg);
        addOutputArgumentListener(arg);
    }

    public void removeOutputArgument(IOutputArgument arg) {
        if (outputArguments == null) {
            return;
        }

        // An output argument that is not in the list is ignored. Otherwise it is detached before
        // the event fires.
        int atIndex = outputArguments.indexOf(arg);
        if (atIndex < 0) {
            return;
        }

        outputArguments.remove(atIndex);
        arg.setParent(null);
        removeOutputArgumentListener(arg);
        firePropertyChange("outputArguments", atIndex, arg, null);
    }

    /**
     * Reported as a removal and then an insertion, like moveArgument. toIndex counts positions
     * after the removal and must lie in 0..size - 1 of the original list.
     */
    public void moveOutputArgument(int toIndex, IOutputArgument arg) {
        if (outputArguments == null) {
            return;
        }

        int atIndex = outputArguments.indexOf(arg);
        if (atIndex < 0) {
            return;
        }

        outputArguments.remove(atIndex);
        firePropertyChange("outputArguments", atIndex, arg, null);
        outputArguments.add(toIndex, arg);
        firePropertyChange("outputArguments", toIndex, null, arg);
    }

    private void addOutputArgumentListener(IOutputArgument arg) {
        arg.addPropertyChangeListener(this);
    }

    private void removeOutputArgumentListener(IOutputArgument arg) {
        arg.removePropertyChangeListener(this);
    }
}
