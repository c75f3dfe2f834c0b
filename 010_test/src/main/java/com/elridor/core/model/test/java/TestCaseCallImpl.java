/*
 * Models a test step that calls another test case, identified by a registry id and a
 * project-relative path, with output arguments bound to the called case's parameters. Output
 * arguments become owned children: adding or setting them makes this step their parent and a
 * listener, and propertyChange re-fires child changes as indexed changes on the owning list. The
 * called test case is resolved lazily through the test project in getTitle and cached until the
 * registry id changes. Serialization writes fields 70 to 72 after the base step's fields.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IOutputArgument;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.ITestTreeItem;
import com.elridor.core.model.base.api.IValuePath;
import com.elridor.core.model.base.java.IdentifierImpl;
import com.elridor.core.model.test.api.IExpectedException;
import com.elridor.core.model.test.api.IParameterValueSource;
import com.elridor.core.model.test.api.ITestCase;
import com.elridor.core.model.test.api.ITestCaseCall;
import com.elridor.core.model.test.api.ITestItemContainer;
import com.elridor.core.model.test.api.ITestItemVisitor;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.model.test.api.ITestResultAssertion;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.StringSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TestCaseCallImpl extends AbstractTestStep implements ITestCaseCall, PropertyChangeListener {

	public static final String PORTABLE_TAG = "caseCall";

	/**
	 * Held as IdentifierImpl because setTestCaseRegistryId casts to it; it is serialized as the id
	 * attribute of testCaseId.
	 */
	private IdentifierImpl testCaseRegistryId;

	private String testCasePath;

	protected List<IOutputArgument> outputArguments;

	ITestItemContainer parent;

	/**
	 * Cached called test case; not serialized.
	 */
	private transient ITestCase calledTestCase;

	
	
	@Override
	public IIdentifier getTestCaseRegistryId() {
		return testCaseRegistryId;
	}

	@Override
	public void setTestCaseRegistryId(IIdentifier id) {
		calledTestCase = null;
		// The old value is read before the assignment inside the argument list, since Java
		// evaluates arguments left to right; clearing the cache first makes the next getTitle
		// resolve the new case.
		firePropertyChange("testCaseRegistryId", testCaseRegistryId, testCaseRegistryId=(IdentifierImpl)id);
	}

	@Override
	public void setTestProject(ITestProject testProject) {
		super.setTestProject(testProject);
	}

	@Override
	public String getTestCasePath() {
		return testCasePath;
	}

	@Override
	public void setTestCasePath(String testCasePath) {
		// Repeating the current path fires no event, which also keeps setCalledTestCase quiet when
		// the path is unchanged.
		if(StringSupport.equals(this.testCasePath, testCasePath)) {
			return;
		}
		String oldTestCasePath = this.testCasePath;
		this.testCasePath = testCasePath;
		firePropertyChange("testCasePath", oldTestCasePath, testCasePath);
	}

	@Override
	public List<ITestTreeItem> getChildTreeItems() {
		List<ITestTreeItem> childTreeItems = new ArrayList<>();
		appendChildTreeItems(childTreeItems);
		return childTreeItems;
	}

	/**
	 * Adds nothing here; both child-list methods call it, so a subclass can contribute children
	 * that land after any arguments.
	 */
	public void appendChildTreeItems(List<ITestTreeItem> toList) {
	}

	@Override
	public List<ITestTreeItem> getChildTreeItemsWithParameters() {
		List<ITestTreeItem> childTreeItems = new ArrayList<>();
		if (arguments!=null) {
			childTreeItems.addAll(arguments);
		}
		appendChildTreeItems(childTreeItems);
		return childTreeItems;
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		super.fromPortable(serializer);
		testCaseRegistryId = (IdentifierImpl)serializer.getPortable(70, "testCaseId", "id", IPortable.FieldPlacement.AsAttribute, null);
		testCasePath = serializer.getString(71, "testCasePath", IPortable.FieldPlacement.AsAttribute, null);
		setOutputArguments((List<IOutputArgument>) serializer.getList(72, "outputArguments", IPortable.FieldPlacement.AsElement, null));
		// Cleared so getTitle derives the title from the called test case rather than from what
		// the base class read.
		title = null;
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		// Cleared before the base class writes its fields, so the base class sees a null title for
		// a call.
		title = null;
		super.toPortable(serializer);
		serializer.put(testCaseRegistryId, 70, "testCaseId", "id", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(testCasePath, 71, "testCasePath", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(outputArguments, 72, "outputArguments", IPortable.FieldPlacement.AsElement, null);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if("validationMarkers".equals(evt.getPropertyName())) {
			// Just register model changed instead
			firePropertyChange("validationMarkers", false, true);
		}
		else if("breakpoint".equals(evt.getPropertyName()) ) {
			// Breakpoints are not handled here
			return;
		}
		// Register the change as a change to the owning collection
		else if(evt.getSource() instanceof IArgument) {
			// Child changes surface as an indexed insert of the source with a null old value;
			// indexOf yields -1 if the source is no longer in the list.
			firePropertyChange("arguments", arguments.indexOf(evt.getSource()), null, evt.getSource());
		}
		else if(evt.getSource() instanceof IOutputArgument) {
			firePropertyChange("outputArguments", outputArguments.indexOf(evt.getSource()), null, evt.getSource());
		}
		else if(evt.getSource() instanceof IExpectedException) {
			firePropertyChange("expectedExceptions", expectedExceptions.indexOf(evt.getSource()), null, evt.getSource());
		}
		else if(evt.getSource() instanceof ITestResultAssertion) {
			firePropertyChange("resultAssertions", resultAssertions.indexOf(evt.getSource()), null, evt.getSource());
		}
	}

	@Override
	public ITestTreeItem getTreeParent() {
		return getParentTestItem();
	}

	@Override
	public String getTreeTitle() {
		return StringSupport.firstNotNullOrEmpty(getTitle(), name);
	}

	@Override
	public String getTestApplicationName() {
		return null;
	}

	@Override
	public void setTestApplicationName(String testApplicationName) {
	}

	/**
	 * A call keeps no parameter value sources of its own: reads return null and the mutators below
	 * ignore their input.
	 */
	@Override
	public List<IParameterValueSource> getParameterValueSources() {
		return null;
	}

	@Override
	public void setParameterValueSources(List<IParameterValueSource> sources) {
	}

	@Override
	public void addParameterValueSource(IParameterValueSource source) {
	}

	@Override
	public void addParameterValueSource(IParameterValueSource source, int atIndex) {
	}

	@Override
	public void removeParameterValueSource(IParameterValueSource source) {
	}

	@Override
	public List<IOutputArgument> getOutputArguments() {
		return outputArguments;
	}

	public void setOutputArguments(List<IOutputArgument> outputArguments) {
		// Old children are detached and unsubscribed before the swap so they stop forwarding
		// events here; the new children are adopted after the event fires.
		if(this.outputArguments != null ) {
			for(IOutputArgument arg : this.outputArguments) {
				arg.setParent(null);
				removeOutputArgumentListener(arg);
			}
		}
		List<IOutputArgument> oldOutputArguments = this.outputArguments;
		this.outputArguments = outputArguments;
		firePropertyChange("outputArguments", oldOutputArguments, outputArguments);
		if(this.outputArguments != null ) {
			for(IOutputArgument arg : this.outputArguments) {
				arg.setParent(this);
				addOutputArgumentListener(arg);
			}
		}
	}

	public IOutputArgument getOutputArgument(IParameter forParameter) {
		return getOutputArgument(forParameter.getName());
	}

	public IOutputArgument getOutputArgument(String forName) {
		if(outputArguments == null) {
			return null;
		}
		// Matches the name against the id string of each argument's parameter identifier; each
		// element must be an OutputArgumentImpl with an IdentifierImpl parameter id, or the casts
		// fail.
		for(IOutputArgument arg : outputArguments) {
			OutputArgumentImpl argImpl = (OutputArgumentImpl)arg;
			IdentifierImpl idImpl = (IdentifierImpl)argImpl.getParameterId();
			if(idImpl.getId().equals(forName)) {
				return arg;
			}
		}
		return null;
	}

	public void addOutputArgument(IOutputArgument arg) {
		if(outputArguments == null) {
			outputArguments = new ArrayList<IOutputArgument>();
		}
		outputArguments.add(arg);
		arg.setParent(this);
		// indexOf after the add gives the new position, e.g. index 2 when two arguments were
		// present; if the same argument was already in the list, the earlier index is reported.
		firePropertyChange("outputArguments", outputArguments.indexOf(arg), null, arg);
		addOutputArgumentListener(arg);
	}

	public void removeOutputArgument(IOutputArgument arg) {
		if(outputArguments == null) {
			return;
		}
		int atIndex = outputArguments.indexOf(arg);
		if(atIndex < 0) {
			return;
		}
		outputArguments.remove(atIndex);
		arg.setParent(null);
		removeOutputArgumentListener(arg);
		firePropertyChange("outputArguments", atIndex, arg, null);
	}

	public void moveOutputArgument(int toIndex, IOutputArgument arg) {
		if(outputArguments == null) {
			return;
		}
		int atIndex = outputArguments.indexOf(arg);
		if(atIndex < 0) {
			return;
		}
		// The move is reported as a removal then an insert, and toIndex counts positions after the
		// removal: moving a in [a, b, c] to 2 gives [b, c, a]. Parent and listener stay as they
		// were.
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

	public ITestCase getCalledTestCase(){
		return calledTestCase;
	}

	public void setCalledTestCase(ITestCase calledTestCase){
		this.calledTestCase = calledTestCase;
		// Strips the project path plus one separator character and uses forward slashes, e.g.
		// project /p and case /p/cases/a.xml give cases/a.xml; testProject must be set and the
		// case file must lie inside the project.
		String path = new File(calledTestCase.getAbsoluteFilePath().substring(testProject.getAbsoluteProjectPath().length()+1)).getPath()
            .replace('\\', '/');
		setTestCasePath(path);
	}

	@Override
	public void accept(ITestItemVisitor visitor, IValuePath testItemPath) {
		if(!visitor.visit(this, testItemPath))
			return;
		if(visitor.visitCalledTestCases() && getTestProject()!=null) {
			// Resolved by registry id on each visit rather than taken from the cache, and visited
			// under a path extended with calledTestCase.
			ITestCase calledTestCase = getTestProject().getTestCase(testCaseRegistryId);
			if(calledTestCase != null) {
				calledTestCase.accept(visitor, testItemPath==null? null : testItemPath.extend("calledTestCase"));
			}
		}
	}

	@Override
	public String getTitle() {
		String calledTitle = null;
		final String prefix = "Call ";
		if(calledTestCase!=null)
			calledTitle = prefix + calledTestCase.getTitle();
		else{
			// Resolving here caches the case through setCalledTestCase, which also rewrites
			// testCasePath, so reading the title can fire a testCasePath change.
			if(getTestProject()!=null && testCaseRegistryId!=null)
			{
				ITestCase calledTestCase = getTestProject().getTestCase(testCaseRegistryId);
				if(calledTestCase!=null){
					setCalledTestCase(calledTestCase);
					calledTitle = prefix + calledTestCase.getTitle();
				}
			}
		}
		// E.g. a called case titled Login yields Call Login; with no resolvable case the base
		// title is used.
		if(!StringUtils.isEmpty(calledTitle)){
			return calledTitle;
		}
		else{
			return super.getTitle();
		}
	}

	@Override
	public void setTitle(String title) {
		throw new IllegalArgumentException("Title cannot be set");
	}

	@Override
	public void fireTitlePropertyChange(String title) {
		// The stored title is passed as the old value, and fromPortable and toPortable leave it
		// null.
		firePropertyChange("treeTitle", this.title, title);
	}
}
