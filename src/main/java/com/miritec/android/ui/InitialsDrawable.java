/*
 * Keeps an older class name for the name avatar drawable. It passes the text and paint straight to
 * NameAvatarDrawable and adds no behaviour of its own.
 */
package com.miritec.android.ui;

import android.text.TextPaint;

import com.miritec.android.shared.ui.NameAvatarDrawable;

/**
 * A member's initials (or name) drawn centred in the bounds, with the given paint; laid over the
 * default photo of a member without one.
 */
public class InitialsDrawable extends NameAvatarDrawable {
    public InitialsDrawable(String text, TextPaint paint) {
        super(text, paint);
    }
}
