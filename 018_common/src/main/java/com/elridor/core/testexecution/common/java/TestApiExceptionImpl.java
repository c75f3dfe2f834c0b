package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.api.api.ITestApiException;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.annotations.TestApiException;

/**
 * Implementation for a test api exception.
 *
 */
public class TestApiExceptionImpl implements ITestApiException
{
    /**
     * The portable tag.
     */
    public static final String      PORTABLE_TAG   = "apiException";

    /**
     * The name of the exception.
     */
    private String                  name;

    /**
     * The title of the exception.
     */
    private String                  title;

    /**
     * Default constructor.
     */
    public TestApiExceptionImpl()
    {
    }

    /**
     * Create a new instance of a TestApiExceptionImpl.
     *
     * @param testApi The api.
     * @param testApiExceptionAnno The TestApiException annotation.
     */
    public TestApiExceptionImpl(final TestApiImpl testApi, final TestApiException testApiExceptionAnno)
    {
        // These asserts run only with `-ea`. `testApi` is checked but not stored.
        assert testApi != null;
        assert testApiExceptionAnno != null;

        // Empty annotation values are stored as null, so an empty name or title is treated the
        // same as one never set.
        this.name = StringSupport.nullIfEmpty(testApiExceptionAnno.name());
        this.title = StringSupport.nullIfEmpty(testApiExceptionAnno.title());
    }

    @Override
    public String getName()
    {
        return name;
    }

    /**
     * @param name The name of the object.
     */
    public void setName(final String name)
    {
        this.name = name;
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    /**
     * @param title The title of the object.
     */
    public void setTitle(final String title)
    {
        this.title = title;
    }

    @Override
    public Object fromPortable(final IPortableSerializer serializer)
    {
        // Ids 1 and 2, names and placements must match `toPortable`.
        name = serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);
        title = serializer.getString(2, "title", IPortable.FieldPlacement.AsAttribute, null);

        return this;
    }

    @Override
    public void toPortable(final IPortableSerializer serializer)
    {
        serializer.put(name, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(title, 2, "title", IPortable.FieldPlacement.AsAttribute, null);
    }
}
