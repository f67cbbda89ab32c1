/*
 * Checks that AttributeUpdaterService stores the user's first name, circle count, member count,
 * admin flag and an update counter as JSON in a preferences file. update() runs the service once
 * on the test thread and parses what it stored. The test calls update() three times: after the
 * session and circles are loaded, again with nothing changed, and after a second circle is added.
 */
package com.miritec.android.appboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.miritec.android.appboy.model.UserAttributes;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user's attributes for in-app marketing, kept up to date by the attribute updater. */
@RunWith(RobolectricTestRunner.class)
public class AttributeUpdaterServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        backend = new Backend(app);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private UserAttributes update() {
        // Clearing first makes the next started service the intent that start has just queued, not
        // one left over.
        shadowOf(app).clearStartedServices();
        AttributeUpdaterService.start(app);
        // Robolectric does not run intent services by itself; handleIntent runs the intent on this
        // thread, so the stored JSON is ready on return.
        Robolectric.buildIntentService(AttributeUpdaterService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        return UserAttributes.fromJson(app.getSharedPreferences("appboy_attributes", 0).getString("attributes", null));
    }

    @Test
    public void updaterKeepsTheUsersCirclesAndCountsAnUpdateOnlyWhenSomethingChanged() throws Exception {
        backend.signUp("Ann", "ann@example.com", "secret1");
        backend.createCircle("Family");
        // The session user and the circles are loaded before the first update, whose values are
        // compared with them.
        SessionManager.getInstance(app).syncUser();
        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());

        UserAttributes first = update();
        assertEquals("Ann", first.firstName());
        assertEquals(1, first.circleCount());
        assertEquals(1, first.memberCount());
        assertTrue(first.isAdmin());
        assertEquals(1, first.updateCount());
        // A second run with nothing changed leaves the counter at 1.
        assertEquals(1, update().updateCount());

        backend.createCircle("Work");
        // The new circle reaches the updater only after CircleManager is reloaded from the server.
        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());
        UserAttributes second = update();
        assertEquals(2, second.circleCount());
        // The counter rises to 2 because the circle count changed from 1 to 2.
        assertEquals(2, second.updateCount());
    }
}
