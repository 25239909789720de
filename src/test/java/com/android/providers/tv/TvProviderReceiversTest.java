/*
 * Robolectric tests for the three receivers and the provider's repair call. The first test
 * disables both receivers and expects provider start, and then a package change for this app, to
 * bring them back to ENABLED. The second drives a boot broadcast and a package removal and reads
 * boot-slot-0.tsv, the slot written here for boot count 9.
 */
package com.android.providers.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.tv.TvContract.Channels;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TvProviderReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager packageManager = app.getPackageManager();
    private final ComponentName boot = new ComponentName(app, BootCompletedReceiver.class);
    private final ComponentName removed = new ComponentName(app, PackageRemovedReceiver.class);

    private void disable() {
        // The two receivers get different disabled states, so the repair must undo both DISABLED
        // and DISABLED_USER.
        packageManager.setComponentEnabledSetting(boot, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        packageManager.setComponentEnabledSetting(removed, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
    }

    private void assertStates(int state) {
        assertEquals(state, packageManager.getComponentEnabledSetting(boot));
        assertEquals(state, packageManager.getComponentEnabledSetting(removed));
    }

    private void packageChanged(String packageName) {
        new PackageChangedReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_CHANGED,
                Uri.fromParts("package", packageName, null)));
    }

    @Test
    public void providerStartAndPackageChangeRepairTheReceivers() {
        disable();
        // A call through the resolver reaches TvProvider, whose onCreate calls ensureEnabled;
        // getType on the channel URI only matches the URI and touches no database.
        app.getContentResolver().getType(Channels.CONTENT_URI);
        assertStates(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

        disable();
        packageChanged("com.example.air");
        // Only the boot receiver is checked here; another package's change must leave it DISABLED.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(boot));
        packageChanged(app.getPackageName());
        assertStates(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        // With both receivers already enabled, ensureEnabled still reports true.
        assertTrue(TvProviderReceiverRepair.ensureEnabled(app));
    }

    @Test
    public void bootAndPackageRemovalWriteSnapshots() throws Exception {
        Snapshots.hostReady(9);
        Snapshots.assertReason("complete", Snapshots.capture(() -> {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            // sendBroadcast only queues delivery; idling the main looper runs
            // BootCompletedReceiver before capture starts polling.
            shadowOf(Looper.getMainLooper()).idle();
        }));
        // The table is still empty at boot, hence count=0.
        assertTrue(Files.readAllLines(Snapshots.file("boot-slot-0.tsv").toPath()).contains("count=0"));

        // The status is not checked: this capture only adds two channels and uses up the 30 s
        // interval before the removal capture.
        Snapshots.capture(() -> {
            TvProviderTest.insert(app.getContentResolver(), "com.example.cable", Channels.TYPE_DVB_C);
            TvProviderTest.insert(app.getContentResolver(), "com.example.air", Channels.TYPE_ATSC_T);
        });
        Snapshots.assertReason("complete", Snapshots.capture(() -> new PackageRemovedReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.fromParts("package", "com.example.cable", null)))));
        String slot = new String(Files.readAllBytes(Snapshots.file("boot-slot-0.tsv").toPath()));
        // Only the air channel remains, and no cable text may survive anywhere in the slot.
        assertTrue(slot, slot.contains("count=1\n") && slot.contains("\tcom.example.air\t") && !slot.contains("cable"));
    }
}
