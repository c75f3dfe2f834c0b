package com.elridor.core.testexecution.container.java;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Dedicated class loader for TestApi implementations.
 */
public class TestApiClassLoader extends URLClassLoader {
  /**
   * Starts with no URLs and the default parent class loader.
   */
  public TestApiClassLoader() {
    super(new URL[0]);
  }
}
