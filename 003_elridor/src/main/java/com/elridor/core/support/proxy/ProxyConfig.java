/*
 * Holds one named proxy setting (type, active flag, HTTP and SOCKS host and port, PAC URL, user
 * and password) and reports each setter change through the firePropertyChange method of
 * PropertyChangeBase. An instance can be built from a Properties object, from environment
 * variables and system properties, or with nothing set. toProperties writes the fields back under
 * the same dotted keys the Properties constructor reads, except the name, which that constructor
 * takes as its own argument. equals and hashCode use all ten instance fields, name included, so
 * configs that match field by field are equal and hash alike.
 */
package com.elridor.core.support.proxy;

import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.support.java.StringSupport;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class ProxyConfig extends PropertyChangeBase {

    /**
     * Constant names are the exact text expected under the type key. valueOf is case sensitive, so
     * a value of "http" throws IllegalArgumentException instead of selecting HTTP.
     */
    public enum ProxyType {
        PAC,
        HTTP,
        SOCKS,
        UseSystemProxies,
        NoProxy
    }

    /**
     * Dotted keys are used by the Properties constructor and toProperties. The environment
     * constructor tries them as its third and fourth lookups.
     */
    private static final String PROVAR_HTTP_PROXY_HOST  = "com.elridor.proxy.host";
    private static final String PROVAR_HTTP_PROXY_PORT  = "com.elridor.proxy.port";

    private static final String PROVAR_SOCK_PROXY_HOST  = "com.elridor.socks.proxy.host";
    private static final String PROVAR_SOCK_PROXY_PORT  = "com.elridor.socks.proxy.port";

    private static final String PAC_PROXY_URL   = "com.elridor.pac.url";

    private static final String PROXY_TYPE  = "com.elridor.proxy.type";

    public static final String ACTIVE_PROXY = "com.elridor.proxy.active";

    /**
     * Underscore forms of the dotted keys. The environment constructor passes them to
     * firstNotNullOrEmpty ahead of the dotted forms, so com_elridor_proxy_host comes before
     * com.elridor.proxy.host in the candidate list.
     */
    private static final String PROVAR_HTTP_PROXY_HOST_WITH_US  = "com_elridor_proxy_host";
    private static final String PROVAR_HTTP_PROXY_PORT_WITH_US  = "com_elridor_proxy_port";

    private static final String PROVAR_SOCK_PROXY_HOST_WITH_US  = "com_elridor_socks_proxy_host";
    private static final String PROVAR_SOCK_PROXY_PORT_WITH_US  = "com_elridor_socks_proxy_port";

    private static final String PAC_PROXY_URL_WITH_US   = "com_elridor_pac_url";

    private static final String PROXY_TYPE_WITH_US  = "com_elridor_proxy_type";

    public static final String ACTIVE_PROXY_WITH_US = "com_elridor_proxy_active";

    /**
     * Left null by the no-argument constructor and by every early return of the environment
     * constructor. Only the Properties constructor defaults it to NoProxy.
     */
    private ProxyType proxyType;

    private String proxyName;

    /**
     * Parsed with Boolean.valueOf, so it is true only for "true" in any letter case. Values such
     * as "yes" or "1" read as false.
     */
    private boolean active;

    private String provarHttpProxyHost;
    private String provarHttpProxyPort;

    private String provarSockProxyHost;
    private String provarSockProxyPort;

    private String pacProxyUrl;

    /**
     * Read from and written to literal keys that have no constants, in both constructors and in
     * toProperties.
     */
    private String proxyUser;
    private String proxyPassword;

    /**
     * With null props only the name is set and the type becomes NoProxy; every other string stays
     * null. With props, each string except the name falls back to "" when its key is missing, so
     * none of them is null.
     */
    public ProxyConfig(String name, Properties props) {

        proxyName = name;
        proxyType = ProxyType.NoProxy;

        if (props != null)
        {
            // A missing or empty type key gives UseSystemProxies. A non-empty unknown value such
            // as "Http" makes valueOf throw IllegalArgumentException out of the constructor.
            proxyType = StringUtils.isEmpty(props.getProperty(PROXY_TYPE)) ? ProxyType.UseSystemProxies : ProxyType.valueOf(props.getProperty(PROXY_TYPE, ""));

            active = Boolean.valueOf(props.getProperty(ACTIVE_PROXY, "false"));

            provarHttpProxyHost = props.getProperty(PROVAR_HTTP_PROXY_HOST, "");
            provarHttpProxyPort = props.getProperty(PROVAR_HTTP_PROXY_PORT, "");

            provarSockProxyHost = props.getProperty(PROVAR_SOCK_PROXY_HOST, "");
            provarSockProxyPort = props.getProperty(PROVAR_SOCK_PROXY_PORT, "");

            pacProxyUrl = props.getProperty(PAC_PROXY_URL, "");

            proxyUser = props.getProperty("com.elridor.proxy.user", "");
            proxyPassword = props.getProperty("com.elridor.proxy.password", "");
        }
    }

    // for proxy config coming from environment variables
    public ProxyConfig(boolean isProxyParamViaEnvVariable) throws IllegalArgumentException
    {
        // With false nothing is read, and every field keeps its Java default: null strings, null
        // type and inactive.
        if(!isProxyParamViaEnvVariable)
        {
            return;
        }

        // Each setting is looked up in the same order of candidates: underscore environment
        // variable, underscore system property, dotted environment variable, dotted system
        // property. A null result here leaves the object inactive with a null type.
        String activeProxy = StringSupport.firstNotNullOrEmpty(
                System.getenv(ACTIVE_PROXY_WITH_US),System.getProperty(ACTIVE_PROXY_WITH_US),
                System.getenv(ACTIVE_PROXY),System.getProperty(ACTIVE_PROXY));

        if (activeProxy == null){
            return;
        }

        active = Boolean.valueOf(activeProxy);

        // An inactive value stops here, so no type, address or credentials are read even if they
        // are set. For example, com_elridor_proxy_active=false leaves proxyType null.
        if(!active){
            return;
        }

        String proxyTypeParameter = StringSupport.firstNotNullOrEmpty(System.getenv(PROXY_TYPE_WITH_US),System.getProperty(PROXY_TYPE_WITH_US),
                System.getenv(PROXY_TYPE),System.getProperty(PROXY_TYPE));

        // Active but with no type leaves proxyType null and skips the host, port, URL and
        // credential lookups.
        if (proxyTypeParameter == null){
            return;
        }

        // An unknown name throws IllegalArgumentException. That is the same type thrown for
        // missing parameters below, so callers catch one type for both cases.
        proxyType = ProxyType.valueOf(proxyTypeParameter);

        if ( proxyType == ProxyType.HTTP ){
            // Only the fields of the chosen type are read. The others stay null, unlike the
            // Properties constructor, which fills them all with empty strings.
            provarHttpProxyHost = StringSupport.firstNotNullOrEmpty(System.getenv(PROVAR_HTTP_PROXY_HOST_WITH_US),
                    System.getProperty(PROVAR_HTTP_PROXY_HOST_WITH_US,""),System.getenv(PROVAR_HTTP_PROXY_HOST),
                    System.getProperty(PROVAR_HTTP_PROXY_HOST,""));
            provarHttpProxyPort = StringSupport.firstNotNullOrEmpty(System.getenv(PROVAR_HTTP_PROXY_PORT_WITH_US),
                    System.getProperty(PROVAR_HTTP_PROXY_PORT_WITH_US,""),System.getenv(PROVAR_HTTP_PROXY_PORT),
                    System.getProperty(PROVAR_HTTP_PROXY_PORT,""));

            // Either lookup returning null aborts construction. The port stays text and is not
            // checked for being numeric here.
            if (provarHttpProxyHost == null  || provarHttpProxyPort == null  ){
                throw new IllegalArgumentException("The required parameters are not found for HTTP Proxy");
            }
        }
        else if ( proxyType == ProxyType.SOCKS ){
            // Same pattern as the HTTP branch, using the SOCKS keys.
            provarSockProxyHost = StringSupport.firstNotNullOrEmpty(System.getenv(PROVAR_SOCK_PROXY_HOST_WITH_US),
                    System.getProperty(PROVAR_SOCK_PROXY_HOST_WITH_US,""),System.getenv(PROVAR_SOCK_PROXY_HOST),
                    System.getProperty(PROVAR_SOCK_PROXY_HOST,""));
            provarSockProxyPort = StringSupport.firstNotNullOrEmpty(System.getenv(PROVAR_SOCK_PROXY_PORT_WITH_US),
                    System.getProperty(PROVAR_SOCK_PROXY_PORT_WITH_US,""),System.getenv(PROVAR_SOCK_PROXY_PORT),
                    System.getProperty(PROVAR_SOCK_PROXY_PORT,""));

            if (provarSockProxyHost == null || provarSockProxyPort == null){
                throw new IllegalArgumentException("The required parameters are not found for SOCKS Proxy");
            }
        }
        else if ( proxyType == ProxyType.PAC ){
            // Only the PAC type requires a PAC URL here; UseSystemProxies and NoProxy need
            // none.
            pacProxyUrl = StringSupport.firstNotNullOrEmpty(System.getenv(PAC_PROXY_URL_WITH_US),
                    System.getProperty(PAC_PROXY_URL_WITH_US,""),System.getenv(PAC_PROXY_URL),
                    System.getProperty(PAC_PROXY_URL,""));

            if (pacProxyUrl == null){
                throw new IllegalArgumentException("The required parameters are not found for PAC Proxy");
            }
        }

        // Credentials are read for every active config that has a type, including UseSystemProxies
        // and NoProxy, which reach this point without reading any address.
        proxyUser = StringSupport.firstNotNullOrEmpty(System.getenv("com_elridor_proxy_user"),
                System.getProperty("com_elridor_proxy_user",""),System.getenv("com.elridor.proxy.user"),
                System.getProperty("com.elridor.proxy.user",""));
        proxyPassword = StringSupport.firstNotNullOrEmpty(System.getenv("com_elridor_proxy_password"),
                System.getProperty("com_elridor_proxy_password",""),System.getenv("com.elridor.proxy.password"),
                System.getProperty("com.elridor.proxy.password",""));
    }

    /**
     * Leaves every field at its Java default: null strings, null proxyType and active false.
     */
    public ProxyConfig()
    {

    }

    /**
     * Writes every field except the name, using "" for any null value. A config whose proxyType is
     * null writes "" for the type, and the Properties constructor reads that back as
     * UseSystemProxies, not null.
     */
    public Properties toProperties() {

        Properties prop = new Properties();

        prop.put(PROXY_TYPE, proxyType != null ? proxyType.toString() : "");

        // Always yields either "true" or "false".
        prop.put(ACTIVE_PROXY, active == true ? String.valueOf(active) : "false");

        prop.put(PROVAR_HTTP_PROXY_HOST, provarHttpProxyHost != null ? provarHttpProxyHost : "");
        prop.put(PROVAR_HTTP_PROXY_PORT, provarHttpProxyPort != null ? provarHttpProxyPort : "");

        prop.put(PROVAR_SOCK_PROXY_HOST, provarSockProxyHost != null ? provarSockProxyHost : "");
        prop.put(PROVAR_SOCK_PROXY_PORT, provarSockProxyPort != null ? provarSockProxyPort : "");

        prop.put(PAC_PROXY_URL, pacProxyUrl != null ? pacProxyUrl : "");

        prop.put("com.elridor.proxy.user", proxyUser != null ? proxyUser : "");
        prop.put("com.elridor.proxy.password", proxyPassword != null ? proxyPassword : "");

        return prop;
    }

    public String getProvarHttpProxyHost() {
        return provarHttpProxyHost;
    }

    public void setProvarHttpProxyHost(String value) {
        // The old value is kept in a local that shadows the field before the assignment, so the
        // change event carries both the previous and the new value. Every setter below follows the
        // same pattern.
        String provarHttpProxyHost = this.provarHttpProxyHost;
        this.provarHttpProxyHost = value;
        firePropertyChange("provarHttpProxyHost", provarHttpProxyHost, value);
    }

    public String getProvarHttpProxyPort() {
        return provarHttpProxyPort;
    }

    public void setProvarHttpProxyPort(String value) {
        String provarHttpProxyPort = this.provarHttpProxyPort;
        this.provarHttpProxyPort = value;
        firePropertyChange("provarHttpProxyPort", provarHttpProxyPort, value);
    }

    public String getProvarSockProxyHost() {
        return provarSockProxyHost;
    }

    public void setProvarSockProxyHost(String value) {
        String provarSockProxyHost = this.provarSockProxyHost;
        this.provarSockProxyHost = value;
        firePropertyChange("provarSockProxyHost", provarSockProxyHost, value);
    }

    public String getProvarSockProxyPort() {
        return provarSockProxyPort;
    }

    public void setProvarSockProxyPort(String value) {
        String provarSockProxyPort = this.provarSockProxyPort;
        this.provarSockProxyPort = value;
        firePropertyChange("provarSockProxyPort", provarSockProxyPort, value);
    }

    public String getPacProxyUrl() {
        return pacProxyUrl;
    }

    public void setPacProxyUrl(String value) {
        String pacProxyUrl = this.pacProxyUrl;
        this.pacProxyUrl = value;
        firePropertyChange("pacProxyUrl", pacProxyUrl, value);
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(String value) {
        String proxyUser = this.proxyUser;
        this.proxyUser = value;
        firePropertyChange("proxyUser", proxyUser, value);
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String value) {
        String proxyPassword = this.proxyPassword;
        this.proxyPassword = value;
        firePropertyChange("proxyPassword", proxyPassword, value);
    }

    public ProxyType getProxyType() {
        return proxyType;
    }

    public void setProxyType(ProxyType value) {
        ProxyType proxyType = this.proxyType;
        this.proxyType = value;
        firePropertyChange("proxyType", proxyType, value);
    }

    public String getProxyName() {
        return proxyName;
    }

    public void setProxyName(String value) {
        String proxyName = this.proxyName;
        this.proxyName = value;
        firePropertyChange("proxyName", proxyName, value);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean value) {
        // The primitive is boxed into a Boolean before the field changes, so the event gets the
        // real previous value.
        Boolean previous = this.active;
        this.active = value;
        firePropertyChange("active", previous, value);
    }

    @Override
    public int hashCode() {
        // Uses the usual multiplier 31. 1231 and 1237 are the values Boolean.hashCode returns for
        // true and false. Overflow wraps as int arithmetic.
        final int prime = 31;
        int result = 1;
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
        // getClass is compared rather than using instanceof, so an instance of a subclass never
        // equals a plain ProxyConfig, even with identical fields.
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
        // proxyType is compared by reference, which holds for enum constants because each exists
        // only once.
        if (proxyType != other.proxyType)
            return false;
        if (proxyUser == null) {
            if (other.proxyUser != null)
                return false;
        } else if (!proxyUser.equals(other.proxyUser))
            return false;
        return true;
    }
}
