/*
 * An empty interface that declares no methods and serves only as a type.
 */
package com.elridor.core.testapi;

public interface IRuntimeEnvironmentManager
{
}
