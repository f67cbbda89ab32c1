/*
 * Full-screen viewer for one remote photo given by URL, with pinch zoom, a save action and a
 * delete action that hands the photo id back to the caller. Picasso loads the image only when the
 * view is about to draw, so the view's measured size is known when applyScaleType chooses between
 * fitting and actual size. The width and height extras describe the photo itself and default to 0
 * when absent.
 */
package com.miritec.android.shared.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.miritec.android.messaging.photo.PhotoSaver;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.android.shared.utils.Logger;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewerActivity extends android.support.v7.app.AppCompatActivity {
    public static final String EXTRA_PHOTO_URL = "EXTRA_PHOTO_URL";
    private static final String EXTRA_PHOTO_ID = "EXTRA_PHOTO_ID";
    private static final String EXTRA_PHOTO_WIDTH = "EXTRA_PHOTO_WIDTH";
    private static final String EXTRA_PHOTO_HEIGHT = "EXTRA_PHOTO_HEIGHT";
    private static final String TAG = "PhotoViewerActivity";
    private PhotoView photoView;
    private PhotoViewAttacher attacher;
    private String photoUrl;
    private String photoId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_viewer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.photo_toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Clears the title the action bar would otherwise show.
        setTitle(null);

        final Intent intent = getIntent();
        loadPhotoFromIntent(intent);
    }

    private void loadPhotoFromIntent(Intent intent) {
        photoView = (PhotoView) findViewById(R.id.photo_image_view);

        photoUrl = intent.getStringExtra(EXTRA_PHOTO_URL);
        photoId = intent.getStringExtra(EXTRA_PHOTO_ID);

        final int width = intent.getIntExtra(EXTRA_PHOTO_WIDTH, 0);
        final int height = intent.getIntExtra(EXTRA_PHOTO_HEIGHT, 0);

        // With no URL no load is scheduled and the view stays empty; savePhoto skips an empty URL
        // in the same way.
        if (!TextUtils.isEmpty(photoUrl)) {
            photoView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removing the listener first makes the load run once, on the first pre-draw,
                    // and not on every frame.
                    photoView.getViewTreeObserver().removeOnPreDrawListener(this);

                    Picasso.with(PhotoViewerActivity.this).load(photoUrl).into(photoView, new Callback() {
                        @Override
                        public void onSuccess() {
                            // The attacher is created only after Picasso has set the bitmap. A
                            // failed load leaves attacher null and the view without zoom.
                            attacher = new PhotoViewAttacher(photoView);

                            applyScaleType(width, height);

                            // Refreshes the attacher after the new scale type is set.
                            attacher.update();
                        }

                        @Override
                        public void onError() {
                        }
                    });

                    // Returning true lets the current draw proceed.
                    return true;
                }
            });
        }
    }

    /**
     * Example with a view 1080 wide and 1500 high: a 1000x800 photo is wider than 864, so it gets
     * FIT_CENTER, and a 600x400 photo stays CENTER. Missing extras give 0x0, which always falls
     * through to CENTER.
     */
    private void applyScaleType(int width, int height) {
        Logger.debug(TAG, "photo width: " + width + ", photo height: " + height +
                ", view width: " + photoView.getMeasuredWidth() +
                ", view height: " + photoView.getMeasuredHeight());
        /*
        Scale the photo down to fit the control ("fit center")
            - if width >= height and width > 80% of view width OR
            - if height > width and height > 80% of view height OR
            - if either side is exactly 1080.

        Otherwise use center (actual size).
         */
        if (((width >= height) && (width > photoView.getMeasuredWidth() * 0.80f)) ||
            ((height > width) && (height > photoView.getMeasuredHeight() * 0.80f)) ||
            (width == 1080) ||
            (height == 1080)) {
            // fit center (zoom down to fit control)
            attacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            // center (no zoom if smaller than control)
            attacher.setScaleType(ImageView.ScaleType.CENTER);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like back.
                onBackPressed();
                break;
            case R.id.action_save:
                savePhoto(photoUrl);
                break;
            case R.id.action_delete:
                // Return the photo id so the caller can delete the photo
                if (!TextUtils.isEmpty(photoId)) {
                    Intent places = getIntent();
                    places.putExtra(EXTRA_PHOTO_ID, photoId);
                    // Returns result code 207 with the launch intent, its original extras
                    // included, plus EXTRA_PHOTO_ID. When the id is empty no result is set and the
                    // screen just closes.
                    setResult(207, places);

                }
                onBackPressed();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    private void savePhoto(String photoUrl) {
        if (!TextUtils.isEmpty(photoUrl)) {
            PhotoSaver.save(photoUrl, this, new PhotoSaver.PhotoSaveListener() {
                @Override
                public void onPhotoSaved(boolean success) {
                    // A failed save gives no feedback; only a successful one shows a toast.
                    if (success) {
                        DensityUtils.makeToast(PhotoViewerActivity.this,
                                R.string.photo_saved, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

}
