/*
 * Checks that writing a log clears files from earlier days out of the AALogs folder in external
 * storage but keeps today's file. The cleanup runs off the test thread, so the test polls until
 * the older file is gone.
 */
package com.renrilin.advantage.packages;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The day's first log write clears the log folder of older days. */
@RunWith(RobolectricTestRunner.class)
public class LogWriterTest {
    @Test
    public void theFirstWriteOfADayDeletesOlderLogsAndKeepsTodays() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory() + "/AALogs/");
        folder.mkdirs();
        SimpleDateFormat day = new SimpleDateFormat("yyyy.MM.dd.", Locale.ENGLISH);
        File today = new File(folder, day.format(new Date()) + "app.txt");
        // 3 * 86400000L is three days in milliseconds, so this name carries the date three days
        // back with the same "yyyy.MM.dd." prefix and "app.txt" ending.
        File older = new File(folder, day.format(new Date(System.currentTimeMillis() - 3 * 86400000L)) + "app.txt");
        assertTrue(today.createNewFile() && older.createNewFile());
        LogWriter.getInstance().writeLog("screenz", "FragmentZones");
        // Polls at most 100 times at 50 ms, about five seconds, and leaves the loop as soon as the
        // older file is gone.
        for (int i = 0; i < 100 && older.exists(); i++) Thread.sleep(50);
        Thread.sleep(100);   // the rest of the cleanup
        assertFalse(older.exists());
        assertTrue(today.exists());
    }
}
