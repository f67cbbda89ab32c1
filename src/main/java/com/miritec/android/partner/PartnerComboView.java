/*
 * A LinearLayout that shows partner co-branding only when f.b(context) returns true; otherwise it
 * is GONE and inflates nothing. Each constructor fixes a size of type e, taken from the caller or
 * from the PartnerComboView styleable, and then calls applyStyle exactly once. applyStyle inflates
 * a layout, sets a text size and makes one of three image views visible, loading the URL from
 * f.g(context) through the ImageLoader returned by com.miritec.android.e.a.c.
 */
package com.miritec.android.partner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.ImageLoader;
import com.belroria.android.c.R;

public class PartnerComboView extends LinearLayout {

    /**
     * Assigned before applyStyle runs in every constructor, because applyStyle branches on this
     * value.
     */
    private final e size;

    public PartnerComboView(Context context, e size) {
        super(context);
        this.size = size;
        applyStyle(context);
    }

    public PartnerComboView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.size = readSize(context, attrs);
        applyStyle(context);
    }

    @SuppressLint("NewApi")
    public PartnerComboView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.size = readSize(context, attrs);
        applyStyle(context);
    }

    private e readSize(Context context, AttributeSet attrs) {
        // Index 0 is the first attribute of the PartnerComboView styleable, and its string is
        // passed to e.a to get the size.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.PartnerComboView, 0, 0);
        e size = e.a(array.getString(0));
        // The value is already read, so the TypedArray can go back to the framework before the
        // size is returned.
        array.recycle();
        return size;
    }

    private void applyStyle(Context context) {
        boolean isCoBranded = f.b(context);
        int visibility = isCoBranded ? VISIBLE : GONE;
        setVisibility(visibility);
        if (isCoBranded) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mInflater.inflate(R.layout.cobranding_partner_view, this, true);
            // Children are read by position, so the inflated layout must keep this order: text,
            // small image, normal image, large image.
            TextView textView = (TextView) getChildAt(0);
            NetworkImageView smallImage = (NetworkImageView) getChildAt(1);
            NetworkImageView normalImage = (NetworkImageView) getChildAt(2);
            NetworkImageView largeImage = (NetworkImageView) getChildAt(3);
            ImageLoader imageLoader = com.miritec.android.e.a.c(context);
            // Drawer reuses the small image but uses 12sp text and the partner_drawer_text color.
            // Any size not matched here, including null, falls through to the large image with
            // 36sp text.
            if (size == e.normal) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                normalImage.setVisibility(View.VISIBLE);
                normalImage.setImageUrl(f.g(context), imageLoader);
            } else if (size == e.small) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                smallImage.setVisibility(View.VISIBLE);
                smallImage.setImageUrl(f.g(context), imageLoader);
            } else if (size == e.drawer) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                textView.setTextColor(context.getResources().getColor(R.color.partner_drawer_text));
                smallImage.setVisibility(View.VISIBLE);
                smallImage.setImageUrl(f.g(context), imageLoader);
            } else {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
                largeImage.setVisibility(View.VISIBLE);
                largeImage.setImageUrl(f.g(context), imageLoader);
            }
        }
    }

}
