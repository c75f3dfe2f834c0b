/*
 * Reaches into Selenium PageFactory proxies by reflection, following the proxy's "h" handler to
 * its "locator" and from there to a value accessor, an attribute accessor, the recorded Field, a
 * readable locator description or the search context. Each of those lookups swallows reflection
 * and lookup failures and answers with null, the default context or the element's toString. The
 * remaining helpers turn WebDriverException subtypes into short sentences, test focus, copy
 * browser cookies into java.net.HttpCookie objects, and run an in-view script that is read once
 * from the class path and kept in a static field.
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

public class SeleniumSupport {
	private static String INVIEW_SCRIPT_RESOURCE = "resources/javascript/InView.js";
	/**
	 * Stays null until getInViewScript reads the resource successfully; a failed read leaves it
	 * null, so the next call tries again.
	 */
	private static String INVIEW_SCRIPT;

	/**
	 * Resolves the accessor through proxy handler and locator; a non-proxy element makes the "h"
	 * lookup throw NoSuchFieldException, which the catch turns into null.
	 */
	public static IWebElementValueAccessor getWebElementValueAccessor(IRuntimeConfiguration runtimeConfiguration,
		org.openqa.selenium.WebElement webElement) {
		try {
			// PageFactory proxies keep their invocation handler in the field "h"
			Field handlerField = getDeclaredFieldAndMakeAccessible(webElement.getClass(), "h", null);
			Object handlerValue = handlerField.get(webElement);
			if (!(handlerValue instanceof LocatingElementHandler)) {
				return null;
			}
			Field locatorField = getDeclaredFieldAndMakeAccessible(handlerValue.getClass(), "locator", null);
			Object locatorValue = locatorField.get(handlerValue);
			// A locator carrying a non-null accessor wins; a locator that implements the interface
			// but returns null falls through to the ElementLocator branch below.
			if ((locatorValue instanceof IHasWebElementValueAccessor)
					&& (((IHasWebElementValueAccessor) locatorValue).getWebElementValueAccessor() != null)) {
				IHasWebElementValueAccessor hasWebElementValueAccessor = (IHasWebElementValueAccessor)locatorValue;
				if (hasWebElementValueAccessor.getWebElementValueAccessor() != null) {
					return hasWebElementValueAccessor.getWebElementValueAccessor();
				}
				return null;
			}
			if (!(locatorValue instanceof ElementLocator)) {
				return null;
			}
			// findElement looks the element up in the page, so this branch talks to the browser; a
			// missing element throws and the method returns null.
			org.openqa.selenium.WebElement element = ((ElementLocator) locatorValue).findElement();
			if (!(element instanceof IHasWebElementValueAccessor)) {
				return null;
			}
			IHasWebElementValueAccessor hasWebElementValueAccessor = (IHasWebElementValueAccessor)element;
			if (hasWebElementValueAccessor.getWebElementValueAccessor() == null) {
				return null;
			}
			return hasWebElementValueAccessor.getWebElementValueAccessor();
		} catch (Exception e) {
		}
		return null;
	}

	public static IWebElementAttributeAccessor getWebElementAttributeAccessor(IRuntimeConfiguration runtimeConfiguration,
		org.openqa.selenium.WebElement webElement) {
		try {
			Field handlerField = getDeclaredFieldAndMakeAccessible(webElement.getClass(), "h", null);
			Object handlerValue = handlerField.get(webElement);
			if (!(handlerValue instanceof LocatingElementHandler)) {
				return null;
			}
			Field locatorField = getDeclaredFieldAndMakeAccessible(handlerValue.getClass(), "locator", null);
			Object locatorValue = locatorField.get(handlerValue);
			// Unlike the value accessor lookup, a locator that implements the interface but holds
			// no accessor ends the search here with null and the element is never located.
			if ((locatorValue instanceof IHasWebElementAttributeAccessor)) {
				IHasWebElementAttributeAccessor hasWebElementAttributeAccessor = (IHasWebElementAttributeAccessor)locatorValue;
				if (hasWebElementAttributeAccessor.getWebElementAttributeAccessor() != null) {
					return hasWebElementAttributeAccessor.getWebElementAttributeAccessor();
				}
				return null;
			}
			if (!(locatorValue instanceof ElementLocator)) {
				return null;
			}
			org.openqa.selenium.WebElement element = ((ElementLocator) locatorValue).findElement();
			if (!(element instanceof IHasWebElementAttributeAccessor)) {
				return null;
			}
			IHasWebElementAttributeAccessor hasWebElementAttributeAccessor = (IHasWebElementAttributeAccessor)element;
			if (hasWebElementAttributeAccessor.getWebElementAttributeAccessor() == null) {
				return null;
			}
			return hasWebElementAttributeAccessor.getWebElementAttributeAccessor();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Builds a description by one of three routes: a RemoteWebElement's foundBy text, a
	 * DefaultElementLocator's parent chain and By, or plain toString for anything else or when
	 * reflection fails.
	 */
	public static String getLocatorDescription(IRuntimeConfiguration runtimeConfiguration, Object webElement) {
		if (webElement == null) {
			return null;
		}
		try {
			if (webElement instanceof IHasWebElement) {
				webElement = ((IHasWebElement)webElement).getWebElement();
			}
			if ((webElement instanceof RemoteWebElement)) {
				Field foundByField = getDeclaredFieldAndMakeAccessible(webElement.getClass(), "foundBy", String.class);
				String foundByValue = (String)foundByField.get(webElement);
				if (foundByValue != null) {
					// Drop the leading "[driver] ->" part of the description
					int arrowIndex = foundByValue.indexOf("->");
					if ((foundByValue.startsWith("[")) && (arrowIndex > 0)) {
						foundByValue = foundByValue.substring(arrowIndex + 2);
					}
				}
				return foundByValue == null ? webElement.toString() : foundByValue.toString();
			}
			Field handlerField = getDeclaredFieldAndMakeAccessible(webElement.getClass(), "h", null);
			handlerField.setAccessible(true);
			Object handlerValue = handlerField.get(webElement);
			if ((handlerValue instanceof LocatingElementHandler)) {
				Field locatorField = getDeclaredFieldAndMakeAccessible(handlerValue.getClass(), "locator", null);
				Object locatorValue = locatorField.get(handlerValue);
				if ((locatorValue instanceof DefaultElementLocator)) {
					Field byField = getDeclaredFieldAndMakeAccessible(locatorValue.getClass(), "by", null);
					Object byValue = byField.get(locatorValue);
					String byString;
					if (byValue == null) {
						byString = null;
					} else {
						byString = byValue.toString();
					}
					Field searchContextField = getDeclaredFieldAndMakeAccessible(locatorValue.getClass(), "searchContext",
						null);
					Object searchContextValue = searchContextField.get(locatorValue);
					String searchContextString = null;
					if ((searchContextValue instanceof org.openqa.selenium.WebElement)) {
						// The parent is described by this same method, so nested containers chain,
						// e.g. a form found by "By.id: f" holding a field found by "By.name: q"
						// gives "By.id: f->By.name: q".
						searchContextString = getLocatorDescription(runtimeConfiguration,
							(org.openqa.selenium.WebElement)searchContextValue);
					}
					return (searchContextString == null ? "" : new StringBuilder(searchContextString).append("->"))
						+ byString;
				}
				// Locators other than DefaultElementLocator are described by their own toString.
				return locatorValue == null ? webElement.toString() : locatorValue.toString();
			}
		} catch (Exception e) {
		}
		return webElement.toString();
	}

	/**
	 * Scans only fields declared directly on the page object's class whose declared type is
	 * exactly WebElement, and returns the search context of the first proxy, in reflection order,
	 * whose locator has one; existingPageObject must not be null.
	 */
	public static SearchContext inferSearchContext(SearchContext defaultSearchContext, Object existingPageObject) {
		Class<?> existingClass = existingPageObject.getClass();
		Field[] declaredFields = existingClass.getDeclaredFields();
		int length = declaredFields.length;
		for (int i = 0; i < length; i++) {
			Field existingField = declaredFields[i];
			if (org.openqa.selenium.WebElement.class.equals(existingField.getType())) {
				Object existingValue = null;
				existingField.setAccessible(true);
				// The try is per field, so an unset field (the null value fails at getClass) or a
				// non-proxy value is skipped and the scan goes on.
				try {
					existingValue = existingField.get(existingPageObject);
					Field handlerField = getDeclaredFieldAndMakeAccessible(existingValue.getClass(), "h", null);
					Object handlerValue = handlerField.get(existingValue);
					if ((handlerValue instanceof LocatingElementHandler)) {
						Field locatorField = getDeclaredFieldAndMakeAccessible(handlerValue.getClass(), "locator", null);
						Object locatorValue = locatorField.get(handlerValue);
						if (locatorValue != null) {
							Field searchContextField = getDeclaredFieldAndMakeAccessible(locatorValue.getClass(),
								"searchContext", null);
							Object searchContextValue = searchContextField.get(locatorValue);
							if ((searchContextValue instanceof SearchContext)) {
								return (SearchContext)searchContextValue;
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}
		return defaultSearchContext;
	}

	// Looks the field up in the class and its superclasses
	private static Field getDeclaredFieldAndMakeAccessible(Class<?> inClass, String fieldName, Class<?> fieldType)
		throws NoSuchFieldException {
		while (inClass != null) {
			try {
				Field field = inClass.getDeclaredField(fieldName);
				field.setAccessible(true);
				// A same-named field of the wrong type is passed over so a matching field in a
				// superclass can still be found; setAccessible has already run so callers can read
				// private fields.
				if ((fieldType == null) || (fieldType.isAssignableFrom(field.getType()))) {
					return field;
				}
			} catch (NoSuchFieldException e) {
			}
			inClass = inClass.getSuperclass();
		}
		throw new NoSuchFieldException(fieldName);
	}

	/**
	 * Maps known subtypes to a sentence built around itemType, e.g. a NoSuchElementException with
	 * "button" gives "The button was not found on the screen"; other types fall back to the
	 * exception's own message.
	 */
	public static String getReasonForWebDriverException(WebDriverException wdEx, String itemType) {
		if ((wdEx instanceof NoSuchElementException)) {
			return new StringBuilder().append("The ").append(itemType).append(" was not found on the screen").toString();
		}
		if ((wdEx instanceof ElementNotVisibleException)) {
			return new StringBuilder().append("The ").append(itemType).append(" is not currently visible").toString();
		}
		if ((wdEx instanceof NoSuchFrameException)) {
			return "The expected frame was not found";
		}
		if ((wdEx instanceof NoSuchWindowException)) {
			return "The expected window was not found";
		}
		if ((wdEx instanceof NoAlertPresentException)) {
			return "The expected alert dod not happen";
		}
		return wdEx.getMessage();
	}

	/**
	 * Returns Boolean false for a missing or NullWebElement, null when the script cannot be
	 * loaded, and otherwise the script's result cast to String; the driver must implement
	 * JavascriptExecutor.
	 */
	public static Object getInView(IRuntimeConfiguration runtimeConfiguration, WebDriver webDriver,
		WebElement webElement) {
		if ((webElement == null) || ((webElement instanceof NullWebElement))) {
			return false;
		}
		String inViewScript = getInViewScript(runtimeConfiguration);
		if (inViewScript == null) {
			return null;
		}
		String inViewResult = (String)((JavascriptExecutor)webDriver).executeScript(inViewScript, new Object[] { webElement });
		return inViewResult;
	}

	private static String getInViewScript(IRuntimeConfiguration runtimeConfiguration) {
		if (INVIEW_SCRIPT == null) {
			// Loaded through the class loader, so the path is relative to the class path root
			// rather than to this package.
			InputStream inputStream = SeleniumSupport.class.getClassLoader().getResourceAsStream(INVIEW_SCRIPT_RESOURCE);
			if (inputStream == null) {
				// Both failure paths log as severe and return null without caching, so callers see
				// null and a later call retries the load.
				runtimeConfiguration.getTestLogger().severe(
					new StringBuilder()
						.append("The InView selenium script was not found on the class path.  Expected path: ")
						.append(INVIEW_SCRIPT_RESOURCE).toString());
				return null;
			}
			try {
				INVIEW_SCRIPT = FileSupport.readStreamAsString(inputStream, null);
			} catch (IOException e) {
				runtimeConfiguration.getTestLogger().severe(
					new StringBuilder()
						.append("Failed to read InView selenium script from the class path.  Expected path: ")
						.append(INVIEW_SCRIPT_RESOURCE).append(", cause: ")
						.append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
				return null;
			}
		}
		return INVIEW_SCRIPT;
	}

	/**
	 * For most drivers, compares the element with switchTo().activeElement() using equals; for
	 * InternetExplorerDriver and SafariDriver it instead asks the page whether the element is
	 * document.activeElement.
	 */
	public static boolean isFocused(WebDriver webDriver, WebElement webElement) {
		if (!((webDriver instanceof InternetExplorerDriver))
				&& !((webDriver instanceof SafariDriver))) {
			return webElement.equals(webDriver.switchTo().activeElement());
		}
		JavascriptExecutor jsExec = (JavascriptExecutor)webDriver;
		return ((Boolean)jsExec.executeScript("return arguments[0] === document.activeElement", new Object[] { webElement }))
			.booleanValue();
	}

	/**
	 * Returns the Field a locator recorded through IHasField; unlike the accessor lookups it never
	 * locates the element, and any non-proxy element or reflection failure yields null.
	 */
	public static Field getField(WebElement webElement) {
		try {
			Field handlerField = getDeclaredFieldAndMakeAccessible(webElement.getClass(), "h", null);
			Object handlerValue = handlerField.get(webElement);
			if (!(handlerValue instanceof LocatingElementHandler)) {
				return null;
			}
			Field locatorField = getDeclaredFieldAndMakeAccessible(handlerValue.getClass(), "locator", null);
			Object locatorValue = locatorField.get(handlerValue);
			if (!(locatorValue instanceof IHasField)) {
				return null;
			}
			IHasField hasField = (IHasField)locatorValue;
			return hasField.getField();
		} catch (Exception e) {
		}
		return null;
	}

	public static Set<HttpCookie> getHttpCookies(WebDriver driver) {
		Set<Cookie> cookieSet = driver.manage().getCookies();
		Set<HttpCookie> httpCookies = new HashSet<>();
		// Only name, value, domain and path are copied; expiry and the secure and httpOnly flags
		// are dropped, and HttpCookie rejects names that are not valid tokens with
		// IllegalArgumentException.
		for (Cookie cookie : cookieSet) {
			HttpCookie httpCookie = new HttpCookie(cookie.getName(), cookie.getValue());
			httpCookie.setDomain(cookie.getDomain());
			httpCookie.setPath(cookie.getPath());
			// HttpCookie equality uses name, domain and path, so cookies matching on those
			// collapse into one entry in the set.
			httpCookies.add(httpCookie);
		}
		return httpCookies;
	}
}
