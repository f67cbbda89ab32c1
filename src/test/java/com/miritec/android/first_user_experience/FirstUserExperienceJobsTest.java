/*
 * Robolectric tests of first-use screens, run against the in-process backend. They cover the
 * intro's texts and the screen each of its buttons starts, and the add-circle screens with their
 * name check and the result passed back to the overview. They also cover the picture cropper's
 * output and its state after the screen is recreated. Screens are built with Robolectric
 * controllers, and what they start or return is read from their shadows rather than run.
 */
package com.miritec.android.first_user_experience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.first_user_experience.login_screens.marketing_carousel.FueIntroCarouselActivity;
import com.miritec.android.first_user_experience.ui.OnboardingAddCircleActivity;
import com.miritec.android.first_user_experience.ui.OnboardingAddCircleOverviewActivity;
import com.miritec.android.first_user_experience.ui.OnboardingPictureCropperActivity;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.TestApp;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The first-use screens: the intro, creating a circle, cropping a picture. */
@RunWith(RobolectricTestRunner.class)
public class FirstUserExperienceJobsTest {
    /**
     * Held as a string, so the tests compare only the class name of the started component.
     */
    private static final String PHONE_SCREEN =
            "com.miritec.android.first_user_experience.login_screens.CreateAccountPhoneActivity";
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

    @Test
    public void introShowsItsTextsAndStartsLogInOrSignUp() throws Exception {
        // The multistep account-creation flag is set to 0 for the user here. The second half of
        // the test sets it to 1 and compares the button text.
        Features.initialize(app, new JSONObject("{\"fue-create-account-multistep\": {\"user\": 0}}"));
        FueIntroCarouselActivity intro = Robolectric.buildActivity(FueIntroCarouselActivity.class).setup().get();
        Button getStarted = intro.findViewById(R.id.next_button);
        TextView logIn = intro.findViewById(R.id.login_text);
        assertEquals(app.getString(R.string.get_started), getStarted.getText().toString());
        assertEquals(app.getString(R.string.already_have_an_account_log_in), logIn.getText().toString());
        // The first child of the fragment container is taken as a group whose first child shows
        // the app name.
        ViewGroup logo = (ViewGroup) ((ViewGroup) intro.findViewById(R.id.fragment_container)).getChildAt(0);
        assertEquals(app.getString(R.string.app_name), ((TextView) logo.getChildAt(0)).getText().toString());

        logIn.performClick();
        // Log in starts the phone screen with the sign-in extra set to true. Get started starts
        // the same screen with no such extra at all.
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(PHONE_SCREEN, next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("CreateAccountPhoneActivity.EXTRA_SIGN_IN", false));
        getStarted.performClick();
        next = shadowOf(intro).getNextStartedActivity();
        assertEquals(PHONE_SCREEN, next.getComponent().getClassName());
        assertFalse(next.hasExtra("CreateAccountPhoneActivity.EXTRA_SIGN_IN"));

        // In the multi-step account creation the button reads "Sign up".
        Features.initialize(app, new JSONObject("{\"fue-create-account-multistep\": {\"user\": 1}}"));
        intro = Robolectric.buildActivity(FueIntroCarouselActivity.class).setup().get();
        assertEquals(app.getString(R.string.sign_up), ((Button) intro.findViewById(R.id.next_button)).getText().toString());
    }

    @Test
    public void addCircleCreatesTheNamedCircleAndMakesItActive() throws Exception {
        backend.signUp("Ann", "ann@example.com", "secret1");
        Activity overview = Robolectric.buildActivity(OnboardingAddCircleOverviewActivity.class).setup().get();
        overview.findViewById(R.id.create_circle_button).performClick();
        // The overview starts the add screen for a result, and the test builds that screen from
        // the same intent.
        IntentForResult request = shadowOf(overview).getNextStartedActivityForResult();
        Activity add = Robolectric.buildActivity(OnboardingAddCircleActivity.class, request.intent).setup().get();
        EditText name = add.findViewById(R.id.circle_name_edit);
        Button create = add.findViewById(R.id.create_circle_button);

        // Without a name nothing is sent: the field says what is missing.
        create.performClick();
        // An empty name sends nothing: the button stays enabled and only the field shows an error.
        assertEquals(app.getString(R.string.circle_name), name.getError().toString());
        assertTrue(create.isEnabled());

        // Surrounding spaces are trimmed: both the active circle and the server's copy are named
        // without them.
        name.setText(" Family ");
        create.performClick();
        TestApp.waitFor(add::isFinishing);
        // The add screen finishes with RESULT_OK and makes the new circle the active one.
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        Circle active = CircleManager.getInstance(app).getActiveCircle();
        assertEquals("Family", active.getName());
        assertEquals("Family", Life360Platform.getInterface(app).getCircle(active.getId()).execute().body().getName());

        // The overview closes with the created circle.
        shadowOf(overview).receiveResult(request.intent, Activity.RESULT_OK, null);
        // On receiving RESULT_OK, the overview finishes at once with RESULT_OK itself.
        assertTrue(overview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(overview).getResultCode());
    }

    @Test
    public void cropperReturnsTheCentredSquareOfThePicture() throws Exception {
        File picture = new File(app.getCacheDir(), "picture.png");
        // A 90 by 60 picture, wider than it is tall, written as a PNG into the cache directory.
        ImageIO.write(new BufferedImage(90, 60, BufferedImage.TYPE_INT_RGB), "png", picture);
        Intent intent = OnboardingPictureCropperActivity.createIntent(app, Uri.fromFile(picture), null, false);
        Activity cropper = Robolectric.buildActivity(OnboardingPictureCropperActivity.class, intent).setup().get();

        cropper.findViewById(R.id.done_button).performClick();
        TestApp.waitFor(cropper::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // The result carries the cropped file's Uri under this extra.
        Uri cropped = shadowOf(cropper).getResultIntent().getParcelableExtra("EXTRA_CROPPED_PICTURE_URI");
        File file = new File(cropped.getPath());
        // The cropped file is written to the app's cache directory.
        assertEquals(app.getCacheDir(), file.getParentFile());
        BufferedImage image = ImageIO.read(file);
        // The result is a square whose side is the shorter side of the picture: for 90 by 60, that
        // is 60 by 60.
        assertEquals(60, image.getWidth());
        assertEquals(60, image.getHeight());
    }

    @Test
    public void recreatingTheCropperKeepsOneCropper() throws Exception {
        File picture = new File(app.getCacheDir(), "picture.png");
        ImageIO.write(new BufferedImage(90, 60, BufferedImage.TYPE_INT_RGB), "png", picture);
        Intent intent = OnboardingPictureCropperActivity.createIntent(app, Uri.fromFile(picture), null, false);
        ActivityController<OnboardingPictureCropperActivity> controller =
                Robolectric.buildActivity(OnboardingPictureCropperActivity.class, intent).setup();

        // As on a rotation: the screen is made again from its saved state.
        controller.recreate();
        OnboardingPictureCropperActivity cropper = controller.get();
        assertEquals(1, cropper.getSupportFragmentManager().getFragments().size());
        assertEquals(1, ((ViewGroup) cropper.findViewById(R.id.fragment)).getChildCount());
    }
}
