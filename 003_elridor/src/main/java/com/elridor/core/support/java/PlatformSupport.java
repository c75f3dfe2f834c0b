/*
 * Static helpers that inspect the running JVM's operating system and architecture, run an external
 * command under a time limit, and list chromedriver.exe processes on Windows through wmic. The
 * process listing parses wmic's CSV output into RunningProcessDetail values and reports failures
 * to the test logger of the supplied configuration instead of throwing; it throws only when the OS
 * is not Windows.
 */
package com.elridor.core.support.java;

import com.elridor.core.model.base.api.IUiRuntimeConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PlatformSupport {

    /**
     * Holds one row of the wmic listing: the machine's node name, the executable path and the
     * process id.
     */
    public static class RunningProcessDetail {
        private String nodeName;
        private String executablePath;
        private int pid;

        public RunningProcessDetail(String nodeName, String exePath, int pid) {
            super();
            this.nodeName = nodeName;
            this.executablePath = exePath;
            this.pid = pid;
        }

        public String getExecutablePath() {
            return executablePath;
        }

        public int getPid() {
            return pid;
        }

        public String getNodeName() {
            return nodeName;
        }
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }

    public static boolean isLinux() {
        return System.getProperty("os.name").startsWith("Linux");
    }

    public static boolean is64Bit() {
        // Matches values such as amd64 or aarch64 by the substring 64.
        return System.getProperty("os.arch").contains("64");
    }

    /**
     * Waits up to timeoutInSecond for the command and destroys it on timeout or interruption; on
     * interruption it also restores the thread's interrupt flag so callers can still see it.
     */
    public static void runJavaRunTimeCommand(String command, long timeoutInSecond) throws IOException {
        Process process = Runtime.getRuntime().exec(command);
        try {
            if (!process.waitFor(timeoutInSecond, TimeUnit.SECONDS)) {
                process.destroy();
            }
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
        }
    }

    public static List<RunningProcessDetail> findRunningChromeIdProcessesForWindows(IUiRuntimeConfiguration rtc)
            throws IllegalStateException {
        List<RunningProcessDetail> chromeIdRunningProcessList = new ArrayList<>();
        if (isWindows()) {
            // The CSV format prints a header row and then one Node,ExecutablePath,ProcessId row
            // per matching process.
            String command = "wmic process where \"name='chromedriver.exe'\" get ExecutablePath, ProcessID /FORMAT:CSV";
            try {
                Process p = Runtime.getRuntime().exec(command);
                BufferedReader input = new BufferedReader(
                        new InputStreamReader(p.getInputStream()));
                String outputLine;
                while ((outputLine = input.readLine()) != null) {
                    if (!StringSupport.isNullOrEmpty(outputLine)) {
                        String[] values = outputLine.split("\\s*,\\s*"); // regex to remove
                                                                     // excess white space
                        if (values.length == 3) {
                            // The header row also splits into three values, but its last value is
                            // not a number, so parseInt throws and the row is dropped here.
                            try {
                                RunningProcessDetail chromeIdProcess = new RunningProcessDetail(values[0].trim(),
                                        values[1].trim(), Integer.parseInt(values[2].trim()));
                                chromeIdRunningProcessList.add(chromeIdProcess);
                            } catch (Exception e1) {
                                // do nothing eat the exception
                            }
                        }
                    }
                }
                input.close();

                // Output is read to the end before waiting, so the process cannot block on a full
                // pipe; a process still alive after 30 seconds is destroyed.
                if (!p.waitFor(30, TimeUnit.SECONDS)) {
                    p.destroy();
                }
            } catch (Exception ex) {
                rtc.getTestLogger().warning("Could not get Details of Running Chrome Id Processes, cause: "
                        + MessageSupport.getExceptionClassesAndMessages(ex));
            }

        } else {
            throw new IllegalStateException(
                    "Platform Not Supported for finding chrome driver processes for Windows.");
        }
        return chromeIdRunningProcessList;
    }
}
