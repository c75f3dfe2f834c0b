/*
 * Waits for a page's background requests to settle around a page-object action. primeWait asks the
 * Selenium driver wrapper to add its pending XMLHttpRequest tracker. doWait later reads its timing
 * settings from a PageWait or PageWaitAfter BackgroundActivity annotation and asks the same driver
 * to wait for pending requests. A non-empty list of outstanding requests is logged as a timeout,
 * and an empty one turns the opening log entry into a success message. In both methods an
 * unhandled browser alert ends the wait with a warning instead of an exception.
 */
package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.LoggingSupport;
import com.elridor.core.testapi.annotations.PageWait;
import com.elridor.core.testapi.annotations.PageWaitAfter;

import java.lang.annotation.Annotation;
import java.text.DecimalFormat;
import java.util.List;

import org.openqa.selenium.UnhandledAlertException;

public class BackgroundActivityWait implements IPageObjectWaitImplementation {

	public void primeWait(
		IRuntimeConfiguration runtimeConfiguration,
		IRuntimeConnection runtimeConnection,
		ProvarSeleniumDriver selenium,
		Object searchContext,
		Object forFieldValue,
		Annotation waitAnnotation)
	{
		try {
			selenium.addPendingXmlHttpRequestTracker();
		} catch (UnhandledAlertException unae) {
			runtimeConfiguration.getTestLogger().warning("Background Activity wait ending due to browser alert pop-up.");
		}
	}

	public void doWait(
		IRuntimeConfiguration runtimeConfiguration,
		IRuntimeConnection runtimeConnection,
		ProvarSeleniumDriver selenium,
		Object searchContext,
		Object forFieldValue,
		Annotation waitAnnotation)
	{
		int timeoutSecs = 60;
		long intervalMs = 500L;
		long initialDelayMs = 250L;
		String[] excludeUrls = null;
		if (waitAnnotation instanceof PageWait.BackgroundActivity) {
			PageWait.BackgroundActivity backgroundActivityAnno = (PageWait.BackgroundActivity)waitAnnotation;
			// A timeoutSeconds of zero or less falls back to the driver's page-load timeout, so 0
			// with a 90-second page-load timeout waits 90 seconds. Interval, initial delay and
			// excluded URLs are copied as given.
			timeoutSecs = backgroundActivityAnno.timeoutSeconds() <= 0 ? selenium.getPageLoadTimeoutSecs() : backgroundActivityAnno.timeoutSeconds();
			intervalMs = backgroundActivityAnno.intervalMilliseconds();
			initialDelayMs = backgroundActivityAnno.initialDelayMilliseconds();
			excludeUrls = backgroundActivityAnno.excludeUrls();
		} else if (waitAnnotation instanceof PageWaitAfter.BackgroundActivity) {
			PageWaitAfter.BackgroundActivity backgroundActivityAnno = (PageWaitAfter.BackgroundActivity)waitAnnotation;
			timeoutSecs = backgroundActivityAnno.timeoutSeconds() <= 0 ? selenium.getPageLoadTimeoutSecs() : backgroundActivityAnno.timeoutSeconds();
			intervalMs = backgroundActivityAnno.intervalMilliseconds();
			initialDelayMs = backgroundActivityAnno.initialDelayMilliseconds();
			excludeUrls = backgroundActivityAnno.excludeUrls();
		} else {
			// Any other annotation type is rejected, so the literal defaults above are replaced on
			// every path that reaches the wait.
			throw new IllegalArgumentException("The annotation is not of the expected type");
		}

		try {
			// The returned sequence number lets the success branch rewrite this same log entry
			// rather than add a new one.
			long logSeqNum = LoggingSupport.info(runtimeConfiguration, "Doing background activity wait.  Timeout(seconds): " + timeoutSecs + ", Interval(milliseconds): " + intervalMs);
			long startUtc = System.currentTimeMillis();
			List<String> outstandingRequests = selenium.waitForPendingRequestsToComplete(waitAnnotation.getClass().getSimpleName(), timeoutSecs, intervalMs, initialDelayMs, excludeUrls);
			// A null or empty result means nothing was left pending when the driver's wait
			// returned.
			if (!CollectionSupport.isNullOrEmpty(outstandingRequests)) {
				runtimeConfiguration.getTestLogger().severe(
					"Background activity wait timed out.  Timeout(seconds): " + timeoutSecs + ", Actual duration(seconds): " + getActualDurationFormatted(startUtc)
				);
				for (String outstandingRequest : outstandingRequests) {
					runtimeConfiguration.getTestLogger().severe("Outstanding request: " + outstandingRequest);
				}
			} else {
				LoggingSupport.update(runtimeConfiguration, logSeqNum, "Background activity wait successful.  Actual duration(seconds): " + getActualDurationFormatted(startUtc));
			}
		} catch (UnhandledAlertException unae) {
			runtimeConfiguration.getTestLogger().warning("Background Activity wait ending due to browser alert pop-up.");
		}
	}

	/**
	 * Formats elapsed wall-clock time as seconds with three decimals, e.g. 1234 ms elapsed gives
	 * "1.234".
	 */
	private String getActualDurationFormatted(long waitStartUtc) {
		double actualDuration = (System.currentTimeMillis() - waitStartUtc) / 1000.0d;
		DecimalFormat df = new DecimalFormat("0.000");
		return df.format(actualDuration);
	}

}
