/*
 * Lets the user add profile photos for members of the active circle. The screen lists the members;
 * tapping one opens a gallery-or-camera chooser, then a cropper, and a successful crop counts as
 * an upload and completes the avatar step. setupMemberList, called from onResume, builds the list
 * once. If the circle has no members yet, a subscription to the active circle calls it again when
 * members arrive, and the subscription is disposed once the list is built or the activity pauses.
 * memberId and pictureUri carry the chosen member and the camera target across both activity
 * results and across recreation.
 */
package com.miritec.android.shared.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.TaskStackBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.first_user_experience.ui.OnboardingPictureCropperActivity;
import com.miritec.android.map.pillar.consecutiveactions.ConsecutiveActionUtils;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.utils.AvatarStore;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.FileUtils;
import com.miritec.android.shared.views.StatusAvatarView;
import com.miritec.utils360.stream.MemberChangeStream;
import com.squareup.picasso.Callback;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.List;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

public class InviteeAvatarListActivity extends NewBaseFragmentActivity {
    /**
     * Request codes for the chooser and the cropper. They only need to differ so that
     * onActivityResult can tell the two results apart.
     */
    private static final int ACTION_IMAGE_CAPTURE_REQUEST_CODE = 107;
    private static final int IMAGE_CROP_REQUEST_CODE = 108;

    private static final String EXTRA_PICTURE_FILE_URI =
            "InviteeAvatarListActivity.EXTRA_PICTURE_FILE_URI";
    private static final String EXTRA_MEMBER_ID =
            "InviteeAvatarListActivity.EXTRA_MEMBER_ID";

    private Disposable subscription;
    /**
     * Null until the list is first built; while it stays null, setupMemberList keeps trying.
     */
    private List<FamilyMember> familyMembers;
    private ArrayAdapter<FamilyMember> adapter;

    // people's avatars already uploaded this session. Reported in onStop.
    private HashSet<String> uploadedMemberIds = new HashSet<>();

    // pick picture variables; need to survive rotation
    private String memberId;
    private URI pictureUri;
    /**
     * Not saved in the instance state. After recreation it is rebuilt from pictureUri when the
     * camera result arrives.
     */
    private File pictureFile;

    public static PendingIntent createPendingIntent(Context context) {
        final Intent inviteeAvatarIntent = new Intent(context, InviteeAvatarListActivity.class);
        // The main map is placed beneath this screen, so back from the pending intent lands on the
        // map. FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0.
        return TaskStackBuilder.create(context).addNextIntent(MainMapActivity.createIntent(context)).addNextIntent(inviteeAvatarIntent).
                getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    public int getLayout() {
        return R.layout.activity_invitee_avatars_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.track("consecutiveactions-addprofile");
        // set title
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.add_profile_photos);
        }

        // pick picture variables are populated when taking a picture
        if (savedInstanceState != null) {
            // Restored only on recreation. A fresh launch leaves both null until a member is
            // tapped.
            pictureUri = (URI) savedInstanceState.getSerializable(EXTRA_PICTURE_FILE_URI);
            memberId = savedInstanceState.getString(EXTRA_MEMBER_ID);
        }
    }

    private void setupMemberList() {
        // The body builds the list at most once per activity instance. After that, later calls
        // from onResume or the subscription do nothing.
        if (familyMembers == null) {
            ListView listView = (ListView) findViewById(R.id.family_member_list);
            // get family members to update map + list
            Circle circle = CircleManager.getInstance(this).getActiveCircle();
            // Needs a circle with at least one member; otherwise it falls through to the
            // subscription branch.
            if (circle != null && circle.getFamilyMembers() != null
                    && circle.getFamilyMembers().size() > 0) {
                familyMembers = circle.getFamilyMembers();
                // Tracked only once per activity instance, because the list is built only once.
                Analytics.track("consecutiveactions-addprofile-count", "count", familyMembers.size());
                // update list adapter
                adapter = new ArrayAdapter<FamilyMember>(this,
                        R.layout.list_item_member_avatar_selection,
                        familyMembers) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        final FamilyMember familyMember = getItem(position);
                        View view = convertView;
                        if (view == null) {
                            LayoutInflater inflater = getLayoutInflater();
                            view = inflater.inflate(R.layout.list_item_member_avatar_selection,
                                    parent, false);
                        }
                        // bind the avatar on every call so recycled rows show the right member
                        StatusAvatarView avatarView = (StatusAvatarView)
                                view.findViewById(R.id.member_avatar);
                        avatarView.setFamilyMember(familyMember);

                        // show family member name
                        TextView firstNameTextView = (TextView) view.findViewById(R.id._member_name_text);
                        firstNameTextView.setText(familyMember.firstName);

                        final TextView actionTextView =
                                (TextView) view.findViewById(R.id.action_text);
                        // check if member avatar has been set
                        AvatarStore.loadAvatar(InviteeAvatarListActivity.this,
                                familyMember, new Callback() {
                            @Override
                            public void onSuccess() {
                                actionTextView.setText(R.string.tap_to_change);
                            }

                            @Override
                            public void onError() {
                                actionTextView.setText(R.string.tap_to_add);
                            }
                        });

                        return view;
                    }
                };

                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Analytics.track("consecutiveactions-addprofile-click");
                        // select member and call pick picture for member
                        FamilyMember familyMember = familyMembers.get(position);
                        pickPictureForMember(familyMember.getId());
                    }
                });

                // refresh data
                adapter.notifyDataSetChanged();
                // Members are loaded, so any subscription that led to this call is no longer
                // needed.
                unsubscribeCircle();
            } else {
                // subscribe to circle to update map + list if not already subscribed
                if (subscription == null || subscription.isDisposed()) {
                    subscribeToCircle();
                }
            }
        }
    }

    private void pickPictureForMember(String memberId) {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider
                .MediaStore
                .Images.Media.EXTERNAL_CONTENT_URI);

        Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string
                .upload_profile_picture_from));

        // also get images from camera
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // Stored before the chooser opens, so the crop step, and a recreated activity, know which
        // member the picture is for.
        this.memberId = memberId;
        // The camera option is added only when some app handles image capture and a file could be
        // created for its output. Otherwise the chooser offers the gallery alone.
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            try {
                pictureFile = FileUtils.createPictureFile(this);
            } catch (IOException ex) {
                // no picture file; the camera option is left out
            }
            if (pictureFile != null) {
                // pictureUri is the serializable form kept for recreation, while the camera writes
                // into the file given through EXTRA_OUTPUT.
                pictureUri = pictureFile.toURI();
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pictureFile));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {cameraIntent});
            }
        }

        // open chooser dialog
        startActivityForResult(chooserIntent, ACTION_IMAGE_CAPTURE_REQUEST_CODE);
    }

    private File getPictureFileFromUri() {
        // Returns null when no camera target has been set.
        return pictureUri != null ? new File(pictureUri) : null;
    }

    private void subscribeToCircle() {
        subscription = CircleManager.getInstance(this)
                .observeActiveCircle()
                .filter(new Predicate<MemberChangeStream.ApiResult<Circle>>() {
                    @Override
                    public boolean test(MemberChangeStream.ApiResult<Circle> result) throws Exception {
                        boolean hasMembers = false;
                        // Passes only results whose circle has at least one member.
                        if (result != null && result.getData() != null) {
                            // check if any members are available
                            List<FamilyMember> familyMembers = result.getData().getFamilyMembers();
                            hasMembers = familyMembers != null && familyMembers.size() > 0;
                        }
                        return hasMembers;
                    }
                })
                .subscribe(new Consumer<MemberChangeStream.ApiResult<Circle>>() {
                    @Override
                    public void accept(MemberChangeStream.ApiResult<Circle> dataApiResult) throws Exception {
                        // The emitted circle is not used; setupMemberList reads the active circle
                        // again from CircleManager.
                        setupMemberList();
                    }
                });
    }

    private void unsubscribeCircle() {
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setupMemberList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so the subscription lives only while the activity is in the
        // foreground.
        unsubscribeCircle();
    }

    @Override
    public void onStop() {
        super.onStop();
        // report total avatars uploaded
        Analytics.track("consecutiveactions-addprofile-success-count",
                "count", uploadedMemberIds.size());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ACTION_IMAGE_CAPTURE_REQUEST_CODE) {
            // successfully got picture. Now crop it
            if (resultCode == Activity.RESULT_OK) {
                // get source of data
                Uri photoUri = (data != null ? data.getData() : null); // photo uri from gallery

                if (photoUri == null) {
                    // photo taken
                    if (pictureFile == null) {
                        pictureFile = getPictureFileFromUri();
                    }
                    photoUri = pictureFile != null ? Uri.fromFile(pictureFile) : null;
                }

                // Without a picture or a chosen member, the flow stops without any message.
                if (photoUri != null && memberId != null) {
                    Intent intent = OnboardingPictureCropperActivity.createIntent(
                            this, photoUri, memberId, true);
                    startActivityForResult(intent, IMAGE_CROP_REQUEST_CODE);
                }
            }
        }
        else if (requestCode == IMAGE_CROP_REQUEST_CODE) {
            // image cropper completed. Finish avatar flow.
            if (resultCode == Activity.RESULT_OK) {
                Analytics.track("consecutiveactions-addprofile-success");
                uploadedMemberIds.add(memberId);
                // Marks the step complete after every successful crop, then refreshes the list so
                // the rows reload their avatars and labels.
                ConsecutiveActionUtils.completeInviteeAvatarStep(this);
                // refresh data
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // record picture uri and member id set for camera picture.
        savedInstanceState.putSerializable(EXTRA_PICTURE_FILE_URI, pictureUri);
        savedInstanceState.putString(EXTRA_MEMBER_ID, memberId);
    }

}
