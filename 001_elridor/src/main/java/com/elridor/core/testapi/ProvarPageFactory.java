package com.elridor.core.testapi;

import java.lang.reflect.Method;

public class ProvarPageFactory
{
	/**
	 * Resolved by reflection from a class name, so this class has no compile-time reference to the
	 * implementation class.
	 */
	private static Class<?> pageFactoryImplClass;

	private static Method openMethod;
	private static Method closeMethod;

	/**
	 * Creates, initialises and opens a new instance of a page object.
	 * The page object classes must follow the requirements for page object classes created using the 
	 * PageFactory classes.  The difference is that page objects are created within the scope of the
	 * IGlobalTestExecutionScopeManager so can therefore be closed individually.
	 * 
	 * @param pageObjectClass The page object class to create.
	 * @return the new instance.
	 */
	public static <T> T open(Class<T> pageObjectClass)
	{
		// If the implementation class cannot be loaded, open returns null instead of throwing.
		if (!getPageFactoryImplClass())
			return null;

		try
		{
			// This is a static invoke, so the receiver is null. Any failure, including one thrown
			// inside the implementation's open, is printed and null is returned.
			return (T) openMethod.invoke(null, pageObjectClass);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Closes the page object and removes from the scope manager store.  The page object 
	 * removal is removed independently of if an error is generated when closing the page.
	 * Managed resources may be shared between page objects so closing one page object may be
	 * closing resources that already have been closed by another.  Resource closes in all IProvarManaged
	 * resources must be swallow errors.
	 * 
	 * @param pageObject The page object class to close.
	 */
	public static void close(Object pageObject)
	{
		// Closing does nothing when the implementation is unavailable. Errors are printed and
		// never reach the caller.
		if (!getPageFactoryImplClass())
			return;

		try
		{
			closeMethod.invoke(null, pageObject);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private static boolean getPageFactoryImplClass()
	{
		// While the class is still null, every call tries to load it again, so a failed lookup is
		// retried next time.
		if (pageFactoryImplClass==null)
		{
			try
			{
				pageFactoryImplClass = Class.forName("com.elridor.plugins.forcedotcom.core.ui.ProvarPageFactoryImpl");
				openMethod = pageFactoryImplClass.getMethod("open", new Class[] { Class.class });
				closeMethod = pageFactoryImplClass.getMethod("close", new Class[] { Object.class });				
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				return false;
			}
		}
		return true;
	}
}
