/*
 * A node in a parameterization tree: a typed, titled text value located by offset and length, with
 * a parent link and a child list. Parent and children change only through their setters or
 * addSubstitutionChild, and adding a child does not set that child's parent.
 */
package com.elridor.core.content;

import com.elridor.core.content.api.IParameterizationTreeItem;

import java.util.ArrayList;
import java.util.List;

public class ParameterizationTreeItemImpl implements IParameterizationTreeItem {

	private IParameterizationTreeItem parent;
	/**
	 * Null until set or first added to, so getParameterizationChidren may return null.
	 */
	private List<IParameterizationTreeItem> children;
	private String type;
	private String title;
	private String value;
	private int offset;
	private int length;

	public ParameterizationTreeItemImpl(String type, String title, String value, int offset, int length) {
		this.type = type;
		this.title = title;
		this.value = value;
		this.offset = offset;
		this.length = length;
	}

	@Override
	public IParameterizationTreeItem getParameterizationParent() {
		return parent;
	}

	public void setSubstitutionParent(IParameterizationTreeItem parent) {
		this.parent = parent;
	}

	@Override
	public List<IParameterizationTreeItem> getParameterizationChidren() {
		return children;
	}

	/**
	 * Stores the given list itself, not a copy, so addSubstitutionChild then appends to the
	 * caller's list.
	 */
	public void setSubstitutionChidren(List<IParameterizationTreeItem> children) {
		this.children = children;
	}

	public void addSubstitutionChild(IParameterizationTreeItem child) {
		if (children == null) {
			children = new ArrayList<IParameterizationTreeItem>();
		}
		children.add(child);
	}

	@Override
	public String getItemType() {
		return type;
	}

	@Override
	public String getItemTitle() {
		return title;
	}

	@Override
	public int getOffset() {
		return offset;
	}

	@Override
	public int getLength() {
		return length;
	}

	public void setLength(int len) {
		this.length = len;
	}

	@Override
	public String getItemValue() {
		return value;
	}

	/**
	 * Concatenates onto the existing value, e.g. "ab" plus "cd" gives "abcd"; a null value is
	 * replaced by text, so null plus null stays null.
	 */
	public void appendToItemValue(String text) {
		if (this.value == null) {
			this.value = text;
		} else {
			this.value = new StringBuilder(value).append(text).toString();
		}
	}

}
