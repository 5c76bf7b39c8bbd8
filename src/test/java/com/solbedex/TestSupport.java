/*
 * Resets the SDK's static fields by reflection, so each test builds the SDK anew. It clears
 * SolbeDex's creation flag, context and instance id, nulls the settings, data and
 * activity-recognition singletons, and clears the service's running flag. setStatic() looks up a
 * field declared on that exact class and writes it with a null receiver, so it works only on
 * static fields.
 */
package com.solbedex;

import com.solbedex.managers.ActivityRecognitionManager;
import com.solbedex.managers.SolbedexDataManager;
import com.solbedex.managers.SolbedexSettingsManager;
import com.solbedex.services.SolbedexService;

import java.lang.reflect.Field;

/** Clears the SDK's process-wide state, which outlives each Robolectric test's application. */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * If a field is renamed, getDeclaredField throws NoSuchFieldException, and the setup of the
     * calling test fails.
     */
    static void resetSdk() throws Exception {
        setStatic(SolbeDex.class, "mCreated", false);
        setStatic(SolbeDex.class, "mContext", null);
        setStatic(SolbeDex.class, "mInstanceId", "");
        setStatic(SolbedexSettingsManager.class, "mInstance", null);
        setStatic(SolbedexDataManager.class, "mInstance", null);
        setStatic(ActivityRecognitionManager.class, "mInstance", null);
        setStatic(SolbedexService.class, "IS_RUNNING", false);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // Needed to write fields that are not accessible from this package, such as private ones.
        field.setAccessible(true);
        field.set(null, value);
    }
}
