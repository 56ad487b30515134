/*
 * Keeps the app's records as JSON arrays in five files under an app-specific external directory:
 * test results, per-day notes, period cycles, reminder alarms and reminder shows. initStorage must
 * run before anything else, because it sets the shared static paths, seeds any missing file from
 * the bundled assets and runs a one-time field migration. Most edits follow one path: loadRecords
 * reads a whole file into a JSONArray, the method changes it, sortByKey usually reorders it, and
 * the full array overwrites the file. Updating or deleting a cycle also resets flow on day notes
 * through clearFlowNotes, and note edits are mirrored into a preferences string by
 * syncNoteToPrefs.
 */
package com.dortalor.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.dortalor.lhkernel.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonStorage {
    /**
     * Every path below holds "/" until initStorage replaces it, and the restore methods test for
     * "/" to tell whether storage has been set up.
     */
    private static String baseDir = "/";
    private static String resultPath = "/";
    private static String dateNotePath = "/";
    private static String periodCyclePath = "/";
    private static String reminderAlarmPath = "/";
    private static String reminderShowPath = "/";

    /**
     * Reads line by line and appends "\n" after each line, so the result always ends in a newline
     * when the stream has any content. The reader uses the platform default charset. Closing the
     * reader also closes the wrapped stream.
     */
    private static String readStreamToString(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Maps a record type name to its file path and parses the whole file as one JSON array. An
     * unknown type name or a file that does not exist gives null rather than an exception. Callers
     * index straight into the result, so they rely on initStorage having created the files first.
     */
    public static JSONArray loadRecords(String type) throws IOException, JSONException {
        String path = "";
        switch (type) {
            case "report":
                path = resultPath;
                break;
            // The type key is spelled "dataNote" while the file is dateNote.json; every caller in
            // this class uses this spelling.
            case "dataNote":
                path = dateNotePath;
                break;
            case "periodCycle":
                path = periodCyclePath;
                break;
            case "reminderAlarm":
                path = reminderAlarmPath;
                break;
            case "reminderShow":
                path = reminderShowPath;
                break;
        }
        if (path.equals("")) return null;
        File file = new File(path);
        if (!file.exists()) return null;
        FileInputStream inputStream = new FileInputStream(file);
        String content = readStreamToString(inputStream);
        inputStream.close();
        return new JSONArray(content);
    }

    /**
     * Copies the objects into a list, sorts them by the string form of one key, and wraps them in
     * a new array, so the array passed in keeps its order. Elements that are not objects are
     * dropped with a printed stack trace.
     */
    public static JSONArray sortByKey(JSONArray jsonArray, final String key) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                list.add(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                return compareByKey(o1, o2);
            }

            public int compareByKey(JSONObject a, JSONObject b) {
                String aName = null, bName = null;
                try {
                    // getString turns numeric values into text, so sorting compares strings
                    // character by character. For millisecond timestamps with the same number of
                    // digits this gives the same order as comparing the numbers.
                    aName = a.getString(key);
                    bName = b.getString(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return aName.compareTo(bName);
            }
        });
        return new JSONArray(list);
    }

    /**
     * Drops day notes that carry no information and rewrites dateNote.json sorted by date. A note
     * is removed only when it has period 0, no intercourse, an empty note, mood "[]" and bbt "0".
     */
    public static void removeEmptyDateNotes() {
        try {
            JSONArray dateNotes = loadRecords("dataNote");
            // Walks backwards so that removing an element does not shift the indices still to be
            // visited. The loop stops before index 0, so the first record is never removed here.
            for (int i = dateNotes.length() - 1; i > 0; i--) {
                // Works on a parsed copy of the element only for reading; the removal acts on the
                // loaded array itself.
                JSONObject item = new JSONObject(dateNotes.get(i).toString());
                if (item.getInt("period") != 0 || item.getBoolean("intercourse")) continue;
                if (item.getString("note").equals("") && item.getString("mood").equals("[]") && item.getString("bbt").equals("0")) {
                    dateNotes.remove(i);
                }
            }
            JSONArray sorted = sortByKey(dateNotes, "date");
            File file = new File(baseDir + "/", "dateNote.json");
            // FileOutputStream truncates the file, so the sorted array replaces the whole previous
            // content. The writer uses the platform default charset.
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            writer.append(sorted.toString());
            writer.close();
            fos.flush();
            fos.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the cycle at index so it ends where the new one starts, then appends the new cycle
     * and rewrites periodCycle.json sorted by start day. Example: previous start on day 0 and new
     * start on day 28 give Duration 28, a fertile window from day 10 to day 16, and perEndDay
     * equal to the new start.
     */
    public static void addPeriodCycle(int index, long perStartDay, long ferStartDay, long ferEndDay, long perEndDay, int flowDay, int duration, Context context) {
        try {
            JSONArray cycles = loadRecords("periodCycle");
            JSONObject prev = cycles.getJSONObject(index);
            // Divides by the milliseconds in one day; integer division drops any part of a day.
            long prevDuration = (perStartDay - prev.getLong("perStartDay")) / 86400000L;
            prev.put("perEndDay", perStartDay);
            prev.put("Duration", prevDuration);
            // The fertile window of the closed cycle is placed 18 to 12 days before the next
            // period starts, whatever window that cycle had before.
            prev.put("ferStartDay", perStartDay - (1000L * 60 * 60 * 24 * 18));
            prev.put("ferEndDay", perStartDay - (1000L * 60 * 60 * 24 * 12));

            JSONObject newCycle = new JSONObject();
            newCycle.put("perStartDay", perStartDay);
            newCycle.put("ferStartDay", ferStartDay);
            newCycle.put("ferEndDay", ferEndDay);
            newCycle.put("perEndDay", perEndDay);
            newCycle.put("flowDay", flowDay);
            newCycle.put("Duration", duration);
            cycles.put(newCycle);

            JSONArray sorted = sortByKey(cycles, "perStartDay");
            File file = new File(baseDir + "/", "periodCycle.json");
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            writer.append(sorted.toString());
            writer.close();
            fos.flush();
            fos.close();

            // Runs only after the file write succeeds; an exception earlier skips both the alarm
            // reset and the calendar-update flag.
            PeriodAlarms.resetAlarms(context);
            AppPrefs.setCalendarUpdateStatus(context, true);
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the bounds of the cycle before removing it, because clearFlowNotes needs its start,
     * end and flow length to reset the period flag on its day notes.
     */
    public static void deletePeriodCycle(int index, Context context) {
        try {
            JSONArray cycles = loadRecords("periodCycle");
            JSONObject target = cycles.getJSONObject(index);
            long perStartDay = target.getLong("perStartDay");
            long perEndDay = target.getLong("perEndDay");
            long flowDay = target.getLong("flowDay");
            cycles.remove(index);
            clearFlowNotes(perStartDay, perEndDay, flowDay, context);

            // After the removal the length equals index only when the deleted cycle was the last
            // one. In that case the new last cycle becomes open-ended again: its Duration comes
            // from the stored cycle length preference, defaulting to 28, and its end is that many
            // days after its start. Example: with four cycles, deleting index 3 leaves three, so 3
            // == 3 and index 2 is rebuilt.
            if (cycles.length() == index && index != 1) {
                JSONObject lastCycle = cycles.getJSONObject(cycles.length() - 1);
                lastCycle.put("Duration", AppPrefs.getMyCycleCycleDuration(context, 28));
                lastCycle.put("perEndDay", lastCycle.getLong("perStartDay") + AppPrefs.getMyCycleCycleDuration(context, 28) * 86400L * 1000L);
            }

            JSONArray sorted = sortByKey(cycles, "perStartDay");
            File file = new File(baseDir + "/", "periodCycle.json");
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            writer.append(sorted.toString());
            writer.close();
            fos.flush();
            fos.close();

            PeriodAlarms.resetAlarms(context);
            AppPrefs.setCalendarUpdateStatus(context, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a day note, mirrors it into preferences first, then appends it to dateNote.json. The
     * array is not sorted and existing notes for the same date are not checked, so a second call
     * for one date leaves two records in the file.
     */
    public static void addDateNote(int period, boolean intercourse, String note, long date, String mood, String bbt, Context context) {
        // Ignore future dates and dates before 2015-01-01 UTC
        if (date > System.currentTimeMillis() || date < 1420070400000L) {
            return;
        }
        JSONObject newNote = new JSONObject();
        try {
            newNote.put("period", period);
            newNote.put("intercourse", intercourse);
            newNote.put("note", note);
            newNote.put("date", date);
            newNote.put("mood", mood);
            newNote.put("bbt", bbt);

            // Runs before the file is loaded, so the preferences copy is already updated even if
            // the file read or write later fails.
            syncNoteToPrefs(context, newNote);

            JSONArray notes = loadRecords("dataNote");
            notes.put(newNote);

            File file = new File(baseDir + "/", "dateNote.json");
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            writer.append(notes.toString());
            writer.close();
            fos.flush();
            fos.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one test record, rewrites result.json sorted by createTime, and sets the
     * report-update flag only after the write. All the string fields are stored exactly as given.
     */
    public static void addTestResult(long createTime, int testCount, int result, int modifyStatus, String firstHighCheck, String firstHighTime, String firstPeakCheck, String firstPeakTime, String gRatio, String osVer, String appVer, String device, Context context) {
        JSONObject record = new JSONObject();
        try {
            record.put("createTime", createTime);
            record.put("testCount", testCount);
            record.put("result", result);
            record.put("modifyStatus", modifyStatus);
            record.put("firstHighCheck", firstHighCheck);
            record.put("firstHighTime", firstHighTime);
            record.put("firstPeakCheck", firstPeakCheck);
            record.put("firstPeakTime", firstPeakTime);
            record.put("gRatio", gRatio);
            record.put("osVer", osVer);
            record.put("appVer", appVer);
            record.put("device", device);

            JSONArray results = loadRecords("report");
            results.put(record);
            JSONArray sorted = sortByKey(results, "createTime");

            File file = new File(baseDir + "/", "result.json");
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            writer.append(sorted.toString());
            writer.close();
            fos.flush();
            fos.close();
            AppPrefs.setReportUpdateStatus(context, true);
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites every field of the cycle at index, where index is a position in the file's
     * current order. It resets flow on notes inside the new bounds and rewrites the cycles sorted
     * by start day. The calendar flag is always set on success; the alarm reset happens only when
     * updateAlarm is true.
     */
    public static void updatePeriodCycle(long perStartDay, long ferStartDay, long ferEndDay, long perEndDay, int flowDay, int duration, Context context, int index, boolean updateAlarm) {
        try {
            JSONArray cycles = loadRecords("periodCycle");
            JSONObject cycle = cycles.getJSONObject(index);
            cycle.put("perStartDay", perStartDay);
            cycle.put("ferStartDay", ferStartDay);
            cycle.put("ferEndDay", ferEndDay);
            cycle.put("perEndDay", perEndDay);
            cycle.put("flowDay", flowDay);
            cycle.put("Duration", duration);
            // clearFlowNotes loads and writes dateNote.json on its own, so the notes are already
            // saved even if the cycle write below fails.
            clearFlowNotes(perStartDay, perEndDay, flowDay, context);

            JSONArray sorted = sortByKey(cycles, "perStartDay");
            File file = new File(baseDir + "/", "periodCycle.json");
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            writer.append(sorted.toString());
            writer.close();
            fos.flush();
            fos.close();

            if (updateAlarm) PeriodAlarms.resetAlarms(context);
            AppPrefs.setCalendarUpdateStatus(context, true);
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends a new cycle and, if it starts after the current last cycle, first closes that last
     * cycle at the new start.
     */
    public static void addCycleAndTrimPrevious(long perStartDay, long ferStartDay, long ferEndDay, long perEndDay, int flowDay, int duration, Context context, boolean updateAlarm) {
        try {
            JSONArray cycles = loadRecords("periodCycle");
            if (cycles.length() >= 2) {
                // Compares against the last cycle's start. With fewer than two
                // cycles the new one is only appended.
                long lastStartDay = cycles.getJSONObject(cycles.length() - 1).getLong("perStartDay");
                if (lastStartDay < perStartDay) {
                    // Copies the last cycle through its text form before removing it from the
                    // array, so its values stay readable after the removal.
                    JSONObject last = new JSONObject(cycles.get(cycles.length() - 1).toString());
                    cycles.remove(cycles.length() - 1);
                    JSONObject updated = new JSONObject();
                    updated.put("perStartDay", last.getLong("perStartDay"));
                    // Uses the same 18 and 12 day offsets as addPeriodCycle. Example: last start
                    // on day 0 and new start on day 30 give Duration 30 and a fertile window from
                    // day 12 to day 18.
                    updated.put("ferStartDay", perStartDay - (1000L * 60 * 60 * 24 * 18));
                    updated.put("ferEndDay", perStartDay - (1000L * 60 * 60 * 24 * 12));
                    updated.put("perEndDay", perStartDay);
                    updated.put("flowDay", last.getInt("flowDay"));
                    updated.put("Duration", (perStartDay - last.getLong("perStartDay")) / 86400L / 1000L);
                    cycles.put(updated);
                }
            }

            JSONObject newCycle = new JSONObject();
            newCycle.put("perStartDay", perStartDay);
            newCycle.put("ferStartDay", ferStartDay);
            newCycle.put("ferEndDay", ferEndDay);
            newCycle.put("perEndDay", perEndDay);
            newCycle.put("flowDay", flowDay);
            newCycle.put("Duration", duration);
            cycles.put(newCycle);

            JSONArray sorted = sortByKey(cycles, "perStartDay");
            File file = new File(baseDir + "/", "periodCycle.json");
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            writer.append(sorted.toString());
            writer.close();
            fos.flush();
            fos.close();

            if (updateAlarm) PeriodAlarms.resetAlarms(context);
            AppPrefs.setCalendarUpdateStatus(context, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the period flag on day notes that fall after the flow days but before the cycle end.
     * With flowDay 5, notes from start plus 5 days up to, but not including, perEndDay get period
     * 0.
     */
    private static void clearFlowNotes(long perStartDay, long perEndDay, long flowDay, Context context) {
        // flowDay is a long, so the whole product is computed in long arithmetic.
        long periodLastDay = perStartDay + flowDay * 86400 * 1000;
        try {
            JSONArray notes = loadRecords("dataNote");
            for (int i = 0; i < notes.length(); i++) {
                JSONObject note = new JSONObject(notes.get(i).toString());
                if (note.getLong("date") >= periodLastDay && note.getLong("date") < perEndDay) {
                    // Edits the element held in the array, not the parsed copy, so the change
                    // reaches the rewritten file.
                    JSONObject target = notes.getJSONObject(i);
                    target.put("period", 0);
                    syncNoteToPrefs(context, target);
                }
            }

            JSONArray sorted = sortByKey(notes, "date");
            File file = new File(baseDir + "/", "dateNote.json");
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            writer.append(sorted.toString());
            writer.close();
            fos.flush();
            fos.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets hint on the first show whose date matches exactly. If no show matches, the file is
     * still rewritten with its current content.
     */
    public static void updateReminderShow(long date, boolean hint) {
        try {
            JSONArray shows = loadRecords("reminderShow");
            for (int i = 0; i < shows.length(); i++) {
                JSONObject show = shows.getJSONObject(i);
                if (show.getLong("date") == date) {
                    show.put("date", date);
                    show.put("hint", hint);
                    // Sorting happens only on a match, just before leaving the loop, so the
                    // reordered array is never iterated.
                    shows = sortByKey(shows, "date");
                    break;
                }
            }

            File file = new File(baseDir + "/", "reminderShow.json");
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            writer.append(shows.toString());
            writer.close();
            fos.flush();
            fos.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before any other method in this class, because every other method reads the static
     * paths it sets. Each file is copied from its asset under lh/ only when it is absent, so
     * records already on disk are kept. A failed copy is only printed, and the next file is still
     * tried.
     */
    public static void initStorage(Context context) {
        baseDir = ensureStorageDir(context);
        resultPath = baseDir + "/result.json";
        dateNotePath = baseDir + "/dateNote.json";
        periodCyclePath = baseDir + "/periodCycle.json";
        reminderAlarmPath = baseDir + "/reminderAlarm.json";
        reminderShowPath = baseDir + "/reminderShow.json";

        if (!new File(resultPath).exists()) {
            try (InputStream stream = context.getAssets().open("lh/result_list.json");
                 OutputStream out = new FileOutputStream(resultPath)) {
                copyStream(out, stream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!new File(dateNotePath).exists()) {
            try (InputStream stream = context.getAssets().open("lh/date_note.json");
                 OutputStream out = new FileOutputStream(dateNotePath)) {
                copyStream(out, stream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!new File(periodCyclePath).exists()) {
            try (InputStream stream = context.getAssets().open("lh/period_cycle.json");
                 OutputStream out = new FileOutputStream(periodCyclePath)) {
                copyStream(out, stream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!new File(reminderAlarmPath).exists()) {
            try (InputStream stream = context.getAssets().open("lh/reminder_alarm_list.json");
                 OutputStream out = new FileOutputStream(reminderAlarmPath)) {
                copyStream(out, stream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!new File(reminderShowPath).exists()) {
            try (InputStream stream = context.getAssets().open("lh/reminder_show_list.json");
                 OutputStream out = new FileOutputStream(reminderShowPath)) {
                copyStream(out, stream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Runs after seeding so that the files it reads already exist.
        migrateFieldsIfNeeded(context);
    }

    /**
     * Keeps a preferences copy of changed notes under different key names (period_flow, notes,
     * notes_time), with the time in seconds instead of milliseconds. A note matches an entry when
     * date/1000 equals notes_time. For example, date 86400500 matches notes_time 86400. A matching
     * entry is overwritten, otherwise a new one is added. The list is kept sorted by notes_time.
     */
    private static void syncNoteToPrefs(Context context, JSONObject note) {
        try {
            JSONArray notes = new JSONArray();
            // The preference getter takes a default; an empty string means nothing is stored yet,
            // and the loop starts from an empty array.
            if (!AppPrefs.getDateNoteUpdateStr(context, "").equals("")) {
                notes = new JSONArray(AppPrefs.getDateNoteUpdateStr(context, ""));
            }

            boolean found = false;
            for (int i = 0; i < notes.length(); i++) {
                if (note.getLong("date") / 1000 != notes.getJSONObject(i).getLong("notes_time")) continue;
                notes.getJSONObject(i).put("period_flow", note.getInt("period"));
                notes.getJSONObject(i).put("intercourse", note.getBoolean("intercourse"));
                notes.getJSONObject(i).put("notes", note.getString("note"));
                notes.getJSONObject(i).put("mood", note.getString("mood"));
                notes.getJSONObject(i).put("bbt", note.getString("bbt"));
                notes.getJSONObject(i).put("notes_time", note.getLong("date") / 1000L);
                notes = sortByKey(notes, "notes_time");
                AppPrefs.setDateNoteUpdateStr(context, notes.toString());
                found = true;
                break;
            }

            if (!found) {
                JSONObject newNote = new JSONObject();
                newNote.put("period_flow", note.getInt("period"));
                newNote.put("intercourse", note.getBoolean("intercourse"));
                newNote.put("notes", note.getString("note"));
                newNote.put("mood", note.getString("mood"));
                newNote.put("bbt", note.getString("bbt"));
                newNote.put("notes_time", note.getLong("date") / 1000L);
                notes.put(newNote);
                AppPrefs.setDateNoteUpdateStr(context, sortByKey(notes, "notes_time").toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Any parse or key error clears the whole stored list instead of leaving a partly
            // updated one.
            AppPrefs.setDateNoteUpdateStr(context, "");
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns zero or less, then flushes. Neither stream is
     * closed; the callers close them with try-with-resources.
     */
    private static void copyStream(OutputStream output, InputStream input) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = input.read(buffer)) > 0) {
            output.write(buffer, 0, read);
        }
        output.flush();
    }

    /**
     * Takes a comma-separated string of positions counted from the end of the list. Each value v
     * removes the element at length - v, using the length from before any removal. Example: with
     * five shows, "1" removes index 4, the last one. The rest of the list is rewritten sorted by
     * date.
     */
    public static void deleteReminderShows(String indices, Context context) {
        String[] indexArray = indices.split(",");
        try {
            JSONArray shows = loadRecords("reminderShow");
            int itemsLength = shows.length();
            for (int i = 0; i < indexArray.length - 1; i++) {
                int actualIndex = itemsLength - Integer.valueOf(indexArray[i]);
                shows.remove(actualIndex);
            }

            JSONArray sorted = sortByKey(shows, "date");
            File file = new File(baseDir + "/", "reminderShow.json");
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            writer.append(sorted.toString());
            writer.close();
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds fieldName with defaultValue to every record of a type that lacks it, by appending an
     * updated copy and removing the original. The file is written only for "report" and
     * "dataNote"; for any other type the method returns without saving.
     */
    private static void addMissingField(String fieldName, String type, int defaultValue) {
        try {
            JSONArray records = loadRecords(type);
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = new JSONObject(records.get(i).toString());
                if (!record.has(fieldName)) {
                    record.put(fieldName, defaultValue);
                    // Appending before removing keeps index i pointing at the original record,
                    // since put adds at the end.
                    records.put(record);
                    records.remove(i);
                    String sortKey;
                    if (type.equals("report")) sortKey = "createTime";
                    else if (type.equals("dataNote")) sortKey = "date";
                    else continue;
                    // Re-sorting moves the appended copy back to its place by key, which keeps the
                    // array in the same order it had before the change.
                    records = sortByKey(records, sortKey);
                }
            }

            String fileName = "";
            if (type.equals("report")) fileName = "result.json";
            else if (type.equals("dataNote")) fileName = "dateNote.json";
            if (fileName.equals("")) return;

            File file = new File(baseDir + "/", fileName);
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            writer.append(records.toString());
            writer.close();
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the content under the key "contain", the same key used by addReminderShow. The full
     * alarm list is rewritten sorted by date.
     */
    public static void addReminderAlarm(String title, String content, long date, boolean hint, int type) {
        JSONObject alarm = new JSONObject();
        try {
            alarm.put("title", title);
            alarm.put("contain", content);
            alarm.put("date", date);
            alarm.put("hint", hint);
            alarm.put("type", type);

            JSONArray alarms = loadRecords("reminderAlarm");
            alarms.put(alarm);
            JSONArray sorted = sortByKey(alarms, "date");
            File file = new File(baseDir + "/", "reminderAlarm.json");
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            writer.append(sorted.toString());
            writer.close();
            fos.flush();
            fos.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each createTime, removes the first matching result and records it as a deleted item
     * whose createTime is a string in seconds. The scan starts at index 1, so the first record in
     * the file is never deleted.
     */
    public static void deleteTestResults(ArrayList<Long> createTimes, Context context) {
        try {
            JSONArray results = loadRecords("report");
            JSONArray deleted;
            if (AppPrefs.getReportDeleteItem(context, "").equals("")) {
                deleted = new JSONArray();
            } else {
                deleted = new JSONArray(AppPrefs.getReportDeleteItem(context, ""));
            }

            for (int i = 0; i < createTimes.size(); i++) {
                for (int j = 1; j < results.length(); j++) {
                    JSONObject item = new JSONObject(results.get(j).toString());
                    if (item.getLong("createTime") != createTimes.get(i)) continue;
                    JSONObject deletedItem = new JSONObject();
                    deletedItem.put("createTime", String.valueOf(item.getLong("createTime") / 1000));
                    deleted.put(deletedItem);
                    results.remove(j);
                    break;
                }
            }

            JSONArray sortedDeleted = sortByKey(deleted, "createTime");
            // The deleted list and the report-update flag are saved only when an email is stored
            // in preferences. Without one, the results are still removed from the file, but no
            // deleted list is kept.
            if (!AppPrefs.getMyInfoEmail(context, "").equals("")) {
                AppPrefs.setReportDeleteItem(context, sortedDeleted.toString());
                AppPrefs.setReportUpdateStatus(context, true);
            }

            JSONArray sorted = sortByKey(results, "createTime");
            File file = new File(baseDir + "/", "result.json");
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            writer.append(sorted.toString());
            writer.close();
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets one field to a string value on the first note for each given date, mirrors each change
     * into preferences, and rewrites the notes sorted by date. Dates with no matching note are
     * skipped.
     */
    public static void updateDateNoteField(ArrayList<Long> dates, String field, String value, Context context) {
        try {
            JSONArray notes = loadRecords("dataNote");
            for (int i = 0; i < dates.size(); i++) {
                for (int j = 0; j < notes.length(); j++) {
                    JSONObject note = notes.getJSONObject(j);
                    // dates.get(i) is unboxed to a long here because the other operand is a
                    // primitive, so this compares values, not references.
                    if (dates.get(i) == note.getLong("date")) {
                        note.put(field, value);
                        syncNoteToPrefs(context, note);
                        break;
                    }
                }
            }

            JSONArray sorted = sortByKey(notes, "date");
            File file = new File(baseDir + "/", "dateNote.json");
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            writer.append(sorted.toString());
            writer.close();
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the array exactly as given, without sorting, and passes write errors on to the
     * caller.
     */
    public static void savePeriodCycles(JSONArray cycles) throws IOException {
        File file = new File(baseDir + "/", "periodCycle.json");
        file.createNewFile();
        FileOutputStream fos = new FileOutputStream(file);
        OutputStreamWriter writer = new OutputStreamWriter(fos);
        writer.append(cycles.toString());
        writer.close();
        fos.flush();
        fos.close();
    }

    /**
     * Replaces result.json with the incoming results plus the first record of the current file,
     * sorted by createTime. The incoming array is changed by the append. An empty current file
     * makes getJSONObject(0) throw, and then nothing is written.
     */
    public static void restoreResults(JSONArray results, Context context) {
        try {
            JSONArray existing = loadRecords("report");
            JSONObject firstRecord = existing.getJSONObject(0);
            results.put(firstRecord);
            JSONArray sorted = sortByKey(results, "createTime");

            File file = new File(baseDir + "/", "result.json");
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            writer.append(sorted.toString());
            writer.close();
            fos.flush();
            fos.close();
            AppPrefs.setReportUpdateStatus(context, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the bundled cycle asset as UTF-8 without touching the stored file. The lines are
     * joined with no separator, which still gives valid JSON.
     */
    public static JSONArray loadDefaultPeriodCycles(Context context) throws IOException, JSONException {
        StringBuilder sb = new StringBuilder();
        InputStream is = context.getAssets().open("lh/period_cycle.json");
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String str;
        while ((str = br.readLine()) != null) {
            sb.append(str);
        }
        br.close();
        return new JSONArray(sb.toString());
    }

    /**
     * Updates the first note whose date matches exactly and mirrors it into preferences. If no
     * note matches, nothing is added, but the file is still rewritten sorted by date.
     */
    public static void updateDateNote(int period, boolean intercourse, String note, long date, String mood, String bbt, Context context) {
        try {
            JSONArray notes = loadRecords("dataNote");
            for (int i = 0; i < notes.length(); i++) {
                JSONObject item = new JSONObject(notes.get(i).toString());
                if (item.getLong("date") == date) {
                    JSONObject updated = notes.getJSONObject(i);
                    updated.put("period", period);
                    updated.put("intercourse", intercourse);
                    updated.put("note", note);
                    updated.put("date", date);
                    updated.put("mood", mood);
                    updated.put("bbt", bbt);
                    syncNoteToPrefs(context, updated);
                    break;
                }
            }

            JSONArray sorted = sortByKey(notes, "date");
            File file = new File(baseDir + "/", "dateNote.json");
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            writer.append(sorted.toString());
            writer.close();
            fos.flush();
            fos.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends a reminder show with the same shape as an alarm and rewrites reminderShow.json
     * sorted by date.
     */
    public static void addReminderShow(String title, String content, long date, boolean hint, int type) {
        JSONObject show = new JSONObject();
        try {
            show.put("title", title);
            show.put("contain", content);
            show.put("date", date);
            show.put("hint", hint);
            show.put("type", type);

            JSONArray shows = loadRecords("reminderShow");
            shows.put(show);
            JSONArray sorted = sortByKey(shows, "date");
            File file = new File(baseDir + "/", "reminderShow.json");
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            writer.append(sorted.toString());
            writer.close();
            fos.flush();
            fos.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as restoreResults, but for day notes: the current file's first note is kept and
     * the incoming notes are added around it. It then sets the report-update flag, not a
     * note-specific one.
     */
    public static void restoreDateNotes(JSONArray notes, Context context) {
        try {
            JSONArray existing = loadRecords("dataNote");
            JSONObject firstNote = existing.getJSONObject(0);
            notes.put(firstNote);
            JSONArray sorted = sortByKey(notes, "date");
            File file = new File(baseDir + "/", "dateNote.json");
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            writer.append(sorted.toString());
            writer.close();
            fos.flush();
            fos.close();
            AppPrefs.setReportUpdateStatus(context, true);
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the keys that addTestResult writes; the migration checks stored results against this
     * list.
     */
    private static String[] getResultFieldNames() {
        return new String[]{"createTime", "testCount", "result", "modifyStatus", "firstHighCheck", "firstHighTime", "firstPeakCheck", "firstPeakTime", "gRatio", "osVer", "appVer", "device"};
    }

    /**
     * Overwrites four files with their bundled defaults, but only when initStorage has set every
     * one of their paths. The reminder alarm file is not touched here. Because all copies share
     * one catch, a failure in one copy skips the copies after it.
     */
    public static void restoreDefaultFiles(Context context) {
        if (resultPath.equals("/")) return;
        if (dateNotePath.equals("/")) return;
        if (periodCyclePath.equals("/")) return;
        if (reminderShowPath.equals("/")) return;

        try {
            try (InputStream is1 = context.getAssets().open("lh/result_list.json");
                 OutputStream os1 = new FileOutputStream(resultPath)) {
                AppUtils.copyStream(os1, is1);
            }
            try (InputStream is2 = context.getAssets().open("lh/date_note.json");
                 OutputStream os2 = new FileOutputStream(dateNotePath)) {
                AppUtils.copyStream(os2, is2);
            }
            try (InputStream is3 = context.getAssets().open("lh/period_cycle.json");
                 OutputStream os3 = new FileOutputStream(periodCyclePath)) {
                AppUtils.copyStream(os3, is3);
            }
            try (InputStream is4 = context.getAssets().open("lh/reminder_show_list.json");
                 OutputStream os4 = new FileOutputStream(reminderShowPath)) {
                copyStream(os4, is4);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the keys that addDateNote writes; the migration checks stored notes against this list.
     */
    private static String[] getDateNoteFieldNames() {
        return new String[]{"period", "intercourse", "note", "date", "mood", "bbt"};
    }

    /**
     * Overwrites the reminder alarm file with its bundled default, but only once initStorage has
     * set its path.
     */
    public static void restoreReminderAlarms(Context context) {
        if (reminderAlarmPath.equals("/")) return;
        try {
            InputStream is = context.getAssets().open("lh/reminder_alarm_list.json");
            AppUtils.copyStream(new FileOutputStream(reminderAlarmPath), is);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the reminder show file with its bundled default, but only once initStorage has
     * set its path.
     */
    public static void restoreReminderShows(Context context) {
        if (reminderShowPath.equals("/")) return;
        try {
            InputStream is = context.getAssets().open("lh/reminder_show_list.json");
            AppUtils.copyStream(new FileOutputStream(reminderShowPath), is);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the app-specific external files directory plus "/LH" and creates it if needed. The
     * result of mkdirs is not checked.
     */
    private static String ensureStorageDir(Context context) {
        String dir = context.getExternalFilesDir(null).getAbsolutePath() + "/LH";
        File file = new File(dir);
        if (!file.exists()) file.mkdirs();
        return dir;
    }

    /**
     * A stored version of 3 or higher returns before anything is written. Versions 1 and 2 are
     * checked field by field, and 0 skips the check. Both of those then store 3, so the check runs
     * at most once.
     */
    private static void migrateFieldsIfNeeded(Context context) {
        int version = AppPrefs.getJsonVersion(context, 0);
        // A stored version of 0 means a fresh install: nothing to migrate
        if (version != 0) {
            if (version >= 3) return;

            try {
                JSONArray reports = loadRecords("report");
                // Only the first record of each file is checked for missing keys. Each missing key
                // is then added to every record by addMissingField with a default of 0.
                JSONObject firstReport = new JSONObject(reports.get(0).toString());
                for (int i = 0; i < getResultFieldNames().length; i++) {
                    if (!firstReport.has(getResultFieldNames()[i])) {
                        addMissingField(getResultFieldNames()[i], "report", 0);
                    }
                }

                JSONArray notes = loadRecords("dataNote");
                JSONObject firstNote = new JSONObject(notes.get(0).toString());
                for (int i = 0; i < getDateNoteFieldNames().length; i++) {
                    if (!firstNote.has(getDateNoteFieldNames()[i])) {
                        addMissingField(getDateNoteFieldNames()[i], "dataNote", 0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs even when the migration above threw, so a failed migration is not retried on the
        // next start.
        AppPrefs.setJsonVersion(context, 3);
    }
}
