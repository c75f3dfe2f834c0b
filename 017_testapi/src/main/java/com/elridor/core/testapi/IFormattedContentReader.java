package com.elridor.core.testapi;

/**
 * Reads formatted content of a mime type into a value. FormattedContentType names the reader of a
 * parameter; the interface itself stands for "no reader".
 */
public interface IFormattedContentReader {
}
