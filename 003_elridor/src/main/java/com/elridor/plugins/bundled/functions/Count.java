/*
 * Counts a value for a test function: null gives 0, a Collection or Map gives its size, and any
 * other object gives 1.
 */
package com.elridor.plugins.bundled.functions;

import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestFunction;

import java.util.Collection;
import java.util.Map;

@TestFunction(summary = "Returns the number of entries in the supplied list or<ul><li>0 if the value is null</li><li>1 if the value is not a list.</li></ul>",
aliases = "com.otgsolutions.testbench.apis.bundled.functions.Count"
)
public class Count {

    @TestApiParameter(summary = "The list value to be counted.", mandatory = true)
    public Object value;

    public Integer evaluate() {
        if (value == null) {
            return 0;
        } else if (value instanceof Collection) {
            return ((Collection) value).size();
        } else if (value instanceof Map) {
            return ((Map) value).size();
        } else {
            // Any other object, including a String or an array, counts as a single entry rather
            // than being measured.
            return 1;
        }
    }
}
