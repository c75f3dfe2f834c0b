/*
 * Maps a link: beyond the inherited mapping state it keeps only a url, which fromPortable and
 * toPortable carry under id 31 with null as the default on both sides.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.ui.api.IUiLinkMapping;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

/**
 * A link; its url is stored as an attribute after the fields of AbstractUiComponentMapping.
 */
public class UiLinkMappingImpl extends AbstractUiComponentMapping implements IUiLinkMapping
{
    public static final String PORTABLE_TAG = "uiLink";

    private String url;

    @Override
    public String getUrl()
    {
        return url;
    }

    @Override
    public void setUrl(String url)
    {
        this.url = url;
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer)
    {
        // The superclass reads before the url, in the same order that toPortable writes them.
        super.fromPortable(serializer);
        url = serializer.getString(31, "url", IPortable.FieldPlacement.AsAttribute, null);
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer)
    {
        super.toPortable(serializer);
        serializer.put(url, 31, "url", IPortable.FieldPlacement.AsAttribute, null);
    }
}
