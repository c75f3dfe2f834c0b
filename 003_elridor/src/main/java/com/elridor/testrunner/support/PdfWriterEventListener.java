/*
 * Prints FOP rendering events to standard error, filtered by a java.util.logging level given at
 * construction.
 */
package com.elridor.testrunner.support;

import java.util.logging.Level;

import org.apache.fop.events.Event;
import org.apache.fop.events.EventFormatter;
import org.apache.fop.events.EventListener;
import org.apache.fop.events.model.EventSeverity;

public class PdfWriterEventListener implements EventListener {
    private Level logLevel;

    public PdfWriterEventListener(Level logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * FOP's INFO, WARN and ERROR severities map to INFO, WARNING and SEVERE, and print only when
     * that level's intValue is at least the configured one. For example, with Level.WARNING, INFO
     * events (800 < 900) are dropped. FATAL events always print, and any other severity prints
     * nothing.
     */
    @Override
    public void processEvent(Event event) {
        String msg = EventFormatter.format(event);
        EventSeverity severity = event.getSeverity();
        if (severity == EventSeverity.INFO) {
            if (Level.INFO.intValue() >= this.logLevel.intValue()) System.err.println("INFO - PDF writer - " + msg);
        } else if (severity == EventSeverity.WARN) {
            if (Level.WARNING.intValue() >= this.logLevel.intValue()) System.err.println("WARNING - PDF writer - " + msg);
        } else if (severity == EventSeverity.ERROR) {
            if (Level.SEVERE.intValue() >= this.logLevel.intValue()) System.err.println("SEVERE - PDF writer - " + msg);
        } else if (severity == EventSeverity.FATAL) {
            System.err.println("FATAL - PDF writer - " + msg);
        }
    }
}
