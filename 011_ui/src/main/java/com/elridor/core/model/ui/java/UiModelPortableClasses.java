/*
 * Lists the UI model classes registered with the portable serializer, giving each a short type
 * name and a consecutive numeric id starting at START_CLASS_ID. Ids from 130 up to but not
 * including 150 are set aside for this model, and getPortableClasses throws if the list would run
 * past that range. Each call builds a new array of details.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.serialization.api.IPortableClassDetails;
import com.elridor.core.serialization.api.PortableSerializerFactory;

/**
 * Static accessor for all the portable classes in the UI model.
 */
public class UiModelPortableClasses {

	/**
	 * Ids follow array order. Inserting or reordering an entry changes the id of every entry after
	 * it.
	 */
	public static int START_CLASS_ID = 130;
	public static int END_CLASS_ID_EXCLUSIVE = 150;
	
	public static IPortableClassDetails[] getPortableClasses() {
		// Each entry takes the current value and then increments it. With the 16 entries below,
		// the ids run from 130 to 145 and classId ends at 146.
		int classId = START_CLASS_ID;
		PortableSerializerFactory portableSerializerFactory = PortableSerializerFactory.getInstance();
		IPortableClassDetails[] result = new IPortableClassDetails[] {
				portableSerializerFactory.makePortableClassDetails(classId++, "uiBlock", UiBlockMappingImpl.class),
				portableSerializerFactory.makePortableClassDetails(classId++, "uiButton", UiButtonMappingImpl.class),
				portableSerializerFactory.makePortableClassDetails(classId++, "uiColumn", UiColumnMappingImpl.class),
				portableSerializerFactory.makePortableClassDetails(classId++, "uiCompositeControl", UiCompositeControlMappingImpl.class),
				portableSerializerFactory.makePortableClassDetails(classId++, "uiControl", UiControlMappingImpl.class),
				portableSerializerFactory.makePortableClassDetails(classId++, "uiLabel", UiLabelMappingImpl.class),
				portableSerializerFactory.makePortableClassDetails(classId++, "uiLink", UiLinkMappingImpl.class),
				portableSerializerFactory.makePortableClassDetails(classId++, "uiRow", UiRowMappingImpl.class),
				portableSerializerFactory.makePortableClassDetails(classId++, "uiScreen", UiScreenMappingImpl.class),
				portableSerializerFactory.makePortableClassDetails(classId++, "uiTable", UiTableMappingImpl.class),
				portableSerializerFactory.makePortableClassDetails(classId++, "uiVariable", UiVariableDeclarationImpl.class),
				portableSerializerFactory.makePortableClassDetails(classId++, "uiRepeat", UiRepeatMappingImpl.class),
				portableSerializerFactory.makePortableClassDetails(classId++, "uiAttributeAssertion", UiAttributeAssertionImpl.class),
				portableSerializerFactory.makePortableClassDetails(classId++, "uiFieldAssertion", UiFieldAssertionImpl.class),
 				portableSerializerFactory.makePortableClassDetails(classId++, "uiPageAssertion", UiPageAssertionImpl.class),
 				portableSerializerFactory.makePortableClassDetails(classId++, "uiColumnAssertion", UiColumnAssertionImpl.class)
			};
		// classId is one past the last id used, so the check passes while it is at most 150, which
		// allows up to 20 entries. Twenty entries use ids 130 to 149 and end at 150, which is
		// accepted. Twenty-one entries would end at 151 and throw.
		if (classId > END_CLASS_ID_EXCLUSIVE) {
			throw new IllegalArgumentException(
					new StringBuilder("Too many Portable Classes defined for the UI Model.  Start Class ID: ")
							.append(START_CLASS_ID).append(", End Class ID (exclusive): ").append(END_CLASS_ID_EXCLUSIVE)
							.append(", classes: ").append(result.length).toString());

		}
		return result;
	}
}
