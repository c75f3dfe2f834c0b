/*
 * An interface with two string accessors: a support URL and the text for its link.
 */
package com.elridor.core.model.base.api.exceptions;

public interface IHasErrorSupportUrl {

    String getErrorSupportUrl();

    String getErrorSupportLinkText();
}
