/*
 * Collects validation markers against hierarchical value paths during a validation run. A stack
 * holds the currently open paths: openPathElement extends the top path by one element and pushes
 * it, and closePath must receive that exact path object to pop it, so opens and closes have to
 * nest. Markers are appended in arrival order to a list, each paired with either an explicit path
 * or the current top path, which is null when nothing is open.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IExecutionContext;
import com.elridor.core.model.base.api.IValidationContext;
import com.elridor.core.model.base.api.IValidationMarker;
import com.elridor.core.model.base.api.IValuePath;
import com.elridor.core.model.base.api.ValuePathAndValidationMarker;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Default IValidationContext implementation
 * 
 *
 */
public class ValidationContextImpl implements IValidationContext {

	private IExecutionContext executionContext;
	private Stack<IValuePath> pathStack = new Stack<IValuePath>();
	private List<ValuePathAndValidationMarker> testItemPathAndValidationMarkers = new ArrayList<ValuePathAndValidationMarker>();
	
	public ValidationContextImpl(IExecutionContext executionContext) {
		this.executionContext = executionContext;
	}

	@Override
	public IValuePath openPath(String pathElementName) {
		// An index of -1 is passed for path elements that are opened without an index.
		return openPathElement(pathElementName, -1);
	}
	
	@Override
	public IValuePath openPathElement(String pathElementName, int pathElementIndex) {
		IValuePath currentPath = getCurrentTestItemPath();
		IValuePath newPath;
		if(currentPath == null){
			newPath = new TestItemPathImpl(new TestItemPathElementImpl(pathElementName, pathElementIndex));			
		}else{
			newPath = currentPath.extend(new TestItemPathElementImpl(pathElementName, pathElementIndex));
		}		
		pathStack.push(newPath);
		return newPath;		
	}

	@Override
	public void closePath(IValuePath testItemPath) {
		// The comparison is by identity, so callers must close the same instance returned by the
		// matching open, innermost first.
		if(pathStack.isEmpty() || testItemPath != pathStack.peek()){
			throw new IllegalArgumentException("The ValidationContextStack is out-of-sync");
		}
		pathStack.pop();		
	}

	@Override
	public void addValidationMarker(String pathElementName, int pathElementIndex, IValidationMarker marker) {		
		// Opens a temporary child path so the marker records the extended path, then closes it,
		// leaving the stack as it was.
		IValuePath newPath = openPathElement(pathElementName, pathElementIndex);
		addValidationMarker(newPath, marker);
		closePath(newPath);
	}	
	
	@Override
	public void addValidationMarker(IValuePath testItemPath, IValidationMarker marker) {		
		this.testItemPathAndValidationMarkers.add(new ValuePathAndValidationMarker(testItemPath, marker));
	}	
	
	@Override
	public void addValidationMarker(IValidationMarker marker) {
		this.testItemPathAndValidationMarkers.add(new ValuePathAndValidationMarker(getCurrentTestItemPath(), marker));
	}

	@Override
	public IValuePath getCurrentTestItemPath() {
		if(pathStack.isEmpty()){
			return null;
		}
		return pathStack.peek();
	}

	@Override
	public List<ValuePathAndValidationMarker> getTestItemPathAndValidationMarkers() {
		// The internal list itself is returned, so callers see later additions.
		return testItemPathAndValidationMarkers;
	}

	@Override
	public IExecutionContext getExecutionContext() {
		return executionContext;
	}		
}
