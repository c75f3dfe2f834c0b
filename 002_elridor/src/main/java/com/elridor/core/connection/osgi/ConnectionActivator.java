package com.elridor.core.connection.osgi;

import com.elridor.core.connection.api.IRuntimeConnectionProviderService;
import com.elridor.core.connection.api.RuntimeConnectionProviderServiceImpl;
import com.elridor.core.connection.ssl.SSLUtilities;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class ConnectionActivator implements BundleActivator {
	
	
	private static BundleContext fContext;	
    private static final boolean SSL_TRUST_ALL = Boolean.parseBoolean(System.getProperty("com.elridor.ssl.trustall", "false"));
	
	public static BundleContext getBundleContext() {
		return fContext;
	}
	
	/**
	 * Called when the bundle is started so we can register our services.
	 * @param context
	 * @throws Exception
	 */
	@Override
	public void start(BundleContext context) throws Exception {

		System.out.println("Hello from ConnectionActivator");
		ConnectionActivator.fContext = context;
		
		context.registerService(
				IRuntimeConnectionProviderService.class.getName(),
				new RuntimeConnectionProviderServiceImpl(),
				null);
		
		if (SSL_TRUST_ALL) {
			SSLUtilities.trustAllHostnames();
			SSLUtilities.trustAllHttpsCertificates();
		}		
	}
	
	@Override
	public void stop(BundleContext context) throws Exception {
		ConnectionActivator.fContext = null;	
	}
	
	/**
	 * Get the runtime connection provider service from the bundle context.
	 * @return The runtime connection provider service, or null if it is not registered.
	 */
	public static IRuntimeConnectionProviderService getRuntimeConnectionProviderService() {

		final ServiceReference<?> serviceReference = 
				ConnectionActivator.fContext.getServiceReference(IRuntimeConnectionProviderService.class.getName());
		if (serviceReference == null) {
			return null;
		}
		
		return (IRuntimeConnectionProviderService)ConnectionActivator.fContext.getService(serviceReference);
	}

}
