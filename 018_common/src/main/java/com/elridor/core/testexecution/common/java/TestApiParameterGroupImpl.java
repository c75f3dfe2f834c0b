/*
 * Describes a named group of parameters of a test API, built either from its TestApiParameterGroup
 * annotation or from a portable form. The annotation constructor resolves the name, the localized
 * titles and the image paths once. fromPortable and toPortable then move those seven values under
 * fixed indexes, while the link to the owning test API is not part of the portable form.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.base.api.IParameterGroup;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.I18nSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.annotations.TestApiParameterGroup;

public class TestApiParameterGroupImpl implements IParameterGroup, IPortable {

	public final static String PORTABLE_TAG = "apiParamGroup";

	/**
	 * Set only by the annotation constructor, so an instance made by the no-arg constructor and
	 * filled by fromPortable keeps it null and getParent returns null.
	 */
	private TestApiImpl testApi;
	private String name;
	private String title;
	private String itemTitle;
	private boolean resultNameSource;
	private boolean hidden;
	private String imagePath;
	private String newItemImagePath;

	public TestApiParameterGroupImpl() {
	}

	public TestApiParameterGroupImpl(TestApiImpl testApi, TestApiParameterGroup testApiParameterGroupAnno) {
		assert testApi != null;
		assert testApiParameterGroupAnno != null;
		this.testApi = testApi;
		this.resultNameSource = testApiParameterGroupAnno.resultNameSource();
		this.hidden = testApiParameterGroupAnno.hidden();
		// An empty group name becomes null here, and the name must be set before the title lines,
		// which read it through getName().
		this.name = StringSupport.nullIfEmpty(testApiParameterGroupAnno.groupName());
		// The title is looked up by I18nSupport against the implementing class with the key
		// "title", with the annotation title and the name passed as further arguments.
		this.title = I18nSupport.getLocalized(testApi.getImplClass(), "title", testApiParameterGroupAnno.title(), getName());
		// Passes the title computed just above as an extra argument, so this line must stay after
		// the title line.
		this.itemTitle = I18nSupport.getLocalized(testApi.getImplClass(), "itemTitle", testApiParameterGroupAnno.itemTitle(), this.title, getName());
		this.imagePath = StringSupport.nullIfEmpty(testApiParameterGroupAnno.imagePath());
		// Is passed the annotation value first and imagePath second, so imagePath must already be
		// normalised on the line above.
		this.newItemImagePath = StringSupport.firstNotNullOrEmpty(testApiParameterGroupAnno.newItemImagePath(), this.imagePath);
	}

	@Override
	public ITestApi getParent() {
		return testApi;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isResultNameSource() {
		return resultNameSource;
	}

	public boolean isHidden() {
		return hidden;
	}

	/**
	 * @see com.elridor.core.serialization.api.IPortable#fromPortable(com.elridor.core.serialization.api.IPortableSerializer)
	 */
	public Object fromPortable(IPortableSerializer serializer) {
		// Reads the same indexes and names that toPortable writes, including the jump from 5 to
		// 10. The booleans are read with FALSE as the last argument, matching the value toPortable
		// passes for them.
		name = serializer.getString(1, "name", FieldPlacement.AsAttribute, null);
		title = serializer.getString(2, "title", FieldPlacement.AsAttribute, null);
		itemTitle = serializer.getString(3, "itemTitle", FieldPlacement.AsAttribute, null);
		resultNameSource = serializer.getBoolean(4, "resultNameSource", FieldPlacement.AsAttribute, Boolean.FALSE);
        hidden = serializer.getBoolean(5, "hidden", FieldPlacement.AsAttribute, Boolean.FALSE);
		imagePath = serializer.getString(10, "image", FieldPlacement.AsAttribute, null);
		newItemImagePath = serializer.getString(11, "newItemImage", FieldPlacement.AsAttribute, null);
		return this;
	}

	/**
	 * @see com.elridor.core.serialization.api.IPortable#toPortable(com.elridor.core.serialization.api.IPortableSerializer)
	 */
	@Override
	public void toPortable(IPortableSerializer serializer) {
		serializer.put(name, 1, "name", FieldPlacement.AsAttribute, null);
		serializer.put(title, 2, "title", FieldPlacement.AsAttribute, null);
		serializer.put(itemTitle, 3, "itemTitle", FieldPlacement.AsAttribute, null);
		serializer.put(Boolean.valueOf(resultNameSource), 4, "resultNameSource", FieldPlacement.AsAttribute, Boolean.FALSE);
        serializer.put(Boolean.valueOf(hidden), 5, "hidden", FieldPlacement.AsAttribute, Boolean.FALSE);
		serializer.put(imagePath, 10, "image", FieldPlacement.AsAttribute, null);
		serializer.put(newItemImagePath, 11, "newItemImage", FieldPlacement.AsAttribute, null);
	}

	/**
	 * @return the itemTitle
	 */
	public String getItemTitle() {
		return itemTitle;
	}

	/**
	 * @return the imagePath
	 */
	public String getImagePath() {
		return imagePath;
	}

	/**
	 * @return the newItemImagePath
	 */
	public String getNewItemImagePath() {
		return newItemImagePath;
	}

}
