/*
 * Checks settings rules with no service running: a silence window that stays within a day or wraps
 * past midnight, out-of-range silence hours, and tag maps with empty values read back through both
 * SolbedexSettingsManager and SolbedexPreferences. silentAt() makes UtilFunctions.checkSilenceTime
 * see a chosen local hour by replacing the JVM default time zone, and restoreZone() puts the
 * captured zone back after each test.
 */
package com.solbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.solbedex.managers.SolbedexPreferences;
import com.solbedex.managers.SolbedexSettingsManager;
import com.solbedex.utils.UtilFunctions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    /**
     * Captured when the test instance is built, before any test changes the default.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private SolbedexSettingsManager settings;
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        app = RuntimeEnvironment.getApplication();
        settings = SolbedexSettingsManager.getInstance(app);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Whether it is silence time when the local clock shows this hour. */
    private boolean silentAt(int hour) {
        // The offset is the wanted hour minus the current UTC hour, wrapped into -12..11. For
        // example, at UTC hour 20 with hour 3 wanted: 3 - 20 + 12 = -5, floorMod(-5, 24) = 19, and
        // 19 - 12 = 7, so UTC+7 shows 27, which is hour 3.
        int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        TimeZone.setDefault(new SimpleTimeZone(offset * 3_600_000, "test"));
        return UtilFunctions.checkSilenceTime(app);
    }

    @Test
    public void silenceWindowMayRunAcrossMidnight() {
        settings.setSilenceWindow(22, 2);
        // Across midnight, the stop hour 2 still counts as silent and hour 3 does not. The
        // within-day case below treats its stop hour the other way.
        assertEquals("21 22 23 0 1 2 3", "false true true true true true false",
                silentAt(21) + " " + silentAt(22) + " " + silentAt(23) + " " + silentAt(0) + " "
                        + silentAt(1) + " " + silentAt(2) + " " + silentAt(3));

        // within a day silence starts at the start hour and ends at the stop hour
        settings.setSilenceWindow(9, 17);
        assertEquals("9 10 16 17", "true true true false",
                silentAt(9) + " " + silentAt(10) + " " + silentAt(16) + " " + silentAt(17));
    }

    @Test
    public void silenceHoursOutOfRangeFallBackToTheDefaults() {
        // Both hours are out of 0..23, and the getters return 23 and 5 in their place.
        settings.setSilenceWindow(25, -1);
        assertEquals(23, settings.getSilenceStart());
        assertEquals(5, settings.getSilenceStop());
    }

    @Test
    public void tagsWithEmptyValuesAreReadBack() {
        Map<String, String> tags = new LinkedHashMap<>();
        // Empty values sit at both ends, with a non-empty value between them. Both stores must
        // return a map equal to the one given.
        tags.put("first", "");
        tags.put("level", "gold");
        tags.put("last", "");
        settings.setTags(tags);
        assertEquals(tags, settings.getTags());
        SolbedexPreferences preferences = SolbedexPreferences.getInstance(app);
        preferences.setTags(tags);
        assertEquals(tags, preferences.getTags());

        settings.setTags(Collections.<String, String>emptyMap());
        // An empty map must read back as a non-null empty map, since isEmpty() is called on the
        // result.
        assertTrue(settings.getTags().isEmpty());
    }
}
