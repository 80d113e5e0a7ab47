/*
 * Rows sit in static lists: install clears them, and add appends rows numbered from 1 in the order
 * they are added. query filters rows by the URI's kind, an optional trailing id and a LIKE-style
 * first argument, and fills only the _id, _data and title columns asked for; delete only records
 * its request. make and run start ffmpeg and ffprobe as processes, so both must be on the PATH.
 */
package com.lanbetix.addaudiotovideo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the host's part in the tests: the device's media store (a provider for the "media"
 * authority over a few rows), media files made by ffmpeg, and their info for MediaPlayer.
 */
public class TestMedia extends ContentProvider {
    /** Rows of {_id, _data, title, "video" or "audio"}. */
    static final List<Object[]> rows = new ArrayList<>();
    /**
     * Each delete as "uri firstArg", for the tests to compare.
     */
    static final List<String> deleted = new ArrayList<>();

    static void install() {
        rows.clear();
        deleted.clear();
        // Registers a new instance for the "media" authority, so MediaStore URIs reach this class.
        Robolectric.setupContentProvider(TestMedia.class, "media");
    }

    static void add(String kind, String path) {
        // The id is the row count after adding, so the first row gets 1 and the second 2; title is
        // the file name, such as tone.wav.
        rows.add(new Object[]{rows.size() + 1, path, new File(path).getName(), kind});
    }

    /** Makes a media file with ffmpeg from a lavfi source and tells MediaPlayer its length. */
    static String make(File dir, String name, String source, int durationMs, String... options)
            throws Exception {
        String path = new File(dir, name).getPath();
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-y", "-v", "error", "-f",
                "lavfi", "-i", source + ":duration=" + durationMs / 1000));
        command.addAll(List.of(options));
        command.add(path);
        run(command.toArray(new String[0]));
        // ShadowMediaPlayer learns the path's length from this registration, with no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return path;
    }

    static String run(String... command) throws Exception {
        // stderr is merged into stdout, so a failure's message lands in output; reading it all
        // before waitFor keeps the process from blocking on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            // A non-zero exit fails the test with the command line and everything it printed.
            throw new AssertionError(String.join(" ", command) + "\n" + output);
        }
        return output;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                        String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : rows) {
            // A numeric last segment, as in .../media/2, asks for one id.
            boolean byId = uri.getLastPathSegment().matches("\\d+");
            // A row is skipped unless its kind ("video" or "audio") appears in the path. A numeric
            // last segment must also equal the row's id. A first selection argument, with %
            // removed, must be part of the file path, so "%Mix_2%" matches .../Mix_2.mkv.
            if (!uri.getPath().contains((String) row[3])
                    || byId && !uri.getLastPathSegment().equals(row[0].toString())
                    || args != null && !((String) row[1]).contains(args[0].replace("%", ""))) {
                continue;
            }
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Requested columns other than these three come back null.
                values[i] = projection[i].equals("_id") ? row[0]
                        : projection[i].equals("_data") ? row[1]
                        : projection[i].equals("title") ? row[2] : null;
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Reads args[0] without a check and reports 1 row deleted whatever was asked.
        deleted.add(uri + " " + args[0]);
        return 1;
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up, since the rows are static.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
