/*
 * Collects validation markers, each tied to the path of the item being checked, during a nested
 * walk. openPath and openPathElement push a new path onto a stack, extending the current top or
 * starting a root path when the stack is empty. closePath pops it and must be given the exact top
 * object, so paths close in reverse order of opening. Markers are stored in the order added,
 * against an explicit path, the current path, or a temporary child path.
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

public class ValidationContextImpl implements IValidationContext {
	
	/* Fields */
	private Stack<IValuePath> pathStack = new Stack<IValuePath>();
	/**
	 * Markers are kept in insertion order, and this same list is what the getter hands out.
	 */
	private List<ValuePathAndValidationMarker> testItemPathAndValidationMarkers = new ArrayList<>();
	private IExecutionContext executionContext;

	public ValidationContextImpl(IExecutionContext executionContext) {
		this.executionContext = executionContext;
	}

	/* Implementation of IValidiationContext */
	@Override
	public IValuePath openPath(String pathElementName) {
		// An index of -1 marks an element without a position.
		return openPathElement(pathElementName, -1);
	}

	@Override
	public IValuePath openPathElement(String pathElementName, int pathElementIndex) {
		IValuePath currentPath = this.getCurrentTestItemPath();
		IValuePath newPath = null;
		// An empty stack means no enclosing item, so a new root path is created.
		if (currentPath == null) {
			newPath = new TestItemPathImpl(new TestItemPathElementImpl(pathElementName, pathElementIndex));
		} else {
			newPath = currentPath.extend(new TestItemPathElementImpl(pathElementName, pathElementIndex));
		}
		pathStack.push(newPath);
		return newPath;
	}

	@Override
	public void closePath(IValuePath testItemPath) {
		// The check uses reference identity, so closing any path other than the most recently
		// opened one throws.
		if (!pathStack.isEmpty() && testItemPath == pathStack.peek()) {
			pathStack.pop();
		} else {
			throw new IllegalArgumentException("The ValidationContextStack is out-of-sync");
		}
	}

	@Override
	public void addValidationMarker(String pathElementName, int pathElementIndex, IValidationMarker marker) {
		// Opens a child of the current path for one marker and closes it straight away, leaving
		// the stack as it was.
		IValuePath newPath = openPathElement(pathElementName, pathElementIndex);
		addValidationMarker(newPath, marker);
		closePath(newPath);
	}
	
	@Override
	public void addValidationMarker(IValuePath testItemPath, IValidationMarker marker) {
		testItemPathAndValidationMarkers.add(new ValuePathAndValidationMarker(testItemPath, marker));
	}
	
	@Override
	public void addValidationMarker(IValidationMarker marker) {
		// With an empty stack the marker is stored with a null path.
		testItemPathAndValidationMarkers.add(new ValuePathAndValidationMarker(getCurrentTestItemPath(), marker));
	}

	@Override
	public IValuePath getCurrentTestItemPath() {
		if (pathStack.isEmpty()) {
			return null;
		} else {
			return pathStack.peek();
		}
	}

	@Override
	public List<ValuePathAndValidationMarker> getTestItemPathAndValidationMarkers() {
		// The list is returned directly, so callers see markers added later and can change it.
		return testItemPathAndValidationMarkers ;
	}

	@Override
	public IExecutionContext getExecutionContext() {
		return this.executionContext;
	}

}
