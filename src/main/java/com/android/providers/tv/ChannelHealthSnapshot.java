/*
 * Takes rate-limited snapshots of the metadata of all channels and writes them, with a SHA-256 of
 * the sorted rows, under the app's external files directory. request and requestForChannel only
 * schedule work on a single worker thread, coalescing repeat calls and spacing capture starts
 * about 30 seconds apart. capture then runs the provider query on a separate thread with a 3
 * second budget. QUERY_RUNNING and CANCELLATION_RUNNING stay set while a query or its cancellation
 * is still running, even after capture gives up, and they block new captures until cleared.
 * capture records each result it handles, success or failure, in latest-status.txt, while full row
 * data goes to one of three boot-count slot files.
 */
package com.android.providers.tv;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.tv.TvContract.Channels;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

final class ChannelHealthSnapshot {
    private static final String TAG = "TvChannelHealth";
    private static final String ACCESS_ALL = "com.android.providers.tv.permission.ACCESS_ALL_EPG_DATA";
    private static final long INTERVAL_MS = 30_000L;
    private static final long QUERY_MS = 3_000L;
    /**
     * Per-capture caps. Reaching either one fails the capture with row_limit or byte_limit instead
     * of writing a truncated snapshot.
     */
    private static final int MAX_ROWS = 10_000;
    private static final int MAX_BYTES = 2 * 1024 * 1024;
    private static final String[] PROJECTION = {Channels._ID, Channels.COLUMN_PACKAGE_NAME, Channels.COLUMN_TYPE,
            Channels.COLUMN_BROWSABLE, Channels.COLUMN_SEARCHABLE, Channels.COLUMN_TRANSIENT};
    /**
     * Set by capture before the query thread starts. Only that thread's finally block clears it,
     * or capture does if the thread never ran. While it is set, both request and capture skip
     * their work.
     */
    private static final AtomicBoolean QUERY_RUNNING = new AtomicBoolean();
    private static final AtomicBoolean CANCELLATION_RUNNING = new AtomicBoolean();
    private static final ScheduledThreadPoolExecutor WORKER = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread worker = new Thread(runnable, TAG);
            worker.setDaemon(true);
            return worker;
        }
    });
    private static boolean scheduled;
    /**
     * Both fields are guarded by the class lock. lastStarted begins at minus the interval, so the
     * first request waits only the 1 second floor.
     */
    private static long lastStarted = -INTERVAL_MS;

    private ChannelHealthSnapshot() {}

    static synchronized void request(Context context) {
        try {
            if (context == null || scheduled || QUERY_RUNNING.get()) {
                return;
            }
            Context app = context.getApplicationContext();
            if (app == null || !"com.android.providers.tv".equals(app.getPackageName())) {
                return;
            }
            scheduled = true;
            // If the last capture started 10 s ago, the delay is 30000 - 10000 = 20000 ms. If it
            // started 40 s ago, the formula gives -10000 and the 1000 ms floor applies.
            long delay = Math.max(1_000L, INTERVAL_MS - (SystemClock.elapsedRealtime() - lastStarted));
            WORKER.schedule(new Runnable() {
                @Override public void run() {
                    synchronized (ChannelHealthSnapshot.class) {
                        // Cleared and timestamped before capture runs, so the next capture is
                        // spaced from this start rather than from its end.
                        scheduled = false;
                        lastStarted = SystemClock.elapsedRealtime();
                    }
                    try {
                        capture(app);
                    } catch (RuntimeException exception) {
                        Log.w(TAG, "snapshot_pending error=" + exception.getClass().getSimpleName());
                    }
                }
            }, delay, TimeUnit.MILLISECONDS);
        } catch (RuntimeException exception) {
            // Reset so a failed schedule call does not leave the flag set and block every later
            // request.
            scheduled = false;
            Log.w(TAG, "snapshot_pending error=" + exception.getClass().getSimpleName());
        }
    }

    static void requestForChannel(Context context, Uri uri) {
        if (uri == null || !"android.media.tv".equals(uri.getAuthority()) || uri.getPathSegments().isEmpty()
                || !"channel".equals(uri.getPathSegments().get(0))) {
            return;
        }
        request(context);
    }

    private static void capture(Context context) {
        // The boot count selects the slot file. The -1 default means the setting could not be
        // read, and capture stops after recording that.
        int boot = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        if (boot < 0) {
            status(context, boot, "boot_count_unavailable");
            return;
        }
        if (context.checkSelfPermission(ACCESS_ALL) != PackageManager.PERMISSION_GRANTED) {
            status(context, boot, "own_read_permission_unavailable");
            return;
        }
        if (CANCELLATION_RUNNING.get()) {
            status(context, boot, "previous_cancellation_pending");
            return;
        }
        // Claims the flag atomically. If an earlier timed-out query is still running, the flag is
        // still set and this capture is skipped.
        if (!QUERY_RUNNING.compareAndSet(false, true)) {
            status(context, boot, "previous_query_pending");
            return;
        }
        CancellationSignal cancellation = new CancellationSignal();
        // Uses the same budget as the task.get wait below, so the row loop also stops by itself
        // rather than relying only on cancellation.
        long deadline = SystemClock.elapsedRealtime() + QUERY_MS;
        FutureTask<List<String>> task = new FutureTask<List<String>>(() -> {
            List<String> rows = new ArrayList<>();
            try (Cursor cursor = context.getContentResolver().query(Channels.CONTENT_URI, PROJECTION,
                    null, null, null, cancellation)) {
                if (cursor == null) {
                    throw new IllegalStateException("null_cursor");
                }
                int bytes = 0;
                while (cursor.moveToNext()) {
                    if (cancellation.isCanceled() || SystemClock.elapsedRealtime() > deadline) {
                        throw new IllegalStateException("query_deadline");
                    }
                    if (rows.size() >= MAX_ROWS) {
                        throw new IllegalStateException("row_limit");
                    }
                    for (int index = 0; index < PROJECTION.length; index++) {
                        // A NULL in any column fails the whole capture before the typed getters
                        // read it.
                        if (cursor.isNull(index)) {
                            throw new IllegalStateException("null_metadata");
                        }
                    }
                    String row = ChannelHealthMetadata.row(cursor.getLong(0), cursor.getString(1),
                            cursor.getString(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5));
                    // Counts characters plus the newline. Rows are ASCII after validation, so this
                    // equals the UTF-8 bytes the row adds to the file.
                    bytes += row.length() + 1;
                    if (bytes > MAX_BYTES) {
                        throw new IllegalStateException("byte_limit");
                    }
                    rows.add(row);
                }
            }
            return rows;
        });
        // The query runs on its own thread so task.get can time out. The finally block frees the
        // query flag only when the query actually ends, however late that is.
        Thread worker = new Thread(() -> {
            try {
                task.run();
            } finally {
                QUERY_RUNNING.set(false);
            }
        }, "TvChannelHealthQuery");
        worker.setDaemon(true);
        try {
            worker.start();
            List<String> rows = task.get(QUERY_MS, TimeUnit.MILLISECONDS);
            // sortedHash sorts rows in place, so the rows written below come out in that sorted
            // order too.
            String hash = ChannelHealthMetadata.sortedHash(rows);
            StringBuilder file = header(boot, true, "complete")
                    .append("count=").append(rows.size()).append('\n')
                    .append("sha256=").append(hash).append('\n')
                    .append("columns=_id\tpackage_name\ttype\tbrowsable\tsearchable\ttransient\n");
            for (String row : rows) {
                file.append(row).append('\n');
            }
            // Three slots are keyed by boot count. For example, boot 7 writes boot-slot-1.tsv,
            // which boot 10 overwrites, and later captures in the same boot overwrite their own
            // slot.
            write(context, "boot-slot-" + (boot % 3) + ".tsv", file.toString());
            status(context, boot, "complete");
        } catch (TimeoutException exception) {
            // The query thread may still be running, so QUERY_RUNNING is left for its finally
            // block to clear.
            cancelAsync(cancellation, task);
            status(context, boot, "query_timeout");
        } catch (Exception exception) {
            cancelAsync(cancellation, task);
            // If start itself failed, the thread never ran its finally block, so the flag is
            // cleared here. A live thread clears the flag itself when it exits.
            if (!worker.isAlive()) {
                QUERY_RUNNING.set(false);
            }
            status(context, boot, "capture_" + exception.getClass().getSimpleName());
        }
    }

    /**
     * Interrupts the task and cancels the provider query on a separate thread, so capture can
     * record its status without waiting. At most one cancel thread runs at a time; a call made
     * while one runs only cancels the task.
     */
    private static void cancelAsync(CancellationSignal cancellation, FutureTask<?> task) {
        task.cancel(true);
        if (!CANCELLATION_RUNNING.compareAndSet(false, true)) {
            return;
        }
        Thread cancelWorker = new Thread(() -> {
            try {
                cancellation.cancel();
            } catch (RuntimeException ignored) {
                // Cancellation failures are ignored.
            } finally {
                CANCELLATION_RUNNING.set(false);
            }
        }, "TvChannelHealthCancel");
        cancelWorker.setDaemon(true);
        try {
            cancelWorker.start();
        } catch (RuntimeException ignored) {
            // The thread never started, so its finally block cannot clear the flag.
            CANCELLATION_RUNNING.set(false);
        }
    }

    private static StringBuilder header(int boot, boolean complete, String reason) {
        return new StringBuilder()
                .append("format=channel-health-v1\n")
                .append("provider_version=").append(340106).append('\n')
                .append("boot_count=").append(boot).append('\n')
                .append("captured_at_ms=").append(System.currentTimeMillis()).append('\n')
                .append("elapsed_ms=").append(SystemClock.elapsedRealtime()).append('\n')
                .append("complete=").append(complete).append('\n')
                .append("reason=").append(reason).append('\n');
    }

    private static void status(Context context, int boot, String reason) {
        try {
            // complete=true is written only for the "complete" reason; every failure reason
            // records complete=false.
            write(context, "latest-status.txt", header(boot, "complete".equals(reason), reason).toString());
        } catch (Exception exception) {
            Log.w(TAG, "snapshot_pending error=" + exception.getClass().getSimpleName());
        }
    }

    private static void write(Context context, String name, String content) throws Exception {
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            throw new IllegalStateException("external_storage_unavailable");
        }
        File directory = new File(root, "channel-health");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("snapshot_directory_unavailable");
        }
        // AtomicFile writes a new copy and swaps it in on finishWrite. failWrite discards the
        // partial copy, so the previous file survives a failed write.
        AtomicFile atomic = new AtomicFile(new File(directory, name));
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            output.write(content.getBytes(StandardCharsets.UTF_8));
            atomic.finishWrite(output);
        } catch (Exception exception) {
            if (output != null) {
                atomic.failWrite(output);
            }
            throw exception;
        }
    }
}
