/*
 * Holds a list of ITagTypeTarget entries, with append, insert at an index and removal.
 */
package com.elridor.core.model.base.api;

import java.util.List;

public interface IHasTagTypeTargets {

	public List<ITagTypeTarget> getTagTypeTargets();
	public void setTagTypeTargets(List<ITagTypeTarget> tagTypeTargets);
	/**
	 * Answers by target type and tag name, so callers need no target object to ask.
	 */
	public boolean hasTagTypeTarget(ITagTypeTarget.TargetType targetType, String tagName);
	public void addTagTypeTarget(ITagTypeTarget tagTypeTarget);
	public void addTagTypeTarget(int i, ITagTypeTarget tagTypeTarget);
	public void removeTagTypeTarget(ITagTypeTarget tagTypeTarget);
}
