/*
 * Declares an empty class with no members or behavior.
 */
package com.elridor.testrunner.exporters;

public class ITestItemExporter {
}
