/*
 * Shows a static map image of a location, fetched by URL through Volley's NetworkImageView,
 * clipped to rounded corners and marked with an accuracy circle and a pin. A request is made only
 * once the view has a nonzero size and a location, and attaching, resizing and setLocation each
 * call reload, so whichever of these comes last triggers it. reload stores the view size, which
 * computeZoomLevel then reads to choose the zoom put into the URL. Each non-null bitmap given to
 * setImageBitmap is decorated as a copy on a background executor and then shown on the UI thread.
 */
package com.miritec.android.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.location.Location;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.belroria.android.c.R;
import com.miritec.android.shared.ApplicationComponentProvider;
import com.miritec.android.communication.http.requests.StaticMapRequest;
import com.miritec.android.shared.utils.DensityUtils;

public class StaticMapView extends NetworkImageView {
    /**
     * Shared by every instance and created by whichever instance reaches init first;
     * setImageBitmap also reads them from the background thread.
     */
    static Paint sRadiusPaint;
    static Bitmap sMapPin;

    // Map settings
    private int MAX_ZOOM = 16;
    // Percentage padding around the map, i.e. 1.1 = 10% padding
    private float PADDING_FACTOR = 1.1f;

    /**
     * Size the current URL was built for, written by reload just before computeZoomLevel reads it;
     * onSizeChanged compares against it.
     */
    private int mMapWidth = 0;
    private int mMapHeight = 0;
    Location mLocation;

    public StaticMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Requires mLocation to be set and mMapHeight to be nonzero. Example with tileSize 256, width
     * 512, height 256 and accuracy 1000: tiles is 2, metersPerPx is 2*1000*1.1*2/40075016, about
     * 0.00011, the ratio is about 18216, log2 is about 14.15, and the zoom is 14. With accuracy 50
     * the log2 is about 18.5, so the cap of 16 applies.
     */
    final int computeZoomLevel() {
        // Above high density the tile size is doubled, so the same width counts as half as many
        // tiles and the zoom comes out one level lower.
        final int tileSize = (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_HIGH) ? 512 : 256;
        final float mapPixels = mMapWidth * 1.0f;
        final float tiles = mapPixels / tileSize;
        final float mercator = 40075016;
        double metersPerPx = 2 * mLocation.getAccuracy() * PADDING_FACTOR * ((mMapWidth * 1.0f) / (mMapHeight * 1.0f)) / mercator;

        // floor rounds the zoom down, so the padded accuracy area gets the smaller of the two
        // nearest zoom levels.
        int zoom = (int) Math.abs(Math.floor(Math.log(tiles / metersPerPx) / Math.log(2)));
        return Math.min(MAX_ZOOM, zoom);
    }

    private void init(Context context) {
        // Checking both fields means the shared paint and pin are built once, not once per view.
        if (sRadiusPaint == null || sMapPin == null) {
            sRadiusPaint = new Paint();
            sRadiusPaint.setColor(context.getResources().getColor(R.color.grape_primary_transparent));
            sRadiusPaint.setAntiAlias(true);
            sMapPin = BitmapFactory.decodeResource(context.getResources(), R.drawable.card_map_pin);
        }
        // CENTER shows the bitmap at its own size, centered, without scaling it.
        setScaleType(ImageView.ScaleType.CENTER);
        setErrorImageResId(R.drawable.no_load_logo);
    }

    private void reload() {
        int width = getWidth();
        int height = getHeight();
        // Until layout gives a real size and a location is known, nothing is requested; a later
        // attach, resize or setLocation call retries.
        if (width != 0 && height != 0 && mLocation != null) {
            mMapWidth = width;
            mMapHeight = height;
            Context context = getContext();
            String url = StaticMapRequest.buildUrl(context,
                    mLocation.getLatitude(),
                    mLocation.getLongitude(),
                    computeZoomLevel(),
                    mMapWidth,
                    mMapHeight,
                    getResources().getDisplayMetrics().densityDpi
            );
            setImageUrl(url, com.miritec.android.e.a.c(context));
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        reload();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The 6dp corner radius is turned into pixels for this screen on every draw.
        int cornerRadius = DensityUtils.dpToPx(getContext(), 6);
        Path path = new Path();
        RectF rectF = new RectF(0, 0, getWidth(), getHeight());
        path.addRoundRect(rectF, cornerRadius, cornerRadius, Path.Direction.CW);
        // Canvases that cannot clip to a path throw UnsupportedOperationException; the catch lets
        // drawing go on with square corners.
        try {
            canvas.clipPath(path);
        } catch (UnsupportedOperationException uoe) {
        }

        // The background color is painted first, so it shows inside the rounded area until an
        // image is drawn over it.
        canvas.drawColor(getResources().getColor(R.color.grape_map_loading_background));
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A reload happens only when both width and height differ from the size last requested; a
        // change in one of them alone keeps the current image.
        if (w != mMapWidth && h != mMapHeight) {
            reload();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // The copy is drawn on a background executor and posted back, because the view may only be
        // updated on the UI thread.
        if (bitmap != null) {
            ApplicationComponentProvider.getBackgroundExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // Draw the accuracy radius and the pin on a mutable copy of the map.
                    final Bitmap mapBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    Canvas canvas = new Canvas(mapBitmap);
                    int centerX = mapBitmap.getWidth() / 2;
                    int centerY = mapBitmap.getHeight() / 2;
                    // The circle radius is twice the accuracy value, used as bitmap pixels, and is
                    // centered like the pin.
                    int radius = (int)(mLocation.getAccuracy() * 2);
                    canvas.drawCircle(centerX, centerY, radius, sRadiusPaint);
                    canvas.drawBitmap(sMapPin, centerX - (sMapPin.getWidth() / 2), centerY - (sMapPin.getHeight() / 2), null);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // Calling the superclass directly skips this override, which would
                            // otherwise decorate and post the bitmap again in an endless loop.
                            StaticMapView.super.setImageBitmap(mapBitmap);
                        }
                    });
                }
            });
        } else {
            // A null bitmap clears the image at once on the calling thread, without any background
            // work.
            super.setImageBitmap(null);
        }
    }

    /**
     * A null location is ignored, and a location equal in latitude, longitude and accuracy to the
     * current one does not trigger a new request.
     */
    public void setLocation(Location location) {
        // Do a quick check to see if anything changed
        if (location != null && (mLocation == null ||
            location.getLatitude() != mLocation.getLatitude() ||
            location.getLongitude() != mLocation.getLongitude() ||
            location.getAccuracy() != mLocation.getAccuracy())) {
            mLocation = location;
            reload();
        }
    }
}
