/*
 * Starts the test runner bundle and gives callers access to run monitors and the exporter service,
 * inside OSGi or not. On start it registers each monitor class and an exporter service in the OSGi
 * registry, then adds the PDF and CSV exporters to that service. The static getters choose their
 * path by whether fContext is set: with a context they read the registry, without one they build
 * instances directly from the class arrays.
 */
package com.elridor.testrunner.osgi;

import com.elridor.testrunner.ITestRunExporterService;
import com.elridor.testrunner.TestRunExporterServiceImpl;
import com.elridor.testrunner.api.ITestRunMonitorService;
import com.elridor.testrunner.exporters.CsvExporter;
import com.elridor.testrunner.exporters.PdfExporter;
import com.elridor.testrunner.testcycle.TestCycleTestRunMonitorService;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class TestRunnerActivator implements BundleActivator {

	/**
	 * Set by start and cleared by stop; a null value is what sends the getters below down their
	 * non-OSGi path.
	 */
	private static BundleContext fContext;
	/**
	 * Filled on the first getTestRunMonitors call and then reused as is; stop does not reset it.
	 */
	private static List<ITestRunMonitorService> testRunMonitors;

	// Static list of Non OSGi ITestRunMonitor services
	private static Class<?>[] MONITOR_SERVICE_CLASSES = {
		TestCycleTestRunMonitorService.class
	};
	
	/**
	 * Classes instantiated reflectively for the exporter service when no bundle context exists.
	 */
	private static Class<?>[] EXPORT_SERVICE_CLASSES = {
		TestRunExporterServiceImpl.class
	};
	
	public static BundleContext getBundleContext() {
		return fContext;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext
	 * )
	 */
	public void start(BundleContext context) throws Exception {
		fContext = context;
		
		// A monitor whose class cannot be instantiated is logged and skipped, so the remaining
		// ones still register.
		for (Class<?> monitorClass : TestRunnerActivator.MONITOR_SERVICE_CLASSES) {
			try {
				context.registerService(ITestRunMonitorService.class.getName(), monitorClass.newInstance(), null);
			} catch (Exception e) {
				// Couldn't instantiate the monitor?
				e.printStackTrace();
			}
		}
		
		// The exporter service must be registered before the next two lines, since they look it up
		// again through the context instead of using this instance directly.
		context.registerService(ITestRunExporterService.class.getName(), new TestRunExporterServiceImpl(), null);
		getTestRunExporterProviderService().registerExporter(new PdfExporter());
		getTestRunExporterProviderService().registerExporter(new CsvExporter());
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		fContext = null;
	}

	public static List<ITestRunMonitorService> getTestRunMonitors() {
		if (testRunMonitors == null) {
			if (fContext == null) {
				populateTestRunMonitorsNonOSGi();
			} else {
				populateTestRunMonitorsOSGi();
			}
		}
		
		return testRunMonitors;
	}

	private static void populateTestRunMonitorsOSGi() {
		testRunMonitors = new ArrayList<ITestRunMonitorService>();
		
		ServiceReference<?>[] serviceReferences = null;
		try {
			// A null filter matches every registration under the interface name, from any bundle;
			// when there are none the call returns null, which leaves the list empty.
			serviceReferences = fContext.getAllServiceReferences(ITestRunMonitorService.class.getName(), null);
		} catch (InvalidSyntaxException e) {
			e.printStackTrace();
		}
		
		if (serviceReferences != null) {
			for (ServiceReference<?> serviceReference : serviceReferences) {
				ITestRunMonitorService service = (ITestRunMonitorService) fContext.getService(serviceReference);
				testRunMonitors.add(service);
			}
		}
	}

	private static void populateTestRunMonitorsNonOSGi() {
		testRunMonitors = new ArrayList<ITestRunMonitorService>();
		
		for (Class<?> monitorClass : TestRunnerActivator.MONITOR_SERVICE_CLASSES) {
			ITestRunMonitorService monitorInstance = null;
			try {
				// Each non-OSGi monitor is a new instance separate from any registered in start.
				monitorInstance = (ITestRunMonitorService) monitorClass.newInstance();
			} catch (Exception e) {
				// Couldn't instantiate the monitor?
				e.printStackTrace();
				continue;
			}
			
			testRunMonitors.add(monitorInstance);
		}
	}

	public static ITestRunExporterService getTestRunExporterProviderService() {
		// Without a context, each call builds a fresh exporter service and registers the two
		// exporters on it, so nothing is shared between calls; if several classes were listed, the
		// last one instantiated would be returned.
		if (fContext == null) {
			ITestRunExporterService exporterInstance = null;
			for(Class<?> exporterClass : TestRunnerActivator.EXPORT_SERVICE_CLASSES) {
				try {
					exporterInstance = (ITestRunExporterService)exporterClass.newInstance();
				} catch (Exception e) {
					// Couldn't instantiate the exporter?
					e.printStackTrace();
				}
			}
			
			exporterInstance.registerExporter(new PdfExporter());
			exporterInstance.registerExporter(new CsvExporter());
			return exporterInstance;
		}
		ServiceReference<?> serviceReference = fContext.getServiceReference(ITestRunExporterService.class.getName());
		// Returns null when no bundle has registered the exporter service, for example when called
		// after stop has run with a context still set elsewhere.
		if(serviceReference != null) {
			return (ITestRunExporterService)fContext.getService(serviceReference);
		} else {
			return null;
		}
	}

}
