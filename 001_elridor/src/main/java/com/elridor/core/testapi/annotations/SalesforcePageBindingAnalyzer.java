/*
 * Turns a SalesforcePage annotation into two query-style strings: a model binding under the
 * sf:ui:target prefix and a screen binding under sf:vfpage. Each method returns null for any other
 * annotation, skips empty attributes, and appends through appendValue, which writes '&' between
 * pairs by checking whether the builder still ends in '?'.
 */
package com.elridor.core.testapi.annotations;

import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.IAnnotationBindingAnalyzer;

import java.lang.annotation.Annotation;

public class SalesforcePageBindingAnalyzer implements IAnnotationBindingAnalyzer {
    @Override
    public String getModelBinding(final Annotation fromAnnotation) {
        if (!(fromAnnotation instanceof SalesforcePage)) {
            return null;
        }
        final SalesforcePage salesforcePageAnno = (SalesforcePage) fromAnnotation;

        final StringBuilder url = new StringBuilder("sf:ui:target?");
        if (!StringSupport.isNullOrEmpty(salesforcePageAnno.object())) {
            appendValue(url, "object", salesforcePageAnno.object());
        }
        if (!StringSupport.isNullOrEmpty(salesforcePageAnno.action())) {
            appendValue(url, "action", salesforcePageAnno.action());
        }
        if (!StringSupport.isNullOrEmpty(salesforcePageAnno.recordType())) {
            appendValue(url, "recordType", salesforcePageAnno.recordType());
        }
        if (!StringSupport.isNullOrEmpty(salesforcePageAnno.page())) {
            // The prefix is joined to the page with a double underscore only when page is set; a
            // prefix alone adds nothing to the model binding.
            if (!StringSupport.isNullOrEmpty(salesforcePageAnno.namespacePrefix())) {
                appendValue(url, "page", salesforcePageAnno.namespacePrefix() + "__" + salesforcePageAnno.page());
            } else {
                appendValue(url, "page", salesforcePageAnno.page());
            }
        }
        if (!StringSupport.isNullOrEmpty(salesforcePageAnno.frame())) {
            appendValue(url, "frameLocator", salesforcePageAnno.frame());
        }

        return url.toString();
    }

    @Override
    public String getScreenBinding(final Annotation fromAnnotation) {
        if (!(fromAnnotation instanceof SalesforcePage)) {
            return null;
        }
        final SalesforcePage salesforcePageAnno = (SalesforcePage) fromAnnotation;

        final StringBuilder url = new StringBuilder("sf:vfpage?");
        if (!StringSupport.isNullOrEmpty(salesforcePageAnno.page())) {
            appendValue(url, "page", salesforcePageAnno.page());
        }
        if (!StringSupport.isNullOrEmpty(salesforcePageAnno.namespacePrefix())) {
            appendValue(url, "namespacePrefix", salesforcePageAnno.namespacePrefix());
        }

        return url.toString();
    }

    private void appendValue(final StringBuilder url, final String valueName, final String value) {
        // Both callers already skip empty values, so this guard only matters for new call sites.
        if (StringSupport.isNullOrEmpty(value)) {
            return;
        }
        // The first pair follows '?' directly and each later pair is preceded by '&'. This works
        // because both callers seed the builder with a prefix ending in '?'.
        if (url.charAt(url.length() - 1) != '?') {
            url.append('&');
        }
        url.append(valueName);
        url.append('=');
        url.append(value);
    }
}
