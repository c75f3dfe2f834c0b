/*
 * Turns a SalesforcePage annotation into two query-style binding strings, and returns null for any
 * other annotation type. The model binding always starts with "sf:ui:target?" and appends each
 * non-empty attribute as name=value. The screen binding picks one scheme by checking page, then
 * aura or lightning component, then lightning web component, then urlMatch, then scontrol, and
 * only the first match is written. Both methods build their string through appendValue, which
 * decides on a separator by checking whether the builder still ends in '?', so the scheme prefix
 * must be written before any value. The namespace prefix is joined to the name with "__" in the
 * model binding but sent as its own namespacePrefix parameter in the screen binding.
 */
package com.elridor.core.testapi.annotations;

import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.IAnnotationBindingAnalyzer;

import java.lang.annotation.Annotation;

import org.apache.commons.lang3.StringUtils;

/**
 * The Class SalesforcePageBindingAnalyzer derives salesforce ui page bindings from the {@link SalesforcePage} annotation
 */
public class SalesforcePageBindingAnalyzer implements IAnnotationBindingAnalyzer {

	/**
	 * Builds the target string by appending each non-empty attribute in a fixed order. For
	 * example, object="Account" and action="View" give "sf:ui:target?object=Account&action=View".
	 * When every attribute is empty, the result is the bare "sf:ui:target?" rather than null.
	 */
	@Override
	public String getModelBinding(Annotation fromAnnotation) {
		if (!(fromAnnotation instanceof SalesforcePage)) {
			return null;
		}
		SalesforcePage salesforcePageAnno = (SalesforcePage) fromAnnotation;
		StringBuilder url = new StringBuilder("sf:ui:target?");
		if (!StringUtils.isEmpty(salesforcePageAnno.object())) {
			appendValue(url, "object", salesforcePageAnno.object());
		}
		if (!StringUtils.isEmpty(salesforcePageAnno.action())) {
			appendValue(url, "action", salesforcePageAnno.action());
		}
		if (!StringUtils.isEmpty(salesforcePageAnno.recordType())) {
			appendValue(url, "recordType", salesforcePageAnno.recordType());
		}
		if (!StringUtils.isEmpty(salesforcePageAnno.page())) {
			// With namespacePrefix "ns" and page "Edit", this writes page=ns__Edit.
			if (!StringUtils.isEmpty(salesforcePageAnno.namespacePrefix())) {
				appendValue(url, "page", salesforcePageAnno.namespacePrefix() + "__" + salesforcePageAnno.page());
			} else {
				appendValue(url, "page", salesforcePageAnno.page());
			}
		}
		if (!StringUtils.isEmpty(salesforcePageAnno.lightningComponent())
				|| !StringUtils.isEmpty(salesforcePageAnno.auraComponent())) {
			// Both attributes go under the single auraComponent key, and lightningComponent is
			// passed ahead of auraComponent. The guard above ensures that at least one of them is
			// non-empty.
			String auraComponent = StringSupport.firstNotNullOrEmpty(salesforcePageAnno.lightningComponent(),
					salesforcePageAnno.auraComponent());
			if (!StringUtils.isEmpty(salesforcePageAnno.namespacePrefix())) {
				appendValue(url, "auraComponent", salesforcePageAnno.namespacePrefix() + "__" + auraComponent);
			} else {
				appendValue(url, "auraComponent", auraComponent);
			}
		}
		if (!StringUtils.isEmpty(salesforcePageAnno.lightningWebComponent())) {
			if (!StringUtils.isEmpty(salesforcePageAnno.namespacePrefix())) {
				appendValue(url, "lightningWebComponent",
						salesforcePageAnno.namespacePrefix() + "__" + salesforcePageAnno.lightningWebComponent());
			} else {
				appendValue(url, "lightningWebComponent", salesforcePageAnno.lightningWebComponent());
			}
		}
		if (!StringUtils.isEmpty(salesforcePageAnno.frame())) {
			// The frame value is written under the key frameLocator and never gets the namespace
			// prefix.
			appendValue(url, "frameLocator", salesforcePageAnno.frame());
		}
		if (!StringUtils.isEmpty(salesforcePageAnno.scontrol())) {
			if (!StringUtils.isEmpty(salesforcePageAnno.namespacePrefix())) {
				appendValue(url, "scontrol", salesforcePageAnno.namespacePrefix() + "__" + salesforcePageAnno.scontrol());
			} else {
				appendValue(url, "scontrol", salesforcePageAnno.scontrol());
			}
		}
		return url.toString();
	}

	/**
	 * Only the first branch whose attribute is set contributes, so a page value hides any
	 * component, urlMatch or scontrol value. For example, page="Edit" with namespacePrefix="ns"
	 * gives "sf:vfpage?page=Edit&namespacePrefix=ns".
	 */
	@Override
	public String getScreenBinding(Annotation fromAnnotation) {
		if (!(fromAnnotation instanceof SalesforcePage)) {
			return null;
		}
		SalesforcePage salesforcePageAnno = (SalesforcePage) fromAnnotation;

		StringBuilder url = new StringBuilder();

		if (!StringUtils.isEmpty(salesforcePageAnno.page())) {
			url.append("sf:vfpage?");
			appendValue(url, "page", salesforcePageAnno.page());
			if (!StringUtils.isEmpty(salesforcePageAnno.namespacePrefix())) {
				appendValue(url, "namespacePrefix", salesforcePageAnno.namespacePrefix());
			}
		} else if (!StringUtils.isEmpty(salesforcePageAnno.auraComponent())
				|| !StringUtils.isEmpty(salesforcePageAnno.lightningComponent())) {
			String auraComponent = StringSupport.firstNotNullOrEmpty(salesforcePageAnno.lightningComponent(),
					salesforcePageAnno.auraComponent());
			url.append("sf:auraComponent?");

			appendValue(url, "auraComponent", auraComponent);
			if (!StringUtils.isEmpty(salesforcePageAnno.namespacePrefix())) {
				appendValue(url, "namespacePrefix", salesforcePageAnno.namespacePrefix());
			}
		} else if (!StringUtils.isEmpty(salesforcePageAnno.lightningWebComponent())) {
			url.append("sf:lightningWebComponent?");
			appendValue(url, "lightningWebComponent", salesforcePageAnno.lightningWebComponent());
			if (!StringUtils.isEmpty(salesforcePageAnno.namespacePrefix())) {
				appendValue(url, "namespacePrefix", salesforcePageAnno.namespacePrefix());
			}
		} else if (salesforcePageAnno.urlMatch() != null && salesforcePageAnno.urlMatch().length > 0) {
			url.append("sf:sfpage?");
			// The patterns are joined with the "," separator passed to CollectionSupport.toString,
			// so {"a","b"} gives "sf:sfpage?urlMatch=a,b".
			appendValue(url, "urlMatch", CollectionSupport.toString(salesforcePageAnno.urlMatch(), ",", null));
		} else if (!StringUtils.isEmpty(salesforcePageAnno.scontrol())) {
			url.append("sf:scontrol?");
			appendValue(url, "scontrol", salesforcePageAnno.scontrol());
			if (!StringUtils.isEmpty(salesforcePageAnno.namespacePrefix())) {
				appendValue(url, "namespacePrefix", salesforcePageAnno.namespacePrefix());
			}
		}

		// An empty builder means no branch matched, and the caller then gets null instead of an
		// empty string.
		return url.length() == 0 ? null : url.toString();
	}

	/**
	 * Empty values are skipped so that no bare key is written. The builder must already hold a
	 * prefix, because charAt(length - 1) on an empty builder would throw.
	 */
	private void appendValue(StringBuilder url, String valueName, String value) {
		if (StringUtils.isEmpty(value)) {
			return;
		}
		// Only the first value sits right after the '?'; every later value gets an '&' in front.
		if (url.charAt(url.length() - 1) != '?') {
			url.append('&');
		}
		url.append(valueName);
		url.append('=');
		url.append(value);
	}

}
