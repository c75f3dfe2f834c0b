/*
 * Sleeps for the number of seconds given by a before or after timed-wait annotation, and rejects
 * any other annotation type. Unless the annotation is marked silent, the start and end of the wait
 * are logged with the measured duration. An interruption is logged as a warning whether or not
 * silent is set.
 */
package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.testapi.annotations.PageWait;
import com.elridor.core.testapi.annotations.PageWaitAfter;
import com.thoughtworks.selenium.Selenium;

import java.lang.annotation.Annotation;
import java.text.DecimalFormat;

/**
 * Performs a wait for a duration specified in the wait annotation
 *
 */
public class TimedWait implements IPageObjectWaitImplementation
{
	/**
	 * @param selenium
	 *            The Selenium (selenium1) object
	 * @param waitAnnotation
	 * 			 The timed wait annotation giving the amount of time to wait
	 */
	@Override
	public void doWait (IRuntimeConfiguration runtimeConfiguration,
			IRuntimeConnection runtimeConnection, Selenium selenium,
			Object seleniumDriver, Object ignorePageObjectField,
			Annotation waitAnnotation)
	{
		int duration = 10;
		boolean silent = false;
		if (waitAnnotation instanceof PageWait.Timed)
		{
			PageWait.Timed timedAnno = (PageWait.Timed) waitAnnotation;
			duration = timedAnno.durationSeconds();
			silent = timedAnno.silent();
		}
		else if (waitAnnotation instanceof PageWaitAfter.Timed)
		{
			PageWaitAfter.Timed timedAnno = (PageWaitAfter.Timed) waitAnnotation;
			duration = timedAnno.durationSeconds();
			silent = timedAnno.silent();
		}
		else
			throw new IllegalArgumentException("The annotation is not of the expected type");

		if (!silent)
			runtimeConfiguration.getTestLogger().info("Start of timed wait.  Duration(seconds): " + duration);
		long waitStartUtc = System.currentTimeMillis();
		try
		{
			// Converts seconds to milliseconds in int arithmetic; for example, 3 seconds gives
			// 3000. The product fits in an int only for durations up to 2147483 seconds, and a
			// negative duration makes Thread.sleep throw IllegalArgumentException.
			Thread.sleep(duration * 1000);
			if (!silent)
				runtimeConfiguration.getTestLogger().info("End of timed wait.  Actual Duration(seconds): " + getActualDurationFormatted(waitStartUtc));
		}
		catch (InterruptedException iEx)
		{
			runtimeConfiguration.getTestLogger().warning("The timed wait was interrupted.  Actual Duration(seconds): " + getActualDurationFormatted(waitStartUtc));
			// Catching InterruptedException clears the interrupt flag, so this restores it for
			// callers to see. doWait then returns normally after the early end.
			Thread.currentThread().interrupt();
		}
	}

	private String getActualDurationFormatted(long waitStartUtc)
	{
		double actualDuration = (System.currentTimeMillis() - waitStartUtc) / 1000.0;
		return new DecimalFormat("0.000").format(actualDuration);
	}
}
