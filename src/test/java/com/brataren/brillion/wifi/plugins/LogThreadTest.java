/*
 * Exercises LogThread directly on a temporary folder, without Robolectric. Each write runs
 * synchronously and appends a time-stamped line to today's file, zipping any earlier day's text
 * log. Then it prunes the oldest files once there are more than 30 or they pass 10 MiB.
 */
package com.brataren.brillion.wifi.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogThreadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Taken once per test instance; it names today's file the same way the log writer is expected
     * to.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    private File log(String day, String ending, long size) throws Exception {
        File file = new File(folder.getRoot(), "LOG-" + day + ending);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength gives a file of the exact size without writing content, so only its size
            // counts toward the limits.
            out.setLength(size);
        }
        return file;
    }

    private void write(String text) {
        // The log text goes in as JSON, and the folder path must end in "/".
        new LogThread("{\"log\":\"" + text + "\"}", folder.getRoot().getPath() + "/").run();
    }

    @Test
    public void firstWriteOfADayZipsEarlierDaysAndAppendsToToday() throws Exception {
        File earlier = log("2026-01-01", ".txt", 0);
        Files.write(earlier.toPath(), "old entry".getBytes());
        write("first line");
        write("second line");

        assertFalse(earlier.exists());
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(folder.getRoot(), "LOG-2026-01-01.zip")))) {
            assertEquals("LOG-2026-01-01.txt", zip.getNextEntry().getName());
            assertArrayEquals("old entry".getBytes(), zip.readAllBytes());
        }
        String[] lines = new String(Files.readAllBytes(new File(folder.getRoot(), "LOG-" + today + ".txt").toPath())).split("\n");
        // Each line is the date, the time to milliseconds, two spaces, then the text.
        assertTrue(lines[0], lines[0].matches(today + " \\d\\d:\\d\\d:\\d\\d\\.\\d{3}  first line"));
        assertTrue(lines[1], lines[1].endsWith("  second line"));
    }

    @Test
    public void oldestLogsGoPastThirtyFiles() throws Exception {
        for (int day = 1; day <= 30; day++) {
            log(String.format("2026-01-%02d", day), ".zip", 10);
        }
        write("line");

        // Thirty zips plus today's new text file make 31, so the oldest zip goes and 30 remain.
        assertEquals(30, folder.getRoot().list().length);
        assertFalse(new File(folder.getRoot(), "LOG-2026-01-01.zip").exists());
        assertTrue(new File(folder.getRoot(), "LOG-2026-01-02.zip").exists());
    }

    @Test
    public void oldestLogsGoPastTenMiB() throws Exception {
        // 6 MiB + 5 MiB = 11 MiB is over 10 MiB; deleting the oldest leaves 5 MiB and today's
        // small log.
        log("2026-01-01", ".zip", 6 << 20);
        log("2026-01-02", ".zip", 5 << 20);
        write("line");

        assertFalse(new File(folder.getRoot(), "LOG-2026-01-01.zip").exists());
        assertTrue(new File(folder.getRoot(), "LOG-2026-01-02.zip").exists());
    }
}
