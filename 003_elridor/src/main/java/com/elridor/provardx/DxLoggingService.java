/*
 * Sends log records to a rotating file under provarHome and gives the parent logger's console
 * handlers the ConsoleFormatter. The FileHandler is static and built once, so the provarHome of
 * the first successful call fixes the log location for every later call and every logger.
 * Configuration errors are logged on the same logger and not rethrown.
 */
package com.elridor.provardx;

import com.elridor.core.support.java.MessageSupport;

import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class DxLoggingService {
    private static FileHandler fileHandler = null;
    private static ConsoleFormatter formatter = new ConsoleFormatter();
    private static String LOGFILE = "/provardx/dx.log";

    public void configureLogger(Logger logger,String provarHome) {
        try {
        	createFileHandler(provarHome);
        	logger.addHandler(fileHandler);
            Handler[] handlers = logger.getParent().getHandlers();
            for (Handler handler : handlers){
                if(handler instanceof ConsoleHandler){
                    handler.setFormatter(formatter);
                }
            }
        } catch (SecurityException e) {
            logger.severe(new StringBuilder().append("Failed to configure logger.").append(", cause: ").append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
        } catch (IOException e) {
            logger.severe(new StringBuilder().append("Failed to configure logger. ").append(", cause: ").append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
        }
    }
    
    private void createFileHandler(String provarHome)throws SecurityException, IOException{
    	if(fileHandler == null){
			// Writes provarHome/provardx/dx.log, rotating at 1048576 bytes across 10 files and
			// appending to existing ones; if the provardx folder is missing, this throws
			// IOException.
			fileHandler = new FileHandler(new StringBuilder().append(provarHome).append(LOGFILE).toString(), 1048576, 10, true);
    		fileHandler.setFormatter(new SimpleFormatter());
    	}
    }
}
