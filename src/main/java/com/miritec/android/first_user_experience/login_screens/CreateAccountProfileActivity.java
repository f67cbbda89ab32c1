/*
 * Runs the profile step of account sign-up: it shows an avatar and a name field, lets the user add
 * a photo through a gallery or camera chooser followed by a cropper, then submits a
 * CreateAccountTask built from the UserProfileData passed in the launching Intent. When sign-up
 * succeeds, onUserAuthenticated either finishes onboarding at once (no photo) or first runs
 * AccountCreationTask to send the photo bitmap. The photo state (mPhotoBitmap, mPhotoFile,
 * mPhotoUri) and the nag flags are shared between the click listeners, onActivityResult and
 * submitAccount. When Facebook login is enabled, a FacebookHelper is set up in onCreate and its
 * callback drives a separate sign-in path.
 */
package com.miritec.android.first_user_experience.login_screens;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.belroria.android.c.R;
import com.miritec.android.appboy.AppboyTracker;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.User;
import com.miritec.android.first_user_experience.account.AccountCreationTask;
import com.miritec.android.first_user_experience.ui.OnboardingPictureCropperActivity;
import com.miritec.android.location.PermissionDialogFragment;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.ui.BackgroundTask;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.shared.ui.ProgressAnimation;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.BatteryUtils;
import com.miritec.android.shared.utils.ErrorType;
import com.miritec.android.shared.utils.FileUtils;
import com.miritec.android.shared.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Set;

public class CreateAccountProfileActivity extends NewBaseFragmentActivity {
    private static final String TAG = "CamsProfileActivity";

    /**
     * Key for the Parcelable UserProfileData extra; onCreate finishes the screen immediately when
     * it is missing.
     */
    public static final String EXTRA_USER_PROFILE_DATA = "CreateAccountProfileActivity.EXTRA_USER_PROFILE_DATA";

    /**
     * Does nothing when either argument is null. The caller's transition is overridden with a
     * fade, and onBackPressed uses the same fade on the way back.
     */
    public static void startWithProfile(Activity sourceActivity, UserProfileData profileData) {
        if (sourceActivity == null || profileData == null) return;

        Intent activityIntent = new Intent(sourceActivity, CreateAccountProfileActivity.class);
        activityIntent.putExtra(EXTRA_USER_PROFILE_DATA, profileData);

        sourceActivity.startActivity(activityIntent);
        sourceActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Same as startWithProfile, but it also stores a loading result, which may be null. onCreate
     * reads that result back only when Facebook login is enabled and later hands it to
     * FueUtils.launchFacebookSignUp.
     */
    public static void startWithLoadingResult(Activity sourceActivity, FueIntroActivity.LoadingResult loadingResult, UserProfileData profileData) {
        if (sourceActivity == null || profileData == null) return;

        Intent activityIntent = new Intent(sourceActivity, CreateAccountProfileActivity.class);
        // This key literal must match the one read back in onCreate, or the loading result is
        // silently lost.
        activityIntent.putExtra("FueIntroActivity.EXTRA_LOADING_RESULT", loadingResult);
        activityIntent.putExtra(EXTRA_USER_PROFILE_DATA, profileData);

        sourceActivity.startActivity(activityIntent);
        sourceActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Never mutated: when a cropped photo arrives it is replaced by a builder copy. It supplies
     * the email, password, country code and phone number for CreateAccountTask.
     */
    private UserProfileData mUserProfileData;

    private ImageView mProfileImageView;
    private EditText mNameEditText;
    private Button mSaveButton;
    private ProgressBar mProgressBar;
    /**
     * Set on each submit and cleared by onUserAuthenticated. While it is still running,
     * submitAccount refuses to start another one, and onResume treats a non-null value plus an
     * authenticated session as a sign-up that finished while this screen was away.
     */
    private CreateAccountTask mCreateAccountTask;

    /**
     * Created only when Facebook login is enabled; otherwise it stays null, so the Facebook-only
     * paths rely on that flag having been on.
     */
    private FacebookHelper mFacebookHelper;
    /**
     * Kept so that onLoginSuccess can refuse to start a second Facebook sign-in while the earlier
     * one has not finished.
     */
    private FacebookSignInTask mFacebookTask;
    private FueIntroActivity.LoadingResult mLoadingResult;

    /**
     * Whether this is null decides three things: whether Save first shows the missing-photo
     * dialog, the image_selected analytics value, and whether onUserAuthenticated uploads the
     * photo or finishes onboarding directly.
     */
    private Bitmap mPhotoBitmap;
    /**
     * Destination file for a camera capture, created in pickProfilePicture; startPictureCrop falls
     * back to it when the picker result carries no Uri.
     */
    private File mPhotoFile;
    /**
     * Uri of the capture file, kept separately so getCameraPhotoFile can rebuild the file when
     * mPhotoFile is null.
     */
    private Uri mPhotoUri;

    /**
     * Stays true until the picker opens or the missing-photo dialog is shown, so the nag appears
     * at most once.
     */
    private boolean mPhotoPromptPending = true;
    /**
     * This flag and mPhotoSkipped only feed the photo-nag analytics value: never shown gives
     * "not-shown", shown then Skip gives "yes-skip", and shown without Skip gives "yes-add".
     */
    private boolean mPhotoPromptShown = false;
    private boolean mPhotoSkipped = false;

    @Override
    public int getLayout() {
        return R.layout.fue_create_account_profile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper is built before anything else so that onActivityResult can forward Facebook
        // request codes to it and the login callbacks have somewhere to land.
        if (FueUtils.isFacebookLoginEnabled(this)) {
            mFacebookHelper = new FacebookHelper(this, mFacebookCallback);
            mFacebookHelper.initialize();
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mUserProfileData = extras.getParcelable(EXTRA_USER_PROFILE_DATA);

            if (FueUtils.isFacebookLoginEnabled(this)) {
                mLoadingResult = extras.getParcelable("FueIntroActivity.EXTRA_LOADING_RESULT"); // optional
            }
        }

        // Without profile data there are no credentials to submit. All view setup sits in the else
        // branch, so after finish() no view fields are touched here.
        if (mUserProfileData == null) {
            Toast.makeText(this, R.string.generic_processing_error, Toast.LENGTH_SHORT).show();

            finish();
        } else {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setElevation(0.0F);
            }

            mProfileImageView = (ImageView) findViewById(R.id.profile_image);
            mProfileImageView.setOnClickListener(mPhotoClickListener);

            // A photo Uri carried over from earlier steps is decoded and shown straight away. It
            // then counts as having a photo: no nag on Save, and it is uploaded after sign-up.
            if (mUserProfileData.getPhotoUri() != null) {
                mPhotoBitmap = loadBitmap(mUserProfileData.getPhotoUri());
            }

            TextView addPhotoTextView = (TextView) findViewById(R.id.add_photo_text);
            addPhotoTextView.setText("\uD83D\uDCF7 " + getText(R.string.add_photo_capitalized));
            addPhotoTextView.setOnClickListener(mPhotoClickListener);

            TextView descTextView = (TextView) findViewById(R.id.description_text_view);
            descTextView.setText("\uD83D\uDC4B " + getText(R.string.this_is_how_youll_appear_on_your_map));

            mNameEditText = (EditText) findViewById(R.id.name_edit_text);
            if (!TextUtils.isEmpty(mUserProfileData.getName())) {
                mNameEditText.setText(mUserProfileData.getName());
            }
            mNameEditText.addTextChangedListener(mNameWatcher);

            mSaveButton = (Button) findViewById(R.id.btn_save);
            mSaveButton.setOnClickListener(mSaveClickListener);

            mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
            // The bar starts at the previous step's value; onWindowFocusChanged animates it up to
            // this screen's value.
            mProgressBar.setProgress(FueUtils.getPreviousProgress(getClass()));

            // set button clickability based on non-empty text field
            updateSaveButton();

            if (FueUtils.isFacebookLoginEnabled(this)) {
                Analytics.logEvent("registration-account-creation-flow", "captured-info", Analytics.AnalyticsSource.NAME.getValue());
            } else {
                Analytics.logEvent("fue-profile-screen");
            }

            // When the name arrives prefilled, the button is already clickable and the account is
            // submitted without a tap. This path goes straight to submitAccount, so the
            // missing-photo dialog is bypassed and photo-nag logs "not-shown".
            if (mSaveButton.isClickable()) {
                submitAccount();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        int currentProgress = FueUtils.getProgress(getClass());

        // Animates only when focus is gained and the bar differs from this screen's target,
        // running from the previous step's value to the current one.
        if (hasFocus && currentProgress != mProgressBar.getProgress()) {
            final ProgressAnimation animation = new ProgressAnimation(mProgressBar, FueUtils.getPreviousProgress(getClass()), currentProgress);
            mProgressBar.startAnimation(animation);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs when a create task has been started and the session is authenticated but
        // onUserAuthenticated has not run yet (it clears mCreateAccountTask). This lets the flow
        // carry on when the user returns to this screen.
        if (mCreateAccountTask != null && User.isAuthenticated(this)) {
            User user = SessionManager.getInstance(this).getUser();
            if (user != null) {
                onUserAuthenticated(user);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 107 is the request code pickProfilePicture uses for the chooser; a successful pick moves
        // on to cropping. Cancelling leaves the photo state as it was.
        if (requestCode == 107) {
            if (resultCode == Activity.RESULT_OK) {
                startPictureCrop(data);
            }
        } else if (requestCode == 108) {
            if (resultCode == Activity.RESULT_OK){
                handleCroppedPicture(data);

                if (FueUtils.isFacebookLoginEnabled(this)) {
                    Analytics.logEvent("registration-account-creation-flow", "captured-info", Analytics.AnalyticsSource.AVATAR.getValue());
                } else {
                    Analytics.logEvent("fue-profile-screen-picture-add");
                }
            } else if (resultCode == 201) {
                PermissionDialogFragment.Builder builder = new PermissionDialogFragment.Builder();
                builder.setPermission(PermissionDialogFragment.Permission.Storage);
                builder.build().show(getSupportFragmentManager(), "permissions_dialog");
            }
        }

        // Facebook results are forwarded only when the feature is on, matching the only case in
        // which mFacebookHelper exists.
        if (FueUtils.isFacebookLoginEnabled(this) && FacebookSdk.isFacebookRequestCode(requestCode)) {
            mFacebookHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 204 matches the camera permission request in pickProfilePicture. On a grant the picker
        // reopens without another tap; a denial or an empty result array does nothing.
        if (requestCode == 204) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickProfilePicture();
            }
        }
    }

    /**
     * A gallery pick returns its Uri in the result data. When there is none, the picture is
     * assumed to be the camera file prepared before the chooser opened. If neither yields a Uri, a
     * toast is shown and no cropper starts.
     */
    private void startPictureCrop(Intent data) {
        Uri imageUri = null;
        if (data != null) {
            imageUri = data.getData();
        }

        if (imageUri == null) {
            // mPhotoFile can be null while mPhotoUri is still set; rebuilding the file from the
            // Uri path recovers the same capture file.
            if (mPhotoFile == null) {
                mPhotoFile = getCameraPhotoFile();
            }

            if (mPhotoFile != null) {
                imageUri = Uri.fromFile(mPhotoFile);
            }
        }

        if (imageUri != null) {
            Intent intent = OnboardingPictureCropperActivity.createIntent(this, imageUri, null, false, false);
            startActivityForResult(intent, 108);
        } else {
            Toast.makeText(this, R.string.cant_load_pictures, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the cropped image and stores its Uri in a fresh profile copy, so later copies such as
     * the one in goToEmailSignup carry the new photo. The toast appears only when the whole Intent
     * is null; missing extras are ignored silently.
     */
    private void handleCroppedPicture(Intent data) {
        if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                Uri pictureUri = extras.getParcelable("EXTRA_CROPPED_PICTURE_URI");

                // The field is overwritten even when decoding fails, so a failed decode drops any
                // earlier photo from the upload and re-enables the nag logic.
                mPhotoBitmap = loadBitmap(pictureUri);

                mUserProfileData = UserProfileData.copyOf(mUserProfileData)
                        .withPhotoUri(pictureUri)
                        .build();
            }
        } else {
            Toast.makeText(this, R.string.cant_load_pictures, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Decodes and displays in one step. A null bitmap leaves the image view unchanged, because
     * showProfileImage ignores null, but null is still returned to the caller.
     */
    private Bitmap loadBitmap(Uri uri) {
        Bitmap bitmap = FileUtils.decodeBitmap(this, uri);

        showProfileImage(bitmap);

        return bitmap;
    }

    private void pickProfilePicture() {
        // If the helper returns true, this call ends here. Code 204 routes the permission answer
        // to onRequestPermissionsResult, which calls this method again when permission is granted.
        if (!BatteryUtils.requestPermissionsIfNeeded(this, new String[]{Manifest.permission.CAMERA}, 204)) {
            // use intent chooser to let user pick image either from gallery or from camera. If user selects from camera, it will add additional parameter
            // of output file for the intent.
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            Intent pickIntent = Intent.createChooser(galleryIntent, getString(R.string.upload_profile_picture_from));

            // capture fresh photo
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera is added to the chooser only when some app handles image capture and a
            // capture file could be made; otherwise only the gallery is offered.
            if (captureIntent.resolveActivity(getPackageManager()) != null) {

                try {
                    // On an IOException the error is only logged and the assignment does not
                    // happen.
                    mPhotoFile = FileUtils.createPictureFile(this);
                } catch (IOException e) {
                    Logger.error(TAG, e.getMessage());
                }

                if (mPhotoFile != null) {
                    mPhotoUri = Uri.fromFile(mPhotoFile);
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));

                    // add camera to chooser intent
                    pickIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});
                }
            }

            // Opening the picker counts as the photo prompt. A later Save with no photo submits
            // directly, even if the user cancelled the picker.
            mPhotoPromptPending = false;

            if (!FueUtils.isFacebookLoginEnabled(this)) {
                Analytics.logEvent("fue-profile-screen-picture");
            }

            startActivityForResult(pickIntent, 107);
        }
    }

    /**
     * Returns null when no capture file has been prepared yet.
     */
    private File getCameraPhotoFile() {
        return mPhotoUri != null ? new File(mPhotoUri.getPath()) : null;
    }

    /**
     * Sends the chosen bitmap for the server user id; mAccountCallback finishes onboarding when it
     * succeeds.
     */
    private void createAccount(final String userId) {
        new AccountCreationTask(this, mPhotoBitmap, userId, mAccountCallback).execute();
    }

    private void showProfileImage(Bitmap bitmap) {
        if (bitmap != null) {
            RoundedBitmapDrawable bitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
            bitmapDrawable.setCircular(true);
            mProfileImageView.setImageDrawable(bitmapDrawable);
        }

    }

    /**
     * On error only a toast is shown and onboarding does not finish, so the user stays on this
     * screen. Cancellation is ignored.
     */
    private BackgroundTask.BackgroundTaskCallback<Void> mAccountCallback = new BackgroundTask.BackgroundTaskCallback<Void>() {
        @Override
        public void onBackgroundTaskResult(Void aVoid) {
            FueUtils.finishOnboarding(CreateAccountProfileActivity.this);
        }

        @Override
        public void onBackgroundTaskError(Exception exception) {
            Toast.makeText(CreateAccountProfileActivity.this, exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onBackgroundTaskCancelled() {
            // no-op
        }
    };

    private View.OnClickListener mSaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The first Save with no photo shows the dialog instead of submitting. The dialog
            // clears the pending flag, so a second tap submits.
            boolean gotPhoto = mPhotoBitmap != null;

            if (!gotPhoto && mPhotoPromptPending) {
                showMissingPhotoDialog();
            } else {
                submitAccount();
            }
        }
    };

    private View.OnClickListener mPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pickProfilePicture();
        }
    };

    private TextWatcher mNameWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // no-op
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // no-op
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateSaveButton();
        }
    };

    /**
     * Clickability doubles as the enabled state, since onCreate checks isClickable to auto-submit.
     * No trimming is done: a name of one space counts as text and turns the button active.
     */
    private void updateSaveButton() {
        boolean hasText = mNameEditText.getText().length() > 0;

        int buttonBackground = hasText ? R.color.grape_primary : R.color.neutral_200;

        mSaveButton.setBackgroundColor(getResources().getColor(buttonBackground));
        mSaveButton.setClickable(hasText);
    }

    /**
     * Add opens the picker; Skip records the skip and submits.
     */
    private void showMissingPhotoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.youre_missing_a_photo);
        builder.setMessage(R.string.photos_make_it_easier_for);
        builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pickProfilePicture();
            }
        });
        builder.setNegativeButton(R.string.skip_button_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mPhotoSkipped = true;
                submitAccount();
            }
        });

        builder.create().show();

        // The flags are set as soon as the dialog shows, not on a button press. Dismissing it
        // without choosing still means the next Save submits and logs "yes-add".
        mPhotoPromptPending = false;
        mPhotoPromptShown = true;
    }

    private void submitAccount() {
        // A new task starts only when none exists or the last one is no longer running, so double
        // taps during a request are ignored.
        if (mCreateAccountTask == null || !mCreateAccountTask.isRunning()) {

            // log base flow event
            String photoNag;
            if (!mPhotoPromptShown) {
                photoNag = "not-shown";
            } else if (mPhotoSkipped) {
                photoNag = "yes-skip";
            } else {
                photoNag = "yes-add";
            }

            // The photo-nag result is logged on every submit attempt, including the automatic one
            // from onCreate. For example, a photo plus Skip pressed earlier logs image_selected
            // true and photo-nag "yes-skip".
            Analytics.logEvent("fue-profile-screen-action",
                    "image_selected", mPhotoBitmap != null,
                    "photo-nag", photoNag);

            String name = mNameEditText.getText().toString();

            // The name comes untrimmed from the field, and the country code is sent as its
            // String.valueOf text, so a code of 44 is sent as "44".
            mCreateAccountTask = new CreateAccountTask(this, mSignInCallback, null,
                    name, null, mUserProfileData.getEmail(), mUserProfileData.getPassword(),
                    String.valueOf(mUserProfileData.getCountryCode()), mUserProfileData.getPhoneNumber());
            mCreateAccountTask.execute();
        }
    }

    private void onUserAuthenticated(User user) {
        // Cleared first so that onResume cannot route the same sign-up through here a second time.
        mCreateAccountTask = null;

        if (mPhotoBitmap == null) {
            FueUtils.finishOnboarding(this);
        } else {
            createAccount(user.getId());
        }

        // Registration tracking and user sync run whichever branch was taken above.
        AppboyTracker.trackRegistration(this);
        AppboyTracker.syncUser(this);
    }

    /**
     * Shown for an ERROR_FB status. OK retries the Facebook login through the helper, and "no
     * thanks" moves the user to email sign-up.
     */
    private void showExistingAccountDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.facebook_existing_account_title)
                .setMessage(R.string.facebook_invalid_password_message)
                .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToEmailSignup();
                    }
                })
                .setPositiveButton(R.string.ok_caps, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mFacebookHelper.login(CreateAccountProfileActivity.this);
                    }
                });

        android.support.v7.app.AlertDialog existingDialog = builder.create();
        existingDialog.show();
    }

    /**
     * Passes a copy that carries the name currently typed; mUserProfileData itself keeps the old
     * name.
     */
    private void goToEmailSignup() {
        String name = mNameEditText.getText().toString();

        // sign up with email, keeping the profile data with the entered name
        CreateAccountEmailActivity.launchSignUp(this, null, UserProfileData.copyOf(mUserProfileData)
                .withName(name)
                .build());
    }

    /**
     * Success logs the signup result and continues through onUserAuthenticated, which runs the
     * photo upload or finishes onboarding.
     */
    protected BackgroundTask.BackgroundTaskCallback<User> mSignInCallback = new BackgroundTask.BackgroundTaskCallback<User>() {
        @Override
        public void onBackgroundTaskResult(User user) {
            handleSuccess(user);
        }

        public void handleSuccess(User user) {
            Analytics.logEvent("registration-auth-result",
                    "type", Analytics.RegistrationType.SIGNUP.getValue(),
                    "result", "success");

            onUserAuthenticated(user);
        }

        @Override
        public void onBackgroundTaskError(Exception e) {
            if (e != null) {
                // Errors that arrive while the screen is not resumed are dropped completely: no
                // redirect, no analytics and no toast.
                if (!isRezumed()) return;

                String errorMessage = e.getMessage();
                ErrorType errorType = ErrorType.ERROR;

                // The type defaults to ERROR and is replaced by a non-null ApiException status.
                // ERROR_EMAIL opens email sign-up and still logs and toasts. ERROR_FB shows the
                // dialog and returns before both, and only when Facebook is enabled. Only non-API
                // errors with an empty message fall back to the server_fail text.
                if (e instanceof ApiException) {
                    ApiException apiException = (ApiException) e;
                    if (apiException.getStatus() != null) {
                        errorType = apiException.getStatus();
                    }

                    if (FueUtils.isFacebookLoginEnabled(CreateAccountProfileActivity.this)) {
                        if (apiException.getStatus() == ErrorType.ERROR_EMAIL) {
                            goToEmailSignup();
                        } else if (apiException.getStatus() == ErrorType.ERROR_FB) {
                            showExistingAccountDialog();
                            return;
                        }
                    } else {
                        if (apiException.getStatus() == ErrorType.ERROR_EMAIL) {
                            goToEmailSignup();
                        }
                    }

                } else if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage = getResources().getString(R.string.server_fail);
                }

                // The result is the enum ordinal, so reordering the ErrorType constants changes
                // the logged numbers.
                Analytics.logEvent("registration-auth-result",
                        "type", Analytics.RegistrationType.SIGNUP.getValue(),
                        "result", errorType.ordinal());

                Toast.makeText(CreateAccountProfileActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onBackgroundTaskCancelled() {
            // no-op
        }
    };

    private FacebookHelper.FacebookLoginCallback mFacebookCallback = new FacebookHelper.FacebookLoginCallback() {
        @Override
        public void onPermissionsGranted(Set<String> permissions) {
            mFacebookHelper.retryLogin();
        }

        @Override
        public void onPermissionsDenied(Set<String> permissions) {
            Toast.makeText(CreateAccountProfileActivity.this, R.string.facebook_permissions_not_provided, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onProcessingError() {
            Toast.makeText(CreateAccountProfileActivity.this, R.string.generic_processing_error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFacebookError(String message) {
            Toast.makeText(CreateAccountProfileActivity.this, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onLoginSuccess(final FacebookHelper.FacebookUser facebookUser) {
            // The token comes from the SDK's current access token. A new sign-in task starts only
            // if the previous one has finished, so repeated success callbacks do not send two
            // requests.
            String authToken = AccessToken.getCurrentAccessToken().getToken();
            if (authToken != null) {
                if (mFacebookTask != null && !mFacebookTask.isFinished()) {
                    Logger.debug(TAG, "Fb Sign in task is already pending execution or running");
                } else {
                    mFacebookTask = new FacebookSignInTask(CreateAccountProfileActivity.this, mFacebookHelper.getFacebookId(), facebookUser.getEmail(), authToken);
                    mFacebookTask.execute();
                }
            } else {
                Logger.error(TAG, "Unable to get a valid access token from AccessToken");
            }
        }

        @Override
        public void onSignInError(String message) {
            String errorMessage = message;
            if (TextUtils.isEmpty(errorMessage)) {
                errorMessage = getResources().getString(R.string.server_fail);
            }
            Toast.makeText(CreateAccountProfileActivity.this, errorMessage, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onAccountError(String message) {
            Toast.makeText(CreateAccountProfileActivity.this, message, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onSignInSucceeded() {
            // notify about successful login
            Intent signInPref = new Intent(getPackageName() + ".sap.LOGED_IN_SUCCEEDED");
            sendBroadcast(signInPref);

            // The broadcast is always sent, but the main map opens only while this screen is
            // resumed.
            if (isRezumed()) {
                MainMapActivity.startMainMap(CreateAccountProfileActivity.this);
            }
        }

        // No account exists for this Facebook user, so the flow hands over to Facebook sign-up
        // with the loading result, which may be null, and the current token, using a slide
        // transition instead of the fade.
        @Override
        public void onNoAccountFound(FacebookHelper.FacebookUser facebookUser) {
            Logger.debug(TAG, "Sign in with facebook success, no account exists. " + facebookUser.getEmail()
                    + " " + (facebookUser.getPicture() != null ? facebookUser.getPicture().toString() : "No picture"));

            FueUtils.launchFacebookSignUp(CreateAccountProfileActivity.this, mLoadingResult,
                    AccessToken.getCurrentAccessToken().getToken(), facebookUser);

            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    };
}
