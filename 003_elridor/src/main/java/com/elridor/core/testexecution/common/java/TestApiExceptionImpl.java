/*
 * Holds the name and title of an exception that a test API declares. It is built either from a
 * TestApiException annotation or from serialized data, and toPortable writes it back under the
 * same field ids that fromPortable reads.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.api.api.ITestApiException;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.annotations.TestApiException;

public class TestApiExceptionImpl implements ITestApiException {
    public static final String PORTABLE_TAG = "apiException";

    private String name;
    private String title;

    public TestApiExceptionImpl() { }
    
    /**
     * The asserts only check their inputs when assertions are enabled, and testApi is not used
     * otherwise. Both annotation values pass through StringSupport.nullIfEmpty before being
     * stored.
     */
    public TestApiExceptionImpl(TestApiImpl testApi, TestApiException testApiExceptionAnno) {
        assert(testApi != null);
        assert(testApiExceptionAnno != null);

        name = StringSupport.nullIfEmpty(testApiExceptionAnno.name());
        title = StringSupport.nullIfEmpty(testApiExceptionAnno.title());
    }
    
    @Override
    public String getName() {
        return name;
    }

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

    /**
     * Reads name under id 1 and title under id 2, the ids toPortable writes, with null as the
     * default for both. Returns this as the rebuilt object.
     */
    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        // Attributes
        name = serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);
        title = serializer.getString(2, "title", IPortable.FieldPlacement.AsAttribute, null);
        return this;
    }
    
    @Override
    public void toPortable(IPortableSerializer serializer) {
        // Attributes
        serializer.put(name, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(title, 2, "title", IPortable.FieldPlacement.AsAttribute, null);

    }

}
