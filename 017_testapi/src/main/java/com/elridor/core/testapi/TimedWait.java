/*
 * Implements a page-object wait that simply sleeps for the number of seconds named in a Timed
 * annotation. It accepts either PageWait.Timed or PageWaitAfter.Timed and throws
 * IllegalArgumentException for any other annotation. It logs the start and the measured actual
 * duration unless the annotation is marked silent.
 */
package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.testapi.annotations.PageWait;
import com.elridor.core.testapi.annotations.PageWaitAfter;

import java.lang.annotation.Annotation;
import java.text.DecimalFormat;

/**
 * Implement a simple time based wait.
 */
public class TimedWait implements IPageObjectWaitImplementation
{

    /**
     * A fixed sleep needs no preparation before the action, so priming does nothing.
     */
    @Override
    public void primeWait(IRuntimeConfiguration runtimeConfiguration, IRuntimeConnection runtimeConnection, ProvarSeleniumDriver selenium, Object searchContext, Object forFieldValue, Annotation waitAnnotation)
    {
    }

    @Override
    public void doWait(IRuntimeConfiguration runtimeConfiguration, IRuntimeConnection runtimeConnection, ProvarSeleniumDriver selenium, Object searchContext, Object forFieldValue, Annotation waitAnnotation)
    {
        int duration;
        boolean silent;

        if (waitAnnotation instanceof PageWait.Timed)
        {
            PageWait.Timed timedAnno =(PageWait.Timed)waitAnnotation;
            duration = timedAnno.durationSeconds();
            silent = timedAnno.silent();
        } else if (waitAnnotation instanceof PageWaitAfter.Timed)
        {
            PageWaitAfter.Timed timedAnno =(PageWaitAfter.Timed)waitAnnotation;
            duration = timedAnno.durationSeconds();
            silent = timedAnno.silent();
        } else
        {
            // Any other annotation, including null, is rejected before anything is logged or
            // slept.
            throw new IllegalArgumentException("The annotation is not of the expected type");
        }
        if (!silent) {
        	runtimeConfiguration.getTestLogger().info("Start of timed wait.  Duration(seconds): " + duration);
        }

        long waitStartUtc = System.currentTimeMillis();
        try {
            // This is int arithmetic, so a duration of 5 sleeps 5000 ms. Values above 2147483
            // seconds overflow, and a negative duration makes Thread.sleep throw
            // IllegalArgumentException.
            Thread.sleep(duration * 1000);
            if (!silent) {
            	runtimeConfiguration.getTestLogger().info("End of timed wait.  Actual Duration(seconds): " + getActualDurationFormatted(waitStartUtc));
            }
        } catch (InterruptedException e)
        {
        	// Logged even when silent; the wait ends early, nothing is rethrown and the interrupt is
        	// restored.
        	runtimeConfiguration.getTestLogger().warning("The timed wait was interrupted.  Actual Duration(seconds): " + getActualDurationFormatted(waitStartUtc));
        	Thread.currentThread().interrupt();
        }
    }

    private String getActualDurationFormatted(long waitStartUtc)
    {
        // Elapsed wall-clock time is shown in seconds with three decimals, so 5003 ms becomes
        // "5.003".
        double actualDuration = (System.currentTimeMillis() - waitStartUtc)  / 1000.0;
        return new DecimalFormat("0.000").format(actualDuration);
    }

}
