/*
 * Pairs a MIME content type string with a body of text. It gives the pair value equality, a
 * combined hash, a type:content string form, and a portable form with the type as an attribute and
 * the body as element content. The constructors and the forHtml and forText factories set both
 * parts; the no-argument constructor leaves both null for fromPortable to fill.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.IPortable;
import com.elridor.core.model.base.api.IPortableSerializer;
import com.elridor.core.model.base.api.MimeType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * With access type NONE, JAXB binds only annotated members, and none here carry binding
 * annotations.
 */
@XmlAccessorType(value = XmlAccessType.NONE)
public class FormattedContent implements IFormattedContent, IPortable {

    public static final String PORTABLE_TAG = "content";

    private String mimeContentType;
    private String content;

    public FormattedContent() {
    }

    public FormattedContent(String content) {
        // A bare string is treated as HTML.
        this(MimeType.Html, content);
    }

    public FormattedContent(MimeType mimeType, String content) {
        // The asserts run only when assertions are enabled; otherwise null arguments are stored as
        // given.
        assert mimeType != null;
        assert content != null;
        this.mimeContentType = mimeType.getContentType();
        this.content = content;
    }

    public FormattedContent(String contentType, String content) {
        assert contentType != null;
        assert content != null;
        this.mimeContentType = contentType;
        this.content = content;
    }

    @Override
    public String getMimeContentType() {
        return mimeContentType;
    }

    @Override
    public void setMimeContentType(String mimeContentType) {
        this.mimeContentType = mimeContentType;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String asI18nPropertyValue() {
        // Joins type and body with a colon, so content type text/plain and body Hi give
        // text/plain:Hi.
        return new StringBuilder()
                .append(mimeContentType)
                .append(':')
                .append(content).toString();
    }

    @Override
    public boolean equals(String mimeContentType, String content) {
        if (stringEquals(this.mimeContentType, mimeContentType)
                && stringEquals(this.content, content)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean equals(Object object) {
        // Any IFormattedContent implementation with an equal type and body counts as equal, not
        // only this class.
        if (!(object instanceof IFormattedContent)) {
            return false;
        }
        IFormattedContent formattedContent = (IFormattedContent) object;

        if (stringEquals(this.mimeContentType, formattedContent.getMimeContentType())
                && stringEquals(this.content, formattedContent.getContent())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Null parts hash as 0, so two instances with both parts null hash to 0 and also compare
        // equal through stringEquals.
        int result = (mimeContentType == null ? 0 : mimeContentType.hashCode());
        result = 31 * result + (content == null ? 0 : content.hashCode());
        return result;
    }

    /**
     * Two nulls are equal; a null never equals a non-null string.
     */
    private boolean stringEquals(String s1, String s2) {
        if (s1 == null) {
            if (s2 == null) {
                return true;
            } else {
                return false;
            }
        } else {
            return s1.equals(s2);
        }
    }


    @Override
    public String toString() {
        return "FormattedContent{" + "mimeContentType=" + mimeContentType + ", content=" + content + '}';
    }


    public static FormattedContent forHtml(String htmlString) {
        // Null or empty input gives null rather than an instance, so callers must check the
        // result.
        return (htmlString == null || htmlString.isEmpty() ? null : new FormattedContent(MimeType.Html, htmlString));
    }

    public static FormattedContent forText(String textString) {
        return (textString == null || textString.isEmpty() ? null : new FormattedContent(MimeType.Text, textString));
    }


    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        // text/html is the default type for both reading and writing, and the body is read as
        // element content rather than as an attribute.
        this.mimeContentType = serializer.getString(1, "mime", FieldPlacement.AsAttribute, "text/html");
        this.content = serializer.getString(2, "content", FieldPlacement.AsContent, null);
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(this.mimeContentType, 1, "mime", FieldPlacement.AsAttribute, "text/html");
        serializer.put(this.content, 2, "content", FieldPlacement.AsContent, null);
    }
}
