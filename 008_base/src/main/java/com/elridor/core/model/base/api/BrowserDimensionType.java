/*
 * Two ways to state a browser's dimensions: its full size, or a size in pixels.
 */
package com.elridor.core.model.base.api;

public enum BrowserDimensionType {
    Full,
    Pixels,
}
