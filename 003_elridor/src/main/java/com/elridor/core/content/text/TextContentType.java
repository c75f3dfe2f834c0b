/*
 * Handles plain text content. A shared instance with a fixed name and title claims only
 * "text/plain" and reads a stream whole into one immutable string value, stamped with the
 * context's current update sequence. Text is replaced only inside primitive values that hold a
 * String. Any other input to doTextReplace is logged as severe and returned unchanged rather than
 * failing. Parsed content passes through post-processing untouched, and the name and title setters
 * ignore their arguments.
 */
package com.elridor.core.content.text;

import com.elridor.core.content.ContentSupport;
import com.elridor.core.content.api.IContentAssistant;
import com.elridor.core.content.api.IContentType;
import com.elridor.core.content.api.IContentValueFactory;
import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.ITextReplacement;
import com.elridor.core.model.base.api.ITextSearch;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.testapi.ITestExecutionContext;

import java.io.InputStream;

public class TextContentType implements IContentType {

    /**
     * Shared instance with no fields, handed out in place of new objects.
     */
    public static final TextContentType INSTANCE = new TextContentType();

    public static final String          MIME_TEXT = "text/plain";


    /**
     * @see com.elridor.core.content.api.IContentType#getName()
     */
    @Override
    public String getName() {
        return "text";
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
        return "Text";
    }


    /**
     * @see com.elridor.core.content.api.IContentType#setTitle(java.lang.String)
     */
    @Override
    public void setTitle(final String title) {
        // Fixed title, cannot be changed
    }


    /**
     * @see com.elridor.core.content.api.IContentType#supportsMimeContentType(java.lang.String)
     */
    @Override
    public boolean supportsMimeContentType(final String mimeContentType) {
        // Exact match with the constant first: null gives false, and a value carrying parameters
        // such as a charset suffix does not match.
        return MIME_TEXT.equals(mimeContentType);
    }


    /**
     * @see com.elridor.core.content.api.IContentType#getValueFactory()
     */
    @Override
    public IContentValueFactory getValueFactory() {
        return TextContentValueFactory.INSTANCE;
    }


    /**
     * @see com.elridor.core.content.api.IContentType#getContentAssistant()
     */
    @Override
    public IContentAssistant getContentAssistant() {
        return TextContentAssistant.INSTANCE;
    }


    /**
     * @see com.elridor.core.content.api.IContentType#parseContent(com.elridor.core.testapi.ITestExecutionContext,
     *      java.io.InputStream)
     */
    @Override
    public IValue parseContent(final ITestExecutionContext testExecutionContext, final InputStream contentStream) {
        // The whole stream becomes one string; it is not split into lines or fields.
        final String text = ContentSupport.readIntoString(contentStream);
        // Both sequence arguments take the context's current update sequence, and the value is
        // created as immutable.
        return ValueFactory.makeValue(text, testExecutionContext.getCurrentUpdateSeq(),
                testExecutionContext.getCurrentUpdateSeq(), ValueMutability.Immutable);
    }


    /**
     * @see com.elridor.core.content.api.IContentType#doTextReplace(com.elridor.core.testapi.ITestExecutionContext,
     *      com.elridor.core.model.base.api.IValue, java.lang.String,
     *      com.elridor.core.model.base.api.ITextSearch, com.elridor.core.model.base.api.ITextReplacement)
     */
    @Override
    public IValue doTextReplace(final ITestExecutionContext testExecutionContext, final IValue input,
            final String contentTypeCode, final ITextSearch textSearch, final ITextReplacement textReplacement) {
        // First guard: anything that is not a primitive, null included, is logged with its class
        // name (or "[null]") and returned as is, so no exception escapes for an unsupported type.
        if (!(input instanceof IPrimitiveValue)) {
            testExecutionContext.getTestLogger().severe("Text replacement not supported for Value Type - returning input unchanged." 
                                                         + "  Value Type: " + (input == null ? "[null]" : input.getClass().getName()));
            return input;
        }

        final IPrimitiveValue primitiveValue = (IPrimitiveValue) input;
        // Second guard: a primitive whose payload is not a String, or is null, is also returned
        // unchanged, because only String content can be searched.
        if (!(primitiveValue.getValue() instanceof String)) {
            testExecutionContext.getTestLogger().severe("Text replacement not supported for Value Type - returning input unchanged." 
                                                        + "  Value Type: " + (primitiveValue.getValue() == null ? "[null]" : primitiveValue.getValue().getClass().getName()));
            return input;
        }
        final String stringValue = (String) primitiveValue.getValue();
        // String.replace swaps every literal occurrence and uses no regular expressions. Searching
        // "-" and replacing with "+" turns "a-b-c" into "a+b+c". An empty search string inserts
        // the replacement around every character, and a null search or replacement string throws
        // NullPointerException.
        final String replacedValue = stringValue.replace(textSearch.getSearchString(), textReplacement.getReplacementString());
        // A new value is built without the sequence and mutability arguments that parseContent
        // passes, and the input value itself is not modified.
        return ValueFactory.makeValue(replacedValue);
    }


    /**
     * @see com.elridor.core.content.api.IContentType#postProcessParsedContent(com.elridor.core.testapi.ITestExecutionContext,
     *      java.lang.String, com.elridor.core.model.base.api.INamedValue)
     */
    @Override
    public IValue postProcessParsedContent(final ITestExecutionContext testExecutionContext,
            final String metadataContentType, final INamedValue parsedContent) {
        // Returns the named value itself rather than an inner value, unlike the PDF type, which
        // unwraps the body.
        return parsedContent;
    }

}
