/*
 * Checks SolbeDex.Builder. build() throws IllegalStateException when foreground is forced without
 * a notification or when the notification icon is 0. The uuid, dev mode, tags and silence window
 * set on the first builder, whose build() fails, are expected in SolbedexSettingsManager
 * afterwards, so those setters must store their values at once. The app key and notification title
 * come from the build() that succeeds, and a later build() leaves the key as it was.
 */
package com.solbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.solbedex.managers.SolbedexSettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SolbeDexBuilderTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.resetSdk();
    }

    @Test
    public void buildStoresSettingsAndRefusesForegroundWithoutNotification() {
        // A null callback is accepted by the constructor.
        SolbeDex.Builder builder = new SolbeDex.Builder(app, "key-1", null)
                .setUUID("uuid-1").setDevMode(true)
                .setTags(Collections.singletonMap("team", "red"))
                .setSilenceWindow(22, 6)
                .forceForeground(true);
        assertThrows(IllegalStateException.class, builder::build);
        assertThrows("no icon resource", IllegalStateException.class,
                new SolbeDex.Builder(app, "key-1", null).setForeground("Tracking", "SolbeDex runs", 0)::build);

        // Only this builder calls setForeground with a real icon, so this is the build() that
        // succeeds and creates the SDK.
        new SolbeDex.Builder(app, "key-2", null)
                .setForeground("Tracking", "SolbeDex runs", android.R.drawable.ic_dialog_map)
                .build();
        assertTrue(SolbeDex.isCreated());
        SolbedexSettingsManager settings = SolbedexSettingsManager.getInstance(app);
        assertEquals("key-2", settings.getAppKey());
        assertEquals("uuid-1", settings.getUUID());
        assertTrue(settings.getDevMode());
        assertEquals("red", settings.getTags().get("team"));
        assertEquals(22, settings.getSilenceStart());
        assertEquals(6, settings.getSilenceStop());
        assertEquals("Tracking", settings.getNotificationTitle());

        // a second build() is ignored
        new SolbeDex.Builder(app, "key-3", null).build();
        assertEquals("key-2", settings.getAppKey());
    }
}
