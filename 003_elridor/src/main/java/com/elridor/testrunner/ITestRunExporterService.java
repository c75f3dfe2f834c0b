package com.elridor.testrunner;

/**
 * Interface used for managing ITestRunExporter plugins.
 */
public interface ITestRunExporterService {

    /**
     * Register new Test Run exporters
     * <p>
     * Throws a NullPointerException if the argument is null.
     *
     * @param exporter new exporter to be registered
     */
    void registerExporter(ITestRunExporter exporter);

    /**
     * Access registered exporter, given a mime type
     * 
     * @param mimeType export type requested
     * @return registered exporter for mime type, null if no type is registered
     */
    ITestRunExporter provide(String mimeType);
    
}
