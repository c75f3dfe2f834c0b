/*
 * Named, titled group of parameters with hidden and result-name-source flags, an item title and
 * image paths.
 */
package com.elridor.core.model.base.api;

public interface IParameterGroup extends INamed, ITitled {
    IHasParameters getParent();

    boolean isResultNameSource();

    boolean isHidden();

	String getItemTitle();

	String getImagePath();

	String getNewItemImagePath();
}
