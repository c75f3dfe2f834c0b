/*
 * Keeps the OSGi bundle context in a static field while the bundle is active, and uses it to look
 * up the registered IExecutionService. Lookups only work between start and stop.
 */
package com.elridor.core.model.base.osgi;

import com.elridor.core.model.base.api.IExecutionService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class BaseModelActivator implements BundleActivator {

	/**
	 * Shared by the static accessors; null before start and after stop.
	 */
	private static BundleContext fContext;

	public static BundleContext getBundleContext() {
		return fContext;
	}

    /*
     * (non-Javadoc)
     *
     * @see
     * org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext
     * )
     */
    public void start(BundleContext context) throws Exception
    {
    	System.out.println("Hello from BaseModelActivator");
		fContext = context;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception
    {
    	fContext = null;
    }
    
	public static IExecutionService getProgressService() {
		// Must be called while the bundle is active, since fContext is dereferenced without a null
		// check.
		ServiceReference<?> serviceReference = fContext.getServiceReference(IExecutionService.class.getName());
		if(serviceReference == null) {
			// No service is registered under the interface name, so callers must handle null.
			return null;
		} else {
			return (IExecutionService)fContext.getService(serviceReference);
		}
	}    
}
