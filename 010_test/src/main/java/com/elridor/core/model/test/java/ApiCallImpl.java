/*
 * Models one API call step in a test: it points to a registered test API and owns an ordered list
 * of test clauses. It also holds parameter-generator settings, generated parameters and setup and
 * teardown flags. Each clause change sets the clause's parent and project, registers this step as
 * its listener and fires an indexed child-tree-item event. Events from clauses and other children
 * come back through propertyChange, which rebroadcasts them and may recompute the title from the
 * project. Serialization reads and writes matching field numbers, and the visitor walk and
 * findValue share the "parameters", "generatedParameters" and "testClauses" path names.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.api.api.ITestApiClause;
import com.elridor.core.model.base.api.BaseModelProperties;
import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IPropertyValue;
import com.elridor.core.model.base.api.IReference;
import com.elridor.core.model.base.api.ITestTreeItem;
import com.elridor.core.model.base.api.IValuePath;
import com.elridor.core.model.base.api.IValuePathElement;
import com.elridor.core.model.base.java.IdentifierImpl;
import com.elridor.core.model.test.api.IApiCall;
import com.elridor.core.model.test.api.IExpectedException;
import com.elridor.core.model.test.api.IParameterValueSource;
import com.elridor.core.model.test.api.ITestCase;
import com.elridor.core.model.test.api.ITestClause;
import com.elridor.core.model.test.api.ITestItem;
import com.elridor.core.model.test.api.ITestItemContainer;
import com.elridor.core.model.test.api.ITestItemVisitor;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.model.test.api.ITestResultAssertion;
import com.elridor.core.model.test.api.ITestStep;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.PropertyChangeProxy;
import com.elridor.core.support.java.StringSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as both a test step and a listener on its own children, so changes inside a clause,
 * argument or assertion surface as events on this step.
 */
public class ApiCallImpl extends AbstractTestStep implements IApiCall, PropertyChangeListener {

    public static final String PORTABLE_TAG = "apiCall";

    @Override
    public IIdentifier getApiRegistryId() {
        return this.apiRegistryId;
    }

    @Override
    public void setApiRegistryId(IIdentifier apiRegistryId) {
        // The old value is captured so listeners get both old and new values; the cast means only
        // an IdentifierImpl or null can be stored, and any other IIdentifier throws
        // ClassCastException.
        final IdentifierImpl prev = this.apiRegistryId;
        this.apiRegistryId = (IdentifierImpl) apiRegistryId;
        this.firePropertyChange("apiRegistryId", prev, this.apiRegistryId);
    }

    /**
     * Pushes the project down to every current clause, since clauses may have been attached while
     * this step had no project, for example during deserialization.
     */
    @Override
    public void setTestProject(ITestProject project) {
        super.setTestProject(project);
        if (this.testClauses != null) {
            for (ITestClause testClause : this.testClauses) {
                testClause.setTestProject(project);
            }
        }
    }

    @Override
    public List<ITestTreeItem> getChildTreeItems() {
        List<ITestTreeItem> childTreeItems = new ArrayList<>();
        this.appendChildTreeItems(childTreeItems);
        return childTreeItems;
    }

    /**
     * A clause counts as hidden unless the project's test API has a clause definition of the same
     * name that says otherwise; with no project, no registry id, no API or no matching definition,
     * the clause's own items are inlined instead of the clause. Example: clauses Given (not
     * hidden) and Then (hidden, with items a and b) append Given, a, b to the list.
     */
    public void appendChildTreeItems(List<ITestTreeItem> toList) {
        ITestApi testApi = null;
        if (this.getTestProject() != null && this.getApiRegistryId() != null) {
            testApi = this.getTestProject().getTestApi(this.getApiRegistryId());
        }

        if (testClauses != null) {
            for (ITestClause clause : this.getTestClauses()) {
                boolean hidden = true;
                if (testApi != null) {
                    ITestApiClause testApiClause = testApi.getTestApiClause(clause.getName());
                    if (testApiClause != null) {
                        hidden = testApiClause.getHideClause();
                    }
                }
                if (hidden) {
                    if (clause.getTestItems() != null) {
                        toList.addAll(clause.getTestItems());
                    }
                } else {
                    toList.add(clause);
                }
            }
        }
    }

    /**
     * Arguments, held by the superclass, come first, followed by the same clause-or-items list
     * that getChildTreeItems builds.
     */
    @Override
    public List<ITestTreeItem> getChildTreeItemsWithParameters() {
        List<ITestTreeItem> childTreeItems = new ArrayList<>();
        if (this.arguments != null) {
            childTreeItems.addAll(this.arguments);
        }
        this.appendChildTreeItems(childTreeItems);
        return childTreeItems;
    }

    @Override
    public List<ITestClause> getTestClauses() {
        return this.testClauses;
    }

    /**
     * Old clauses are detached (parent cleared, listener removed) before the swap so they stop
     * reporting to this step; a null list is accepted and simply clears the clauses.
     */
    public void setTestClauses(List<ITestClause> testClauses) {
        if (this.testClauses != null) {
            for (ITestClause clause : this.testClauses) {
                clause.setParentTestItem(null);
                this.removeTestClauseListener(clause);
            }
        }

        final List<ITestClause> prevValue = this.testClauses;
        this.testClauses = testClauses;
        // One event carries the whole old and new lists, and it fires before the new clauses get
        // their parent, project and listener.
        this.firePropertyChange(BaseModelProperties.CHILD_TREE_ITEMS.propName, prevValue, this.testClauses);

        if (this.testClauses != null) {
            for (ITestClause clause : this.testClauses) {
                clause.setParentTestItem(this);
                clause.setTestProject(this.getTestProject());
                this.addTestClauseListener(clause);
            }
        }
    }

    /**
     * Appends at the end, so the event index is the new last position: with two clauses already
     * present the event reports index 2.
     */
    @Override
    public void addTestClause(ITestClause clause) {
        if (this.testClauses == null) {
            this.testClauses = new ArrayList<>();
        }

        this.testClauses.add(clause);
        clause.setTestProject(this.getTestProject());
        clause.setParentTestItem(this);
        int atIndex = this.testClauses.size() - 1;
        this.firePropertyChange(BaseModelProperties.CHILD_TREE_ITEMS.propName, atIndex, null, clause);
        this.addTestClauseListener(clause);
    }

    /**
     * atIndex must lie between 0 and the current size; otherwise List.add throws
     * IndexOutOfBoundsException before the clause is wired up.
     */
    @Override
    public void addTestClause(ITestClause clause, int atIndex) {
        if (this.testClauses == null) {
            this.testClauses = new ArrayList<>();
        }

        this.testClauses.add(atIndex, clause);
        clause.setTestProject(this.getTestProject());
        clause.setParentTestItem(this);
        this.firePropertyChange(BaseModelProperties.CHILD_TREE_ITEMS.propName, atIndex, null, clause);
        this.addTestClauseListener(clause);
    }

    /**
     * The listener is removed even when the clause is not in the list; a clause that is absent, or
     * a null list, produces no event.
     */
    public void removeTestClause(ITestClause clause) {
        if (this.testClauses == null) {
            return;
        }

        this.removeTestClauseListener(clause);

        // indexOf uses equals and finds the first match, so with duplicates only the first
        // occurrence is removed.
        int atIndex = this.testClauses.indexOf(clause);
        if (atIndex < 0) {
            return;
        }

        this.testClauses.remove(atIndex);
        this.firePropertyChange(BaseModelProperties.CHILD_TREE_ITEMS.propName, atIndex, clause, null);
    }

    /**
     * Registering this step makes every clause change arrive in propertyChange below.
     */
    private void addTestClauseListener(ITestClause clause) {
        clause.addPropertyChangeListener(this);
    }

    private void removeTestClauseListener(ITestClause clause) {
        clause.removePropertyChangeListener(this);
    }

    @Override
    public IReference getApiReference() {
        return this.apiReference;
    }

    public void setApiReference(IReference testApiReference) {
        this.apiReference = testApiReference;
    }


    @Override
    public String getTestApplicationName() {
        return this.testApplicationName;
    }

    @Override
    public void setTestApplicationName(String value) {
        final String prev = this.testApplicationName;
        this.testApplicationName = value;
        this.firePropertyChange("testApplicationName", prev, this.testApplicationName);
    }

    @Override
    public boolean isInvokeSetup() {
        return this.invokeSetup;
    }

    @Override
    public void setInvokeSetup(boolean invokeSetup) {
        this.invokeSetup = invokeSetup;
    }

    @Override
    public boolean isInvokeTeardown() {
        return this.invokeTeardown;
    }

    @Override
    public void setInvokeTeardown(boolean invokeTeardown) {
        this.invokeTeardown = invokeTeardown;
    }

    /**
     * Superclass fields are read first, and each field number and name here must match toPortable.
     * Missing invokeSetup and invokeTeardown default to true, and a missing isTitleUpdated
     * defaults to false.
     */
    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        super.fromPortable(serializer);

        // The stored id is read as a portable object and cast, so it must deserialize to an
        // IdentifierImpl.
        this.apiRegistryId = (IdentifierImpl) serializer.getPortable(70, "apiId", "id", IPortable.FieldPlacement.AsAttribute, null);
        this.testApplicationName = serializer.getString(71, "testApplicationName", IPortable.FieldPlacement.AsAttribute, null);
        this.parameterGeneratorUri = serializer.getString(72, "parameterGeneratorUri", IPortable.FieldPlacement.AsAttribute, null);
        this.invokeSetup = serializer.getBoolean(73, "invokeSetup", IPortable.FieldPlacement.AsAttribute, true);
        this.invokeTeardown = serializer.getBoolean(74, "invokeTeardown", IPortable.FieldPlacement.AsAttribute, true);
        this.isTitleUpdated = serializer.getBoolean(75, "isTitleUpdated", IPortable.FieldPlacement.AsAttribute, false);

        // Going through setTestClauses gives each loaded clause its parent and listener; the
        // project it passes is whatever this step has at load time, and a later setTestProject
        // propagates the real one.
        this.setTestClauses(serializer.getList(80, "clauses", IPortable.FieldPlacement.AsElement, null));
        this.setParameterGeneratorProperties(serializer.getList(81, "parameterGeneratorProperties", IPortable.FieldPlacement.AsElement, null));
        this.setGeneratedParameters(serializer.getList(82, "generatedParameters", IPortable.FieldPlacement.AsElement, null));

        return this;
    }

    /**
     * Writes in the same numbered layout that fromPortable reads, after the superclass fields.
     */
    @Override
    public void toPortable(IPortableSerializer serializer) {
        super.toPortable(serializer);

        serializer.put(this.apiRegistryId, 70, "apiId", "id", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.testApplicationName, 71, "testApplicationName", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.parameterGeneratorUri, 72, "parameterGeneratorUri", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.invokeSetup, 73, "invokeSetup", IPortable.FieldPlacement.AsAttribute, true);
        serializer.put(this.invokeTeardown, 74, "invokeTeardown", IPortable.FieldPlacement.AsAttribute, true);
        serializer.put(this.isTitleUpdated, 75, "isTitleUpdated", IPortable.FieldPlacement.AsAttribute, false);

        serializer.put(this.testClauses, 80, "clauses", IPortable.FieldPlacement.AsElement, null);
        serializer.put(this.parameterGeneratorProperties, 81, "parameterGeneratorProperties", IPortable.FieldPlacement.AsElement, null);
        serializer.put(this.generatedParameters, 82, "generatedParameters", IPortable.FieldPlacement.AsElement, null);
    }

    /**
     * Validation-marker changes are re-fired with fixed old and new values and stop there, and
     * breakpoint changes are ignored. Every other event is rebroadcast under a property that
     * depends on the source's type and then may retitle the step.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("validationMarkers".equals(evt.getPropertyName())) {
            this.firePropertyChange("validationMarkers", Boolean.valueOf(false), Boolean.valueOf(true));
            return;
        } else if ("breakpoint".equals(evt.getPropertyName())) {
            return;
        }
        // An argument change is rebroadcast with the argument's index, and the enclosing test
        // case, if any, is asked to invoke this step again.
        if (evt.getSource() instanceof IArgument) {
            this.firePropertyChange("arguments", this.arguments.indexOf(evt.getSource()), null, evt.getSource());
            
            final ITestCase testCase = TestItemSupport.getContainingTestCase((ITestItem) this.getParentTestItem());
            if (testCase != null) {
                final ITestStep testStep = this;
                testCase.invokeChildTestStep(testStep);
            }
        } else if (evt.getSource() instanceof ITestClause) {
            this.firePropertyChange(BaseModelProperties.CHILD_TREE_ITEMS.propName, this.testClauses.indexOf(evt.getSource()), null, evt.getSource());
        } else if (evt.getSource() instanceof IExpectedException) {
            this.firePropertyChange("expectedExceptions", this.expectedExceptions.indexOf(evt.getSource()), null, evt.getSource());
        } else if (evt.getSource() instanceof ITestResultAssertion) {
            // Assertion changes pass the PreUpdateObjectProxy marker as the old value instead of
            // null.
            this.firePropertyChange("resultAssertions", this.resultAssertions.indexOf(evt.getSource()), PropertyChangeProxy.PreUpdateObjectProxy, evt.getSource());
        } else if (evt.getSource() instanceof IParameterValueSource) {
            this.firePropertyChange("parameterValueSources", this.parameterValueSources.indexOf(evt.getSource()), null, evt.getSource());
        }
        
        // The title is replaced by the project's computed API call title only when a project is
        // set, the computed title differs and isTitleUpdated is false, so a manually set title
        // survives child edits.
        if (getTestProject() != null) {
            String title =getTestProject().getApiCallTitle(this);             
            if(!StringSupport.equals(title, this.title)  && !this.isTitleUpdated){
                this.setTitle(title);
            }
        }
    }


    @Override
    public ITestTreeItem getTreeParent() {
        return this.getParentTestItem();
    }

    @Override
    public String getTreeTitle() {
        return StringSupport.firstNotNullOrEmpty(new String[] {this.title, this.name});
    }

    /**
     * Registry id of the test API this call targets; the project resolves it to the API definition
     * used for clause visibility and parameters.
     */
    private IdentifierImpl apiRegistryId;

    /**
     * Clauses owned by this step; null until the first add or set.
     */
    private List<ITestClause> testClauses;

    private String parameterGeneratorUri;
    private List<IPropertyValue<String>> parameterGeneratorProperties;
    /**
     * Parameters produced by the parameter generator; arguments for them are visited under the
     * "generatedParameters" path.
     */
    private List<IParameter> generatedParameters;

    private IReference apiReference;
    ITestItemContainer parent;

    private String testApplicationName;
    private boolean invokeSetup;
    private boolean invokeTeardown;

    /**
     * When true, propertyChange no longer overwrites the title with the computed one.
     */
    private boolean isTitleUpdated;

    //Runtime Properties
    private boolean stepUpdated;
    
    @Override
    public List<IPropertyValue<String>> getParameterGeneratorProperties() {
        return this.parameterGeneratorProperties; 
    }

    @Override
    public void setParameterGeneratorProperties(List<IPropertyValue<String>> properties) {
        this.parameterGeneratorProperties = properties;
    }

    @Override
    public void addParameterGeneratorProperty(IPropertyValue<String> property) {
        if (this.parameterGeneratorProperties == null) {
            this.parameterGeneratorProperties = new ArrayList<>();
        }

        this.parameterGeneratorProperties.add(property);
    }

    @Override
    public void removeParameterGeneratorProperty(IPropertyValue<String> property) {
        if (this.parameterGeneratorProperties == null) {
            return;
        }

        this.parameterGeneratorProperties.remove(property);
    }

    @Override
    public List<IParameter> getGeneratedParameters() {
        return this.generatedParameters;
    }

    /**
     * Linear search by exact name that returns the first match; withName must be non-null whenever
     * the list has entries, or equals throws NullPointerException.
     */
    @Override
    public IParameter getGeneratedParameter(String withName) {
        if (this.generatedParameters == null) {
            return null;
        }

        for (IParameter param : this.generatedParameters) {
            if (withName.equals(param.getName()))
                return param;
        }

        return null;
    }

    public void setGeneratedParameters(List<IParameter> generatedParameters) {
        this.generatedParameters = generatedParameters;
    }

    public void addGeneratedParameter(IParameter parameter) {
        this.addGeneratedParameter(parameter, false);
    }

    /**
     * The index is taken before the add, so it equals the new element's position; passing true
     * lets callers add without firing events.
     */
    public void addGeneratedParameter(IParameter parameter, boolean suppressPropertyChangeEvents) {
        if (this.generatedParameters == null) {
            this.generatedParameters = new ArrayList<>();
        }

        int atIndex = this.generatedParameters.size();
        this.generatedParameters.add(parameter);
        if (!suppressPropertyChangeEvents) {
            this.firePropertyChange("generatedParameters", atIndex, null, parameter);
        }
    }

    /**
     * Inserts at atIndex and always fires; atIndex must lie between 0 and the current size.
     */
    public void addGeneratedParameter(int atIndex, IParameter parameter) {
        if (this.generatedParameters == null) {
            this.generatedParameters = new ArrayList<>();
        }

        this.generatedParameters.add(atIndex, parameter);
        this.firePropertyChange("generatedParameters", atIndex, null, parameter);
    }

    public void removeGeneratedParameter(IParameter parameter) {
        this.removeGeneratedParameter(parameter, false);
    }

    /**
     * Removes the first equal parameter; an unknown parameter or null list is a no-op with no
     * event.
     */
    @Override
    public void removeGeneratedParameter(IParameter parameter, boolean suppressPropertyChangeEvents) {
        if (this.generatedParameters == null) {
            return;
        }

        int atIndex = this.generatedParameters.indexOf(parameter);
        if (atIndex < 0) {
            return;
        }

        this.generatedParameters.remove(atIndex);
        if (!suppressPropertyChangeEvents) {
            this.firePropertyChange("generatedParameters", atIndex, parameter, null);
        }
    }

    @Override
    public String getParameterGeneratorUri() {
        return this.parameterGeneratorUri;
    }

    @Override
    public void setParameterGeneratorUri(String uri) {
        this.parameterGeneratorUri = uri;
    }

    /**
     * Test items here are exactly the clauses, so the item add and remove methods below cast, and
     * passing a non-clause item throws ClassCastException.
     */
    @Override
    public List<? extends ITestItem> getTestItems() {
        return this.testClauses;
    }

    @Override
    public void setTestItems(List<? extends ITestItem> testItems) {
        this.setTestClauses((List<ITestClause>)testItems);
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void addTestItem(ITestItem testItem) {
        this.addTestClause((ITestClause)testItem);
    }

    @Override
    public void addTestItem(int atIndex, ITestItem testItem) {
        this.addTestClause((ITestClause)testItem, atIndex);
    }

    @Override
    public void removeTestItem(ITestItem testItem) {
        this.removeTestClause((ITestClause)testItem);
    }

    /**
     * When visit returns false nothing below this step is visited. Arguments for the API's
     * parameters are visited first in API order under "parameters", then those for generated
     * parameters under "generatedParameters", and parameters without an argument are skipped.
     * Clauses come last, each under "testClauses" with its position, so the second clause gets
     * index 1.
     */
    @Override
    public void accept(ITestItemVisitor visitor, IValuePath valuePath) {
        if(!visitor.visit(this, valuePath)) {
            return;
        }
        if (visitor.visitArguments()) {
            // The project is null-checked, but a null registry id is still passed to getTestApi.
            final ITestApi testApi = this.getTestProject() == null ? null : this.getTestProject().getTestApi(this.getApiRegistryId());
            if (testApi != null && testApi.getParameters() != null) {
                IValuePath parametersPath = valuePath.extend("parameters");
                for (IParameter parameter : testApi.getParameters()) {
                    final IArgument arg = this.getArgument(parameter);
                    if (arg != null) {
                        arg.accept(visitor, parametersPath.extend(parameter.getName()));
                    }
                }
            }
            if (this.generatedParameters != null) {
                IValuePath parametersPath = valuePath.extend("generatedParameters");
                for (IParameter parameter : this.generatedParameters) {
                    final IArgument arg = this.getArgument(parameter);
                    if (arg != null) {
                        arg.accept(visitor, parametersPath.extend(parameter.getName()));
                    }
                }
            }
        }
        if (this.testClauses != null) {
            int clauseIndex = 0;
            for (ITestClause testClause : this.testClauses) {
                testClause.accept(visitor, valuePath == null ? null : valuePath.extend("testClauses", clauseIndex++));
            }
        }
    }

    /**
     * An empty path returns this step. Both parameter prefixes look up the argument by name
     * through the same getArgument(String), and a path that stops after the prefix returns null.
     */
    @Override
    public Object findValue(IValuePath valuePath) {
        IValuePathElement element = valuePath.getElement(0);
        if (element == null) {
            return this;
        } else if ("parameters".equals(element.getElementName()) || "generatedParameters".equals(element.getElementName())) {
            IValuePathElement parameterElement = valuePath.getElement(1);
            if (parameterElement == null) {
                return null;
            }
            final IArgument arg = this.getArgument(parameterElement.getElementName());
            return arg == null ? null : arg.findValue(valuePath.getSubPath(1));
        } else if("testClauses".equals(element.getElementName())) {
            // Out-of-range indexes return null: with two clauses, index 2 finds nothing.
            if(CollectionSupport.isNullOrEmpty(this.testClauses) || this.testClauses.size() <= element.getElementIndex()) {
                return null;
            }

            ITestClause testClause = this.testClauses.get(element.getElementIndex());
            return testClause.findValue(valuePath.getSubPath(1));
        }
        // Paths with any other first element are resolved by the superclass.
        return super.findValue(valuePath);
    }

    @Override
    public List<? extends ITestItem> getChildTestItems() {
        return this.getTestClauses();
    }

    @Override
    public boolean hasChildTestItems() {
        // False for both a null and an empty clause list.
        return !CollectionSupport.isNullOrEmpty(this.getTestClauses());
    }

    @Override
    public boolean isTitleUpdated() {
        return isTitleUpdated;
    }

    @Override
    public void setTitleUpdated(boolean isUpdated) {
        this.isTitleUpdated=isUpdated;
    }
    
    /**
     * Runtime-only flag; neither fromPortable nor toPortable handles it, so it is lost on save and
     * reload.
     */
    public boolean isStepUpdated() {
        return stepUpdated;
    }

    public void setStepUpdated(boolean stepUpdated) {
        this.stepUpdated = stepUpdated;
    }


}
