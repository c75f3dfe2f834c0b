package com.elridor.core.support.java;

import java.io.File;

public class TestPlanSupport {

	// Name of the marker file for plan folders
	private static final String PLANITEM = ".planitem";

	/**
	 * <p>
	 * True for an existing .planitem file whose folder's parent doesn't contain
	 * a .planitem file.
	 * </p>
	 * 
	 * @param file
	 */
	public static boolean isPlanFolderItem(File file) {
		// This marks the topmost marker file: one whose folder's parent has no marker of its own.
		if (file == null || !file.exists() || !file.getName().equals(PLANITEM)
				|| doesContainPlanItemFile(file.getAbsoluteFile().getParentFile().getParentFile())) {
			return false;
		}
		return true;
	}

	/**
	 * <p>
	 * A plan is a folder which contains a .planitem and its parent folder
	 * also contains a .planitem.
	 * </p>
	 * 
	 * @param file
	 */
	public static boolean isPlanFolder(File file) {
		// Both the folder and its parent need a marker, so the topmost marked folder is not a
		// plan.
		if (file == null || !file.exists() || !doesContainPlanItemFile(file)
				|| !doesContainPlanItemFile(file.getParentFile())) {
			return false;
		}
		return true;
	}

	public static boolean doesContainPlanItemFile(File file) {
		if (file == null || !file.exists() || !file.isDirectory()) {
			return false;
		}
		// Names are compared exactly, including case.
		for (File content : file.listFiles()) {
			if (PLANITEM.equals(content.getName())) {
				return true;
			}
		}
		return false;
	}
}
