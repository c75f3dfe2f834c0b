/*
 * Builds and deletes the temporary test case used for metadata downloads. A classpath properties
 * template supplies three parts: a start, an API call block repeated once per connection with its
 * placeholders filled in, and an end. These are concatenated and written to tests/dxtemp.testcase
 * under the project path, replacing any earlier file. removeTempTestcase deletes the same fixed
 * path, so callers must pass it the same project path.
 */
package com.elridor.provardx.support;

import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.provardx.metadatacache.DXConnectionDetails;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DxMetadataSupport {
	
	private static final Logger logger = Logger.getLogger(DxMetadataSupport.class.getName());
	/**
	 * There is one fixed name per project, so a second build overwrites the first rather than
	 * creating another file.
	 */
	private static String TESTCASE_PATH = "/tests/dxtemp.testcase";
	private static String TESTCASE_TEMPLATE = "resources/provardx/DxMetadataDownloadTestCase.template";
	
	/**
	 * Returns null for a null or empty list. On an I/O failure it also returns null.
	 */
	public static File createMetadataDownloadTestCase(List<DXConnectionDetails> connectionDetails, Level level, String projectPath){
		
		if (CollectionSupport.isNullOrEmpty(connectionDetails)) {
		    logger.log(level, "Connection Ddetails are not present");
		    return null;
		}
		
		// If the template fails to load with an IOException, the Properties come back empty and
		// API_CALLS is null, so the first replace below throws NullPointerException.
		Properties prop = loadTestCaseTemplate();	
		
		File tempFile = null;
		String TESTCASE_START = prop.getProperty("TESTCASE_START");
		String API_CALLS = prop.getProperty("API_CALLS");		
		String TESTCASE_END = prop.getProperty("TESTCASE_END");
		
		String testcase = TESTCASE_START;
		// Call IDs start at 2 and rise by one per connection, so three connections get IDs 2, 3
		// and 4.
		int i = 2;
		for(DXConnectionDetails connectionDetail : connectionDetails) {
			String api = API_CALLS.replace("{ID}", String.valueOf(i));
			api = api.replace("{CONNECTION_NAME}", connectionDetail.getConnectionName());
			api = api.replace("{USER_NAME}", StringSupport.emptyIfNull(connectionDetail.getUserName()));
			api = api.replace("{ENVIRONMENT}", StringSupport.emptyIfNull(connectionDetail.getEnvironment()));
			api = api.replace("{PASSWORD}", StringSupport.emptyIfNull(connectionDetail.getPassword()));
			api = api.replace("{LIGHTNINGMODE}", StringSupport.emptyIfNull(connectionDetail.getLightningMode()));
			api = api.replace("{API_LOGIN_URL}", StringSupport.emptyIfNull(connectionDetail.getApiLoginUrl()));
			api = api.replace("{USER_LOGIN_URL}", StringSupport.emptyIfNull(connectionDetail.getUserLoginUrl()));
		    api = api.replace("{ORG_REFRESH_TYPE}", StringSupport.emptyIfNull(connectionDetail.getOrgRefreshType()));
		    api = api.replace("{CONNECTION_REFRESH_TYPE}", StringSupport.emptyIfNull(connectionDetail.getConnectionRefreshType()));	
		    api = api.replace("{TEST_PROJECT_ENVIRONMENT}", StringSupport.emptyIfNull(connectionDetail.getTestProjectEnvironment()));
			testcase += api;	
			i++;		
		}
		testcase += TESTCASE_END;
		
		BufferedWriter bw = null;
		try {
			Path path = Paths.get(projectPath + TESTCASE_PATH);
	        tempFile = path.toFile();       
	        // Deleting first means createNewFile then succeeds and the file holds only this run's
	        // content.
	        if (tempFile.exists()) {
	        	tempFile.delete();
	        }
			
	        tempFile.createNewFile();
	        
	        // FileWriter uses the platform default charset.
	        bw = new BufferedWriter(new FileWriter(tempFile));        
	        bw.write(testcase);        
	        System.out.println("Temp file On Default Location: " + tempFile.getAbsolutePath());
		} catch (IOException e) {
			logger.log(level, "Failed to create testcase for metadata download.");
			// On any I/O failure the method returns null instead of a partially written file.
			tempFile = null;
		} finally {
		    try {
		        if (bw != null) {
		        	// Closing flushes the buffered content; until then the file on disk may be
		        	// empty.
		        	bw.close();
		        }
		    } catch (IOException e) {
		    	logger.log(level, "Failed to close testcase for metadata download.  Cause: " + e.getMessage());
		    }
		}
		
		return tempFile;
	}
	
	public static void removeTempTestcase(String projectPath) {
		Path path = Paths.get(projectPath + TESTCASE_PATH);
        File dxTempFile = path.toFile();       
        // A missing file is not an error here, so calling this after a failed build is harmless.
        if (dxTempFile.exists()) {
			dxTempFile.delete();
		}
	}
	
	private static Properties loadTestCaseTemplate() {
        Properties prop = new Properties();
        // The resource is resolved from the classpath root via the class loader.
        try (InputStream testCaseTemplate = DxMetadataSupport.class.getClassLoader().getResourceAsStream(TESTCASE_TEMPLATE)) {
            prop.load(testCaseTemplate);
        } catch (IOException e1) {
            logger.severe("Failed to load testcase template.");
        }
        
        return prop;
    }
	
}
