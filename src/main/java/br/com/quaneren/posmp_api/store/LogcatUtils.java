/*
 * Reads the device's crash log buffer with the logcat command, parses each "-vtime" line into a
 * LogEntry, and joins consecutive lines that share a header into single strings. getCrashLog
 * drives the flow: readCrashLog and readBuffer build the command, parseEntries runs it through
 * runLogcat, and a second logcat run then clears the log.
 */
package br.com.quaneren.posmp_api.store;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class LogcatUtils {
    private static final String TAG = "LogcatUtils";
    /**
     * Holds no year, so timestamps compare only by month, day and time to the millisecond; "kk" is
     * the 1–24 hour field.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd kk:mm:ss.SSS", new Locale("pt", "BR"));

    /**
     * Collects every stdout line until end of stream, then closes the reader and destroys the
     * process even if reading threw. The command must make logcat exit by itself, or readLine
     * blocks.
     */
    private static List<String> runLogcat(List<String> command) throws Exception {
        final List<String> retval = new ArrayList<>();
        Process p = new ProcessBuilder().command(command).start();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    retval.add(line);
                }
            } finally {
                in.close();
            }
        } finally {
            p.destroy();
        }
        return retval;
    }

    /**
     * Builds one string per run of consecutive entries with equal timestamp, level, pid and tag:
     * the first line is kept whole and each later line adds only its message after a CRLF. For
     * example, three stack-trace lines under one header become one string. The log is cleared even
     * when reading failed, and null replaces an empty array.
     */
    static String[] getCrashLog() {
        List<LogEntry> entries = readCrashLog(null);
        List<String> ret = new ArrayList<>();
        if (entries != null && entries.size() > 0) {
            LogEntry entry = null;
            LogEntry lastEntry = null;
            StringBuilder sb = new StringBuilder();
            for (LogEntry entry_to_proccess : entries) {
                entry = entry_to_proccess;
                if (lastEntry == null) {
                    sb.append(entry.rawLine);
                } else {
                    if (lastEntry.timestamp.equals(entry.timestamp)
                            && lastEntry.level.equals(entry.level)
                            && lastEntry.pid == entry.pid
                            && lastEntry.tag.equals(entry.tag)) {
                        sb.append("\r\n").append(entry.message);
                    } else {
                        ret.add(sb.toString());
                        sb.setLength(0);
                        sb.append(entry.rawLine);
                    }
                }
                lastEntry = entry;
            }
            if (sb.length() > 0) {
                ret.add(sb.toString());
            }
        }
        clearLogcat();
        if (ret.size() > 0) {
            return ret.toArray(new String[0]);
        }

        return null;
    }

    /**
     * Lines that fail to parse, such as banners without a timestamp, are dropped, so the list can
     * be empty.
     */
    private static List<LogEntry> parseEntries(List<String> command) throws Exception {
        List<String> entries = runLogcat(command);
        List<LogEntry> ret = new ArrayList<>();
        for (String raw : entries) {
            try {
                ret.add(new LogEntry(raw));
            } catch (Exception ignored) {
            }
        }
        return ret;
    }

    private static List<LogEntry> readBuffer(String bufferName, String filter) throws Exception {
        List<String> command = new ArrayList<>();
        command.add("logcat");
        command.add("-b" + bufferName);
        // "-d" makes logcat dump the buffer and exit, which ends runLogcat's read loop.
        command.add("-vtime");
        command.add("-d");
        return parseEntries(command);
    }

    private static void clearLogcat() {
        List<String> command = new ArrayList<>();
        command.add("logcat");
        // Any failure is ignored, so getCrashLog still returns what it read.
        command.add("-c");
        try {
            runLogcat(command);
        } catch (Exception ignored) {
        }
    }

    private static List<LogEntry> readCrashLog(String filter) {
        try {
            return readBuffer("crash", filter);
        } catch (Exception e) {
            return null;
        }
    }

    private static class LogEntry {
        String rawLine;
        Date timestamp;
        String level;
        String tag;
        int pid;
        String message;

        // Parses a "-vtime" line: "MM-dd kk:mm:ss.SSS L/tag(pid): message"
        LogEntry(String logline) throws Exception {
            rawLine = logline;
            String sTimeStamp = logline.substring(0, 18);
            timestamp = DATE_FORMAT.parse(sTimeStamp);
            level = logline.substring(19, 20);
            // Offsets are fixed: 18 timestamp characters, a space, the level at 19, a separator at
            // 20, the tag from 21 to the first '('. For "E/MyTag( 42): boom" after the timestamp,
            // tag is "MyTag", " 42" trims to 42, and the message starts three characters after
            // ')'.
            int iParentesisOpen = logline.substring(21).indexOf('(') + 21;
            tag = logline.substring(21, iParentesisOpen);
            int iParentesisClose = logline.substring(iParentesisOpen).indexOf(')') + iParentesisOpen;
            pid = Integer.parseInt(logline.substring(iParentesisOpen + 1, iParentesisClose).trim());
            message = logline.substring(iParentesisClose + 2 + 1);
        }
    }
}
