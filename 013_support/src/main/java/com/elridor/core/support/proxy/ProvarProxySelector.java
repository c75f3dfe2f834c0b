package com.elridor.core.support.proxy;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Proxy selector whose choice for every URI comes from ProxyFactory.
 */
public class ProvarProxySelector extends ProxySelector {
    private static final Logger logger = Logger.getLogger(ProvarProxySelector.class.getName());
    private static ProxySelector proxySelector;
    /**
     * Gets instance
     * 
     * @return instance of ProvarProxySelector
     */
    public static ProxySelector getInstance() {
        // Returns the stored selector if one is set; otherwise a new ProvarProxySelector is built
        // on each call.
        if (proxySelector != null) {
            return proxySelector;
        }   
        else {
            return new ProvarProxySelector();
        }
    }

    /**
     * Method called by connection classes to notify of connection failures
     * 
     * 
     * @param uri The URL being connected to
     * @param sa Socket address
     * @param ioe IOException
     */
    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
    }

    /**
     * Selects proxy
     * 
     * @return List of Proxy objects to try, in order
     */
    @Override
    public List<Proxy> select(URI uri) {

        // The list always holds exactly one entry, whatever ProxyFactory returns for the URI's
        // string form.
        List<Proxy> proxyList = new ArrayList<Proxy>();
        proxyList.add(ProxyFactory.getInstance().getProxy(null, uri.toString()));

        return proxyList;

    }
}
