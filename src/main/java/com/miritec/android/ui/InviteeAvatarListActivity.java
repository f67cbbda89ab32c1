/*
 * Lists the active circle's members so that a profile picture can be added for each one.
 * startPictureChooser opens a chooser that offers the gallery and, when a camera app resolves, the
 * camera. The chosen image then goes to OnboardingPictureCropperActivity, and a successful crop
 * completes the consecutive-action step. Members are loaded in onResume, either directly from the
 * active circle or through an Rx subscription that onPause cancels. pendingMemberId and pictureUri
 * survive recreation through the saved instance state, and onStop logs how many members were given
 * a picture.
 */
package com.miritec.android.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.TaskStackBuilder;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belroria.android.c.R;
import com.miritec.android.data.CircleDataManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.ui.base.NewBaseFragmentActivity;
import com.miritec.android.ui.map.pillar.consecutiveactions.ConsecutiveActionUtils;
import com.miritec.android.ui.onboarding.OnboardingPictureCropperActivity;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.KeyboardUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.List;

import rx.Subscription;

public class InviteeAvatarListActivity extends NewBaseFragmentActivity {

    private static final int REQUEST_CHOOSE_PICTURE = 107;
    private static final int REQUEST_CROP_PICTURE = 108;
    private static final String EXTRA_PICTURE_FILE_URI = "InviteeAvatarListActivity.EXTRA_PICTURE_FILE_URI";
    private static final String EXTRA_MEMBER_ID = "InviteeAvatarListActivity.EXTRA_MEMBER_ID";

    private URI pictureUri;
    private File pictureFile;
    private String pendingMemberId;
    private ArrayAdapter<FamilyMember> adapter;
    List<FamilyMember> members;
    private HashSet<String> addedMemberIds = new HashSet<>();

    /**
     * Builds a back stack of the main map followed by this screen, so Back from here returns to
     * the map. FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0.
     */
    public static PendingIntent createPendingIntent(Context context) {
        final Intent inviteeAvatarIntent = new Intent(context, InviteeAvatarListActivity.class);
        return TaskStackBuilder.create(context).addNextIntent(MainMapActivity.createIntent(context)).addNextIntent(inviteeAvatarIntent).
                getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Runs only until members is set. When members are present, it binds the list and cancels any
     * live subscription, because the data is already in hand. Otherwise it starts a fetch unless
     * one is already running, so repeated onResume calls do not stack subscriptions.
     */
    final void loadMembers() {
        if (members == null) {
            final ListView list = (ListView) findViewById(R.id.family_member_list);
            final Circle circle = CircleDataManager.getInstance(this).getActiveCircle();
            if (circle != null && circle.getFamilyMembers() != null && circle.getFamilyMembers().size() > 0) {
                members = circle.getFamilyMembers();
                Analytics.logEvent("consecutiveactions-addprofile-count", "count", members.size());

                adapter = new InviteeAvatarAdapter(this, this, R.layout.list_item_member_avatar_selection, members);
                list.setAdapter(adapter);
                list.setOnItemClickListener(new InviteeAvatarClickListener(this));
                adapter.notifyDataSetChanged();
                unsubscribeMembers();
            } else if (subscription == null || subscription.isUnsubscribed()) {
                fetchMembers();
            }
        }
    }

    private void startPictureChooser(String memberId) {
        final Intent pictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        final Intent choser = Intent.createChooser(pictureIntent, getString(R.string.upload_profile_picture_from));
        final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // pendingMemberId is always set. The camera option is set only when a camera app resolves.
        // The crop step later requires pendingMemberId to be non-null.
        pendingMemberId = memberId;
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            try {
                pictureFile = KeyboardUtils.createImageFile(this);
            } catch (IOException e) {
                //ignored
            }
            if (pictureFile != null) {
                // pictureUri is kept alongside pictureFile because only the URI goes into the
                // saved state; getPictureFile rebuilds the file from it.
                pictureUri = pictureFile.toURI();
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pictureFile));
                choser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
            }
        }
        startActivityForResult(choser, REQUEST_CHOOSE_PICTURE);
    }

    private File getPictureFile() {
        if (pictureUri != null) {
            return new File(pictureUri);
        }
        return null;
    }

    private Subscription subscription;

    private void fetchMembers() {
        final CircleDataManager circleDataManager = CircleDataManager.getInstance(this);
        // The Subscription is kept so that loadMembers can tell a fetch is running and onPause can
        // cancel it.
        subscription = circleDataManager.observeActiveCircle().a(new InviteeMembersFunction(this)).a(new InviteeMembersSubscriber(this));
    }

    private void unsubscribeMembers() {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    @Override
    public int getLayout() {
        return R.layout.activity_invitee_avatars_list;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHOOSE_PICTURE) {
            if (resultCode == RESULT_OK) {
                Uri pictureFileUri = null;
                if (data != null) {
                    pictureFileUri = data.getData();
                }

                // When the result carries no URI, as when the camera wrote to the EXTRA_OUTPUT
                // file, this falls back to that file, rebuilding it from pictureUri if the
                // activity was recreated.
                if (pictureFileUri == null) {
                    if (pictureFile == null) {
                        pictureFile = getPictureFile();
                    }

                    if (pictureFile != null) {
                        pictureFileUri = Uri.fromFile(pictureFile);
                    }
                }

                // Cropping needs both an image and the member it belongs to; without either, the
                // pick is dropped without any message.
                if (pictureFileUri != null && pendingMemberId != null) {
                    final Intent cropIntent = OnboardingPictureCropperActivity.createIntent(this,
                            pictureFileUri, pendingMemberId, true);
                    startActivityForResult(cropIntent, REQUEST_CROP_PICTURE);
                }
            }
        } else if (requestCode == REQUEST_CROP_PICTURE) {
            if (resultCode == RESULT_OK) {
                Analytics.logEvent("consecutiveactions-addprofile-success");
                //record added members for tracking
                addedMemberIds.add(pendingMemberId);
                ConsecutiveActionUtils.completeInviteeAvatarStep(this);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.logEvent("consecutiveactions-addprofile");
        if (getSupportActionBar() != null) {
            getSupportActionBar().b(R.string.add_profile_photos);
        }
        // Restores the values written in onSaveInstanceState, so a picker or crop result that
        // arrives after recreation still finds its member and its camera file.
        if (savedInstanceState != null) {
            pictureUri = (URI) savedInstanceState.getSerializable(EXTRA_PICTURE_FILE_URI);
            pendingMemberId = savedInstanceState.getString(EXTRA_MEMBER_ID);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unsubscribeMembers();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadMembers();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_PICTURE_FILE_URI, pictureUri);
        outState.putString(EXTRA_MEMBER_ID, pendingMemberId);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Logs the running total of distinct members given a picture. The set is never cleared, so
        // each stop logs the same cumulative total again.
        Analytics.logEvent("consecutiveactions-addprofile-success-count", "count", addedMemberIds.size());
    }
}
