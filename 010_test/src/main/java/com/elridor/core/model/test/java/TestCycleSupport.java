/*
 * Finds the most recent archived run of each test case in a test-cycle folder and filters those
 * runs by outcome for export. Archive names are expected to look like
 * name-dateTime-OUTCOME.ext.zip. parseFileInfo splits such a name into a FileInfo, and
 * getTestCasesToExport keeps, per folder and test case name, the file whose name sorts last. The
 * result is a list sorted by file path.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.ui.java.UiConstants;
import com.elridor.core.support.java.FileSupport;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TestCycleSupport {

	/**
	 * Length of the ".zip" suffix that parseFileInfo cuts off before splitting the name.
	 */
	private static final int ZIP_EXTENSION_LENGTH = 4;
	private static final String STRING_DOT = ".";

	/**
	 * Holds the parts of one archive name. It orders by its File, so sorting groups results by
	 * path.
	 */
	public static class FileInfo implements Comparable<FileInfo> {
		File file;
		String testCaseName;
		String dateTime;
		String outcome;
		String testCaseFileExtension;

		public FileInfo(File file, String testCaseName, String dateTime, String outcome, String testCaseFileExtension) {
			this.file = file;
			this.testCaseName = testCaseName;
			this.dateTime = dateTime;
			this.outcome = outcome;
			this.testCaseFileExtension = testCaseFileExtension;
		}

		public File getFile() {
			return file;
		}

		public String getTestCaseName() {
			return testCaseName;
		}

		public String getDateTime() {
			return dateTime;
		}

		public String getOutcome() {
			return outcome;
		}

		public String getTestCaseFileExtension() {
			return testCaseFileExtension;
		}

		@Override
		public int compareTo(FileInfo other) {
			return file.compareTo(other.file);
		}

		/**
		 * Rebuilds the expected archive path from a test case path and this run's stamp and
		 * outcome, then compares absolute paths. For example, suite/Login.testcase with outcome
		 * PASS expects suite/Login-dateTime-PASS.testcase.zip under the cycle folder.
		 */
		public boolean matchesRelativeTestCasePath(File testCycleFolder, String testCasePath) {
			int dotPos = testCasePath.lastIndexOf('.');
			String testCasePathWithoutExtension = dotPos < 0 ? testCasePath
					: testCasePath.substring(0, dotPos);
			File testCycleFile = new File(testCycleFolder, testCasePathWithoutExtension + '-' + dateTime + '-' + outcome
					+ '.' + testCaseFileExtension + ".zip");
			return testCycleFile.getAbsolutePath().equals(file.getAbsolutePath());
		}

		/**
		 * Outcome matching is exact and case-sensitive against the four-letter codes PASS, SKIP
		 * and FAIL.
		 */
		public boolean isSuccessful() {
			return "PASS".equals(outcome);
		}

		public boolean isSkipped() {
			return "SKIP".equals(outcome);
		}

		public boolean isFailure() {
			return "FAIL".equals(outcome);
		}

	}

	/**
	 * Walks the whole tree under the folder and returns null when the walk throws IOException. The
	 * returned list holds only the latest run of each test case whose outcome is enabled by the
	 * three flags.
	 */
	public static List<FileInfo> getTestCasesToExport(String testCycleFolderPath, boolean resultFailure, boolean resultSuccess, boolean resultSkip) {
		Map<String, FileInfo> latestTestCaseFileInfoMap = new HashMap<>();
		try {
			// mapping test cases with latest fileInfo
			Files.walkFileTree(new File(testCycleFolderPath).toPath(), new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path path, BasicFileAttributes attributes) throws IOException {
					File file = path.toFile();
					if (!file.getName().endsWith(".zip")) {
						return FileVisitResult.CONTINUE;
					}
					FileInfo fileInfo = parseFileInfo(file);
					// Skips archives with no test-case extension and those whose extension is in
					// the setup/teardown list in UiConstants.
					if (!StringUtils.isEmpty(fileInfo.getTestCaseFileExtension()) && 
							!Arrays.stream(UiConstants.PROVAR_SETUP_TEARDOWN_FILE_EXTENSIONS).anyMatch(fileInfo.getTestCaseFileExtension()::equals)) {
						// Keying by parent folder plus test case name keeps same-named cases in
						// different folders apart.
						String testCasePath = path.getParent().toString() + '/' + fileInfo.testCaseName;
						FileInfo existing = latestTestCaseFileInfoMap.get(testCasePath);
						// The date-time stamp sits in the same position in every name of one test
						// case, so the lexically greater file name is taken as the newer run.
						if (existing != null && existing.getFile().getName().compareTo(file.getName()) > 0) {
							return FileVisitResult.CONTINUE;
						}
						latestTestCaseFileInfoMap.put(testCasePath, fileInfo);
					}
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e) {
			return null;
		}
		
		List<FileInfo> fileInfoList = new ArrayList<FileInfo>();
		for (Iterator it = latestTestCaseFileInfoMap.entrySet().iterator(); it.hasNext();) {
	         Map.Entry pair = (Map.Entry) it.next();
	         FileInfo fileInfo = (FileInfo) pair.getValue();
			 // A run is kept when its outcome matches a flag that is set; with all three flags
			 // false the list is empty.
			 if ((resultFailure && fileInfo.outcome.equals("FAIL") ) || 
					 (resultSuccess && fileInfo.outcome.equals("PASS")) ||
					 (resultSkip && fileInfo.outcome.equals("SKIP")) ) {
			 fileInfoList.add(fileInfo);
			 }
		}
		
		Collections.sort(fileInfoList);
		return fileInfoList;
	}

	/**
	 * Expects the name to end with a 15-character date-time stamp and a 4-letter outcome, each
	 * preceded by a dash. Example: name-<15 chars>-PASS.testcase.zip, minus ".zip", gives
	 * extension "testcase" and stem name-<15 chars>-PASS. The last 4 characters are the outcome
	 * PASS. Dropping 5 more leaves name-<15 chars>, whose last 15 characters are the stamp, and
	 * cutting 16 leaves "name".
	 */
	protected static FileInfo parseFileInfo(File file) {
		String testCaseFileExtension = "";
		String fileName = file.getName();
		fileName = fileName.substring(0, fileName.length() - ZIP_EXTENSION_LENGTH);
		if(fileName.contains(STRING_DOT)){
			testCaseFileExtension = FileSupport.getFileExtension(fileName);
			// Cuts at the last dot, so a test case name that itself contains dots is kept whole.
			fileName = fileName.substring(0, fileName.lastIndexOf(STRING_DOT));
		}
		String outcome = fileName.substring(fileName.length() - 4);
		fileName = fileName.substring(0, fileName.length() - 5);
		String dateTimeString = fileName.substring(fileName.length() - 15);
		String testCaseName = fileName.substring(0, fileName.length() - 15 - 1);
		return new FileInfo(file, testCaseName, dateTimeString, outcome, testCaseFileExtension);
	}
}
