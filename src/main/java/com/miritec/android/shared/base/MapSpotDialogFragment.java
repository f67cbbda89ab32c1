/*
 * Dialog for a map spot that shows an icon, a title and HTML-formatted text in the dialog_map_spot
 * layout. The view returned by the base onCreateView is kept in mView, and each setter finds its
 * child by the android.R.id icon, title or content id. Every setter acts only while the dialog
 * exists and is showing. Calls made before it is shown or after it is dismissed are silently
 * ignored.
 */
package com.miritec.android.shared.base;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.utils360.BaseDialogFragment;

public class MapSpotDialogFragment extends BaseDialogFragment {
    private View mView;
    private Context mContext;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.dialog_map_spot;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = super.onCreateView(inflater, container, savedInstanceState);
        return mView;
    }

    /**
     * Convenience method for single call to change icon, title and html
     * content.
     */
    public void setup(int icon, int title, String content) {
        // The title is resolved through the activity captured in onCreate, so this overload needs
        // onCreate to have run.
        setup(icon, mContext.getString(title), content);
    }

    /**
     * Convenience method for single call to change icon, title and html
     * content.
     */
    public void setup(int icon, String title, String content) {
        if (getDialog() != null && getDialog().isShowing()) {
            setIcon(icon);
            setTitle(title);
            setHtmlContent(content);
        }
    }

    public void setIcon(int icon) {
        if (getDialog() != null && getDialog().isShowing()) {
            ImageView iconView = (ImageView) mView.findViewById(android.R.id.icon);
            // The drawable is loaded from the activity's resources, so icon must be a drawable
            // resource id.
            iconView.setImageDrawable(getActivity().getResources().getDrawable(icon));
        }
    }

    public void setTitle(String title) {
        if (getDialog() != null && getDialog().isShowing()) {
            TextView titleView = (TextView) mView.findViewById(android.R.id.title);
            titleView.setText(title);
        }
    }

    public void setHtmlContent(String content) {
        if (getDialog() != null && getDialog().isShowing()) {
            TextView contentView = (TextView) mView.findViewById(android.R.id.content);
            // Html.fromHtml turns the markup into styled text, so tags are rendered as formatting
            // rather than shown raw.
            contentView.setText(Html.fromHtml(content));
        }
    }

    @Override
    public Analytics.Category getCategory() {
        return null;
    }

    @Override
    public String getDialogId() {
        return null;
    }
}
