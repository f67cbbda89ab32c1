/*
 * When the view is made, loads the picture from its Uri, cuts the largest centred square, caps it
 * at MAX_SIZE pixels and shows it. Done starts SaveTask with that bitmap. The task writes it to a
 * file and, when an upload was asked for and a member id was given, uploads it as that member's
 * avatar in the active circle. onSaved then ends the activity with RESULT_OK and the file's Uri,
 * or with RESULT_CANCELED after a toast when anything failed.
 */
package com.miritec.android.first_user_experience.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.AvatarUploadResponse;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.shared.utils.AvatarStore;
import com.miritec.android.shared.utils.BitmapDecoder;

import java.io.IOException;
import java.io.InputStream;

import retrofit2.Response;

/**
 * Crops a picture to the centred square that avatars show. Done returns RESULT_OK with the
 * cropped file under EXTRA_CROPPED_PICTURE_URI, after uploading it as the member's avatar when
 * asked to.
 */
public class OnboardingPictureCropperFragment extends Fragment {
    /**
     * Side length in pixels, used both when decoding and for the final square.
     */
    private static final int MAX_SIZE = 512;

    /**
     * Kept in a field so the Done click sends the same bitmap that is shown.
     */
    private Bitmap cropped;

    public static OnboardingPictureCropperFragment newInstance(Uri pictureUri, String memberId,
            boolean sendConsecutiveAction, boolean uploadPicture) {
        OnboardingPictureCropperFragment fragment = new OnboardingPictureCropperFragment();
        Bundle args = new Bundle();
        args.putParcelable("EXTRA_PICTURE_URI", pictureUri);
        args.putString("EXTRA_MEMBER_ID", memberId);
        args.putBoolean("EXTRA_SEND_CONSECUTIVE_ACTION", sendConsecutiveAction);
        args.putBoolean("EXTRA_UPLOAD_PICTURE", uploadPicture);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_picture_cropper, container, false);
        cropped = crop((Uri) getArguments().getParcelable("EXTRA_PICTURE_URI"));
        // An unreadable picture closes the screen at once, and the Done button then never gets a
        // listener.
        if (cropped == null) {
            Toast.makeText(getActivity(), R.string.cant_load_pictures, Toast.LENGTH_LONG).show();
            getActivity().finish();
            return view;
        }
        ((ImageView) view.findViewById(R.id.cropped_picture)).setImageBitmap(cropped);
        view.findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so a second tap cannot start another save and upload.
                v.setEnabled(false);
                new SaveTask(getActivity().getApplicationContext(), getArguments().getString("EXTRA_MEMBER_ID"),
                        getArguments().getBoolean("EXTRA_UPLOAD_PICTURE")).execute(cropped);
            }
        });
        return view;
    }

    /** The centred square of the picture, at most MAX_SIZE pixels wide; null when unreadable. */
    private Bitmap crop(Uri pictureUri) {
        ContentResolver resolver = getActivity().getContentResolver();
        Bitmap picture;
        // Two separate streams on the same Uri are opened and passed to decodeSampled, and both
        // are closed when the block ends.
        try (InputStream bounds = resolver.openInputStream(pictureUri);
             InputStream pixels = resolver.openInputStream(pictureUri)) {
            picture = BitmapDecoder.decodeSampled(bounds, pixels, MAX_SIZE);
        } catch (IOException | RuntimeException e) {
            return null;
        }
        if (picture == null) {
            return null;
        }
        // For example, 800x600 gives size 600 and a crop starting at x 100, y 0, which is then
        // scaled to 512x512. A 300x400 picture gives size 300, starts at y 50 and stays 300x300.
        int size = Math.min(picture.getWidth(), picture.getHeight());
        Bitmap square = Bitmap.createBitmap(picture, (picture.getWidth() - size) / 2,
                (picture.getHeight() - size) / 2, size, size);
        return size > MAX_SIZE ? Bitmap.createScaledBitmap(square, MAX_SIZE, MAX_SIZE, true) : square;
    }

    /**
     * Runs on the main thread, and a fragment with no activity left drops the result.
     */
    private void onSaved(Uri croppedUri) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (croppedUri == null) {
            Toast.makeText(activity, R.string.unsuccessful_upload, Toast.LENGTH_LONG).show();
            activity.setResult(Activity.RESULT_CANCELED);
        } else {
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("EXTRA_CROPPED_PICTURE_URI", croppedUri));
        }
        activity.finish();
    }

    /** Writes the crop to a file and uploads it when asked; null when either fails. */
    private class SaveTask extends AsyncTask<Bitmap, Void, Uri> {
        private final Context context;
        private final String memberId;
        private final boolean upload;

        SaveTask(Context context, String memberId, boolean upload) {
            this.context = context;
            this.memberId = memberId;
            this.upload = upload;
        }

        @Override
        protected Uri doInBackground(Bitmap... bitmaps) {
            Uri croppedUri = BitmapDecoder.saveToFile(context, bitmaps[0]);
            // Without an upload or without a member id, the saved file alone counts as success.
            if (croppedUri == null || !upload || memberId == null) {
                return croppedUri;
            }
            try {
                Response<AvatarUploadResponse> response = Life360Platform.getInterface(context)
                        .uploadMemberAvatar(CircleManager.getInstance(context).getActiveCircleId(), memberId,
                                Life360Platform.getMultiPartFromFile(croppedUri.getPath()), null)
                        .execute();
                // A refused or empty reply turns the whole save into a failure.
                if (!response.isSuccessful() || response.body() == null) {
                    return null;
                }
                // The local avatar is recorded only after the server has accepted the upload.
                AvatarStore.saveAvatar(context, croppedUri, response.body().avatar);
                return croppedUri;
            } catch (IOException e) {
                // A network failure is reported the same way as a refused upload: as a null Uri.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Uri croppedUri) {
            onSaved(croppedUri);
        }
    }
}
