package com.elridor.core.model.base.api;

/**
 * Marker interface for opaque values that represent the result of a text search
 *
 */
public interface ITextRegion {

}
