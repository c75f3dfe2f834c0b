/*
 * Keeps a list of browser and platform properties and picks the ones that apply to a given test
 * environment, device platform and web browser. An entry may be limited to an environment, a
 * platform or a browser. Where a same-named entry is limited to the requested value, the entry
 * without that limit is dropped. enrichSelectedBrowserConfiguration filters by environment, then
 * platform, then browser, and writes each surviving entry into the configuration as a desired
 * capability or a plain property. Adding and removing entries fire property change events;
 * fromPortable replaces the list without one.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.DevicePlatform;
import com.elridor.core.model.base.api.ISelectedBrowserConfiguration;
import com.elridor.core.model.base.api.WebBrowserType;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.IBrowserPlatformProperty;
import com.elridor.core.model.test.api.IHasBrowserPlatformProperties;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;

import java.util.ArrayList;
import java.util.List;

public abstract class HasBrowserPlatformPropertiesBase extends PropertyChangeBase implements IHasBrowserPlatformProperties, IPortable
{
	/**
	 * May stay null until a list is set, added to or read; the lookup and filtering methods
	 * tolerate null.
	 */
	private List<IBrowserPlatformProperty> browserPlatformProperties;

	@Override
	public List<IBrowserPlatformProperty> getBrowserPlatformProperties()
	{
		return browserPlatformProperties;
	}

	@Override
	public void setBrowserPlatformProperties(List<IBrowserPlatformProperty> value)
	{
		List<IBrowserPlatformProperty> browserPlatformProperties = this.browserPlatformProperties;
		// The given list is stored as is, so later add and remove calls change the caller's list
		// too.
		this.browserPlatformProperties = value;
		firePropertyChange("browserPlatformProperties", browserPlatformProperties, value);
	}

	@Override
	public void addBrowserPlatformProperty(IBrowserPlatformProperty value)
	{
		if (browserPlatformProperties == null)
			browserPlatformProperties = new ArrayList<IBrowserPlatformProperty>();

		// The index is taken before the add, so it equals the new element's position, e.g. 2 when
		// two entries already exist. It is sent as the index of the indexed change event, with
		// null as the old value.
		int atIndex = browserPlatformProperties.size();
		browserPlatformProperties.add(value);
		firePropertyChange("browserPlatformProperties", atIndex, null, value);
	}

	@Override
	public void removeBrowserPlatformProperty(IBrowserPlatformProperty value)
	{
		if (browserPlatformProperties == null)
			return;

		// indexOf uses equals and finds only the first match; an absent value or a null list
		// returns quietly without an event.
		int atIndex = browserPlatformProperties.indexOf(value);
		if (atIndex < 0)
			return;
		
		browserPlatformProperties.remove(atIndex);
		firePropertyChange("browserPlatformProperties", atIndex, value, null);
	}

	// IPortable

	@Override
	public Object fromPortable(IPortableSerializer serializer)
	{
		// Replaces the list directly, so no change event is fired; the cast is unchecked.
		browserPlatformProperties = (List<IBrowserPlatformProperty>)serializer.getList(51, "properties", FieldPlacement.AsElement, null);

		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer)
	{
		serializer.put(browserPlatformProperties, 51, "properties", FieldPlacement.AsElement, null);
	}

	// Browser configuration

	@Override
	public void enrichSelectedBrowserConfiguration(
			ISelectedBrowserConfiguration browserConfiguration, String testEnvironmentName, DevicePlatform devicePlatform, WebBrowserType webBrowser)
	{
		// First pass: entries valid for the environment, judged against the whole list.
		List<IBrowserPlatformProperty> environmentMatches = new ArrayList<IBrowserPlatformProperty>();
		for (IBrowserPlatformProperty bpp : CollectionSupport.safeIterable(browserPlatformProperties))
			if (testTestEnvironment(browserPlatformProperties, bpp, testEnvironmentName))
				environmentMatches.add(bpp);

		// Second pass: of those, entries valid for the platform, judged only against the
		// environment matches, so an entry for another environment cannot displace a generic one.
		List<IBrowserPlatformProperty> platformMatches = new ArrayList<IBrowserPlatformProperty>();
		for (IBrowserPlatformProperty bpp : environmentMatches)
			if (testDevicePlatform(environmentMatches, bpp, devicePlatform))
				platformMatches.add(bpp);

		// The final pass reruns both tests in list order and adds the browser test against
		// platformMatches. Example: entries x with no limits and x limited to the requested
		// browser both pass environment and platform; the generic x fails testWebBrowser because
		// its limited twin matches, so only the limited x is written.
		for (IBrowserPlatformProperty browserPlatformProperty : CollectionSupport.safeIterable(browserPlatformProperties))
		{
			if (!testTestEnvironment(browserPlatformProperties, browserPlatformProperty, testEnvironmentName))
				continue;

			if (!testDevicePlatform(environmentMatches, browserPlatformProperty, devicePlatform))
				continue;

			if (!testWebBrowser(platformMatches, browserPlatformProperty, webBrowser))
				continue;

			if (browserPlatformProperty.isDesiredCapability())
				browserConfiguration.setDesiredCapability(browserPlatformProperty.getPropertyName(), browserPlatformProperty.getPropertyValue());
			else
				browserConfiguration.setProperty(browserPlatformProperty.getPropertyName(), browserPlatformProperty.getPropertyValue());
		}
	}

	@Override
	public IBrowserPlatformProperty getBrowserPlatformProperty(String withName, boolean createIfNotFound)
	{
		return getBrowserPlatformProperty(withName, createIfNotFound, null);
	}

	@Override
	public IBrowserPlatformProperty getBrowserPlatformProperty(String withName, boolean createIfNotFound, IBrowserPlatformProperty.PropertyType propertyType)
	{
		// Returns the first entry with a matching name, whatever its type; propertyType is used
		// only when a new entry is created.
		for (IBrowserPlatformProperty bpp : CollectionSupport.safeIterable(browserPlatformProperties))
			if (StringSupport.equals(withName, bpp.getPropertyName()))
				return bpp;

		if (createIfNotFound)
		{
			IBrowserPlatformProperty result = new BrowserPlatformPropertyImpl();
			result.setPropertyName(withName);
			result.setPropertyType(propertyType);
			// Goes through addBrowserPlatformProperty, so the list is created if needed and
			// listeners get the indexed event.
			addBrowserPlatformProperty(result);
			return result;
		}
		return null;
	}

	@Override
	public List<IBrowserPlatformProperty> getEffectiveProperties(String testEnvironmentName, DevicePlatform devicePlatform)
	{
		List<IBrowserPlatformProperty> result = new ArrayList<IBrowserPlatformProperty>();
		
		// Only the environment test is applied, with the full list as peers; entries keep their
		// list order.
		for (IBrowserPlatformProperty browserPlatformProperty : CollectionSupport.safeIterable(browserPlatformProperties))
		{
			// Ignore if no match with targetEnvironment (browserPlatformProperty.testEnvironment)
			if (!testTestEnvironment(browserPlatformProperties, browserPlatformProperty, testEnvironmentName))
				continue;
			
			result.add(browserPlatformProperty);
		}
		
		return result;
	}

	private boolean testTestEnvironment(List<IBrowserPlatformProperty> browserPlatformProperties, IBrowserPlatformProperty browserPlatformProperty, String testEnvironmentName)
	{
		// A null environment name accepts every entry, limited or not.
		if (testEnvironmentName == null)
			return true;

		// An environment-limited entry applies only to exactly that name; equals is
		// case-sensitive.
		if (browserPlatformProperty.getTestEnvironment() != null)
		{
			return browserPlatformProperty.getTestEnvironment().equals(testEnvironmentName);
		}
		
		// Are there prefered server-limited entries?
		if (browserPlatformProperty.getTestEnvironment() == null)
		{
			// A generic entry is dropped when a same-named entry is limited to this environment.
			// Example: entries x (no environment) and x (QA): for QA only the second passes, and
			// for PROD only the first passes.
			for (IBrowserPlatformProperty bpp : browserPlatformProperties)
			{
				if (bpp.getPropertyName().equals(browserPlatformProperty.getPropertyName()) && testEnvironmentName.equals(bpp.getTestEnvironment()))
					return false;
			}
		}

		return true;
	}

	private boolean testDevicePlatform(List<IBrowserPlatformProperty> browserPlatformProperties, IBrowserPlatformProperty browserPlatformProperty, DevicePlatform devicePlatform)
	{
		if (browserPlatformProperty.getDevicePlatform() != null)
		{
			if (devicePlatform == browserPlatformProperty.getDevicePlatform())
				return true;
			
			return false;
		}

		// Are there prefered os-limited entries?
		for (IBrowserPlatformProperty bpp : browserPlatformProperties)
		{
			// The entry itself is skipped by identity; a generic entry yields to any other
			// same-named entry limited to the requested platform.
			if (bpp == browserPlatformProperty)
				continue;

			if (bpp.getPropertyName().equals(browserPlatformProperty.getPropertyName()) && bpp.getDevicePlatform() == devicePlatform)
				return false;
		}

		return true;
	}

	private boolean testWebBrowser(List<IBrowserPlatformProperty> browserPlatformProperties, IBrowserPlatformProperty browserPlatformProperty, WebBrowserType webBrowser)
	{
		// Same rules as testDevicePlatform, applied to the browser type with the platform matches
		// as peers.
		if (browserPlatformProperty.getWebBrowserType() != null)
		{
			if (webBrowser == browserPlatformProperty.getWebBrowserType())
				return true;
			
			return false;
		}
		
		// Are there prefered browser-limited entries?
		for (IBrowserPlatformProperty bpp : browserPlatformProperties)
		{
			if (bpp == browserPlatformProperty)
				continue;
			
			if (bpp.getPropertyName().equals(browserPlatformProperty.getPropertyName()) && bpp.getWebBrowserType() == webBrowser)
				return false;
		}

		return true;
	}
}
