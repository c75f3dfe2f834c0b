/*
 * Helpers that look inside Selenium objects, mostly by reflection, plus a few driver-level
 * queries. Elements built by Selenium's PageFactory are java.lang.reflect.Proxy instances whose
 * handler sits in the proxy field h. When that handler is a LocatingElementHandler, its field
 * locator holds the ElementLocator. Several methods follow this chain to reach data the locator
 * carries: value or attribute accessors, a Field, a search context or a readable locator
 * description. The public methods that walk the chain catch lookup failures and fall back to null
 * or a default. The rest run JavaScript or use the WebDriver API to test focus, in-view state and
 * shadow DOM membership, turn exceptions into messages and copy cookies.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.ui.api.IHasField;
import com.elridor.core.model.ui.api.IHasWebElement;
import com.elridor.core.model.ui.api.IHasWebElementAttributeAccessor;
import com.elridor.core.model.ui.api.IHasWebElementValueAccessor;
import com.elridor.core.support.java.FileSupport;
import com.elridor.core.support.java.MessageSupport;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpCookie;
import java.util.HashSet;
import java.util.Set;

import org.openqa.selenium.Cookie;
import org.openqa.selenium.ElementNotVisibleException;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchFrameException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.remote.RemoteWebElement;
import org.openqa.selenium.safari.SafariDriver;
import org.openqa.selenium.support.pagefactory.DefaultElementLocator;
import org.openqa.selenium.support.pagefactory.ElementLocator;
import org.openqa.selenium.support.pagefactory.internal.LocatingElementHandler;

/**
 * Functions to inspect selenium classes using Java reflection
 */
@SuppressWarnings("restriction")
public class SeleniumSupport {

	/**
	 * Relative (to the class path) path to the in-view JavaScript resource
	 */
	private static String INVIEW_SCRIPT_RESOURCE = "resources/javascript/InView.js";
	/**
	 * Cache for the in-view script text, filled by the first successful load in getInViewScript.
	 * It stays null after a failed load, so the next call tries again.
	 */
	private static String INVIEW_SCRIPT = null;

	/**
	 * Finds the value accessor attached to a PageFactory element, first on its locator and then on
	 * the element the locator finds. Returns null when none can be reached.
	 */
	public static IWebElementValueAccessor getWebElementValueAccessor(
			final IRuntimeConfiguration runtimeConfiguration, final WebElement webElement) {
		try {
			// Throws NoSuchFieldException, caught below, when the element is not a proxy with a
			// handler field h, so a plain element yields null.
			final Field hField =
					getDeclaredFieldAndMakeAccessible(webElement.getClass(), "h", null);
			final Object hValue = hField.get(webElement);
			if (!(hValue instanceof LocatingElementHandler)) {
				// Can't work, the hValue is not what's expected
			} else {
				final Field locatorField =
						getDeclaredFieldAndMakeAccessible(hValue.getClass(), "locator", null);
				final Object locatorValue = locatorField.get(hValue);
				// A locator holding a non-null value accessor wins. A locator whose accessor is
				// null falls through to the ElementLocator branch below.
				if (locatorValue instanceof IHasWebElementValueAccessor
						&& ((IHasWebElementValueAccessor) locatorValue)
								.getWebElementValueAccessor() != null) {
					final IHasWebElementValueAccessor hasWebElementValueAccessor =
							(IHasWebElementValueAccessor) locatorValue;
					if (hasWebElementValueAccessor.getWebElementValueAccessor() != null) {
						return hasWebElementValueAccessor.getWebElementValueAccessor();
					}
					return null;

				}
				if (locatorValue instanceof ElementLocator) {
					// findElement performs a real lookup on the page, and the found element may
					// itself offer an accessor. Lookup failures land in the catch and give null.
					final WebElement element = ((ElementLocator) locatorValue).findElement();
					if (element instanceof IHasWebElementValueAccessor) {
						final IHasWebElementValueAccessor hasWebElementValueAccessor =
								(IHasWebElementValueAccessor) element;
						if (hasWebElementValueAccessor.getWebElementValueAccessor() == null) {
							return null;
						}
						return hasWebElementValueAccessor.getWebElementValueAccessor();
					}
				}
			}
		} catch (final Exception e) {
			// Assume can't be done that way
		}
		return null;
	}

	public static IWebElementAttributeAccessor getWebElementAttributeAccessor(
			final IRuntimeConfiguration runtimeConfiguration, final WebElement webElement) {
		try {
			final Field hField =
					getDeclaredFieldAndMakeAccessible(webElement.getClass(), "h", null);
			final Object hValue = hField.get(webElement);
			if (!(hValue instanceof LocatingElementHandler)) {
				// Can't work, the hValue is not what's expected
			} else {
				final Field locatorField =
						getDeclaredFieldAndMakeAccessible(hValue.getClass(), "locator", null);
				final Object locatorValue = locatorField.get(hValue);
				// Unlike the value accessor, a locator implementing this interface ends the search
				// even when its accessor is null. The element lookup below is tried only for other
				// locators.
				if (locatorValue instanceof IHasWebElementAttributeAccessor) {
					final IHasWebElementAttributeAccessor hasWebElementAttributeAccessor =
							(IHasWebElementAttributeAccessor) locatorValue;
					if (hasWebElementAttributeAccessor.getWebElementAttributeAccessor() != null) {
						return hasWebElementAttributeAccessor.getWebElementAttributeAccessor();
					}
					return null;
				}
				if (locatorValue instanceof ElementLocator) {
					final WebElement element = ((ElementLocator) locatorValue).findElement();
					if (element instanceof IHasWebElementAttributeAccessor) {
						final IHasWebElementAttributeAccessor hasWebElementAttributeAccessor =
								(IHasWebElementAttributeAccessor) element;
						if (hasWebElementAttributeAccessor.getWebElementAttributeAccessor() == null) {
							return null;
						}
						return hasWebElementAttributeAccessor.getWebElementAttributeAccessor();
					}
				}
			}
		} catch (final Exception e) {
			// Assume can't be done that way
		}
		return null;
	}

	/**
	 * Builds a readable description of how an element is located. It tries the remote element's
	 * foundBy first, then the PageFactory locator, and otherwise the object's toString. It returns
	 * null only for null input.
	 */
	public static String getLocatorDescription(
			final IRuntimeConfiguration runtimeConfiguration, final Object webElement) {
		if (webElement == null) {
			return null;
		}
		Object webElement2 = webElement;
		try {
			// Wrappers are unwrapped first, so the underlying Selenium element is the one
			// described.
			if (webElement2 instanceof IHasWebElement) {
				webElement2 = ((IHasWebElement) webElement2).getWebElement();
			}

			// A RemoteWebElement records how it was found in its foundBy string, which serves as
			// the description.
			if (webElement2 instanceof RemoteWebElement) {
				final Field foundByField =
						getDeclaredFieldAndMakeAccessible(
								webElement2.getClass(), "foundBy", String.class);
				Object foundByValue = foundByField.get(webElement2);

				// The by locator's toString does not always represent the real locator, so strip
				// the leading "[...] ->" part
				if (foundByValue != null) {
					final String foundByString = (String) foundByValue;
					final int index = foundByString.indexOf("->");
					// Example: "[driver] -> id: login" becomes " id: login", keeping the space
					// after the arrow. A string without a leading bracket or without an arrow is
					// kept as is.
					if (foundByString.startsWith("[") && index > 0) {
						foundByValue = foundByString.substring(index + 2);
					}
				}

				return foundByValue == null ? webElement2.toString() : foundByValue.toString();
			}

			// Not a remote element, so the PageFactory proxy chain is tried. A missing h field
			// throws and ends in the toString fallback.
			final Field hField = getDeclaredFieldAndMakeAccessible(webElement2.getClass(), "h",
					null);
			hField.setAccessible(true);
			final Object hValue = hField.get(webElement2);
			if (hValue instanceof LocatingElementHandler) {
				final Field locatorField =
						getDeclaredFieldAndMakeAccessible(hValue.getClass(), "locator", null);
				final Object locatorValue = locatorField.get(hValue);
				if (locatorValue instanceof DefaultElementLocator) {
					final Field byField =
							getDeclaredFieldAndMakeAccessible(locatorValue.getClass(), "by", null);
					final Object byValue = byField.get(locatorValue);
					final String byString = byValue == null ? null : byValue.toString();

					final Field searchContextField =
							getDeclaredFieldAndMakeAccessible(
									locatorValue.getClass(), "searchContext", null);
					final Object searchContextValue = searchContextField.get(locatorValue);
					// When the locator searches inside another element, that element is described
					// recursively and used as a prefix. A parent described as "id: form" and a by
					// of "By.name: user" give "id: form->By.name: user".
					final String searchContextString =
							searchContextValue instanceof WebElement
									? getLocatorDescription(
											runtimeConfiguration, (WebElement) searchContextValue)
									: null;

					// Without a parent element the result is the by string alone. A null by is
					// appended as the text null.
					return new StringBuilder(searchContextString == null ? ""
							: new StringBuilder(searchContextString).append("->").toString())
							.append(byString).toString();
				} else {
					// Any other locator: use its own description
					return locatorValue == null ? webElement2.toString() : locatorValue.toString();
				}
			}
		} catch (final Exception e) {
			// nothing
		}

		// If we can't find anything useful, return the toString
		return webElement2.toString();
	}

	/**
	 * Returns the search context used by an already initialised WebElement field of the page
	 * object, so new elements can be located in the same context. Otherwise it returns the
	 * supplied default.
	 */
	public static SearchContext inferSearchContext(
			final SearchContext defaultSearchContext, final Object existingPageObject) {
		/*
		 * The only hope is to see if one of the existing fields has the same searchContext, we can
		 * then return that.
		 */
		final Class<?> existingClass = existingPageObject.getClass();
		// Only fields declared directly on the page object's class with the exact type WebElement
		// are examined, in the order reflection returns them. The first one whose locator holds a
		// SearchContext decides the result.
		for (final Field existingField : existingClass.getDeclaredFields()) {
			if (WebElement.class.equals(existingField.getType())) {
				Object existingValue = null;
				existingField.setAccessible(true);
				try {
					existingValue = existingField.get(existingPageObject);
				} catch (final Exception e) {
					// This one is not worth checking. Go to the next
					continue;
				}
				// A null field value makes getClass throw here, and the catch below turns that
				// into a skip to the next field.
				try {
					final Field hField =
							getDeclaredFieldAndMakeAccessible(existingValue.getClass(), "h", null);
					final Object hValue = hField.get(existingValue);
					if (!(hValue instanceof LocatingElementHandler)) {
						// Can't work, the hValue is not what's expected
						continue;
					} else {
						final Field locatorField =
								getDeclaredFieldAndMakeAccessible(
										hValue.getClass(), "locator", null);
						final Object locatorValue = locatorField.get(hValue);
						if (locatorValue == null) {
							continue;
						}
						final Field searchContextField =
								getDeclaredFieldAndMakeAccessible(
										locatorValue.getClass(), "searchContext", null);
						final Object searchContextValue = searchContextField.get(locatorValue);
						if (!(searchContextValue instanceof SearchContext)) {
							continue;
						} else {
							return (SearchContext) searchContextValue;
						}
					}
				} catch (final Exception e) {
					continue;
				}
			}
		}
		// No field yielded a search context, which includes a class with no WebElement fields.
		return defaultSearchContext;
	}

	/**
	 * Given a class and field name (and optionally type) return the associated field. Recurse
	 * through the inheritance hierarchy to find the field if not found at the top level
	 *
	 * @param inClass
	 * @param fieldName
	 * @param fieldType Optional
	 * @return field (accessible) with the name and type
	 * @throws NoSuchFieldException
	 */
	private static Field getDeclaredFieldAndMakeAccessible(
			Class<?> inClass, final String fieldName, final Class<?> fieldType)
			throws NoSuchFieldException {
		// Walks from the given class up through its superclasses. A field with the right name but
		// an unassignable type is also passed over in favour of an ancestor's field.
		for (; inClass != null; inClass = inClass.getSuperclass()) {
			try {
				final Field field = inClass.getDeclaredField(fieldName);
				field.setAccessible(true);
				// With fieldType String, a declared field of type Object is rejected. A null
				// fieldType accepts any type.
				if (fieldType == null || fieldType.isAssignableFrom(field.getType())) {
					return field;
				}
			} catch (final NoSuchFieldException e) {
				// It does not exist on this class. Move on to the superclass
			}
		}
		// Reached only when no class in the chain declares a matching field.
		throw new NoSuchFieldException(fieldName);
	}

	public static String getReasonForWebDriverException(
			final WebDriverException wdEx, final String itemType) {
		// Known subclasses map to readable sentences that name itemType. Any other exception falls
		// back to its own message.
		if (wdEx instanceof NoSuchElementException) {
			return new StringBuilder("The ").append(itemType)
					.append(" was not found on the screen").toString();
		} else if (wdEx instanceof ElementNotVisibleException) {
			return new StringBuilder("The ").append(itemType).append(" is not currently visible")
					.toString();
		} else if (wdEx instanceof NoSuchFrameException) {
			return "The expected frame was not found";
		} else if (wdEx instanceof NoSuchWindowException) {
			return "The expected window was not found";
		} else if (wdEx instanceof NoAlertPresentException) {
			return "The expected alert dod not happen";
		} else {
			// We haven't identified the specific reason, so just return the message
			return wdEx.getMessage();
		}
	}

	/**
	 * @param webDriver
	 * @param webElement
	 * @return <code>false</code> when there is no element, <code>null</code> when the script is
	 *         unavailable, otherwise the result of the in-view script
	 */
	public static Object getInView(
			final IRuntimeConfiguration runtimeConfiguration,
			final WebDriver webDriver,
			final WebElement webElement) {
		// A missing element or a NullWebElement counts as not in view, and no script is run.
		if (webElement == null || (webElement instanceof NullWebElement)) {
			return false;
		}

		final String inViewScript = getInViewScript(runtimeConfiguration);
		if (inViewScript == null) {
			// We couldn't find the script, error logged in above method
			return null;
		}

		// The element is passed as arguments[0]. The script's return value is cast to String, so
		// the script must return a string or nothing.
		final String result =
				(String)
						((JavascriptExecutor) webDriver)
								.executeScript(inViewScript, new Object[] {webElement});
		return result;
	}

	private static String getInViewScript(final IRuntimeConfiguration runtimeConfiguration) {
		// The script is read from the class path once and kept in INVIEW_SCRIPT. A missing
		// resource or a read error is logged to the test logger and gives null.
		if (INVIEW_SCRIPT == null) {
			// Read the resource
			final InputStream inputStream =
					SeleniumSupport.class.getClassLoader().getResourceAsStream(INVIEW_SCRIPT_RESOURCE);
			if (inputStream == null) {
				runtimeConfiguration.getTestLogger().severe(
						"The InView selenium script was not found on the class path.  Expected path: "
								+ INVIEW_SCRIPT_RESOURCE);
				return null;
			}

			try {
				INVIEW_SCRIPT = FileSupport.readStreamAsString(inputStream, null);
			} catch (final IOException e) {
				runtimeConfiguration
                        .getTestLogger()
                        .severe(
                                "Failed to read InView selenium script from the class path.  Expected path: "
                                        + INVIEW_SCRIPT_RESOURCE
                                        + ", cause: "
                                        + MessageSupport.getExceptionClassesAndMessages(e));
				return null;
			}
		}
		return INVIEW_SCRIPT;
	}

	/**
	 * Driver-agnostic approach to finding out if the current WebDriver state the supplied element
	 * as having focus
	 *
	 * @param webDriver driver to interrogate
	 * @param webElement element of interest
	 * @return true if the web element presently has focus
	 */
	public static boolean isFocused(
			final WebDriver webDriver, final WebElement webElement) {
		// For these two drivers the element is compared with document.activeElement in the page.
		// The script's boolean result is unboxed for the return value.
		if ((webDriver instanceof InternetExplorerDriver)
				|| (webDriver instanceof SafariDriver)) {
			// IE and Safari are checked through JavaScript
			final JavascriptExecutor jsExec = (JavascriptExecutor) webDriver;
			final Boolean isFocused = (Boolean) jsExec.executeScript(
					"return arguments[0] === document.activeElement", new Object[] {webElement});
			return isFocused;
		} else {
			// Other drivers report the focused element through switchTo().activeElement(), which
			// is compared using equals.
			return webElement.equals(webDriver.switchTo().activeElement());
		}
	}

    public static Field getField(final WebElement webElement) {
        try {
            final Field hField = getDeclaredFieldAndMakeAccessible(webElement.getClass(), "h", null);
            final Object hValue = hField.get(webElement);
            if (!(hValue instanceof LocatingElementHandler)) {
                // Can't work, the hValue is not what's expected
            } else {
                final Field locatorField =
                        getDeclaredFieldAndMakeAccessible(hValue.getClass(), "locator", null);
                final Object locatorValue = locatorField.get(hValue);
                // Only a locator implementing IHasField supplies the Field. Any other locator, a
                // non-proxy element or a reflection error gives null.
                if (locatorValue instanceof IHasField) {
                    final IHasField hasField = (IHasField) locatorValue;
                    return hasField.getField();
                }
            }
        } catch (final Exception e) {
            // Assume can't be done that way
        }
        return null;
    }

    /**
     * Converts the driver's current cookies into java.net.HttpCookie objects in a new set.
     */
    public static Set<HttpCookie> getHttpCookies(final WebDriver driver) {
		final Set<Cookie> cookies = driver.manage().getCookies();
		final Set<HttpCookie> httpCookies = new HashSet<>();
		for (final Cookie cookie : cookies) {
			// Only name, value, domain and path are copied. The expiry, secure and HTTP-only
			// settings of the Selenium cookie are not carried over.
			final HttpCookie httpCookie = new HttpCookie(cookie.getName(), cookie.getValue());
			httpCookie.setDomain(cookie.getDomain());
			httpCookie.setPath(cookie.getPath());
			httpCookies.add(httpCookie);
		}

		return httpCookies;
	}

	public static  boolean isShadowRootChild(WebDriver driver, WebElement webElement) {
		final JavascriptExecutor jsExec = (JavascriptExecutor) driver;
		// getRootNode returns the ShadowRoot for a node inside a shadow tree, and a ShadowRoot is
		// a document fragment with nodeType 11. In the main document the root is the Document,
		// with nodeType 9, so the result is false.
		Boolean isShadowRootChild = (Boolean) jsExec.executeScript(
				"return arguments[0].getRootNode() && arguments[0].getRootNode().nodeType === 11;",
				new Object[] {webElement});
		return isShadowRootChild;
	}
}
