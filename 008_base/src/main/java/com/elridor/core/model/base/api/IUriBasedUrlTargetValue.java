package com.elridor.core.model.base.api;

/**
 * Marker interface. An URL target value based on a URI.
 * 
 *
 */
public interface IUriBasedUrlTargetValue extends IUrlTargetValue, IHasUriString {

    /**
     * Portable form tag for URI-based URL targets; keep it stable.
     */
    String PORTABLE_TAG = "urlTarget";
}
