/*
 * Ant task whose execute does nothing, so running it has no effect.
 */
package com.elridor.testrunner.ant;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class ProvarPlugin extends Task {

    @Override
    public void execute() throws BuildException {
    }
}
