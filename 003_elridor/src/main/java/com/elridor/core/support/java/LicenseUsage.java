/*
 * Builds CSV usage reports from a license lease export file. On the first report, loadLeases reads
 * the lease rows and analyseLeasesByMinute files every lease under each whole minute from its
 * lease time to its last connection time. Both results stay in fields, and later calls reuse them.
 * reportLeases then walks from fromDate to toDate in hour, day or week steps and writes one row
 * per step. Each row holds the distinct client count, the busiest minute and the host names. All
 * dates are read and written in GMT.
 */
package com.elridor.core.support.java;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class LicenseUsage {
    private File inputFile;
    /**
     * Inclusive start of the report. The minute lookups step from this instant, so they only hit
     * the map keys when it falls on a whole minute with no seconds.
     */
    private Date fromDate;
    /**
     * A period starts only while its start is before this instant, but the last period runs its
     * full length. With fromDate at 00:00 and toDate at 12:00 of one day, DAY gives one row
     * covering all 24 hours.
     */
    private Date toDate;
    
    /**
     * Null until the first report, and reportLeases uses that to decide whether to load and index
     * the file.
     */
    private List<LicenseLease> leaseList;
    
    /**
     * Each period's title goes into the output file name and error messages. Its field and amount
     * are passed to Calendar.add to step from one period to the next.
     */
    public enum SummarisationPeriod {
        HOUR("Hour", Calendar.HOUR, 1),
        DAY("Day", Calendar.DATE, 1),
        WEEK("Week", Calendar.DATE, 7);
        String title;
        int incrementType;
        int incrementValue;
        SummarisationPeriod(String title, int incrementType, int incrementValue) {
            this.title = title;
            this.incrementType = incrementType;
            this.incrementValue = incrementValue;
        }
        public String getTitle() {
            return title;
        }
        public int getPeriodType() {
            return incrementType;
        }
        public int getPeriodIncrement() {
            return incrementValue;
        }
    }
    
    // Key is the minute in unix time format.
    // Value is the list of leases active in that minute.
    private Map<Long, List<LicenseLease>> minuteLeaseMap = new HashMap<>();

    /**
     * All three formats are set to GMT in the static block, so parsed and printed times need no
     * zone conversion.
     */
    private static DateFormat longDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private static DateFormat shortDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Minute precision. It parses the lease times and prints the busiest minute.
     */
    private static DateFormat csvDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    static {
        longDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        shortDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        csvDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Step for both the indexing loop and the reporting loop, so map keys and lookups share the
     * same minute grid.
     */
    private static long MILLISECONDS_PER_MINUTE = 60 * 1000;
    
    /**
     * Only stores the arguments; the file is not read until reportLeases.
     */
    public LicenseUsage(File inputFile, Date fromDate, Date toDate) {
        this.inputFile = inputFile;
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    /**
     * Each call writes one file and returns it. FileWriter opens without append, so an existing
     * file at that path is overwritten.
     */
    public File reportLeases(final SummarisationPeriod summarisationPeriod) {
        if (leaseList == null) {
            loadLeases();
            analyseLeasesByMinute();
        }
        String fileName = inputFile.getAbsolutePath();
        int dotPos = fileName.lastIndexOf(".");
        // A dot inside a directory name, or no dot at all, counts as no extension, and the title
        // goes at the end. /data/usage.csv with DAY gives /data/usage-Day.csv, while
        // /data.v1/usage gives /data.v1/usage-Day.
        if (dotPos <= fileName.lastIndexOf(File.separatorChar)) {
            dotPos = fileName.length();
        }
        fileName = fileName.substring(0, dotPos) + "-" + summarisationPeriod.getTitle() + fileName.substring(dotPos);
        
        File file = new File(fileName);
        try ( FileWriter fileWriter = new FileWriter(file) ) {
            // Add the header row.
            if (summarisationPeriod == SummarisationPeriod.HOUR) {
                fileWriter.write("Date/Time,Lease Count,Max Concurrent Leases,Max Concurrent Date/Time,Hostnames\n");
            } else {
                fileWriter.write("Date,Lease Count,Max Concurrent Leases,Max Concurrent Date/Time,Hostnames\n");
            }
        
            // GMT has no daylight-saving shifts, so DAY and WEEK steps are exactly 24 and 168
            // hours.
            Calendar startCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            startCal.setTime(fromDate);
        
            while (startCal.getTime().getTime() < toDate.getTime()) {
                long startDate = startCal.getTime().getTime();
                startCal.add(summarisationPeriod.getPeriodType(), summarisationPeriod.getPeriodIncrement());
                long endDate = startCal.getTime().getTime();

                // Distinct client IDs and host names over the whole period, kept in first-seen
                // order.
                List<String> uniqueLeases = new ArrayList<>();
                List<String> uniqueHostnames = new ArrayList<>();
        
                // Time of the minute with the most distinct clients. It stays 0 when no minute in
                // the period had a lease, which leaves that column blank.
                long maxConcurrentLeasesUtc = 0;
                List<String> maxConcurrentClientIds = new ArrayList<>();
                
                for (long utc = startDate; utc < endDate; utc += MILLISECONDS_PER_MINUTE) {
                    // A minute with no map entry had no active lease and is skipped.
                    List<LicenseLease> minuteLeases = minuteLeaseMap.get(utc);
                    if (minuteLeases == null) {
                        continue;
                    }
        
                    // Distinct clients in this one minute, so a client with two leases in the same
                    // minute counts once.
                    List<String> clientIds = new ArrayList<String>();
                    List<String> hostNames = new ArrayList<String>();

                    for (LicenseLease licenseLease: minuteLeases) {
                        if (!uniqueLeases.contains(licenseLease.clientId)) {
                            uniqueLeases.add(licenseLease.clientId);
                        }
                        if (!uniqueHostnames.contains(licenseLease.hostName)) {
                            uniqueHostnames.add(licenseLease.hostName);
                        }
                        
                        if (!clientIds.contains(licenseLease.clientId)) {
                            clientIds.add(licenseLease.clientId);
                        }
                        if (!hostNames.contains(licenseLease.hostName)) {
                            hostNames.add(licenseLease.hostName);
                        }
                    }
        
                        // Strictly greater keeps the earliest minute on a tie: counts 2, 3, 3
                        // record the second minute. The list starts empty, so the first minute
                        // with any lease is always recorded.
                        if (maxConcurrentClientIds == null || clientIds.size() > maxConcurrentClientIds.size()) {
                            maxConcurrentLeasesUtc = utc;
                            maxConcurrentClientIds = clientIds;
                        }

                }
        
                String datePart;
                // HOUR rows show the hour start with seconds; day and week rows show only the
                // date.
                if (summarisationPeriod == SummarisationPeriod.HOUR) {
                    datePart = longDateFormat.format(new Date(startDate));
                } else {
                    datePart = shortDateFormat.format(new Date(startDate));
                }

                // List.toString gives [h1, h2]. Commas become spaces and the brackets go, which
                // yields h1  h2 with two spaces and keeps all host names in one CSV column.
                fileWriter.write(datePart + "," + uniqueLeases.size() + "," + 
                        (maxConcurrentClientIds == null ? 0 : maxConcurrentClientIds.size()) + "," +
                        (maxConcurrentLeasesUtc == 0 ? "" : csvDateFormat.format(new Date(maxConcurrentLeasesUtc))) + "," + 
                        uniqueHostnames.toString().replace(",", " ").replace("[", "").replace("]", "") + "\n");
            }
        } catch (Exception e) {
            // Only write errors reach this catch. Load and index errors are raised before the try
            // and pass through unchanged.
            throw new RuntimeException("Error writing summary by " + summarisationPeriod.getTitle() + "." +
                    "  Path: " + fileName +
                    ", cause: " + e.getMessage());
        }
        return file;
    }
    
    /**
     * recordNumber counts every line read, so it equals the file line number of the row being
     * parsed, which error messages report.
     */
    private void loadLeases() {
        leaseList = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new FileReader(inputFile)) ) {
            
            String line;
            
            int recordNumber = 0;
            line = in.readLine();
            recordNumber++;
            
            // Skip down to the the start of the data.
            while (line != null && !line.startsWith("Client ID,")) {
                line = in.readLine();
                recordNumber++;
            }
            // The catch below wraps this exception again, so the message reads as an error reading
            // inputFile.
            if (line == null) {
                throw new RuntimeException("No data rows found in input file.  filePath: " + inputFile);
            }
            line = in.readLine();
            recordNumber++;
            // Rows end at end of file or at the first line whose first two columns are empty;
            // later lines are ignored.
            while (line != null && !line.startsWith(",,")) {
                LicenseLease licenseLease = new LicenseLease(recordNumber, line);
                leaseList.add(licenseLease);
                line = in.readLine();
                recordNumber++;
            }
        } catch (Exception e) {
            throw new RuntimeException("Error reading inputFile.  FilePath: " + inputFile +
                    ", cause: " + e.getMessage());
        }
    }
    
    /**
     * The lease is added under every minute from lease time to last connection time inclusive, so
     * 10:00 to 10:02 gives three keys. A last connection before the lease time adds nothing. Times
     * are parsed to the minute, so every key is a whole-minute instant.
     */
    private void analyseLeasesByMinute() {
        for (LicenseLease licenseLease: leaseList) {
            long fromUtc = licenseLease.leaseTime.getTime();
            long toUtc = licenseLease.lastConnectionTime.getTime();
            
            // Add the leases by minute.
            for (long utc = fromUtc; utc <= toUtc; utc += MILLISECONDS_PER_MINUTE) {
                List<LicenseLease> minuteLeases = minuteLeaseMap.get(utc);
                if (minuteLeases == null) {
                    minuteLeases = new ArrayList<LicenseLease>();
                    minuteLeaseMap.put(utc, minuteLeases);
                }
                minuteLeases.add(licenseLease);
                
            }
        }
    }

    /**
     * One data row, with columns 0 to 7 in fixed order; any further columns are ignored.
     */
    private static class LicenseLease {
        public String   clientId, hostName, os, from, additionalInfo;
        public Date     leaseTime, lastConnectionTime;
        public String   durationMins;

        public LicenseLease(int recordNumber, String csvLine) {
            // The negative limit keeps trailing empty fields, so a row whose last columns are
            // blank still counts all of its columns.
            String[] csvFields = csvLine.split(",", -1);
            // A short row stops the whole load, and the message reports the line number and column
            // count.
            if (csvFields.length < 8) {
                throw new RuntimeException("The input record must contain at least 8 columns - please check the input file is valid." +
                        "  Record number: " + recordNumber +
                        ", column count: " + csvFields.length);
            }
            
            clientId = csvFields[0];
            hostName = csvFields[1];
            os = csvFields[2];
            from = csvFields[3];
            additionalInfo = csvFields[4];
            
            leaseTime = parseDate(recordNumber, "leaseTime", csvFields[5]);
            lastConnectionTime = parseDate(recordNumber, "lastConnectionTime", csvFields[6]);
            
            durationMins = csvFields[7];
        }
        
        /**
         * A 19-character value in yyyy-MM-dd HH:mm:ss form is cut to its first 16 characters, the
         * minute form csvDateFormat expects.
         */
        private Date parseDate(int recordNumber, String dateTitle, String dateString) {
            
            // Drop the seconds part if present.
            if (dateString.length() == 19) {
                dateString = dateString.substring(0, 16);
            }
            
            try {
                return csvDateFormat.parse(dateString);
            } catch (ParseException e) {
                throw new RuntimeException("Failed to parse the " + dateTitle + " in record " + recordNumber +
                        ".  The expected format is yyyy-MM-dd HH:mm:ss." +
                        "  Value: " + dateString +
                        ", cause: " + e.getMessage());
            }
        }

        @Override
        public String toString() {
            return "LicenseLease [clientId=" + clientId + ", hostName=" + hostName + ", os=" + os + ", from=" + from
                    + ", additionalInfo=" + additionalInfo + ", leaseTime=" + leaseTime + ", lastConnectionTime=" + lastConnectionTime
                    + ", durationMins=" + durationMins + "]";
        }
        
    }
}
