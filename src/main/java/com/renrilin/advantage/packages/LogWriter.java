/*
 * Keeps one shared instance whose writeLog stamps each call with the date and time and queues a
 * task on one background thread, so tasks run one at a time in call order. Each task compares its
 * date stamp with the last one seen; the first call after start and the first on a new date queue
 * a cleanup. The cleanup deletes .txt files under AALogs in external storage whose names begin
 * with a date at least a full day before now.
 */
package com.renrilin.advantage.packages;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class LogWriter {
    private static volatile LogWriter instance = null;
    private static final Executor executor = Executors.newSingleThreadExecutor();

    private LogWriter() {
    }

    /**
     * Double-checked locking on the volatile field creates the instance once even when first calls
     * race.
     */
    public static LogWriter getInstance() {
        if (instance == null) {
            synchronized (LogWriter.class) {
                if (instance == null) {
                    instance = new LogWriter();
                }
            }
        }
        return instance;

    }

    public void writeLog(String msg, String tag) {
        String dateNowStr = new SimpleDateFormat("yyyy.MM.dd.", Locale.ENGLISH).format(new Date());
        String timeNowStr = new SimpleDateFormat("HH:mm:ss:SSS ,", Locale.ENGLISH).format(new Date());
        LogWriteTask logWriteTask = new LogWriteTask(msg, tag, dateNowStr, timeNowStr);
        executor.execute(logWriteTask);
    }


    //region Private Methods

    private static List<String> listTextFiles(File root) {
        // A null from list(), as for a missing directory, leaves the list empty; the .txt match
        // ignores case.
        List<String> inFiles = new ArrayList<>();
        String[] files = root.list();
        if (files != null) {
            for (String file : files) {
                if (file.toLowerCase().endsWith(".txt")) {
                    inFiles.add(file);
                }
            }
        }
        return inFiles;
    }

    private static int daysBetween(Date d1, Date d2) {
        // Whole days by truncating the millisecond gap over 86,400,000; a file date in the future
        // gives 0 or less and is kept.
        return (int) ((d1.getTime() - d2.getTime()) / (1000 * 60 * 60 * 24));
    }

    private static class LogCleanupTask implements Runnable {

        @Override
        public void run() {
            Date dateNow = new Date();

            String removePath = Environment.getExternalStorageDirectory() + "/AALogs/";
            List<String> logFileNames = listTextFiles(new File(removePath));
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.ENGLISH);

            for (String fileName : logFileNames) {

                try {
                    // Names split on '.' into at most four parts, so yyyy.MM.dd.rest gives three
                    // date pieces plus the rest; shorter names and unparseable dates are skipped.
                    // The date parses to midnight, so a file named for the day before, seen 32
                    // hours after that midnight, gives 1 and is deleted.
                    String[] str = fileName.split("\\.", 4);
                    if (str.length == 4) {
                        Date dateFile = dateFormat.parse(str[0] + "." + str[1] + "." + str[2]);
                        int days = daysBetween(dateNow, dateFile);

                        Log.d("DumpStringToFile", "Calculated age as : " + days + " for " + fileName);

                        // Files from yesterday or before go; today's is kept.
                        if (days >= 1) {
                            if (new File(removePath + fileName).delete()) {
                                Log.d("DumpStringToFile", "Deleted : " + fileName + " for being " + days + " old.");
                            } else {
                                Log.d("DumpStringToFile", "Failed to delete file : " + fileName);
                            }
                        }
                    }
                } catch (ParseException e1) {
                    //continue
                }
            }

        }
    }

    private static class LogWriteTask implements Runnable {
        /**
         * Static and read or written only on the single executor thread, so the comparison needs
         * no lock.
         */
        private static String lastTag;
        private final String tag;


        LogWriteTask(String msg, String tag, String dateNowStr, String timeNowStr) {
            // The date string becomes the tag compared against lastTag.
            this.tag = dateNowStr;

        }

        @Override
        public void run() {
            if (!tag.equals(lastTag)) {
                // Date changed
                LogCleanupTask logCleanupTask = new LogCleanupTask();
                executor.execute(logCleanupTask);
                lastTag = tag;
            }
        }
    }


}
