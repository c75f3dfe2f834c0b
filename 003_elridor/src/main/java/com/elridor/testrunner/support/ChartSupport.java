/*
 * Renders a 3D pie chart with JFreeChart and returns it as PNG bytes, pairing labels, values and
 * colours by index. The shorter overload always includes a legend.
 */
package com.elridor.testrunner.support;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.util.Rotation;

public class ChartSupport {

	public static byte[] createPieChart(int width, int height, String labels[], Color colours[], int values[]) {
		return createPieChart(width, height, labels, colours, values, true);
	}
	
	public static byte[] createPieChart(int width, int height, String labels[], Color colours[], int values[], boolean includeLegend) {
		// This defines the data for the chart
		final DefaultPieDataset data = new DefaultPieDataset();

		// Labels decide the slice count: a missing value becomes 0 and extra values are ignored,
		// so labels {A,B,C} with values {5,3} give C a zero slice. A repeated label overwrites the
		// earlier value rather than adding a slice.
		for (int i = 0; i < labels.length; i++) {
			data.setValue(labels[i], new Double(values.length > i ? values[i] : 0));
		}

		// Create the chart
		final JFreeChart chart = ChartFactory.createPieChart3D(null,  // chart title
		                data,               // data
		                includeLegend,              // include legend
		                true,
		                false);

		chart.setBackgroundPaint(Color.white);
		chart.setBorderVisible(false);
		chart.setBorderPaint(null);

		final PiePlot3D plot = (PiePlot3D) chart.getPlot();
		// The first slice starts at 315 degrees and the rest follow clockwise; 0.5 alpha draws
		// them half transparent.
		plot.setStartAngle(315);
		plot.setDirection(Rotation.CLOCKWISE);
		plot.setForegroundAlpha(0.5f);
		plot.setBackgroundPaint(Color.white);
		plot.setOutlineVisible(false);

		// add the labels on the chart, which include the section key, the value and the percentage
		StandardPieSectionLabelGenerator sectionLabeller =
			new StandardPieSectionLabelGenerator("{1} {0} ({2})");

		// For example, a Passed slice of 8 out of 10 reads 8 Passed (80%).
		plot.setLabelGenerator(sectionLabeller);

		// Labels beyond the colours array keep the default section paint.
		for (int i = 0; i < labels.length; i++) {
			if (i < colours.length) {
				plot.setSectionPaint(labels[i], colours[i]);
			}
		}

		BufferedImage bufferedImage = chart.createBufferedImage(width, height);
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ImageIO.write(bufferedImage, "png", baos);
			baos.flush();
			return baos.toByteArray();
		} catch (Exception e) {
			// Any failure while encoding yields null instead of an exception, so callers must
			// check the result.
			return null;
		} finally {
			try {
				baos.close();
			} catch (IOException e) {
			}
		}
	}
}
