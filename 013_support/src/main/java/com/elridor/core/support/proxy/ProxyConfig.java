/*
 * Holds one named proxy setting of a chosen type, with host and port strings for HTTP and SOCKS, a
 * PAC URL and credentials, and converts it to and from a Properties object under fixed keys. The
 * Properties constructor loads values, toProperties writes them back, and each setter passes the
 * old and new value to firePropertyChange so listeners see every edit. The name comes from the
 * constructor or setter and is never written to the Properties, so a caller restoring a config
 * must keep the name alongside it. equals and hashCode cover all ten fields, name and password
 * included.
 */
package com.elridor.core.support.proxy;

import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.support.java.StringSupport;

import java.util.Properties;

/**
 * A named set of proxy settings that fires property change events on every set and round-trips
 * through Properties under the com.elridor.* keys.
 */
public class ProxyConfig extends PropertyChangeBase {
    /**
     * Stored in Properties by its constant name, so renaming a constant makes saved values fail to
     * load through valueOf.
     */
    public enum ProxyType {
        PAC, HTTP, SOCKS, UseSystemProxies, NoProxy
    }

    private static final String PROVAR_HTTP_PROXY_HOST = "com.elridor.proxy.host";
    private static final String PROVAR_HTTP_PROXY_PORT = "com.elridor.proxy.port";
    private static final String PROVAR_SOCK_PROXY_HOST = "com.elridor.socks.proxy.host";
    private static final String PROVAR_SOCK_PROXY_PORT = "com.elridor.socks.proxy.port";
    private static final String HTTP_PROXY_HOST = "http.proxyHost";
    private static final String HTTP_PROXY_PORT = "http.proxyPort";
    private static final String SOCK_PROXY_HOST = "socksProxyHost";
    private static final String SOCK_PROXY_PORT = "socksProxyPort";
    private static final String PROXY_USER = "com.elridor.proxy.user";
    private static final String PROXY_PASSWORD = "com.elridor.proxy.password";
    private static final String PAC_PROXY_URL = "com.elridor.pac.url";
    private static final String PROXY_TYPE = "com.elridor.proxy.type";
    private static final String ACTIVE_PROXY = "com.elridor.proxy.active";

    /**
     * Stays null only after the no-argument constructor or a setProxyType(null) call.
     */
    private ProxyType proxyType;
    private String proxyName;
    private boolean active;
    private String provarHttpProxyHost;
    private String provarHttpProxyPort;
    private String provarSockProxyHost;
    private String provarSockProxyPort;
    private String pacProxyUrl;
    private String proxyUser;
    private String proxyPassword;

    /**
     * With null props the type is NoProxy, active is false and every string field stays null; with
     * non-null props each missing string key becomes "" instead.
     */
    public ProxyConfig(String name, Properties props) {
        proxyName = name;
        proxyType = ProxyType.NoProxy;
        if (props != null) {
            // A missing or empty type key means UseSystemProxies, while any other text must match
            // a constant exactly: "HTTP" gives HTTP, but "http" makes Enum.valueOf throw
            // IllegalArgumentException out of the constructor.
            proxyType = StringSupport.isNullOrEmpty(props.getProperty(PROXY_TYPE)) ? ProxyType.UseSystemProxies
                    : ProxyType.valueOf(props.getProperty(PROXY_TYPE, ""));
            // Boolean.valueOf gives true only for "true" in any letter case, so "yes" or "1" load
            // as inactive.
            active = Boolean.valueOf(props.getProperty(ACTIVE_PROXY, "false"));
            // Ports are kept as raw strings and are not parsed or range-checked here.
            provarHttpProxyHost = props.getProperty(PROVAR_HTTP_PROXY_HOST, "");
            provarHttpProxyPort = props.getProperty(PROVAR_HTTP_PROXY_PORT, "");
            provarSockProxyHost = props.getProperty(PROVAR_SOCK_PROXY_HOST, "");
            provarSockProxyPort = props.getProperty(PROVAR_SOCK_PROXY_PORT, "");
            pacProxyUrl = props.getProperty(PAC_PROXY_URL, "");
            proxyUser = props.getProperty(PROXY_USER, "");
            proxyPassword = props.getProperty(PROXY_PASSWORD, "");
        }
    }

    /**
     * Leaves every field at its Java default: null strings, null type and inactive.
     */
    public ProxyConfig() {

    }

    /**
     * Converts this object to a Properties instance
     * 
     * @return this instance as a Properties object
     */
    public Properties toProperties() {
        // Properties extends Hashtable, which rejects null values, so each field below is swapped
        // for "" when null rather than throwing.
        Properties prop = new Properties();
        // A null type is written as "", which the Properties constructor reads back as
        // UseSystemProxies, not null.
        prop.put(PROXY_TYPE, proxyType != null ? proxyType.toString() : "");
        // Always writes "true" or "false", matching what Boolean.valueOf expects on reload.
        prop.put(ACTIVE_PROXY, active ? String.valueOf(active) : "false");
        // A null host written as "" reloads as "", so a round trip turns null fields into empty
        // strings and the copy is not equal to the source.
        prop.put(PROVAR_HTTP_PROXY_HOST, provarHttpProxyHost != null ? provarHttpProxyHost : "");
        prop.put(PROVAR_HTTP_PROXY_PORT, provarHttpProxyPort != null ? provarHttpProxyPort : "");
        prop.put(PROVAR_SOCK_PROXY_HOST, provarSockProxyHost != null ? provarSockProxyHost : "");
        prop.put(PROVAR_SOCK_PROXY_PORT, provarSockProxyPort != null ? provarSockProxyPort : "");
        prop.put(PAC_PROXY_URL, pacProxyUrl != null ? pacProxyUrl : "");
        prop.put(PROXY_USER, proxyUser != null ? proxyUser : "");
        prop.put(PROXY_PASSWORD, proxyPassword != null ? proxyPassword : "");
        return prop;
    }

    public String getProvarHttpProxyHost() {
        return provarHttpProxyHost;
    }

    /**
     * The old value is captured before assignment so the change event carries both values; the
     * same order holds in every setter below.
     */
    public void setProvarHttpProxyHost(String value) {
        String oldValue = provarHttpProxyHost;
        this.provarHttpProxyHost = value;
        this.firePropertyChange("provarHttpProxyHost", oldValue, value);
    }

    public String getProvarHttpProxyPort() {
        return provarHttpProxyPort;
    }

    public void setProvarHttpProxyPort(String value) {
        String oldValue = provarHttpProxyPort;
        this.provarHttpProxyPort = value;
        this.firePropertyChange("provarHttpProxyPort", oldValue, value);
    }

    public String getProvarSockProxyHost() {
        return provarSockProxyHost;
    }

    public void setProvarSockProxyHost(String value) {
        String oldValue = provarSockProxyHost;
        this.provarSockProxyHost = value;
        this.firePropertyChange("provarSockProxyHost", oldValue, value);
    }

    public String getProvarSockProxyPort() {
        return provarSockProxyPort;
    }

    public void setProvarSockProxyPort(String value) {
        String oldValue = provarSockProxyPort;
        this.provarSockProxyPort = value;
        this.firePropertyChange("provarSockProxyPort", oldValue, value);
    }

    public String getPacProxyUrl() {
        return pacProxyUrl;
    }

    public void setPacProxyUrl(String value) {
        String oldValue = pacProxyUrl;
        this.pacProxyUrl = value;
        this.firePropertyChange("pacProxyUrl", oldValue, value);
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(String value) {
        String oldValue = proxyUser;
        this.proxyUser = value;
        this.firePropertyChange("proxyUser", oldValue, value);
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String value) {
        String oldValue = proxyPassword;
        this.proxyPassword = value;
        this.firePropertyChange("proxyPassword", oldValue, value);
    }

    public ProxyType getProxyType() {
        return proxyType;
    }

    public void setProxyType(ProxyType value) {
        ProxyType oldValue = proxyType;
        this.proxyType = value;
        this.firePropertyChange("proxyType", oldValue, value);
    }

    public String getProxyName() {
        return proxyName;
    }

    public void setProxyName(String value) {
        String oldValue = proxyName;
        this.proxyName = value;
        this.firePropertyChange("proxyName", oldValue, value);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The primitive values are boxed into Boolean objects when passed to firePropertyChange.
     */
    public void setActive(boolean value) {
        Boolean oldValue = active;
        this.active = value;
        this.firePropertyChange("active", oldValue, value);
    }

    @Override
    public int hashCode() {
        // Mixes fields in a fixed order with the usual 31 multiplier; each null field adds 0 at
        // its step.
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (active ? 1231 : 1237);
        result = prime * result + ((pacProxyUrl == null) ? 0 : pacProxyUrl.hashCode());
        result = prime * result + ((provarHttpProxyHost == null) ? 0 : provarHttpProxyHost.hashCode());
        result = prime * result + ((provarHttpProxyPort == null) ? 0 : provarHttpProxyPort.hashCode());
        result = prime * result + ((provarSockProxyHost == null) ? 0 : provarSockProxyHost.hashCode());
        result = prime * result + ((provarSockProxyPort == null) ? 0 : provarSockProxyPort.hashCode());
        result = prime * result + ((proxyName == null) ? 0 : proxyName.hashCode());
        result = prime * result + ((proxyPassword == null) ? 0 : proxyPassword.hashCode());
        result = prime * result + ((proxyType == null) ? 0 : proxyType.hashCode());
        result = prime * result + ((proxyUser == null) ? 0 : proxyUser.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares exact runtime classes, so an instance of a subclass is never equal to a plain
        // ProxyConfig even with identical fields.
        if (getClass() != obj.getClass())
            return false;
        ProxyConfig other = (ProxyConfig) obj;
        if (active != other.active)
            return false;
        if (pacProxyUrl == null) {
            if (other.pacProxyUrl != null)
                return false;
        } else if (!pacProxyUrl.equals(other.pacProxyUrl))
            return false;
        if (provarHttpProxyHost == null) {
            if (other.provarHttpProxyHost != null)
                return false;
        } else if (!provarHttpProxyHost.equals(other.provarHttpProxyHost))
            return false;
        if (provarHttpProxyPort == null) {
            if (other.provarHttpProxyPort != null)
                return false;
        } else if (!provarHttpProxyPort.equals(other.provarHttpProxyPort))
            return false;
        if (provarSockProxyHost == null) {
            if (other.provarSockProxyHost != null)
                return false;
        } else if (!provarSockProxyHost.equals(other.provarSockProxyHost))
            return false;
        if (provarSockProxyPort == null) {
            if (other.provarSockProxyPort != null)
                return false;
        } else if (!provarSockProxyPort.equals(other.provarSockProxyPort))
            return false;
        if (proxyName == null) {
            if (other.proxyName != null)
                return false;
        } else if (!proxyName.equals(other.proxyName))
            return false;
        if (proxyPassword == null) {
            if (other.proxyPassword != null)
                return false;
        } else if (!proxyPassword.equals(other.proxyPassword))
            return false;
        // Enum constants are singletons, so reference comparison is enough and two null types
        // count as equal.
        if (proxyType != other.proxyType)
            return false;
        if (proxyUser == null) {
            if (other.proxyUser != null)
                return false;
        } else if (!proxyUser.equals(other.proxyUser))
            return false;
        // Reached only when all ten fields match, the same set hashCode uses, so equal objects
        // always hash alike.
        return true;
    }
}
