/*
 * Inflates a status bar layout into this frame and fills its subtext line, either from a "subtext"
 * attribute on the view's XML tag or, lacking one, from the app's own version name and code. Both
 * constructors route to the same setup.
 */
package com.miritec.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belroria.android.c.R;

public class AppStatusBar extends FrameLayout {

    public AppStatusBar(Context context) {
        super(context);
        init(context, null);
    }

    public AppStatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Inflating with attachToRoot true makes the layout's children part of this view, so the
        // findViewById calls below can locate them.
        LayoutInflater.from(context).inflate(R.layout.app_status_bar, this, true);

        String subText = null;
        if (attrs != null) {
            // With a null namespace, only an unprefixed attribute written as subtext="..." is
            // read.
            subText = attrs.getAttributeValue(null, "subtext");
        }

        if (subText == null) {
            // If this app's own package can't be looked up, the catch shows a fixed invalid-build
            // string instead.
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                subText = context.getString(R.string.build_info, pInfo.versionName, pInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                subText = context.getString(R.string.invalid_build);
            }
        }

        TextView textView = (TextView) findViewById(R.id.app_status_bar_text);
        TextView subTextView = (TextView) findViewById(R.id.app_status_bar_subtext);

        // The main text line is always hidden; only the subtext, wrapped in the android_version
        // string, is shown.
        if (textView != null) {
            textView.setVisibility(GONE);
        }

        if (subTextView != null) {
            subTextView.setText(context.getString(R.string.android_version, subText));
        }
    }
}
