/*
 * Documentation accessors. Summary and remarks are formatted content with a MIME type, and the
 * documentation URL is a plain string.
 */
package com.elridor.core.model.base.api;

public interface IDocumented {
	public IFormattedContent getSummary();

	public void setSummary(IFormattedContent summary);

	public IFormattedContent getRemarks();

	public void setRemarks(IFormattedContent remarks);

	public String getDocumentationUrlString();

	public void setDocumentationUrlString(String documentationUrlString);
}
