/*
 * Runs the metadata download command. It prepares the shared context in a fixed order, builds a
 * temporary test case with one API call block per connection, and hands that file to the context
 * as its only test case. It then starts the download and deletes the temporary file afterwards.
 * Any exception thrown in the try is logged as severe and not rethrown, so a failure ends the
 * command quietly.
 */
package com.elridor.provardx.metadatacache;

import com.elridor.core.support.java.MessageSupport;
import com.elridor.provardx.DxCommand;
import com.elridor.provardx.DxCommandContext;
import com.elridor.provardx.support.DxMetadataSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DxMetadataDownloader implements DxCommand {

	private static final Logger logger = Logger.getLogger(DxMetadataDownloader.class.getName());

    	/**
    	 * Replaced on every doOperation call; only the current call's context is used.
    	 */
    	private DxCommandContext context;

	@Override
	public void doOperation(DxCommandContext context) {
	    	this.context = context;

		// Configure logger output under the Provar home
		this.context.getLoggingService().configureLogger(logger, this.context.getDxProperties().getProvarHome());
		
		List<File> testcase = new ArrayList<File>();

		Level level = this.context.getLogLevel();

		logger.log(level, "------------------------------------");
		logger.log(level, "Starting metadata command execution");
		logger.log(level, "------------------------------------");
		
		try {
			
            		context.resolveUserHome();
            		context.loadTestProject();
            		context.compareProvarDxJarVersion();
			context.findOrCreateTestEnvironment();
			context.loadTestPlugins();
            		context.loadSecureProperties();

            List<DXConnectionDetails> dxConnectionDetails = context.getDxConnectionDetails();
			
            // An empty list fails here, before the template is read or any file is written.
            if(dxConnectionDetails.isEmpty()) {
             	throw new Exception("No connections to download metadata.");
            }
			
			// The file is written under the project's tests folder, at the same fixed path that
			// removeTempTestcase deletes later.
			File dxDownloadMetadataTestCase = DxMetadataSupport.createMetadataDownloadTestCase(dxConnectionDetails, level, context.getDxProperties().getProjectPath());

			//Add the testcase to list of testcases...
			testcase.add(dxDownloadMetadataTestCase);
			// Replaces whatever test case list the context held with this single-file list.
			context.setTestCases(testcase);
			
			// The inner finally deletes the temporary test case even when the download throws;
			// that exception still reaches the outer catch and is logged.
			try {
				context.startMetadataDownload();
			} finally {
				//Remove the Temp Testcase from Project Directory...
				DxMetadataSupport.removeTempTestcase(context.getDxProperties().getProjectPath());
			}
		    	
		} catch (Exception e) {
		    	logger.severe("Error while downloading metadata. "+", cause: "+MessageSupport.getExceptionClassesAndMessages(e));
		}
	}

}
