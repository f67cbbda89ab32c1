/*
 * Drives the developer settings screen through Robolectric against a test backend. Each test signs
 * up a user whose server flags turn on debug options and the network manager, loads the circle
 * list, then opens DebugSettingsActivity and checks what it shows or stores. setUp resets the test
 * app and starts a fresh backend before every test, and tearDown stops it, so flags, accounts and
 * stored preferences never carry over between tests.
 */
package com.miritec.android.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.core.network.NetworkDiagnosticFragment;
import com.miritec.android.core.services.UpdateService;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.base.MainFragmentActivity;
import com.miritec.android.shared.providers.DataProvider;
import com.miritec.android.shared.providers.FeaturesContract;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.Host;
import com.miritec.android.testing.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The developer settings: the API address, feature flag overrides and the network diagnostics. */
@RunWith(RobolectricTestRunner.class)
public class DebugSettingsJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started anew in setUp and stopped in tearDown; its server supplies both the base URL the
     * screen should show and the flags the user receives.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        backend = new Backend(app);
        // Registers UpdateService with Host as bindable before any activity is built in a test.
        new Host(app).bindable(UpdateService.class);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * The flags are set on the server before signUp, so the new account sees them from the start;
     * every test relies on the wait below before it opens the screen.
     */
    private void signedInWithFlags() throws Exception {
        backend.server.setFlag("networkManager", 1);
        backend.server.setFlag("enableDebugOptions", 1);
        backend.signUp("Ann", "ann@example.com", "secret1");
        backend.createCircle("Family");
        // Loading the server's circles into CircleManager gives the app an active circle; the
        // per-circle flag reads below use its id.
        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());
        // Blocks until the locally stored networkManager value reads 1, which shows the server's
        // flags have reached the app.
        TestApp.waitFor(() -> Features.get(app, "networkManager", null) == 1);
        // The next start of the app reads the stored flags, with debug options on.
        Robolectric.setupContentProvider(DataProvider.class, DataProvider.AUTHORITY);
    }

    @Test
    public void debugScreenShowsTheApiAddressAndOverridesAFlag() throws Exception {
        signedInWithFlags();
        DebugSettingsActivity activity = Robolectric.buildActivity(DebugSettingsActivity.class).setup().get();
        // The API address field is filled from the current base URL, which in these tests is the
        // test server's address.
        assertEquals(backend.server.baseUrl(), ((EditText) activity.findViewById(R.id.edit_url_exit_text)).getText().toString());

        // With debug options on, the flags this build knows can be set here; "placeSort" takes 0 or 1.
        String name = "placeSort";
        int value = 1;
        // Before any override, the flag reads 0 in the active circle.
        assertEquals(0, FeaturesContract.get(app, name, CircleManager.getInstance(app).getActiveCircleId()));
        // The experiments list starts hidden; tapping its header shows it along with the manual
        // entry fields inside it.
        activity.findViewById(R.id.experiments_hdr).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.experiments_list).getVisibility());
        ((EditText) activity.findViewById(R.id.manual_entry_experiment_name)).setText(name);
        ((EditText) activity.findViewById(R.id.manual_entry_experiment_value)).setText(String.valueOf(value));
        activity.findViewById(R.id.manual_entry_ok_btn).performClick();

        // After OK, the override is stored as the debug value and also wins the normal per-circle
        // lookup, so both reads give 1.
        assertEquals("Success!", ShadowToast.getTextOfLatestToast());
        assertEquals(value, FeaturesContract.getCurrentDebugExperimentValue(app, name));
        assertEquals(value, FeaturesContract.get(app, name, CircleManager.getInstance(app).getActiveCircleId()));
    }

    @Test
    public void debugScreenRejectsAnAddressThatIsNoUrl() throws Exception {
        signedInWithFlags();
        DebugSettingsActivity activity = Robolectric.buildActivity(DebugSettingsActivity.class).setup().get();

        ((EditText) activity.findViewById(R.id.edit_url_exit_text)).setText("not an address");
        // Text that does not parse as a URL is refused with a toast.
        activity.findViewById(R.id.ok_url_btn).performClick();

        assertEquals("Invalid URL", ShadowToast.getTextOfLatestToast());
        // The stored debug API URL keeps the server's address and the session stays signed in, so
        // a bad entry neither switches servers nor logs the user out.
        assertEquals(backend.server.baseUrl(), SettingsPrefs.getString(app, "pref_key_debug_api_url", null));
        assertTrue(SettingsPrefs.isLoggedIn(app));
    }

    @Test
    public void networkDiagnosticsCountTheAppsRequests() throws Exception {
        signedInWithFlags();
        // The clients are built again with the flag on, so the network manager records.
        Life360Platform.setInterfaces(null, null);
        // Exactly two calls go through the rebuilt clients, so the diagnostics below expect 2
        // requests and no errors.
        Life360Platform.getInterface(app).getCircles().execute();
        Life360Platform.getInterface(app).getUser().execute();
        DebugSettingsActivity activity = Robolectric.buildActivity(DebugSettingsActivity.class).setup().get();
        View entry = activity.findViewById(R.id.network_diagnostic);
        // The diagnostics entry is visible because the networkManager flag is on.
        assertEquals(View.VISIBLE, entry.getVisibility());

        entry.performClick();

        // The tap starts an activity that names its fragment in EXTRA_FRAGMENT_CLASS; building
        // MainFragmentActivity from that same intent shows the diagnostics fragment.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NetworkDiagnosticFragment.class.getName(), next.getStringExtra("EXTRA_FRAGMENT_CLASS"));
        MainFragmentActivity diagnostics = Robolectric.buildActivity(MainFragmentActivity.class, next).setup().get();
        assertEquals("2", ((TextView) diagnostics.findViewById(R.id.num_requests)).getText().toString());
        assertEquals("0", ((TextView) diagnostics.findViewById(R.id.num_errors)).getText().toString());
    }
}
