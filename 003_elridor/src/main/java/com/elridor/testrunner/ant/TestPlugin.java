/*
 * Extends TestPluginImpl and keeps the relative classpath root and the test execution container
 * identifier in its own two fields. Both accessor pairs are overridden to read and write these
 * fields without calling the superclass versions.
 */
package com.elridor.testrunner.ant;

import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.test.java.TestPluginImpl;

/**
 * A test plugin that can be configured using an ant build file
 */
public class TestPlugin extends TestPluginImpl {

    private String relativeClasspathRoot;
    private IIdentifier testExecutionContainerId;

   @Override
   public IIdentifier getTestExecutionContainerId() {
       return testExecutionContainerId;
   }

   @Override
   public void setTestExecutionContainerId(IIdentifier identifier) {
       testExecutionContainerId = identifier;
   }

   @Override
   public String getRelativeClasspathRoot() {
       return relativeClasspathRoot;
   }
   @Override
   public void setRelativeClasspathRoot(String root) {
       this.relativeClasspathRoot = root;
   }

}
