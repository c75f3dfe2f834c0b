/*
 * Describes PDF content for the content-type framework. A shared instance with a fixed name and
 * title claims only the "application/pdf" MIME type and hands out the PDF value factory and
 * assistant. It reshapes already-parsed content by taking its "body" entry and passing it through
 * attribute removal. Text replacement is refused with a severe log entry, and the input is
 * returned as is. The name and title setters ignore their arguments.
 */
package com.elridor.core.content.pdf;

import com.elridor.core.content.api.IContentAssistant;
import com.elridor.core.content.api.IContentType;
import com.elridor.core.content.api.IContentValueFactory;
import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.ITextReplacement;
import com.elridor.core.model.base.api.ITextSearch;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.support.java.XmlSupport;
import com.elridor.core.testapi.ITestExecutionContext;

import java.io.InputStream;

public class PdfContentType implements IContentType {

    /**
     * Shared instance; the class keeps no fields of its own, so callers can use this one rather
     * than making new ones.
     */
    public static final PdfContentType INSTANCE = new PdfContentType();

    /**
     * Matched exactly in supportsMimeContentType, so a value with parameters, such as a charset
     * suffix, or with different letter case, is not claimed.
     */
    public static final String         MIME_PDF = "application/pdf";


    /**
     * @see com.elridor.core.content.api.IContentType#getName()
     */
    @Override
    public String getName() {
        return "Pdf";
    }


    /**
     * @see com.elridor.core.content.api.IContentType#setName(java.lang.String)
     */
    @Override
    public void setName(final String name) {
        // Fixed name, cannot be changed
    }


    /**
     * @see com.elridor.core.content.api.IContentType#getTitle()
     */
    @Override
    public String getTitle() {
        return "PDF";
    }


    /**
     * @see com.elridor.core.content.api.IContentType#supportsMimeContentType(java.lang.String)
     */
    @Override
    public boolean supportsMimeContentType(final String mimeContentType) {
        // The constant comes first, so a null argument yields false rather than a
        // NullPointerException.
        return MIME_PDF.equals(mimeContentType);
    }


    /**
     * @see com.elridor.core.content.api.IContentType#setTitle(java.lang.String)
     */
    @Override
    public void setTitle(final String title) {
        // Fixed title, cannot be changed
    }


    /**
     * @see com.elridor.core.content.api.IContentType#getValueFactory()
     */
    @Override
    public IContentValueFactory getValueFactory() {
        return PdfContentValueFactory.INSTANCE;
    }


    /**
     * @see com.elridor.core.content.api.IContentType#getContentAssistant()
     */
    @Override
    public IContentAssistant getContentAssistant() {
        return PdfContentAssistant.INSTANCE;
    }


    /**
     * @see com.elridor.core.content.api.IContentType#parseContent(com.elridor.core.testapi.ITestExecutionContext,
     *      java.io.InputStream)
     */
    @Override
    public IValue parseContent(final ITestExecutionContext testExecutionContext, final InputStream contentStream) {
        return null;
    }


    /**
     * @see com.elridor.core.content.api.IContentType#doTextReplace(com.elridor.core.testapi.ITestExecutionContext,
     *      com.elridor.core.model.base.api.IValue, java.lang.String,
     *      com.elridor.core.model.base.api.ITextSearch, com.elridor.core.model.base.api.ITextReplacement)
     */
    @Override
    public IValue doTextReplace(final ITestExecutionContext testExecutionContext, final IValue input,
            final String contentTypeCode, final ITextSearch textSearch, final ITextReplacement textReplacement) {

        // Logged as severe but not thrown, so the caller carries on with the unchanged input
        // value.
        testExecutionContext.getTestLogger().severe("Text replacement is not supported for PDF documents.");
        return input;
    }


    /**
     * @see com.elridor.core.content.api.IContentType#postProcessParsedContent(com.elridor.core.testapi.ITestExecutionContext,
     *      java.lang.String, com.elridor.core.model.base.api.INamedValue)
     */
    @Override
    public IValue postProcessParsedContent(final ITestExecutionContext testExecutionContext,
            final String metadataContentType, final INamedValue parsedContent) {
        // The parsed content's value must be a named-value list; any other value type makes this
        // cast throw ClassCastException, and the same holds for the "body" entry below.
        final INamedValueListValue parsedContentNvlv = (INamedValueListValue) parsedContent.getValue();
        final INamedValue parsedContentBodyNv = parsedContentNvlv.getNamedValue("body");

        // Only the body's own list is returned, not the wrapper, so the outer named value and any
        // entries beside "body" are left out of the result.
        final INamedValueListValue parsedContentValue = (INamedValueListValue) parsedContentBodyNv.getValue();             

        // The list object passed here is the one returned, so whatever this call does to it is
        // what the caller receives.
        XmlSupport.removeAttributeSubvalues(parsedContentValue);        
        return parsedContentValue;
    }

}
