/*
 * OSGi activator that, on start, keeps the bundle context in a static field, registers an
 * execution service that carries a root execution context, and launches the local test execution
 * container runner on its own thread. The static accessors read that field, so getExecutionService
 * works only between start and stop. installBundle is a standalone helper. It turns a jar file
 * name into a symbolic name, a version and a reference location, and returns an already installed
 * bundle that matches before it installs a new one.
 */
package com.elridor.core.testexecution.container.java;

import com.elridor.core.model.base.api.IExecutionService;
import com.elridor.core.model.base.java.ExecutionServiceImpl;
import com.elridor.core.testexecution.common.java.TestExecutionRootExecutionContext;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;

public class Activator implements BundleActivator {

  /**
   * Set by start and reset to null by stop. It is static so the static helpers can reach it
   * without an activator instance.
   */
  private static BundleContext context;

  static BundleContext getContext() {
    return context;
  }

  @Override
  public void start(BundleContext bundleContext) throws Exception {
    context = bundleContext;

    // The service is registered before the runner thread is created, so it is already in the
    // registry when that thread begins.
    configureAndRegisterExecutionService();

    Runnable r = new Runnable() {

      @Override
      public void run() {
        try {
          LocalTestExecutionContainerRunner.main(null);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };

    // Running the runner on a separate thread lets start return without waiting for it; an
    // exception from the runner is printed and ends only that thread.
    new Thread(r).start();
  }

  @Override
  public void stop(BundleContext bundleContext) throws Exception {
    context = null;
  }

  /**
   * Names starting with "com.elridor" are used whole as the symbolic name and resolved under
   * provarCoreLoc. Other names resolve under provarPluginsLoc and split at the last underscore,
   * e.g. "org.foo_1.2.3.jar" gives symbolic name "org.foo" and version "1.2.3".
   */
  public static Bundle installBundle(BundleContext context, String provarPluginsLoc, String provarCoreLoc, String bundleName) throws BundleException {
    String symbolicName = null;
    String version = null;
    String bundleLocation = null;

    if (bundleName.startsWith("com.elridor")) {
      symbolicName = bundleName;
      bundleLocation = new StringBuilder("reference:").append("file:").append(provarCoreLoc).append('/').append(bundleName).toString();
    } else {
      bundleLocation = new StringBuilder("reference:").append("file:").append(provarPluginsLoc).append('/').append(bundleName).toString();

      int _pos = bundleName.lastIndexOf('_');
      if (_pos >= 0) {
        symbolicName = bundleName.substring(0, _pos);
        version = bundleName.substring(_pos + 1);
      } else {
        symbolicName = bundleName;
      }

      // The suffix is stripped only from a version, so a name with no underscore keeps it:
      // "org.foo.jar" gives symbolic name "org.foo.jar" and a null version, which then matches any
      // installed version of that name.
      if (version != null && version.endsWith(".jar")) {
        version = version.substring(0, version.length() - 4);
      }
    }

    // Check to see if it's already installed
    for (Bundle bundle : context.getBundles()) {
      if (bundle.getSymbolicName().equals(symbolicName)) {
        // A null version, which is always the case for "com.elridor" names, matches any installed
        // version of the symbolic name.
        if (version == null || version.equals(bundle.getVersion().toString())) {
          System.out.println(new StringBuilder().append("Bundle is already installed.  ").append("bundleName: ").append(bundleName).append(", ")
              .append("symbolicName: ").append(bundle == null ? null : bundle.getSymbolicName()).append(", ").append("location: ")
              .append(bundle == null ? null : bundle.getLocation()).append(", ").append("version: ").append(bundle == null ? null : bundle.getVersion()).toString());

          // A bundle with the same symbolic name but another version does not match, so the loop
          // goes on and a new bundle is installed below.
          return bundle;
        }
      }
    }

    // Install
    Bundle bundle = context.installBundle(bundleLocation);
    System.out.println(new StringBuilder().append("Installed bundle.  ").append("bundleName: ").append(bundleName).append(", ").append("symbolicName: ")
        .append(bundle == null ? null : bundle.getSymbolicName()).append(", ").append("location: ").append(bundle == null ? null : bundle.getLocation()).append(", ")
        .append("version: ").append(bundle == null ? null : bundle.getVersion()).toString());
    return bundle;
  }

  public static IExecutionService getExecutionService() {
    ServiceReference<?> serviceReference = getContext().getServiceReference(IExecutionService.class.getName());
    // Returns null when no IExecutionService is registered; after stop the call throws
    // NullPointerException earlier, because getContext() then returns null.
    if (serviceReference == null) {
      return null;
    } else {
      IExecutionService result = (IExecutionService) getContext().getService(serviceReference);

      return result;
    }
  }

  private void configureAndRegisterExecutionService() {
    ExecutionServiceImpl executionServiceImpl = new ExecutionServiceImpl();
    getContext().registerService(IExecutionService.class.getName(), executionServiceImpl, null);

    TestExecutionRootExecutionContext rootExecutionHandler = new TestExecutionRootExecutionContext();
    // The root context is attached after registration, to the same object the registry now holds.
    executionServiceImpl.setRootExecutionContext(rootExecutionHandler);
  }
}
