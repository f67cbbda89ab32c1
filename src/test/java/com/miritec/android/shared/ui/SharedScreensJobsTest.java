/*
 * Opens the shared screens the way other parts of the app open them, then checks what each one
 * shows, returns or starts. Covered are the notification booster, photo confirmation, photo
 * viewer, the web page screen, and the check-in request alert. Each test resets TestApp and starts
 * a Backend, and UpdateService is registered with Host as bindable before any screen is built.
 * circleWithBob signs up the main user, creates a circle, adds a second member, and loads the
 * server's circles into CircleManager, so the alert screens can find them. named looks up a member
 * by first name.
 */
package com.miritec.android.shared.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.core.services.UpdateService;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.Host;
import com.miritec.android.testing.TestApp;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The shared screens that other parts of the app (notifications, widget, messages) open. */
@RunWith(RobolectricTestRunner.class)
public class SharedScreensJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        backend = new Backend(app);
        // UpdateService is made bindable through Host before any activity is set up in these
        // tests.
        new Host(app).bindable(UpdateService.class);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void notificationTapCancelsTheNotificationAndOpensItsScreen() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under tag "checkin" and id 3, the same pair passed to the
        // booster below.
        notifications.notify("checkin", 3, new Notification.Builder(app).setSmallIcon(android.R.drawable.ic_dialog_info).build());
        Intent screen = new Intent(app, WebviewActivity.class).setData(Uri.parse("life360://app-tos"));
        PendingIntent target = PendingIntent.getActivity(app, 0, screen, PendingIntent.FLAG_IMMUTABLE);

        // The booster wraps the tag, the id, the screen to open and a name string into one
        // PendingIntent.
        PendingIntent booster = NotificationBoosterActivity.createBoosterIntent(app, "checkin", 3, target, "checkin-notification-tap");
        // The saved intent of the shadow PendingIntent is what the system would launch when the
        // notification is tapped.
        Activity activity = Robolectric.buildActivity(NotificationBoosterActivity.class, shadowOf(booster).getSavedIntent()).setup().get();

        assertTrue(activity.isFinishing());
        // No notifications are left, which shows the booster cancelled the posted one.
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(WebviewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void photoConfirmationShowsThePhotoAndSendsItBack() throws Exception {
        // A real 40 by 30 PNG is written to the cache directory, so the screen has a file it can
        // decode.
        File file = new File(app.getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri photo = Uri.fromFile(file);
        Activity activity = Robolectric.buildActivity(PhotoConfirmationActivity.class,
                new Intent(app, PhotoConfirmationActivity.class).putExtra("PHOTO_URI", photo)).setup().get();
        ImageView view = (ImageView) activity.findViewById(R.id.photo_image_view);
        // The image loads asynchronously. Clicking send before the drawable is set would test a
        // screen that has not finished loading.
        TestApp.waitFor(() -> view.getDrawable() != null);

        activity.findViewById(R.id.send_photo_button).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries back the same URI under the PHOTO_URI extra.
        assertEquals(photo, shadowOf(activity).getResultIntent().getParcelableExtra("PHOTO_URI"));
    }

    @Test
    public void photoConfirmationWithoutAPhotoSendsNothing() {
        // Without a PHOTO_URI extra there is no photo, so send finishes with RESULT_CANCELED.
        Activity activity = Robolectric.buildActivity(PhotoConfirmationActivity.class).setup().get();

        activity.findViewById(R.id.send_photo_button).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void photoViewerReturnsThePhotoToDelete() {
        // The URL points at a file that does not exist. Only the menu and the returned id matter
        // here.
        Intent intent = new Intent(app, PhotoViewerActivity.class).putExtra(PhotoViewerActivity.EXTRA_PHOTO_URL, "file:///none.jpg")
                .putExtra("EXTRA_PHOTO_ID", "p1");
        PhotoViewerActivity activity = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup().get();
        assertNull(activity.getTitle());
        // The looper is idled to run posted work before the toolbar menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.photo_toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_delete).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_delete);

        assertTrue(activity.isFinishing());
        // Delete finishes with result code 207 and returns the photo id it was given.
        assertEquals(207, shadowOf(activity).getResultCode());
        assertEquals("p1", shadowOf(activity).getResultIntent().getStringExtra("EXTRA_PHOTO_ID"));
    }

    @Test
    public void webPageLoadsUnderTheSitesBaseWithItsTitle() {
        Intent intent = new Intent(app, WebviewActivity.class).setData(Uri.parse("life360://app-privacy"));
        // The data URI names the page. The screen turns it into the title and into a path, with a
        // trailing slash, under the site's base.
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();

        assertEquals(app.getString(R.string.privacy_policy), activity.getSupportActionBar().getTitle());
        WebView web = (WebView) activity.findViewById(R.id.webview);
        assertEquals("http://www.service.example/app-privacy/", shadowOf(web).getLastLoadedUrl());
    }

    /** Ann's circle, which Bob joined; Ann is signed in. */
    private Circle circleWithBob() throws Exception {
        backend.signUp("Ann", "ann@example.com", "secret1");
        String circleId = backend.createCircle("Family");
        backend.addMember(circleId, "Bob", "bob@example.com");
        // The circles come from the server, so both members carry server-assigned ids that the
        // alert intents use.
        CircleManager.getInstance(app).setCircles(Life360Platform.getInterface(app).getCircles().execute().body());
        return CircleManager.getInstance(app).getCircle(circleId);
    }

    private static FamilyMember named(Circle circle, String name) {
        for (FamilyMember member : circle.getFamilyMembers()) {
            if (name.equals(member.getFirstName())) {
                return member;
            }
        }
        // Fails the test with the missing name, so a wrong fixture shows up at once.
        throw new AssertionError(name);
    }

    @Test
    public void checkInRequestIsSentAfterTheCountdown() throws Exception {
        Circle circle = circleWithBob();
        Activity activity = Robolectric.buildActivity(RequestUserAlert.class,
                RequestUserAlert.createIntent(app, circle, named(circle, "Bob"))).setup().get();
        TextView header = (TextView) activity.findViewById(R.id.txt_header);

        // Five seconds of looper time run the countdown. After it, the close button shows its
        // closing label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(app.getString(R.string.alert_close_button), ((TextView) activity.findViewById(R.id.btn_close)).getText().toString());
        // The loop is bounded by ten seconds of wall-clock time. Each round advances looper time
        // and briefly sleeps, so the server answer, which arrives off the main thread, can post
        // its result back. The loop ends once the header reads check-in requested.
        long end = System.currentTimeMillis() + 10_000;
        while (!app.getString(R.string.check_in_requested).equals(header.getText().toString()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        assertEquals(app.getString(R.string.check_in_requested), header.getText().toString());
        // A successful request keeps the alert open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void checkInRequestRefusedByTheServerClosesWithItsMessage() throws Exception {
        Circle circle = circleWithBob();
        FamilyMember gone = named(circle, "Bob");
        // The member is deleted on the server before the alert opens, so the request that follows
        // is refused.
        Life360Platform.getInterface(app).deleteMember(circle.getId(), gone.getId()).execute();
        Activity activity = Robolectric.buildActivity(RequestUserAlert.class, RequestUserAlert.createIntent(app, circle, gone)).setup().get();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        TestApp.waitFor(activity::isFinishing);
        assertNotNull(ShadowToast.getLatestToast());
        // The toast shows the message the server answered with.
        assertEquals("No such member in this circle", ShadowToast.getTextOfLatestToast());
    }
}
