/*
 * Binds the three views of a CrashDetectionCard holder by id from a root view, then clears them
 * again. The constructor fills each field through Utils.findRequiredViewAsType. unbind nulls those
 * fields and drops the stored target, so the holder no longer keeps the views.
 */
package com.miritec.android.map.profile_v2.detail_2_0;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belroria.android.c.R;

public class TransitDetailActivity$CrashDetectionCard_ViewBinding<T extends TransitDetailActivity.CrashDetectionCard> implements Unbinder {
    protected T target;

    public TransitDetailActivity$CrashDetectionCard_ViewBinding(T target, View source) {
        this.target = target;
        target.enabledText = Utils.findRequiredViewAsType(source, R.id.crash_detection_tv, "field 'enabledText'", TextView.class);
        target.carIcon = Utils.findRequiredViewAsType(source, R.id.crash_detection_iv, "field 'carIcon'", ImageView.class);
        target.arrowIcon = Utils.findRequiredViewAsType(source, R.id.arrow_iv, "field 'arrowIcon'", ImageView.class);
    }

    @Override
    public void unbind() {
        // A null target means unbind has already run, so a second call throws instead of passing
        // silently.
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target.enabledText = null;
        target.carIcon = null;
        target.arrowIcon = null;
        this.target = null;
    }
}
