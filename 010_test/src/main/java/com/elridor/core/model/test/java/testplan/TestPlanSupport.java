package com.elridor.core.model.test.java.testplan;

import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.model.test.api.testplan.ITestPlanItem;
import com.elridor.core.serialization.api.IPortableClassRegistry;
import com.elridor.core.serialization.api.IXmlSerializer;
import com.elridor.core.serialization.api.PortableSerializerFactory;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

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
		DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities
		dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = dbfactory.newDocumentBuilder().parse(planItemFile);
		IXmlSerializer serializer = PortableSerializerFactory.getInstance().getXmlSerializer(doc, portableClassRegistry);
		ITestPlanItem testPlanItem = serializer.getPortable((String) null);

		File itemFile = PLANITEM.equals(planItemFile.getName()) ? planItemFile.getAbsoluteFile().getParentFile() : planItemFile.getAbsoluteFile();
		testPlanItem.setName(itemFile.getName());
		testPlanItem.setAbsolutePath(itemFile.getAbsolutePath());
		testPlanItem.setTestProject(testProject);
		return testPlanItem;
	}
}
