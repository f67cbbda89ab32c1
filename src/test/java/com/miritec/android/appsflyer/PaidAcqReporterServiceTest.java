/*
 * Checks that PaidAcqReporterService posts the stored install attribution to the API once and
 * marks it as sent. ConversionListener stores the attribution, report() starts the service and
 * runs its intent on the test thread, and reportsSent() counts accepted POSTs from the log. setUp
 * signs a user up, but only the first test syncs the user profile, and the reporter sends nothing
 * until that has happened.
 */
package com.miritec.android.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.miritec.android.appsflyer.model.AttributionData;
import com.miritec.android.core.SessionManager;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.TestApp;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The paid-acquisition report: the install attribution goes to the API once. */
@RunWith(RobolectricTestRunner.class)
public class PaidAcqReporterServiceTest {
    /**
     * Fixed attribution values; loading the same map twice must not lead to a second report.
     */
    private static final Map<String, String> INSTALL = Map.of("media_source", "ads", "campaign", "spring");
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        backend = new Backend(app);
        backend.signUp("Ann", "ann@example.com", "secret1");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void report() {
        // Clearing first makes the next started service the intent that startReporting queued.
        shadowOf(app).clearStartedServices();
        PaidAcqReporterService.startReporting(app);
        Robolectric.buildIntentService(PaidAcqReporterService.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();
    }

    /** The reports the API took, as the app logs each answer. */
    private long reportsSent() {
        // Counts log lines under the API's tag that record a POST to /users/paidAcquisition
        // answered with a 2xx code: "-> 200" matches, because only the first digit after the arrow
        // is checked.
        return ShadowLog.getLogsForTag("Life360Api").stream()
                .filter(log -> log.msg.startsWith("POST ") && log.msg.contains("/users/paidAcquisition -> 2")).count();
    }

    @Test
    public void reporterSendsTheStoredAttributionOnce() {
        SessionManager.getInstance(app).syncUser();
        new ConversionListener(app).onInstallConversionDataLoaded(INSTALL);
        report();
        assertEquals(1, reportsSent());
        // After one accepted POST, the stored attribution is flagged as sent.
        assertTrue(AttributionData.get(app).isSentToPlatform());

        // The same attribution reported again keeps its sent flag: nothing more is sent.
        new ConversionListener(app).onInstallConversionDataLoaded(INSTALL);
        report();
        assertEquals(1, reportsSent());
    }

    @Test
    public void reporterSendsNothingWithoutAttributionOrBeforeTheUserIsKnown() {
        // With no attribution stored, the reporter has nothing to send and stores nothing.
        report();
        assertNull(AttributionData.get(app));

        // Signed in but the profile not fetched yet: the attribution waits.
        new ConversionListener(app).onInstallConversionDataLoaded(INSTALL);
        report();
        assertFalse(AttributionData.get(app).isSentToPlatform());
        // reportsSent counts only 2xx answers, so 0 here means no report was accepted.
        assertEquals(0, reportsSent());
    }
}
