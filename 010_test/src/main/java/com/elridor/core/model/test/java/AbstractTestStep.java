/*
 * Abstract base for test steps: it adds to AbstractTestItem a name, a title and four lists, namely
 * arguments, expected exceptions, result assertions and parameter value sources. Each list follows
 * one pattern. The bulk setter detaches the step as listener from the old elements, swaps the
 * list, fires a whole-list change and attaches to the new elements. Add, insert and remove fire
 * indexed events with the affected position. Arguments also get this step set as their parent.
 * fromPortable and toPortable handle the base fields first, then the step's fields numbered from
 * 50 up.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.java.IdentifierImpl;
import com.elridor.core.model.test.api.IExpectedException;
import com.elridor.core.model.test.api.IParameterValueSource;
import com.elridor.core.model.test.api.ITestResultAssertion;
import com.elridor.core.model.test.api.ITestStep;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTestStep extends AbstractTestItem implements ITestStep {
    /**
     * getName, setName and the portable methods in this class use this field.
     */
    protected String name;
    protected String title;
    /**
     * Title as last loaded by fromPortable; setTitle leaves it unchanged.
     */
    protected String originalTitle;

    /**
     * Created lazily; null until the first argument is added or a list is set.
     */
    protected List<IArgument> arguments;

    protected List<IExpectedException> expectedExceptions;
    protected List<ITestResultAssertion> resultAssertions;

    protected List<IParameterValueSource> parameterValueSources;


    @Override
    public List<IArgument> getArguments() {
        return this.arguments;
    }

    public void setArguments(List<IArgument> arguments) {

        if( this.arguments != null ) {
            for( IArgument arg : this.arguments ) {
                // Clears the parent of each old argument before the swap, so released arguments no
                // longer point at this step.
                arg.setParent(null); // Assumes only 1st level children.
                removeArgumentListener(arg);
            }
        }

        List<IArgument> oldArguments = this.arguments;

        this.arguments = arguments;

        // The event carries both the old and the new list and fires before the new arguments are
        // linked.
        firePropertyChange("arguments", oldArguments, arguments);

        if( this.arguments != null ) {
            for( IArgument arg : this.arguments ) {
                arg.setParent(this); // Assumes 1st level children.
                addArgumentListener(arg);
            }
        }
    }

    @Override
    public IArgument getArgument(IParameter forParameter) {
        // Lookup by parameter delegates to the name-based search using the parameter's name.
        return getArgument( forParameter.getName() );
    }

    @Override
    public IArgument getArgument(String forName) {
        if( arguments == null ) {
            return null;
        }

        for( IArgument arg : arguments ) {
            // Each argument must be an ArgumentImpl with an IdentifierImpl parameter id; forName
            // is compared with that identifier's id string, and the first match wins.
            ArgumentImpl argImpl = (ArgumentImpl) arg;
            IdentifierImpl idImpl = (IdentifierImpl) argImpl.getParameterId();
            if( idImpl.getId().equals(forName) ) {
                return arg;
            }
        }

        return null;
    }

    @Override
    public void addArgument(IArgument arg) {
        addArgument(arg, false);
    }

    public void addArgument(IArgument arg, boolean suppressPropertyChangeEvents) {
        assert arg != null;
        // getArgument dereferences the parameter id of every entry, so an argument without one
        // would break lookups.
        assert arg.getParameterId() != null;

        if( arguments == null ) {
            arguments = new ArrayList<>();
        }

        arguments.add(arg);


        // Parent and listener are set even when events are suppressed; only the notification is
        // skipped.
        arg.setParent(this);

        if( !suppressPropertyChangeEvents ) {
            // The event index is looked up with indexOf after the append.
            firePropertyChange( "arguments", arguments.indexOf(arg), null, arg );
        }

        addArgumentListener(arg);
    }

    public void setArgument(String name, IValue value) {
        // Upsert by name: an existing argument keeps its place and only its value changes;
        // otherwise TestModelFactory builds a new argument, which is appended with an event.
        IArgument existingArgument = getArgument(name);
        if( existingArgument == null ) {
            addArgument(TestModelFactory.makeArgument(value, name));
        } else {
            existingArgument.setValue(value);
        }
    }

    public void removeArgument(IArgument arg) {
        if( arguments == null ) {
            return;
        }
        int atIndex = arguments.indexOf(arg);
        // An argument that is not in the list is ignored and no event fires.
        if( atIndex < 0 ) {
            return;
        }
        arguments.remove(atIndex);
        arg.setParent(null);
        removeArgumentListener(arg);
        firePropertyChange("arguments", atIndex, arg, null);
    }

    public void moveArgument(int toIndex, IArgument arg) {
        if( arguments == null ) {
            return;
        }
        int atIndex = arguments.indexOf(arg);
        if( atIndex < 0 ) {
            return;
        }
        // A move is a remove followed by an insert, each with its own indexed event; toIndex
        // applies to the list after removal, e.g. moving c in [a, b, c] to 0 removes index 2 and
        // inserts at 0, giving [c, a, b].
        arguments.remove(atIndex);
        firePropertyChange("arguments", atIndex, arg, null);

        arguments.add(toIndex, arg);
        firePropertyChange("arguments", toIndex, null, arg);
    }

    private void addArgumentListener(IArgument arg) {
        // The step listens to each argument it owns; the add, remove and set paths keep attach and
        // detach paired.
        arg.addPropertyChangeListener(this);
    }

    private void removeArgumentListener(IArgument arg) {
        arg.removePropertyChangeListener(this);
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(String name) {
        String oldName = this.name;
        this.name = name;
        // This setter fires a "name" change, which the base setter does not.
        firePropertyChange("name", oldName, name);
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        String oldTitle = this.title;
        this.title = title;
        firePropertyChange("title", oldTitle, this.title);
        // Model is providing tree title (for anything considered part of the document structure).
        firePropertyChange("treeTitle", oldTitle, this.title);
    }

    public String getOriginalTitle() {
        return originalTitle;
    }

    @Override
    public List<IExpectedException> getExpectedExceptions() {
        return expectedExceptions;
    }

    @Override
    public void setExpectedExceptions(List<IExpectedException> exceptions) {
        // Same swap pattern as setArguments, but without parent links.
        if( expectedExceptions != null ) {
            for( IExpectedException exception : expectedExceptions ) {
                exception.removePropertyChangeListener(this);
            }
        }

        Object oldExpectedExceptions = expectedExceptions;

        expectedExceptions = exceptions;

        firePropertyChange("expectedExceptions", oldExpectedExceptions, expectedExceptions);

        if( expectedExceptions != null ) {
            for( IExpectedException exception : expectedExceptions ) {
                exception.addPropertyChangeListener(this);
            }
        }
    }

    @Override
    public void addExpectedException(IExpectedException exception) {
        if( expectedExceptions == null ) {
            expectedExceptions = new ArrayList<>();
        }

        expectedExceptions.add(exception);


        // The appended element's index is the new size minus one, e.g. 0 for the first exception.
        int atIndex = expectedExceptions.size() - 1;
        // The event fires before the listener is attached.
        this.firePropertyChange("expectedExceptions", atIndex, null, exception);

        exception.addPropertyChangeListener(this);
    }

    @Override
    public void addExpectedException(IExpectedException exception, int atIndex) {
        if( expectedExceptions == null ) {
            expectedExceptions = new ArrayList<>();
        }

        // atIndex must lie between 0 and the current size; later entries shift up.
        expectedExceptions.add(atIndex, exception);

        this.firePropertyChange("expectedExceptions", atIndex, null, exception);

        exception.addPropertyChangeListener(this);
    }

    @Override
    public void removeExpectedException(IExpectedException exception) {
        if( expectedExceptions == null ) {
            return;
        }

        // The listener is removed before the membership check, so even an exception not in the
        // list stops being listened to.
        exception.removePropertyChangeListener(this);

        int atIndex = expectedExceptions.indexOf(exception);
        if( atIndex < 0 ) {
            return;
        }

        // Only the first equal entry is removed, and its old index is reported.
        expectedExceptions.remove(atIndex);
        this.firePropertyChange("expectedExceptions", atIndex, exception, null);
    }


    /**
     * @return the resultAssertions
     */
    @Override
    public List<ITestResultAssertion> getResultAssertions() {
        return resultAssertions;
    }

    /**
     * @param resultAssertions the resultAssertions to set
     */
    @Override
    public void setResultAssertions(List<ITestResultAssertion> resultAssertions) {
        // Same swap pattern as setExpectedExceptions: detach from the old assertions, fire, then
        // attach to the new ones.
        if( this.resultAssertions != null ) {
            for( ITestResultAssertion assertion : this.resultAssertions ) {
                assertion.removePropertyChangeListener(this);
            }
        }

        Object oldResultAssertions = this.resultAssertions;

        this.resultAssertions = resultAssertions;

        firePropertyChange("resultAssertions", oldResultAssertions, this.resultAssertions);

        if( this.resultAssertions != null ) {
            for( ITestResultAssertion assertion : this.resultAssertions ) {
                assertion.addPropertyChangeListener(this);
            }
        }
    }

    @Override
    public void addResultAssertion(ITestResultAssertion assertion) {
        if( resultAssertions == null ) {
            resultAssertions = new ArrayList<>();
        }

        this.resultAssertions.add(assertion);


        // The index of the element just appended, e.g. 0 for the first assertion.
        int atIndex = resultAssertions.size() - 1;
        firePropertyChange("resultAssertions", atIndex, null, assertion);

        assertion.addPropertyChangeListener(this);
    }

    @Override
    public void addResultAssertion(ITestResultAssertion assertion, int atIndex) {
        if( this.resultAssertions == null ) {
            this.resultAssertions = new ArrayList<>();
        }

        this.resultAssertions.add(atIndex, assertion);

        firePropertyChange("resultAssertions", atIndex, null, assertion);

        assertion.addPropertyChangeListener(this);
    }

    @Override
    public void removeResultAssertion(ITestResultAssertion assertion) {
        if( this.resultAssertions == null ) {
            return;
        }

        // Same order as removeExpectedException: detach first, then remove only if present.
        assertion.removePropertyChangeListener(this);

        int atIndex = this.resultAssertions.indexOf(assertion);
        if( atIndex < 0 ) {
            return;
        }

        this.resultAssertions.remove(atIndex);
        this.firePropertyChange("resultAssertions", atIndex, assertion, null);
    }

    /**
     * @return the ParameterValueSources
     */
    @Override
    public List<IParameterValueSource> getParameterValueSources() {
        return this.parameterValueSources;
    }

    /**
     * @param sources the parameter value sources to set
     */
    @Override
    public void setParameterValueSources(List<IParameterValueSource> sources) {
        // Same swap pattern as the other list setters, applied to parameter value sources.
        if( this.parameterValueSources != null ) {
            for( IParameterValueSource source : this.parameterValueSources ) {
                source.removePropertyChangeListener(this);
            }
        }

        Object oldParameterValueSources = this.parameterValueSources;

        this.parameterValueSources = sources;

        firePropertyChange("parameterValueSources", oldParameterValueSources, this.parameterValueSources);

        if( this.parameterValueSources != null ) {
            for( IParameterValueSource source : this.parameterValueSources ) {
                source.addPropertyChangeListener(this);
            }
        }
    }

    @Override
    public void addParameterValueSource(IParameterValueSource source) {
        if( this.parameterValueSources == null ) {
            this.parameterValueSources = new ArrayList<>();
        }

        this.parameterValueSources.add(source);


        // The appended source's index is the new size minus one.
        int atIndex = this.parameterValueSources.size() - 1;
        firePropertyChange("parameterValueSources", atIndex, null, source);

        source.addPropertyChangeListener(this);
    }

    @Override
    public void addParameterValueSource(IParameterValueSource source, int atIndex) {
        if( this.parameterValueSources == null ) {
            this.parameterValueSources = new ArrayList<>();
        }

        // atIndex must lie between 0 and the current size; later sources shift up.
        this.parameterValueSources.add(atIndex, source);

        firePropertyChange("parameterValueSources", atIndex, null, source);

        source.addPropertyChangeListener(this);
    }

    @Override
    public void removeParameterValueSource(IParameterValueSource source) {
        if( this.parameterValueSources == null ) {
            return;
        }

        // Detaches before the membership check, as the other remove methods do.
        source.removePropertyChangeListener(this);

        int atIndex = this.parameterValueSources.indexOf(source);
        if( atIndex < 0 ) {
            return;
        }

        this.parameterValueSources.remove(atIndex);
        this.firePropertyChange("parameterValueSources", atIndex, source, null);
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        // Base fields 1 to 13 are read first; the step's own fields follow from number 50.
        super.fromPortable(serializer);


        this.name = serializer.getString(50, "name", FieldPlacement.AsAttribute, null);
        this.title = serializer.getString(51, "title", FieldPlacement.AsAttribute, null);

        // Snapshot of the loaded title; toPortable does not write it, so it is rebuilt from the
        // title on each load.
        this.originalTitle = this.title;

        // Loaded lists go through the setters, so parents and listeners are wired as for edits,
        // and each setter fires its change event.
        setArguments( (List<IArgument>) serializer.getList(60, "arguments", FieldPlacement.AsElement, null) );

        setExpectedExceptions( (List<IExpectedException>) serializer.getList(61, "expectedExceptions", FieldPlacement.AsElement, null) );
        setResultAssertions( (List<ITestResultAssertion>) serializer.getList(62, "resultAssertions", FieldPlacement.AsElement, null) );
        setParameterValueSources( (List<IParameterValueSource>) serializer.getList(63, "parameterValueSources", FieldPlacement.AsElement, null) );
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        super.toPortable(serializer);

        // Numbers and names must match those read in fromPortable; originalTitle is not written.
        serializer.put(this.name, 50, "name", FieldPlacement.AsAttribute, null);
        serializer.put(this.title, 51, "title", FieldPlacement.AsAttribute, null);

        serializer.put(this.arguments, 60, "arguments", FieldPlacement.AsElement, null);
        serializer.put(this.expectedExceptions, 61, "expectedExceptions", FieldPlacement.AsElement, null);
        serializer.put(this.resultAssertions, 62, "resultAssertions", FieldPlacement.AsElement, null);
        serializer.put(this.parameterValueSources, 63, "parameterValueSources", FieldPlacement.AsElement, null);
    }

}
