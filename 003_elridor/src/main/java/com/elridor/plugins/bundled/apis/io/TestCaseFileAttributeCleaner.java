/*
 * Strips a fixed set of attributes from the value elements of test case XML files. The path comes
 * from the parameter; if it is blank, the tests folder under the test project path is used
 * instead. A relative path is resolved against the project path. A folder is searched for every
 * test case file, while a single file is checked for existence and extension. Each file is parsed
 * and its value elements are cleaned, and the file is rewritten only when something was removed. A
 * failure on one file is logged as a warning and does not stop the rest.
 */
package com.elridor.plugins.bundled.apis.io;

import com.elridor.core.model.ui.java.UiConstants;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.FileSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.XmlSupport;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.TestApi;
import com.elridor.core.testapi.annotations.TestApiExecutor;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestApiParameterGroup;
import com.elridor.core.testapi.annotations.TestApiParameterGroups;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestLogger;
import com.elridor.core.testapi.annotations.UrlType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@TestApi(
	title = "Test Case File Attribute Cleaner",
	summary = "Removes unwanted attributes populated in Test Case xml file.",
	remarks = "",
	iconBase = "",
	userSelectable = false,
	defaultApiGroups = {
			"Utility"
		},
	apiCallTitleExpression = "Test Case File Attribute Cleaner=>{path}"
)
@TestApiParameterGroups (
	parameterGroups = {
		@TestApiParameterGroup(groupName="source", title="Source"),
		@TestApiParameterGroup(groupName="result", title="Result")
	}
)
public class TestCaseFileAttributeCleaner 
{
	@TestApiParameter(
		seq = 1,
		title = "Test Case File or Folder",
		summary = "The Test Case file or folder to be cleaned. If nothing specified, it will check for all the Test Cases in the project",
		remarks = "",
		parameterGroup = "source"
	)
	@UrlType(permittedSchemes={"file"})
	
	public String path;
	
	@TestLogger
	public Logger testLogger;
	
	@TestExecutionContext
	public ITestExecutionContext testExecutionContext;

	// These attributes are removed from every element named in tagElements. All other attributes
	// and elements are left as they are.
	private String[] attributes = {"created","referenceCount","updated","valueId"};
	private String[] tagElements = {"value"};
	
	@TestApiExecutor
	public void execute() {
		// The helper returns true on both of its return paths, so problems with individual files
		// show up only as warnings from the per-file method.
		String result = String.valueOf(isTestCaseCleanOperationSuccessful());
		testLogger.info("Clean-up operation completed. Status: " + result);
	}
	
	private boolean isTestCaseCleanOperationSuccessful() {
		String testCasePath = this.path;
		// A null, empty or whitespace-only path falls back to the tests folder under the test
		// project path.
		if(StringUtils.isEmpty(testCasePath) || StringUtils.isEmpty(testCasePath.trim())) {
			testLogger.info("Test Case path not specified. Performing clean-up on all testcases.");
			testCasePath = testExecutionContext.getTestProjectPath() + File.separator + "tests";
		}
		File file = new File(testCasePath);
		// A relative path such as tests/Login is taken as relative to the project path, not to the
		// working directory.
		if (!file.isAbsolute()) {
			file = new File(testExecutionContext.getProjectPath(), testCasePath);
		}
		
		List<File> files = new ArrayList<File>();
		
		if (file.isDirectory()) {
			files = FileSupport.findAllFilesWithExtension(file, UiConstants.PROVAR_TESTCASE_FILE_EXTENSIONS);
		} else {
			// A single file is kept only if it exists and has one of the test case extensions.
			// Otherwise the list stays empty and the method reports that nothing was found.
			if(file.exists() && Arrays.asList(UiConstants.PROVAR_TESTCASE_FILE_EXTENSIONS).contains(FileSupport.getFileExtension(file.getName()))) {
				files.add(file);
			}
		}
		
		if(CollectionSupport.isNullOrEmpty(files)) {
			testLogger.info("No Test Cases found under path: "+testCasePath);
			return true;
		} 
		for (File testCaseFile : CollectionSupport.safeIterable(files)) {
			this.removeUnwantedAttributesFromTestCaseXml(testCaseFile);
		}
		testLogger.info("Total Test Case file processed: " + files.size());
		return true;
	}
	
	// Parses one file, removes the listed attributes from each matching element, and writes the
	// document back. Any exception, whether from parsing or writing, is caught here so the
	// caller's loop goes on to the next file.
	private void removeUnwantedAttributesFromTestCaseXml(File testCaseFile) {
			try {

				Document doc = XmlSupport.parse(testCaseFile);
				doc.getDocumentElement().normalize();
				boolean xmlUpdateRequired = false;
				for (String tagElement : tagElements) {
			        // Removing attributes does not change which elements have this tag name, so
			        // the live list keeps its length while the loop runs.
			        NodeList valueNodeList = doc.getElementsByTagName(tagElement);

			        for (int i = 0; i < valueNodeList.getLength(); ++i) {
			            Element valueElem = (Element) valueNodeList.item(i);
			            for(String attr : attributes) {
			            	if(valueElem.hasAttribute(attr)) {
				            	valueElem.removeAttribute(attr);
				            	xmlUpdateRequired = true;
				            	
			            	}
			            }
			        }
				}
		        // Files with none of the attributes are never rewritten, so clean files keep their
		        // exact bytes on disk.
		        if(xmlUpdateRequired) {
		        	testLogger.info("Corrupted Test Case found. Performing clean-up on Test Case: "+ testCaseFile);
		        	doc.getDocumentElement().normalize();
		        	XmlSupport.write(doc.getDocumentElement(), testCaseFile);
		        }
			} catch (Exception e) {
				testLogger.warning("Failed to remove unwanted attributes from the xml file. Please remove them manually. Test Case file : "
						+ testCaseFile + "  Reason: "
						+ MessageSupport.getExceptionClassesAndMessages(e));
			}
	}	
}
