/*
 * Single callback that receives the project, the execution controller, the execution item and the
 * artifact file when an artifact is written.
 */
package com.elridor.testrunner.api;

import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.testexecution.controller.api.ITestExecutionController;

public interface ITestArtifactListener {

    public void testArtifactWritten(ITestProject testProject, ITestExecutionController testExecutionController, IExecutionItem exportItem,
            ITestArtifactFile testArtifactFile);
}
