package com.elridor.testrunner.tags;

/**
 * A tag class as configured for a project: the analyser of its tag types and their icon.
 */
public class ConfiguredTagClass {
    private ITagTypeAnalyser analyser;
    private String icon;

    public ConfiguredTagClass(ITagTypeAnalyser analyser, String icon) {
        this.analyser = analyser;
        this.icon = icon;
    }

    public ITagTypeAnalyser getAnalyser() {
        return analyser;
    }

    public String getIcon() {
        return icon;
    }
}
