/*
 * Interface with no members that serves only as a type.
 */
package com.elridor.core.model.api.api;

public interface ITestApiPluginConfiguration
{
}
