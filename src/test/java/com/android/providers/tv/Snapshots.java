/*
 * Test helper whose methods share the channel-health folder in the external files directory.
 * hostReady supplies the boot count setting and the permission that a capture checks for, capture
 * clears and then waits for latest-status.txt, and assertReason looks for its reason= line.
 */
package com.android.providers.tv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.SystemClock;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Drives ChannelHealthSnapshot from tests: the host's part, its clock, and waiting for a capture.
 */
final class Snapshots {
    /**
     * ChannelHealthSnapshot keeps its last start across tests while Robolectric resets the clock,
     * so the clock is always moved past every time that an earlier test set.
     */
    private static long clock;

    private Snapshots() {}

    static void hostReady(int boot) {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, boot);
        shadowOf(app).grantPermissions("com.android.providers.tv.permission.ACCESS_ALL_EPG_DATA");
    }

    static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "channel-health/" + name);
    }

    /**
     * Lets the 30 s interval pass, runs the change and returns the status that its capture wrote,
     * or null when none is written within 5 s.
     */
    static String capture(Runnable change) throws Exception {
        File status = file("latest-status.txt");
        status.delete();
        // Example: an earlier test left clock at 60000 and the reset clock reads 1000, so clock
        // becomes 90000 and the next line advances by 89000 ms; the first call starts from the
        // current time plus 30000.
        clock = Math.max(clock, SystemClock.elapsedRealtime()) + 30_000L;
        ShadowSystemClock.advanceBy(Duration.ofMillis(clock - SystemClock.elapsedRealtime()));
        change.run();
        // Polls at most 50 times at 100 ms; the earlier delete ensures that a file found here came
        // from this change.
        for (int wait = 0; wait < 50 && !status.exists(); wait++) {
            Thread.sleep(100);
        }
        return status.exists() ? new String(Files.readAllBytes(status.toPath())) : null;
    }

    static void assertReason(String reason, String status) {
        // The reason must fill its whole line, so a status holding reason=completed would not
        // match complete.
        assertTrue(status, status != null && status.contains("\nreason=" + reason + "\n"));
    }
}
