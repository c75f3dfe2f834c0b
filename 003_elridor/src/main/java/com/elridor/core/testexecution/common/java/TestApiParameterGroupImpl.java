/*
 * Describes one named group of parameters on a test API: a name, a title, an item title, two flags
 * and two image paths. The annotation constructor derives these from a TestApiParameterGroup
 * annotation and the owning TestApiImpl, and the order of steps there matters because later values
 * are built from earlier ones. The no-argument constructor is paired with fromPortable, which
 * restores every field except the owning API. The portable form puts all seven values as
 * attributes under keys 1 to 5, 10 and 11.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.base.api.IParameterGroup;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.I18nSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.annotations.TestApiParameterGroup;

/**
 * Implement {@link IParameterGroup} as a part of a {@link TestApiImpl}
 */
public class TestApiParameterGroupImpl implements IParameterGroup, IPortable {

    /**
     * Never written or read by the portable methods, so getParent returns null on an instance
     * rebuilt through fromPortable.
     */
    private TestApiImpl testApi;
    // Fields
    private String name;
    private String title;
    private String itemTitle;
    private boolean resultNameSource;
    private boolean hidden;
    private String imagePath;
    private String newItemImagePath;

    public static final String PORTABLE_TAG = "apiParamGroup";

    public TestApiParameterGroupImpl() {
        // default constructor
    }

    public TestApiParameterGroupImpl(TestApiImpl testApi, TestApiParameterGroup testApiParameterGroupAnno) {
        // These assertions only run when the JVM enables assertions. Otherwise a null testApi
        // fails on getImplClass a few lines below.
        assert testApi != null;
        assert testApiParameterGroupAnno != null;

        this.testApi = testApi;
        resultNameSource = testApiParameterGroupAnno.resultNameSource();
        hidden = testApiParameterGroupAnno.hidden();
        // Must run before the titles, because both title and itemTitle are computed with
        // getName(), which reads this field.
        name = StringSupport.nullIfEmpty(testApiParameterGroupAnno.groupName());
        title = I18nSupport.getLocalized(testApi.getImplClass(), "title", testApiParameterGroupAnno.title(),
                getName());
        // Relies on title already being computed just above, since title is passed in among the
        // inputs for the item title.
        itemTitle = I18nSupport.getLocalized(testApi.getImplClass(), "itemTitle", testApiParameterGroupAnno.itemTitle(),
                title, getName());
        imagePath = StringSupport.nullIfEmpty(testApiParameterGroupAnno.imagePath());
        // Reads imagePath, so the image path must be assigned first.
        newItemImagePath = StringSupport.firstNotNullOrEmpty(testApiParameterGroupAnno.newItemImagePath(), imagePath);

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
     * Only replaces the stored name. title and itemTitle, which were derived from the old name at
     * construction, are not recomputed.
     */
    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean isResultNameSource() {
        return resultNameSource;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        // Does not restore testApi. A caller needing getParent must keep using the constructed
        // instance rather than the deserialized copy.
        name = serializer.getString(1, "name", FieldPlacement.AsAttribute, null);
        title = serializer.getString(2, "title", FieldPlacement.AsAttribute, null);
        itemTitle = serializer.getString(3, "itemTitle", FieldPlacement.AsAttribute, null);
        resultNameSource = serializer.getBoolean(4, "resultNameSource", FieldPlacement.AsAttribute, Boolean.FALSE);
        hidden = serializer.getBoolean(5, "hidden", FieldPlacement.AsAttribute, Boolean.FALSE);
        imagePath = serializer.getString(10, "image", FieldPlacement.AsAttribute, null);
        newItemImagePath = serializer.getString(11, "newItemImage", FieldPlacement.AsAttribute, null);

        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        // Keys, names and placements here must stay in step with fromPortable, or a value written
        // under one key reads back as its null or false default.
        serializer.put(name, 1, "name", FieldPlacement.AsAttribute, null);
        serializer.put(title, 2, "title", FieldPlacement.AsAttribute, null);
        serializer.put(itemTitle, 3, "itemTitle", FieldPlacement.AsAttribute, null);
        serializer.put(resultNameSource, 4, "resultNameSource", FieldPlacement.AsAttribute, Boolean.FALSE);
        serializer.put(hidden, 5, "hidden", FieldPlacement.AsAttribute, Boolean.FALSE);
        serializer.put(imagePath, 10, "image", FieldPlacement.AsAttribute, null);
        serializer.put(newItemImagePath, 11, "newItemImage", FieldPlacement.AsAttribute, null);
    }

    @Override
    public String getItemTitle() {
        return itemTitle;
    }

    @Override
    public String getImagePath() {
        return imagePath;
    }

    @Override
    public String getNewItemImagePath() {
        return newItemImagePath;
    }

}
