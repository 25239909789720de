/*
 * Tests TvProvider through the resolver and inspects the slot file that a capture writes. insert
 * and row build channels and their expected tab-separated lines, while slot and sha256 rebuild the
 * count and hash from those lines and compare them with the file. Other tests cover captures that
 * stop for a missing host part, invalid metadata and non-channel URIs, and they check
 * ChannelHealthMetadata's row and hash rules directly.
 */
package com.android.providers.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.media.tv.TvContract;
import android.media.tv.TvContract.Channels;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TvProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    static Uri insert(ContentResolver resolver, String packageName, String type) {
        ContentValues values = new ContentValues();
        values.put(Channels.COLUMN_PACKAGE_NAME, packageName);
        values.put(Channels.COLUMN_TYPE, type);
        return resolver.insert(Channels.CONTENT_URI, values);
    }

    private static String row(Uri channel, String packageName, String type, int browsable) {
        // The trailing 1 and 0 are the searchable and transient defaults from TvProvider's table,
        // since insert never sets them; browsable also defaults to 0 there.
        return ContentUris.parseId(channel) + "\t" + packageName + "\t" + type + "\t" + browsable + "\t1\t0";
    }

    private static String sha256(List<String> rows) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (String row : rows) {
            digest.update((row + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // %064x zero-pads the result, because BigInteger drops leading zero bytes; a digest
        // starting with 00 would otherwise print fewer than 64 digits.
        return String.format("%064x", new BigInteger(1, digest.digest()));
    }

    /** Checks the count, hash and rows of boot 7's slot. */
    private static void slot(String... expected) throws Exception {
        List<String> lines = Files.readAllLines(Snapshots.file("boot-slot-1.tsv").toPath());
        // The rows are every line after the columns= header, up to the end of the file.
        List<String> rows = lines.subList(lines.indexOf("columns=_id\tpackage_name\ttype\tbrowsable\tsearchable\ttransient") + 1, lines.size());
        assertEquals(Arrays.asList(expected), rows);
        // The layout checked is count=, sha256=, columns=, then the rows. With 3 rows in a 10-line
        // file, the rows sit at indexes 7 to 9, columns= at 6, sha256= at 5 and count= at 4.
        assertEquals("count=" + expected.length, lines.get(lines.size() - expected.length - 3));
        assertEquals("sha256=" + sha256(rows), lines.get(lines.size() - expected.length - 2));
    }

    @Test
    public void snapshotFollowsTheChannelTable() throws Exception {
        Snapshots.hostReady(7);
        Uri[] channels = new Uri[3];
        Snapshots.assertReason("complete", Snapshots.capture(() -> {
            // All three inserts fall within one capture, so a single snapshot must hold all of
            // them.
            channels[0] = insert(resolver, "com.example.cable", Channels.TYPE_DVB_C);
            channels[1] = insert(resolver, "com.example.air", Channels.TYPE_ATSC_T);
            channels[2] = insert(resolver, "com.example.cable", Channels.TYPE_OTHER);
        }));
        slot(row(channels[0], "com.example.cable", Channels.TYPE_DVB_C, 0),
                row(channels[1], "com.example.air", Channels.TYPE_ATSC_T, 0),
                row(channels[2], "com.example.cable", Channels.TYPE_OTHER, 0));

        ContentValues browsable = new ContentValues();
        browsable.put(Channels.COLUMN_BROWSABLE, 1);
        // channels[1] is a row URI, so the update touches only that channel and the slot must show
        // browsable 1 for it alone.
        Snapshots.assertReason("complete", Snapshots.capture(() -> resolver.update(channels[1], browsable, null, null)));
        slot(row(channels[0], "com.example.cable", Channels.TYPE_DVB_C, 0),
                row(channels[1], "com.example.air", Channels.TYPE_ATSC_T, 1),
                row(channels[2], "com.example.cable", Channels.TYPE_OTHER, 0));
    }

    @Test
    public void captureStopsWithoutTheHostsPart() throws Exception {
        // hostReady is never called here, so the boot count is missing and the capture reports
        // that first; once a boot count is set, the missing permission is reported instead.
        Snapshots.assertReason("boot_count_unavailable",
                Snapshots.capture(() -> insert(resolver, "com.example.air", Channels.TYPE_OTHER)));
        Settings.Global.putInt(resolver, Settings.Global.BOOT_COUNT, 3);
        Snapshots.assertReason("own_read_permission_unavailable",
                Snapshots.capture(() -> insert(resolver, "com.example.air", Channels.TYPE_OTHER)));
    }

    @Test
    public void invalidMetadataFailsTheCapture() throws Exception {
        Snapshots.hostReady(5);
        // TvProvider stores any type text, so the insert succeeds, but ChannelHealthMetadata.row
        // rejects dvb-t, as the last test shows, and the capture fails without writing boot 5's
        // slot.
        Snapshots.assertReason("capture_ExecutionException",
                Snapshots.capture(() -> insert(resolver, "com.example.air", "dvb-t")));
        assertFalse(Snapshots.file("boot-slot-2.tsv").exists());
    }

    @Test
    public void onlyChannelUrisRequestASnapshot() throws Exception {
        // Neither a program URI nor a channel path on another authority requests a capture, so
        // capture waits its full 5 s and returns null.
        assertNull(Snapshots.capture(() -> {
            ChannelHealthSnapshot.requestForChannel(RuntimeEnvironment.getApplication(), TvContract.buildProgramUri(1));
            ChannelHealthSnapshot.requestForChannel(RuntimeEnvironment.getApplication(), Uri.parse("content://media/channel"));
        }));
        // TvProvider's matcher does not route program URIs, so getType throws.
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(TvContract.Programs.CONTENT_URI));
    }

    @Test
    public void metadataRowsFollowTheirRulesAndHashSorted() {
        // The fields are id, package, type and three flags, joined by tabs in the order given.
        assertEquals("5\tcom.example\tTYPE_OTHER\t1\t0\t1", ChannelHealthMetadata.row(5, "com.example", "TYPE_OTHER", 1, 0, 1));
        // Each of these is rejected: a negative id, a tab inside the package, which would shift
        // the columns, an unknown type, and a flag of 2.
        assertThrows(IllegalArgumentException.class, () -> ChannelHealthMetadata.row(-1, "com.example", "TYPE_OTHER", 0, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> ChannelHealthMetadata.row(1, "com.example\tx", "TYPE_OTHER", 0, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> ChannelHealthMetadata.row(1, "com.example", "dvb-t", 0, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> ChannelHealthMetadata.row(1, "com.example", "TYPE_OTHER", 0, 2, 0));
        // sortedHash sorts the list in place as strings, so 10\ta comes before 2\tb, and the same
        // rows given in another order give the same hash.
        List<String> rows = new ArrayList<>(Arrays.asList("2\tb", "10\ta", "1\tc"));
        String hash = ChannelHealthMetadata.sortedHash(rows);
        assertArrayEquals(new String[] {"1\tc", "10\ta", "2\tb"}, rows.toArray());
        assertEquals(hash, ChannelHealthMetadata.sortedHash(new ArrayList<>(Arrays.asList("1\tc", "2\tb", "10\ta"))));
    }
}
