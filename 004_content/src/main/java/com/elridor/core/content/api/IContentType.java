/*
 * Describes one kind of content, identified by a name and a title, and the operations run on it.
 * An implementation supplies a value factory and a content assistant, and says which MIME content
 * types it handles. It also parses an input stream into a value, rewrites text in a value for a
 * given content type code, and post-processes an already parsed named value using a metadata
 * content type.
 */
package com.elridor.core.content.api;

import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.ITextReplacement;
import com.elridor.core.model.base.api.ITextSearch;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.testapi.ITestExecutionContext;

import java.io.InputStream;

public interface IContentType extends IHasName, IHasTitle {

	public IContentValueFactory getValueFactory();
	public IContentAssistant getContentAssistant();

	public IValue parseContent(ITestExecutionContext testExecutionContext, InputStream content);
	public boolean supportsMimeContentType(String mimeContentType);
	public IValue doTextReplace(ITestExecutionContext testExecutionContext, IValue input, String contentTypeCode, ITextSearch textSearch, ITextReplacement textReplacement);
	public IValue postProcessParsedContent(ITestExecutionContext testExecutionContext, String metadataContentType, INamedValue parsedContent);
}
