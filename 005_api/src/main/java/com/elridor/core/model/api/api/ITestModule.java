/*
 * Combines the test API, value type and value type editor sources into one type.
 */
package com.elridor.core.model.api.api;

public interface ITestModule extends ITestApiSource, IValueTypeSource, IValueTypeEditorSource
{
}
