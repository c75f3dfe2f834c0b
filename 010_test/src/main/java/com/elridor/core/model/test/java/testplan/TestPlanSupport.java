package com.elridor.core.model.test.java.testplan;

import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.model.test.api.testplan.ITestPlanItem;
import com.elridor.core.serialization.api.IPortableClassRegistry;
import com.elridor.core.serialization.api.IXmlSerializer;
import com.elridor.core.serialization.api.PortableSerializerFactory;
import com.elridor.core.support.java.XmlSupport;

import java.io.File;

/**
 * Loads test plan items from disk.
 */
public class TestPlanSupport {

	private static final String PLANITEM = ".planitem";

	/**
	 * Loads a ".planitem" or ".testinstance" file; its root element's tag names the class. A
	 * ".planitem" stands for its folder, so the item takes the folder's name and path; an instance
	 * takes its own file name and path. The item is attached to the project.
	 */
	public static ITestPlanItem loadTestPlanItem(ITestProject testProject, File planItemFile, IPortableClassRegistry portableClassRegistry) throws Exception {
		IXmlSerializer serializer = PortableSerializerFactory.getInstance().getXmlSerializer(XmlSupport.parse(planItemFile), portableClassRegistry);
		ITestPlanItem testPlanItem = serializer.getPortable((String) null);

		File itemFile = PLANITEM.equals(planItemFile.getName()) ? planItemFile.getAbsoluteFile().getParentFile() : planItemFile.getAbsoluteFile();
		testPlanItem.setName(itemFile.getName());
		testPlanItem.setAbsolutePath(itemFile.getAbsolutePath());
		testPlanItem.setTestProject(testProject);
		return testPlanItem;
	}
}
