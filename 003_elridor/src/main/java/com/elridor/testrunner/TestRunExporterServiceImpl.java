/*
 * Keeps exporters in registration order and returns the first whose supportsMimeType accepts the
 * requested type, or null if none does.
 */
package com.elridor.testrunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TestRunExporterServiceImpl implements ITestRunExporterService {

    private List<ITestRunExporter> exporters = new ArrayList<>();
    
    @Override
    public void registerExporter(ITestRunExporter exporter) {
        Objects.requireNonNull(exporter, "exporter is required");
        exporters.add(exporter);
    }

    @Override
    public ITestRunExporter provide(String mimeType) {
        // An earlier registration shadows later ones that claim the same type.
        for (ITestRunExporter testRun : exporters) {
            if (testRun.supportsMimeType(mimeType)) {
                return testRun;
            }
        }
        return null;
    }

}
