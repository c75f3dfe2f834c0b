/*
 * Builds two query-string style bindings from a SalesforcePage annotation and returns null for any
 * other annotation type. getModelBinding always starts with the sf:ui:target prefix and adds each
 * non-empty attribute in a fixed order. getScreenBinding chooses one scheme from the first
 * non-empty of page, lightningComponent, urlMatch and scontrol. Both depend on the private
 * appendValue helper, which looks at the builder's last character to choose between no separator
 * and '&'.
 */
package com.elridor.core.testapi.annotations;

import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.IAnnotationBindingAnalyzer;

import java.lang.annotation.Annotation;

/**
 * Provides a mechanism for the analyzer to discover this page. This is required when the HTML contains user generated 
 * content (for example where the same label occurs multiple times with different content).
 * 
 *
 */
public class SalesforcePageBindingAnalyzer implements IAnnotationBindingAnalyzer {

	/**
	 * Example: object=Account, action=new, page=Edit and namespacePrefix=ns give
	 * sf:ui:target?object=Account&action=new&page=ns__Edit. If every attribute is empty the result
	 * is just sf:ui:target?, never null. The frame attribute is written under the key
	 * frameLocator, and values are appended as written.
	 */
	@Override
	public String getModelBinding(Annotation fromAnnotation) {
		if (!(fromAnnotation instanceof SalesforcePage)) {
			return null;
		}
		SalesforcePage salesforcePageAnno = (SalesforcePage)fromAnnotation;
		StringBuilder url = new StringBuilder("sf:ui:target?");

		if (!StringSupport.isNullOrEmpty(salesforcePageAnno.object())) {
			appendValue(url, "object", salesforcePageAnno.object());
		}
		if (!StringSupport.isNullOrEmpty(salesforcePageAnno.action())) {
			appendValue(url, "action", salesforcePageAnno.action());
		}
		if (!StringSupport.isNullOrEmpty(salesforcePageAnno.recordType())) {
			appendValue(url, "recordType", salesforcePageAnno.recordType());
		}
		// The namespace is joined to the name with a double underscore, so page=Edit with
		// namespacePrefix=ns becomes page=ns__Edit; lightningComponent and scontrol follow the
		// same rule.
		if (!StringSupport.isNullOrEmpty(salesforcePageAnno.page())) {
			if (!StringSupport.isNullOrEmpty(salesforcePageAnno.namespacePrefix())) {
				appendValue(url, "page", salesforcePageAnno.namespacePrefix() + "__" + salesforcePageAnno.page());
			} else {
				appendValue(url, "page", salesforcePageAnno.page());
			}
		}
		if (!StringSupport.isNullOrEmpty(salesforcePageAnno.lightningComponent())) {
			if (!StringSupport.isNullOrEmpty(salesforcePageAnno.namespacePrefix())) {
				appendValue(url, "lightningComponent", salesforcePageAnno.namespacePrefix() + "__" + salesforcePageAnno.lightningComponent());
			} else {
				appendValue(url, "lightningComponent", salesforcePageAnno.lightningComponent());
			}
		}
		if (!StringSupport.isNullOrEmpty(salesforcePageAnno.frame())) {
			appendValue(url, "frameLocator", salesforcePageAnno.frame());
		}

		if (!StringSupport.isNullOrEmpty(salesforcePageAnno.scontrol())) {
			if (!StringSupport.isNullOrEmpty(salesforcePageAnno.namespacePrefix())) {
				appendValue(url, "scontrol", salesforcePageAnno.namespacePrefix() + "__" + salesforcePageAnno.scontrol());
			} else {
				appendValue(url, "scontrol", salesforcePageAnno.scontrol());
			}
		}
		
		return url.toString();
	}
	
	/**
	 * Unlike the model binding, the namespace goes in its own namespacePrefix parameter instead of
	 * a ns__ prefix. Example: page=Edit with namespacePrefix=ns gives
	 * sf:vfpage?page=Edit&namespacePrefix=ns.
	 */
	@Override
	public String getScreenBinding(Annotation fromAnnotation) {
		if (!(fromAnnotation instanceof SalesforcePage)) {
			return null;
		}
		
		SalesforcePage salesforcePageAnno = (SalesforcePage)fromAnnotation;
		StringBuilder url = new StringBuilder();

		// The else-if chain sets priority: a Visualforce page wins over a Lightning component,
		// which wins over urlMatch, which wins over scontrol, so at most one scheme is emitted.
		if (!StringSupport.isNullOrEmpty(salesforcePageAnno.page())) {
			url.append("sf:vfpage?");
			appendValue(url, "page", salesforcePageAnno.page());

			if (!StringSupport.isNullOrEmpty(salesforcePageAnno.namespacePrefix())) {
				appendValue(url, "namespacePrefix", salesforcePageAnno.namespacePrefix());
			} 
		} else if (!StringSupport.isNullOrEmpty(salesforcePageAnno.lightningComponent())) {
			url.append("sf:lightningComponent?");
			appendValue(url, "lightningComponent", salesforcePageAnno.lightningComponent());

			if (!StringSupport.isNullOrEmpty(salesforcePageAnno.namespacePrefix())) {
				appendValue(url, "namespacePrefix", salesforcePageAnno.namespacePrefix());
			} 
		} else if (salesforcePageAnno.urlMatch() != null && salesforcePageAnno.urlMatch().length > 0) {
			url.append("sf:sfpage?");
			appendValue(url, "urlMatch", CollectionSupport.toString(salesforcePageAnno.urlMatch(), ",", null));
		} else if (!StringSupport.isNullOrEmpty(salesforcePageAnno.scontrol())) {
			url.append("sf:scontrol?");
			appendValue(url, "scontrol", salesforcePageAnno.scontrol());

			if (!StringSupport.isNullOrEmpty(salesforcePageAnno.namespacePrefix())) {
				appendValue(url, "namespacePrefix", salesforcePageAnno.namespacePrefix());
			} 	
		}
		
		// When none of the four attributes is set, nothing is appended to the builder, and null is
		// returned in place of an empty string.
		return url.length() == 0 ? null : url.toString();
	}

	/**
	 * Null or empty values are skipped, so no bare key= appears. The builder must already be
	 * non-empty, because charAt(length - 1) on an empty builder throws. That is why every caller
	 * appends a prefix ending in '?' before it calls this method.
	 */
	private void appendValue(StringBuilder url, String valueName, String value) {
		if (StringSupport.isNullOrEmpty(value)) {
			return;
		}

		// A trailing '?' means this is the first parameter and needs no separator. Otherwise '&'
		// joins it to the previous parameter.
		if (url.charAt(url.length() - 1) != '?') {
			url.append('&');
		}
		
		url.append(valueName);
		url.append('=');
		url.append(value);
	}

}
