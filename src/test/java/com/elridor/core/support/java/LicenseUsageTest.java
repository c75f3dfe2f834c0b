/*
 * Feeds lease CSV files to LicenseUsage over a window given as GMT midnights and checks the daily
 * report file it writes next to the input. Each report row gives the lease count, the peak number
 * of concurrent leases with the minute it was reached, and the hosts. Days with no leases still
 * get a zero row. A record with the wrong number of columns aborts the report with a
 * RuntimeException that names the record number and the column count.
 */
package com.elridor.core.support.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseUsageTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Parses a yyyy-MM-dd day as midnight GMT, so the window bounds do not shift with the
	 * machine's time zone.
	 */
	private static Date gmt(String date) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.parse(date);
	}

	@Test
	public void reportLeasesByDay() throws Exception {
		File inputFile = new File(folder.getRoot(), "leases.csv");
		try (InputStream in = getClass().getResourceAsStream("leases.csv")) {
			Files.copy(in, inputFile.toPath());
		}

		// The window bounds lie three days apart and three day rows come out, so the end day
		// itself is not reported; the last row has no leases.
		File report = new LicenseUsage(inputFile, gmt("2024-03-04"), gmt("2024-03-07")).reportLeases(LicenseUsage.SummarisationPeriod.DAY);

		// The report is written beside the input, named from the input's base name plus "-Day" for
		// the DAY period.
		assertEquals(new File(folder.getRoot(), "leases-Day.csv"), report);
		assertEquals(Arrays.asList(
				"Date,Lease Count,Max Concurrent Leases,Max Concurrent Date/Time,Hostnames",
				"2024-03-04,2,2,2024-03-04 09:01,host-a  host-b",
				"2024-03-05,1,1,2024-03-05 10:30,host-a",
				"2024-03-06,0,0,,"),
				Files.readAllLines(report.toPath(), StandardCharsets.UTF_8));
	}

	@Test
	public void recordWithTooFewColumnsIsRejected() throws Exception {
		File inputFile = folder.newFile("short.csv");
		// The header names two columns while the data line has four. Record numbers count the
		// header as record 1, so the data line is record 2.
		Files.write(inputFile.toPath(), Arrays.asList("Client ID,Hostname", "c1,host-a,Linux,2024-03-04 09:00:00"), StandardCharsets.UTF_8);
		try {
			new LicenseUsage(inputFile, gmt("2024-03-04"), gmt("2024-03-05")).reportLeases(LicenseUsage.SummarisationPeriod.DAY);
			fail("short record accepted");
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("Record number: 2, column count: 4"));
		}
	}

	@Test
	public void recordWithBlankLastColumnIsCounted() throws Exception {
		File inputFile = folder.newFile("open.csv");
		// An empty final Duration field still leaves eight columns, so the lease is counted, and
		// its peak time is the lease time truncated to the minute.
		Files.write(inputFile.toPath(), Arrays.asList("Client ID,Hostname,OS,From,Additional Info,Lease Time,Last Connection Time,Duration (mins)",
				"c1,host-a,Linux,office,-,2024-03-04 09:00:00,2024-03-04 09:02:00,"), StandardCharsets.UTF_8);

		File report = new LicenseUsage(inputFile, gmt("2024-03-04"), gmt("2024-03-05")).reportLeases(LicenseUsage.SummarisationPeriod.DAY);

		assertEquals("2024-03-04,1,1,2024-03-04 09:00,host-a", Files.readAllLines(report.toPath(), StandardCharsets.UTF_8).get(1));
	}
}
