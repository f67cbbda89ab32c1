/*
 * Checks CircleManager's active-circle rules on two circles parsed from JSON. The first circle is
 * active by default, and an explicit choice wins while that circle exists. A choice that no longer
 * exists falls back to the first circle, which is then stored in settings. After the active circle
 * is removed, the one circle left is active.
 */
package com.miritec.android.circles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.Circles;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.testing.TestApp;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CircleManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Circle circle(String id) {
        // Builds a minimal circle whose id and name are the same string, parsed with the app's
        // shared Gson.
        return Life360Platform.getGson().fromJson("{\"id\":\"" + id + "\",\"name\":\"" + id + "\"}", Circle.class);
    }

    @Test
    public void activeCircleIsTheChosenOneWhileStoredElseTheFirst() throws Exception {
        // Resets first so no circles or active id stored by another test are read.
        TestApp.reset();
        CircleManager manager = CircleManager.getInstance(context);
        // With no circles loaded there is no active id.
        assertNull(manager.getActiveCircleId());

        manager.setCircles(new Circles(Arrays.asList(circle("a"), circle("b"))));
        assertEquals("a", manager.getActiveCircleId());
        manager.setActiveCircle("b");
        assertEquals("b", manager.getActiveCircle().getId());

        // A choice that is no longer among the circles falls back to the first, which is kept.
        manager.setActiveCircle("gone");
        assertEquals("a", manager.getActiveCircleId());
        assertEquals("a", SettingsPrefs.getString(context, "active_circle_id", null));

        // Removing the active circle forgets the choice; the list survives a reload from its file.
        manager.removeCircle("a");
        // release drops the in-memory state, so the next getCircles reads the stored list.
        manager.release();
        assertEquals(1, manager.getCircles().size());
        // With the choice forgotten, the only remaining circle, b, is active as the first.
        assertEquals("b", manager.getActiveCircleId());
    }
}
