/*
 * Looks up localized text in one resource bundle named "MessageBundle", keyed by the canonical
 * name of a context class plus a qualifier. One getLocalized overload returns strings and falls
 * back to the first non-empty default. The other returns formatted content, taking an optional
 * MIME content type from before the first colon of the value. Both read the bundle through
 * getResourceBundle, which loads it once into a static field, so the locale of the first load is
 * kept for all later lookups.
 */
package com.elridor.core.support.java;

import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.MimeType;
import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.model.base.java.FormattedContentImpl;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

@SuppressWarnings("nls")
public class I18nSupport
{
	/**
	 * Cached bundle. Once it is set, getResourceBundle(locale) ignores its locale argument.
	 * Setting it to null makes the next call load the bundle again.
	 */
	public static ResourceBundle resourceBundle;
	private static final String MIMECONTENTTYPE_SEPARATOR = ":";

	public static String getLocalized(Object i18nContextObject, String i18nQualifier, String... defaults) {
		assert i18nContextObject != null;
		assert i18nQualifier != null;

		// A Class argument is used as it is, and any other object by its runtime class. For
		// example, qualifier "title" with an instance of com.x.Foo reads the key
		// "com.x.Foo.title".
		final Class<?> i18nContextClass = i18nContextObject instanceof Class<?> ? (Class<?>)i18nContextObject : i18nContextObject.getClass();
		String propertyName = new StringBuilder().append(i18nContextClass.getCanonicalName())
												 .append('.')
												 .append(i18nQualifier)
												 .toString();
		try {
			return getResourceBundle().getString(propertyName);
		} catch (MissingResourceException exception){
			// Only a missing key falls back. Empty defaults are skipped, so ("", "Hi") gives "Hi",
			// and null or all-empty defaults give null.
			if (defaults != null) {
				for (String deflt : defaults) {
					if (deflt != null && !deflt.isEmpty()) {
						return deflt;
					}
				}
				return null;
			}
			return null;
		}
	}

	public static IFormattedContent getLocalized(Object i18nContextObject, String i18nQualifier, IFormattedContent... defaults) {
		assert i18nQualifier != null;
		// A null context skips the bundle entirely and answers with the first of the defaults.
		if (i18nContextObject == null) {
			return CollectionSupport.first(defaults);
		}

		final Class<?> i18nContextClass = i18nContextObject instanceof Class<?> ? (Class<?>)i18nContextObject : i18nContextObject.getClass();
		try {

			String propertyName = new StringBuilder().append(i18nContextClass.getCanonicalName())
													 .append('.')
													 .append(i18nQualifier)
													 .toString();
			String resultString = getResourceBundle().getString(propertyName);
			if (resultString != null) {
				// Only the first colon splits the value: "text/html:a:b" gives type "text/html"
				// and content "a:b". A value with no colon is wrapped as it is, with no type.
				final int separatorPos = resultString.indexOf(MIMECONTENTTYPE_SEPARATOR);
				if (separatorPos < 0) {
					return new FormattedContentImpl(resultString);
				}

				final String mimeContentType = resultString.substring(0, separatorPos);
				final String content = resultString.substring(separatorPos + 1);
				final MimeType mimeType = MimeType.forContentType(mimeContentType);
				// An unknown type prefix throws rather than falling back to the defaults, because
				// only MissingResourceException is caught.
				if (mimeType == null) {
					throw new TestError(I18nSupport.class, "getLocalized", "MimeType.forContentType", "Unrecognised Mime Content Type while localizing message.  Message Bundle Property: {0}, Content Type: {1}, Value: {2}", propertyName, mimeContentType, resultString);
				}
				return new FormattedContentImpl(mimeType, content);
			}
		} catch (MissingResourceException exception){ /* Do nothing.  Just fall through. */ }

		if (defaults != null) {
			// Unlike the string overload, this returns the first non-null default even if its
			// content is empty.
			for (IFormattedContent deflt : defaults) {
				if (deflt != null) {
					return deflt;
				}
			}
			return null;
		}
		return null;
	}

	public static ResourceBundle getResourceBundle() {
		return getResourceBundle(Locale.getDefault());
	}

	public static ResourceBundle getResourceBundle(Locale locale) {
		if (resourceBundle != null) {
			return resourceBundle;
		}

		resourceBundle = ResourceBundle.getBundle("MessageBundle", locale);
		return resourceBundle;
	}

}
