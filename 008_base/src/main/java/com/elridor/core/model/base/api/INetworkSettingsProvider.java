/*
 * Looks up network settings for a given proxy name.
 */
package com.elridor.core.model.base.api;

public interface INetworkSettingsProvider {
    INetworkSettings getNetworkSettings(String proxyName);
}
