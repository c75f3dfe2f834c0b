/*
 * Turns a SalesforcePage annotation into two binding strings written in query-string form. The
 * model binding lists every non-empty target attribute, while the screen binding names just one
 * kind of screen. Both public methods return null for any other annotation and build their text in
 * a StringBuilder through appendValue, which adds each key=value pair with the right separator.
 * The model binding folds the namespace prefix into each name as prefix__name, whereas the screen
 * binding passes it as its own namespacePrefix parameter. The class holds no state, so the two
 * methods can be called in any order.
 */
package com.elridor.core.testapi.annotations;

import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.IAnnotationBindingAnalyzer;

import java.lang.annotation.Annotation;

import org.apache.commons.lang3.StringUtils;

/**
 * A binding provider for SF - builds the model and screen binding descriptors of a {@link SalesforcePage} annotation
 *
 */
public class SalesforcePageBindingAnalyzer implements IAnnotationBindingAnalyzer
{

	@Override
	public String getModelBinding(Annotation fromAnnotation)
	{
		// Any other annotation type, and also null, gets null back rather than an exception.
		if (!(fromAnnotation instanceof SalesforcePage))
		{
			return null;
		}

		SalesforcePage salesforcePageAnno = (SalesforcePage) fromAnnotation;
		// The scheme and '?' are written first, so appendValue always sees a non-empty builder and
		// the first pair gets no '&'; with no attributes set, the result is just "sf:ui:target?".
		StringBuilder url = new StringBuilder("sf:ui:target?");
		if (!StringUtils.isEmpty(salesforcePageAnno.object()))
		{
			// Example: object "Account" and action "edit" give
			// "sf:ui:target?object=Account&action=edit".
			appendValue(url, "object", salesforcePageAnno.object());
		}
		if (!StringUtils.isEmpty(salesforcePageAnno.action()))
		{
			appendValue(url, "action", salesforcePageAnno.action());
		}
		if (!StringUtils.isEmpty(salesforcePageAnno.recordType()))
		{
			appendValue(url, "recordType", salesforcePageAnno.recordType());
		}
		if (!StringUtils.isEmpty(salesforcePageAnno.page()))
		{
			if (!StringUtils.isEmpty(salesforcePageAnno.namespacePrefix()))
			{
				// With prefix "abc" and page "exam", this appends page=abc__exam.
				appendValue(url, "page", salesforcePageAnno.namespacePrefix() + "__" + salesforcePageAnno.page());
			}
			else
			{
				appendValue(url, "page", salesforcePageAnno.page());
			}
		}
		if (!StringUtils.isEmpty(salesforcePageAnno.lightningComponent()) || !StringUtils.isEmpty(salesforcePageAnno.auraComponent()))
		{
			// The guard above ensures at least one of the two is non-empty; the deprecated
			// lightningComponent is passed first and auraComponent second.
			String auraComponent = StringSupport.firstNotNullOrEmpty(new String[] { salesforcePageAnno.lightningComponent(), salesforcePageAnno.auraComponent() });

			if (!StringUtils.isEmpty(salesforcePageAnno.namespacePrefix()))
			{
				appendValue(url, "auraComponent", salesforcePageAnno.namespacePrefix() + "__" + auraComponent);
			}
			else
			{
				appendValue(url, "auraComponent", auraComponent);
			}
		}
		if (!StringUtils.isEmpty(salesforcePageAnno.lightningWebComponent()))
		{
			if (!StringUtils.isEmpty(salesforcePageAnno.namespacePrefix()))
			{
				appendValue(url, "lightningWebComponent", salesforcePageAnno.namespacePrefix() + "__" + salesforcePageAnno.lightningWebComponent());
			}
			else
			{
				appendValue(url, "lightningWebComponent", salesforcePageAnno.lightningWebComponent());
			}
		}
		if (!StringUtils.isEmpty(salesforcePageAnno.frame()))
		{
			// The frame value is written under the key frameLocator, not frame.
			appendValue(url, "frameLocator", salesforcePageAnno.frame());
		}
		if (!StringUtils.isEmpty(salesforcePageAnno.scontrol()))
		{
			if (!StringUtils.isEmpty(salesforcePageAnno.namespacePrefix()))
			{
				appendValue(url, "scontrol", salesforcePageAnno.namespacePrefix() + "__" + salesforcePageAnno.scontrol());
			}
			else
			{
				appendValue(url, "scontrol", salesforcePageAnno.scontrol());
			}
		}
		// Unlike getScreenBinding, this never returns null for a SalesforcePage, even when no
		// attribute is set.
		return url.toString();
	}

	@Override
	public String getScreenBinding(Annotation fromAnnotation)
	{
		if (!(fromAnnotation instanceof SalesforcePage))
		{
			return null;
		}

		SalesforcePage salesforcePageAnno = (SalesforcePage) fromAnnotation;
		// Left empty so the chosen branch writes its own scheme; if no branch applies, it stays
		// empty.
		StringBuilder url = new StringBuilder();
		// Only one kind is written: page is checked first, then an Aura or lightning component,
		// then lightningWebComponent, urlMatch and scontrol, in that order.
		if (!StringUtils.isEmpty(salesforcePageAnno.page()))
		{
			url.append("sf:vfpage?");
			appendValue(url, "page", salesforcePageAnno.page());
			if (!StringUtils.isEmpty(salesforcePageAnno.namespacePrefix()))
			{
				appendValue(url, "namespacePrefix", salesforcePageAnno.namespacePrefix());
			}
		}
		else if (StringUtils.isEmpty(salesforcePageAnno.auraComponent()) && StringUtils.isEmpty(salesforcePageAnno.lightningComponent()))
		{
			if (!StringUtils.isEmpty(salesforcePageAnno.lightningWebComponent()))
			{
				url.append("sf:lightningWebComponent?");
				appendValue(url, "lightningWebComponent", salesforcePageAnno.lightningWebComponent());
				if (!StringUtils.isEmpty(salesforcePageAnno.namespacePrefix()))
				{
					appendValue(url, "namespacePrefix", salesforcePageAnno.namespacePrefix());
				}
			}
			else if (salesforcePageAnno.urlMatch() != null && salesforcePageAnno.urlMatch().length > 0)
			{
				url.append("sf:sfpage?");
				// All urlMatch entries go into a single urlMatch value, joined with the ','
				// separator passed here.
				appendValue(url, "urlMatch", CollectionSupport.toString(salesforcePageAnno.urlMatch(), ",", null));
			}
			else if (!StringUtils.isEmpty(salesforcePageAnno.scontrol()))
			{
				url.append("sf:scontrol?");
				appendValue(url, "scontrol", salesforcePageAnno.scontrol());
				if (!StringUtils.isEmpty(salesforcePageAnno.namespacePrefix()))
				{
					appendValue(url, "namespacePrefix", salesforcePageAnno.namespacePrefix());
				}
			}
		}
		else
		{
			String auraComponent = StringSupport.firstNotNullOrEmpty(new String[] { salesforcePageAnno.lightningComponent(), salesforcePageAnno.auraComponent() });
			url.append("sf:auraComponent?");
			appendValue(url, "auraComponent", auraComponent);
			if (!StringUtils.isEmpty(salesforcePageAnno.namespacePrefix()))
			{
				appendValue(url, "namespacePrefix", salesforcePageAnno.namespacePrefix());
			}
		}

		// An empty builder means no page, component, urlMatch or scontrol was set, so null is
		// returned instead of an empty string.
		return url.length() == 0 ? null : url.toString();
	}

	private void appendValue(StringBuilder url, String valueName, String value)
	{
		// Empty values are skipped entirely, so no key is written without a value.
		if (StringUtils.isEmpty(value))
		{
			return;
		}

		// This needs a non-empty builder, since charAt on length 0 would throw, which is why every
		// caller writes the scheme first; a trailing '?' means no pair yet, so '&' only goes
		// between pairs.
		if (url.charAt(url.length() - 1) != '?')
		{
			url.append('&');
		}
		url.append(valueName);
		url.append('=');
		url.append(value);
	}

}
