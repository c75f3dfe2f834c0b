/*
 * Models a test clause that sits under an API call and holds an ordered list of test steps plus a
 * list of string tags. Adding, inserting, removing or replacing steps keeps each step's project
 * and parent links in step, and subscribes this clause to the step's property changes. Those step
 * changes are re-fired as child-tree-item events, so listeners only need to watch the clause. The
 * portable serializer saves and loads the name, id, steps and tags. The display title is looked up
 * through the project's API registry. The single-step add and remove methods notify the project,
 * so the test project must be set before they are called.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.api.api.ITestApiClause;
import com.elridor.core.model.base.api.BaseModelProperties;
import com.elridor.core.model.base.api.ITestTreeItem;
import com.elridor.core.model.base.api.IValuePath;
import com.elridor.core.model.base.api.IValuePathElement;
import com.elridor.core.model.test.api.IApiCall;
import com.elridor.core.model.test.api.ITestClause;
import com.elridor.core.model.test.api.ITestItem;
import com.elridor.core.model.test.api.ITestItemContainer;
import com.elridor.core.model.test.api.ITestItemVisitor;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.model.test.api.ITestStep;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own PropertyChangeListener on every attached step; addTestStepListener and
 * removeTestStepListener are the only places that subscribe or unsubscribe it.
 */
public class TestClauseImpl extends AbstractTestItem implements ITestClause, IPortable, PropertyChangeListener
    {
    public static final String PORTABLE_TAG = "clause";

    /**
     * Always an IApiCall, because setParentTestItem casts whatever container it is given.
     */
    private IApiCall parent;
    /**
     * Stays null until steps are set or the first step is added; every getter returns this live
     * list rather than a copy.
     */
    private List<ITestStep> testSteps;
    /**
     * Null until the first addTag or setTags call; duplicates are allowed because addTag does not
     * check contents.
     */
    private List<String> tags;

    public TestClauseImpl()
        {
        }

    public TestClauseImpl(String name)
        {
        this.name = name;
        }

    /**
     * Pushes the project down to every current step so the whole subtree shares one project.
     */
    @Override
    public void setTestProject(ITestProject testProject)
        {
        super.setTestProject(testProject);
        
        if (testSteps != null)
            {
            for (ITestStep testStep : testSteps)
                {
                testStep.setTestProject(testProject);
                }
            }
        }

    @Override
    public List<ITestStep> getChildTreeItems()
        {
        return testSteps;
        }

    /* (non-Javadoc)
     * @see com.elridor.core.model.test.api.ITestItemContainer#getTestItems()
     */
    @Override
    public List<ITestStep> getTestItems()
        {
        return testSteps;
        }

    
    /**
     * Detaches the old steps first so they stop reporting to this clause. It then adopts the
     * caller's list itself, fires one change carrying the old and new lists, and attaches each new
     * step. Elements that are not ITestStep fail with ClassCastException in the attach loop.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void setTestItems(List<? extends ITestItem> testSteps)
        {
        if (this.testSteps != null)
            {
            for (ITestStep testStep : this.testSteps)
                {
                testStep.setParentTestItem(null);
                removeTestStepListener(testStep);
                }
            }
        
        Object oldTestSteps = this.testSteps;
        
        this.testSteps = (List<ITestStep>)testSteps;
        firePropertyChange(BaseModelProperties.CHILD_TREE_ITEMS.propName, oldTestSteps, this.testSteps);
        
        if (this.testSteps != null)
            {
            for (ITestStep testStep : this.testSteps)
                {
                testStep.setTestProject(testProject);
                testStep.setParentTestItem(this);
                addTestStepListener(testStep);
                }
            }
        }

    /**
     * Appends the step and fires an indexed event. With two existing steps, the new one lands at
     * size 3 - 1 = 2.
     */
    @Override
    public void addTestItem(ITestItem testStep)
        {
        if (testSteps == null) 
            testSteps = new ArrayList<>();
        
        testSteps.add((ITestStep)testStep);
        
        testStep.setTestProject(testProject);
        testStep.setParentTestItem(this);
        
        int atIndex = testSteps.size() - 1;
        firePropertyChange(BaseModelProperties.CHILD_TREE_ITEMS.propName, atIndex, null, testStep);
        addTestStepListener((ITestStep)testStep);

        // Needs testProject to be non-null here; steps added before a project is set cannot be
        // announced.
        this.testProject.fireTestItemAdded(testStep);
        }

    @Override
    public void addTestItem(int atIndex, ITestItem testStep)
        {
        if (testSteps == null) 
            testSteps = new ArrayList<>();
        
        // An index greater than the current size throws IndexOutOfBoundsException from the list
        // before any links change.
        testSteps.add(atIndex, (ITestStep)testStep);
        
        testStep.setParentTestItem(this);
        testStep.setTestProject(this.testProject);
        
        firePropertyChange(BaseModelProperties.CHILD_TREE_ITEMS.propName, atIndex, null, testStep);
        addTestStepListener((ITestStep)testStep);

        this.testProject.fireTestItemAdded(testStep);
        }

    @Override
    public void removeTestItem(ITestItem testStep)
        {
        assert testStep != null;
        assert testSteps != null;
        
        // Unsubscribes and clears the parent before looking the step up.
        removeTestStepListener((ITestStep)testStep);

        testStep.setParentTestItem(null);
        
        int atIndex = testSteps.indexOf(testStep);
        
        // A step that is not in the list leaves the list unchanged and fires no events.
        if (atIndex < 0) return;
        
        testSteps.remove(atIndex);
        
        firePropertyChange(BaseModelProperties.CHILD_TREE_ITEMS.propName, atIndex, testStep, null);
        
        this.testProject.fireTestItemRemoved(this, testStep);
        }

    private void addTestStepListener(ITestStep testStep)
        {
        testStep.addPropertyChangeListener(this);
        }

    private void removeTestStepListener(ITestStep testStep)
        {
        testStep.removePropertyChangeListener(this);
        }

	@Override
	public boolean hasTags() 
	    {
		// True only when tags is non-null and has at least one entry.
		return !CollectionSupport.isNullOrEmpty(tags);
	    }

	@Override
	public List<String> getTags() 
	    {
		return tags;
	    }

	@Override
	public String getTagsString() 
	    {
		return CollectionSupport.toString(tags, ",", null);
	    }

	@Override
	public void setTags(List<String> tags) 
	    {
		// Replaces the list directly and fires no events, unlike addTag and removeTag.
		this.tags = tags;
	    }

	@Override
	public boolean hasTag(String withName) 
	    {
		if (tags == null) return false;
		return tags.contains(withName);
	    }

	@Override
	public void addTag(String tag) 
	    {
		assert tag != null;
		
		if (tags == null) tags = new ArrayList<>();
		
		int atIndex = tags.size();
		tags.add(tag);
		
		// Fires an indexed event for the list, then a separate tagsString event whose new value is
		// only the added tag, not the rebuilt joined string.
		firePropertyChange("tags", atIndex, null, tag);
		firePropertyChange("tagsString", null, tag);
	    }

	@Override
	public void removeTag(String tag) 
	    {
		assert tag != null;
		
		if (tags == null) return;
		
		// Removes only the first matching occurrence when the same tag was added more than once.
		int atIndex = tags.indexOf(tag);
		if (atIndex < 0) return;
		
		tags.remove(atIndex);
		
		firePropertyChange("tags", atIndex, tag, null);
		firePropertyChange("tagsString", tag, null);
	    }

    /**
     * The field ids 1, 2, 10 and 11 and their names must match toPortable, or saved clauses will
     * not load back. The steps go through setTestItems so listeners and parent links are wired
     * during loading.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object fromPortable(IPortableSerializer serializer)
        {
        this.name = serializer.getString(1, "name", FieldPlacement.AsAttribute, null);
        this.testItemId = serializer.getInt(2, "testItemId", FieldPlacement.AsAttribute, 0);
        this.setTestItems((List<ITestStep>)serializer.getList(10, "steps", FieldPlacement.AsElement, null));
		this.setTags((List<String>)serializer.getList(11, "tags", FieldPlacement.AsElement, null));
        
        // Re-applies the project and parent after loading, because testProject may still be null
        // at this point; a later setTestProject call cascades the project to the steps.
        if (testSteps != null)
            {
            for (ITestStep testStep : this.testSteps)
                {
                testStep.setTestProject(testProject);
                testStep.setParentTestItem(this);
                }
            }
        
        return this;
        }

    @Override
    public void toPortable(IPortableSerializer serializer)
        {
        serializer.put(this.name, 1, "name", FieldPlacement.AsAttribute, null);
        serializer.put(this.testItemId, 2, "testItemId", FieldPlacement.AsAttribute, 0);
        serializer.put(this.testSteps, 10, "steps", FieldPlacement.AsElement, null);
		serializer.put(this.tags, 11, "tags", FieldPlacement.AsElement, null);
        }

    @Override
    public ITestTreeItem getTreeParent() 
        {
        return parent;
        }

    /**
     * Resolves the clause definition by this clause's name inside the API named by the parent's
     * registry id. It prefers that definition's title over its name, and falls back to the stored
     * name when the project, parent, registry id, API or clause is missing.
     */
    @Override
    public String getTreeTitle() 
        {
        ITestApiClause testApiClause = null;
        
        if (getTestProject() != null 
            && parent != null
            && parent.getApiRegistryId() != null)
            {
            ITestApi testApi = getTestProject() .getTestApi(parent.getApiRegistryId());
            
            if (testApi != null)
                {
                testApiClause = testApi.getTestApiClause(name);
                
                if (testApiClause != null)
                    {
                    return
                        StringSupport.firstNotNullOrEmpty
                                (
                                testApiClause.getTitle(),
                                testApiClause.getName()
                                );
                    }
                }
            }
        
        return this.name;
        }

    @Override
    public void propertyChange(PropertyChangeEvent evt) 
        {
        // Re-fired as false to true so the event carries different old and new values;
        // PropertyChangeSupport drops events whose old and new values are equal and non-null.
        if ("validationMarkers".equals(evt.getPropertyName()))
            {
            firePropertyChange("validationMarkers", false, true);
            }
        else if ("breakpoint".equals(evt.getPropertyName()))
            {
            // Breakpoint changes on child steps are not propagated.
            }
        else if (evt.getSource() instanceof ITestStep)
            {
            // Any other step event is reported as a change of that step at its current index in
            // the list.
            firePropertyChange
                (
                BaseModelProperties.CHILD_TREE_ITEMS.propName, 
                testSteps.indexOf(evt.getSource()),
                null, 
                evt.getSource()
                );
            }
        }

	@Override
	public ITestItemContainer getParentTestItem() 
        {
        return parent;
        }
        

	@Override
	public void setParentTestItem(ITestItemContainer parent) 
        {
        this.parent = (IApiCall) parent;
        }
        

	@Override
	public boolean hasChildTestItems() 
        {
        // Goes through getChildTestItems, so it reports the same null-or-empty state as testSteps.
        return !CollectionSupport.isNullOrEmpty(getChildTestItems());
        }

	@Override
	public List<? extends ITestItem> getChildTestItems() 
        {
        return testSteps;
        }

	@Override
	public List<? extends ITestTreeItem> getChildTreeItemsWithParameters() 
        {
        return getChildTreeItems();
        }

	@Override
	public List<? extends ITestTreeItem> getChildTreeItemsWithDetails()
        {
        return getChildTestItems();
        }

    /**
     * Visits the clause first; a false return from the visitor skips all of its steps.
     */
    @Override
    public void accept(ITestItemVisitor visitor, IValuePath valuePath) 
        {
        // Stop here if the visitor does not want to descend into the child steps.
        if (!visitor.visit(this, valuePath)) return;
        
        if (testSteps != null)
            {
            int testStepIndex = 0;
            for (ITestStep testStep : testSteps)
                {
                // Each step gets the path extended with "testSteps" and its position, so the
                // second step is reached as testSteps[1]. A null path is passed on as null.
                testStep.accept(visitor, valuePath == null ? null : valuePath.extend("testSteps", testStepIndex++));
                }
            }
        }

    @Override
    public Object findValue(IValuePath valuePath)
        {
        // Resolves a path against this clause: an empty first element means the clause itself, and
        // "testSteps" selects a step by index and hands it the rest of the path.
        IValuePathElement element = valuePath.getElement(0);
        
        if (element == null) return this;
        
        if ("testSteps".equals(element.getElementName()))
            {
            if (CollectionSupport.isNullOrEmpty(testSteps)) return null;
            // An index at or beyond the size yields null; with two steps, index 2 returns null.
            if (testSteps.size() <= element.getElementIndex()) return null;
            
            ITestStep testStep = testSteps.get(element.getElementIndex());
            return testStep.findValue(valuePath.getSubPath(1));
            }
        
        // Any other element name is resolved by the base test item.
        return super.findValue(valuePath);
        }

    @Override
    public List<ITestStep> getTestSteps() 
        {
        return testSteps;
        }
    }
