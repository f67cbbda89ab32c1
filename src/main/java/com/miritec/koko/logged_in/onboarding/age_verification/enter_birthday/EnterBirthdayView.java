/*
 * Shows the onboarding age-verification screen where the user picks a birthday, and connects it to
 * an EnterBirthdayPresenter. onFinishInflate binds the child views. onAttachedToWindow then
 * attaches the presenter, styles the views and wires their listeners. The inflation step and
 * setPresenter must both come before attachment, because attachment uses the binding and the
 * presenter. The shared Calendar seeds the date picker, and both date readers write the picker's
 * current date back into it. From there the readers return either epoch milliseconds or a
 * yyyy-MM-dd string.
 */
package com.miritec.koko.logged_in.onboarding.age_verification.enter_birthday;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.shared.arch.utils.ScreenUtils;
import app.shared.design.tokens.ColorTokens;
import app.shared.design.tokens.TextStyle;
import app.shared.koko.ViewUtils;
import app.shared.koko.databinding.EnterBirthdayBinding;
import app.shared.koko.loggedin.onboarding.ageverification.enterbirthday.DateChangedListener;
import app.shared.koko.loggedin.onboarding.ageverification.enterbirthday.EditTextClickListener;
import app.shared.koko.loggedin.onboarding.ageverification.enterbirthday.EnterBirthdayPresenter;
import app.shared.koko.loggedin.onboarding.ageverification.enterbirthday.EnterBirthdayViewContract;

import com.belroria.android.c.R;
import com.miritec.android.shared.utils.BatteryUtils;
import com.miritec.koko.internal.views.FueLoadingButton;
import com.miritec.kokocore.navigation.NavigableUtils;
import com.miritec.kokocore.view.ChildView;
import com.miritec.kokocore.view.Navigable;
import com.miritec.l360design.components.L360Label;

import unnamed.EnterBirthdayClickListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class EnterBirthdayView extends ConstraintLayout implements EnterBirthdayViewContract {
    public static final int DEFAULT_FLAGS = 0;
    /**
     * Set to the current date and time when the view is built. Calendar.set(year, month, day)
     * keeps the hour, minute, second and millisecond fields, so results read back from the picker
     * carry this construction time of day.
     */
    public final Calendar calendar;
    /**
     * Must be assigned before the view is attached to or detached from a window, since both
     * callbacks dereference it.
     */
    public EnterBirthdayPresenter presenter;
    /**
     * Null until onFinishInflate succeeds, and every later view access goes through it.
     */
    public EnterBirthdayBinding viewEnterBirthdayBinding;

    @Override
    public View getView() {
        return this;
    }

    public EnterBirthdayView(Context context, AttributeSet attributeSet) {
        // Passes 0 as the default style attribute, so only the XML attributes and the theme apply.
        super(context, attributeSet, 0);
        this.calendar = Calendar.getInstance();
    }

    // Gives code outside this class access to the formatted date of birth
    public static final String getDOBOf(EnterBirthdayView view) {
        return view.getDOB();
    }

    public final EnterBirthdayPresenter getPresenter() {
        return this.presenter;
    }

    public final void setPresenter(EnterBirthdayPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onChildAttached(ChildView childView) {
    }

    @Override
    public Context getViewContext() {
        return getContext();
    }

    @Override
    public void removeChildView(ChildView childView) {
        removeView(childView.getView());
    }

    @Override
    public void attachNavigable(Navigable navigable) {
        NavigableUtils.attach(navigable, this);
    }

    @Override
    public void clearViews() {
        removeAllViews();
    }

    @Override // android.view.View
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EnterBirthdayPresenter enterBirthdayPresenter = this.presenter;
        // Releases the presenter only while it still points at this view. A presenter already
        // attached elsewhere keeps its view and its subscriptions.
        if (enterBirthdayPresenter.getAttachedView() == this) {
            enterBirthdayPresenter.detachView(this);
            // Clears the presenter's subscriptions after detaching, so pending work cannot call
            // back into a view that has left the window.
            enterBirthdayPresenter.disposables.clear();
        }
    }

    @Override
    public void setLoading(boolean isLoading) {
        // Only the continue button shows the loading state.
        this.viewEnterBirthdayBinding.birthdayContinueBtn.setLoading(isLoading);
    }

    @Override
    public void showConnectionError() {
        BatteryUtils.makeToast(getContext(), getContext().getString(R.string.connection_error_toast), Toast.LENGTH_SHORT).show();
    }

    @Override // android.view.View
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaches the presenter before styling and listener setup, so it holds this view before
        // any listener can fire.
        this.presenter.attachView(this);
        setBackgroundColor(ColorTokens.VIEW_BACKGROUND.resolve(getContext()));
        this.viewEnterBirthdayBinding.datePickerContainer.setBackgroundColor(ColorTokens.CONTAINER_BACKGROUND.resolve(getContext()));
        ViewUtils.styleAsEditText(this.viewEnterBirthdayBinding.editTextBirthday);
        this.viewEnterBirthdayBinding.birthdayLearnWhyText.setTextColor(ColorTokens.LINK_TEXT.resolve(getContext()));
        this.viewEnterBirthdayBinding.birthdayTitle.setTextColor(ColorTokens.TITLE_TEXT.resolve(getContext()));
        boolean compactScreen = ScreenUtils.isCompactScreen(getContext());
        // Uses the compact title style when ScreenUtils reports a compact screen, and the regular
        // title style otherwise.
        ViewUtils.applyTextStyle(this.viewEnterBirthdayBinding.birthdayTitle, TextStyle.TITLE, TextStyle.TITLE_COMPACT, compactScreen);
        // Keeps the soft keyboard hidden, so a tap on the field goes to EditTextClickListener
        // rather than opening text entry.
        this.viewEnterBirthdayBinding.editTextBirthday.setShowSoftInputOnFocus(false);
        ViewUtils.setOnClick(this.viewEnterBirthdayBinding.editTextBirthday, new EditTextClickListener(this));
        // Calendar and DatePicker both count months from 0, so they pass straight through.
        this.viewEnterBirthdayBinding.birthdayDatePicker.init(this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.MONTH), this.calendar.get(Calendar.DAY_OF_MONTH), new DateChangedListener(this));
        // One listener class serves both controls, and its integer argument tells them apart: 0
        // for the continue button and 1 for the learn-why text.
        this.viewEnterBirthdayBinding.birthdayContinueBtn.setOnClickListener(new EnterBirthdayClickListener(0, this));
        this.viewEnterBirthdayBinding.birthdayLearnWhyText.setOnClickListener(new EnterBirthdayClickListener(1, this));
    }

    @Override // android.view.View
    public void onFinishInflate() {
        super.onFinishInflate();
        // Binds the child views and fails on the first one that is missing
        int missingId = R.id.birthday_continue_btn;
        FueLoadingButton continueButton = (FueLoadingButton) findViewById(R.id.birthday_continue_btn);
        if (continueButton != null) {
            missingId = R.id.birthday_date_picker;
            DatePicker datePicker = (DatePicker) findViewById(R.id.birthday_date_picker);
            if (datePicker != null) {
                missingId = R.id.birthday_learn_why_text;
                L360Label learnWhyText = (L360Label) findViewById(R.id.birthday_learn_why_text);
                if (learnWhyText != null) {
                    missingId = R.id.birthday_title;
                    L360Label title = (L360Label) findViewById(R.id.birthday_title);
                    if (title != null) {
                        missingId = R.id.date_picker_container;
                        RelativeLayout datePickerContainer = (RelativeLayout) findViewById(R.id.date_picker_container);
                        if (datePickerContainer != null) {
                            missingId = R.id.edit_text_birthday;
                            L360Label editTextBirthday = (L360Label) findViewById(R.id.edit_text_birthday);
                            if (editTextBirthday != null) {
                                // Reached only when all six lookups succeed, and the early return
                                // skips the failure path.
                                this.viewEnterBirthdayBinding = new EnterBirthdayBinding(this, continueButton, datePicker, learnWhyText, title, datePickerContainer, editTextBirthday, this);
                                return;
                            }
                        }
                    }
                }
            }
        }
        // Turns the numeric ID into its resource name so the exception message names the missing
        // view.
        String resourceName = getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    /**
     * Reads the picker's year, 0-based month and day into the shared calendar and returns its
     * instant. For example, picker values 2000, 0 and 15 give 15 January 2000 in the default time
     * zone, at the time of day kept from construction.
     */
    public final long getBirthdayTimeMillis() {
        int year = this.viewEnterBirthdayBinding.birthdayDatePicker.getYear();
        int month = this.viewEnterBirthdayBinding.birthdayDatePicker.getMonth();
        this.calendar.set(year, month, this.viewEnterBirthdayBinding.birthdayDatePicker.getDayOfMonth());
        return this.calendar.getTimeInMillis();
    }

    /**
     * Overwrites the shared calendar the same way getBirthdayTimeMillis does, so the two readers
     * return the same date for the same picker state.
     */
    private final String getDOB() {
        int year = this.viewEnterBirthdayBinding.birthdayDatePicker.getYear();
        int month = this.viewEnterBirthdayBinding.birthdayDatePicker.getMonth();
        this.calendar.set(year, month, this.viewEnterBirthdayBinding.birthdayDatePicker.getDayOfMonth());
        // MM prints the 0-based month plus one, so picker month 0 gives "01". Digits are always
        // ASCII.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(this.calendar.getTime());
    }
}
