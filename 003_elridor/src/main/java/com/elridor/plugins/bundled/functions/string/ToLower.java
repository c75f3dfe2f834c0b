/*
 * Test function that lower-cases its mandatory string parameter; when the parameter is null,
 * instanceof is false and evaluate returns null unchanged.
 */
package com.elridor.plugins.bundled.functions.string;

import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestFunction;

@TestFunction(summary = "Returns a lower-case version of the supplied string value.")
public class ToLower {

  @TestApiParameter(summary = "The string to be translated.", mandatory = true)
  public String string;

  public String evaluate() {
    if(string instanceof String)
      return string.toLowerCase();
    else
      return string;
  }

}
