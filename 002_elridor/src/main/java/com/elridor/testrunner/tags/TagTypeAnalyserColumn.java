package com.elridor.testrunner.tags;

/**
 * A column of the tag summary table: a fixed width, and a weighting that shares out the width no
 * column claims.
 */
public class TagTypeAnalyserColumn {
    private String title;
    private int widthMm;
    private float weighting;

    public TagTypeAnalyserColumn(String title, int widthMm, float weighting) {
        this.title = title;
        this.widthMm = widthMm;
        this.weighting = weighting;
    }

    public String getTitle() {
        return title;
    }

    public int getWidthMm() {
        return widthMm;
    }

    public float getWeighting() {
        return weighting;
    }
}
