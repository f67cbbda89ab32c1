package com.miritec.koko.logged_in.onboarding.age_verification.enter_birthday;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

/**
 * Screen for entering a birthday. The date picker and the shared calendar hold the selected date,
 * and both getBirthdayTimeMillis and getDOB write into that calendar.
 */
public final class EnterBirthdayView extends ConstraintLayout implements EnterBirthdayViewContract {
    public static final int DEFAULT_FLAGS = 0;
    public final Calendar calendar;
    public EnterBirthdayPresenter presenter;
    public EnterBirthdayBinding viewEnterBirthdayBinding;

    @Override
    public View getView() {
        return this;
    }

    public EnterBirthdayView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
        // The calendar starts at the current instant. It sets the picker's initial date, and its
        // hour, minute, second and millisecond stay through later set(year, month, day) calls.
        Calendar c = Calendar.getInstance();
        this.calendar = c;
    }

    // Gives code outside this class access to the formatted date of birth
    public static final String getDOBOf(EnterBirthdayView view) {
        return view.getDOB();
    }

    public final EnterBirthdayPresenter getPresenter() {
        EnterBirthdayPresenter enterBirthdayPresenter = this.presenter;
        return enterBirthdayPresenter;
    }

    public final void setPresenter(EnterBirthdayPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onChildAttached(ChildView childView) {
    }

    @Override
    public Context getViewContext() {
        Context context = getContext();
        return context;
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
        // Detaches only if the presenter still points at this view, so a late detach does not
        // unbind a view the presenter attached afterwards.
        if (enterBirthdayPresenter.getAttachedView() == this) {
            enterBirthdayPresenter.detachView(this);
            enterBirthdayPresenter.disposables.clear();
        }
    }

    @Override
    public void setLoading(boolean isLoading) {
        EnterBirthdayBinding enterBirthdayBinding = this.viewEnterBirthdayBinding;
        FueLoadingButton fueLoadingButton = enterBirthdayBinding.birthdayContinueBtn;
        fueLoadingButton.setLoading(isLoading);
    }

    @Override
    public void showConnectionError() {
        BatteryUtils.makeToast(getContext(), getContext().getString(R.string.connection_error_toast), 0).show();
    }

    /**
     * The presenter must be set before the view is attached, and the binding must exist from
     * onFinishInflate. Otherwise the first use here fails with a NullPointerException.
     */
    @Override // android.view.View
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        EnterBirthdayPresenter enterBirthdayPresenter = this.presenter;
        enterBirthdayPresenter.attachView(this);
        setBackgroundColor(ColorTokens.VIEW_BACKGROUND.resolve(getContext()));
        EnterBirthdayBinding enterBirthdayBinding = this.viewEnterBirthdayBinding;
        enterBirthdayBinding.datePickerContainer.setBackgroundColor(ColorTokens.CONTAINER_BACKGROUND.resolve(getContext()));
        EnterBirthdayBinding enterBirthdayBinding2 = this.viewEnterBirthdayBinding;
        L360Label l360Label = enterBirthdayBinding2.editTextBirthday;
        ViewUtils.styleAsEditText(l360Label);
        EnterBirthdayBinding enterBirthdayBinding3 = this.viewEnterBirthdayBinding;
        enterBirthdayBinding3.birthdayLearnWhyText.setTextColor(ColorTokens.LINK_TEXT.resolve(getContext()));
        EnterBirthdayBinding enterBirthdayBinding4 = this.viewEnterBirthdayBinding;
        enterBirthdayBinding4.birthdayTitle.setTextColor(ColorTokens.TITLE_TEXT.resolve(getContext()));
        Context context = getContext();
        boolean compactScreen = ScreenUtils.isCompactScreen(context);
        EnterBirthdayBinding enterBirthdayBinding5 = this.viewEnterBirthdayBinding;
        L360Label l360Label2 = enterBirthdayBinding5.birthdayTitle;
        ViewUtils.applyTextStyle(l360Label2, TextStyle.TITLE, TextStyle.TITLE_COMPACT, compactScreen);
        EnterBirthdayBinding enterBirthdayBinding6 = this.viewEnterBirthdayBinding;
        TextView textView = enterBirthdayBinding6.editTextBirthday;
        // The birthday field opens no soft keyboard. Its value comes from the date picker, and a
        // tap goes to EditTextClickListener.
        textView.setShowSoftInputOnFocus(false);
        EnterBirthdayBinding enterBirthdayBinding7 = this.viewEnterBirthdayBinding;
        L360Label l360Label3 = enterBirthdayBinding7.editTextBirthday;
        ViewUtils.setOnClick(l360Label3, new EditTextClickListener(this));
        EnterBirthdayBinding enterBirthdayBinding8 = this.viewEnterBirthdayBinding;
        DatePicker datePicker = enterBirthdayBinding8.birthdayDatePicker;
        Calendar calendar2 = this.calendar;
        // The fields are Calendar.YEAR (1), Calendar.MONTH (2) and Calendar.DAY_OF_MONTH (5).
        // Calendar and DatePicker both count months from 0, so they pass straight through.
        datePicker.init(calendar2.get(1), calendar2.get(2), calendar2.get(5), new DateChangedListener(this));
        EnterBirthdayBinding enterBirthdayBinding9 = this.viewEnterBirthdayBinding;
        enterBirthdayBinding9.birthdayContinueBtn.setOnClickListener(new EnterBirthdayClickListener(0, this));
        EnterBirthdayBinding enterBirthdayBinding10 = this.viewEnterBirthdayBinding;
        enterBirthdayBinding10.birthdayLearnWhyText.setOnClickListener(new EnterBirthdayClickListener(1, this));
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
                                EnterBirthdayBinding bind = new EnterBirthdayBinding(this, continueButton, datePicker, learnWhyText, title, datePickerContainer, editTextBirthday, this);
                                this.viewEnterBirthdayBinding = bind;
                                return;
                            }
                        }
                    }
                }
            }
        }
        // missingId is advanced before each lookup, so it names the first ID that findViewById did
        // not return.
        String resourceName = getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    /**
     * Returns the picked date at the time of day the calendar already holds, not at midnight. The
     * result depends on the default time zone and overwrites the shared calendar's date.
     */
    public final long getBirthdayTimeMillis() {
        Calendar calendar2 = this.calendar;
        EnterBirthdayBinding enterBirthdayBinding = this.viewEnterBirthdayBinding;
        DatePicker datePicker = enterBirthdayBinding.birthdayDatePicker;
        int year = datePicker.getYear();
        EnterBirthdayBinding enterBirthdayBinding2 = this.viewEnterBirthdayBinding;
        DatePicker datePicker2 = enterBirthdayBinding2.birthdayDatePicker;
        int month = datePicker2.getMonth();
        EnterBirthdayBinding enterBirthdayBinding3 = this.viewEnterBirthdayBinding;
        DatePicker datePicker3 = enterBirthdayBinding3.birthdayDatePicker;
        // DatePicker months are 0-based like Calendar's, so no offset is applied.
        calendar2.set(year, month, datePicker3.getDayOfMonth());
        return this.calendar.getTimeInMillis();
    }

    private final String getDOB() {
        EnterBirthdayBinding enterBirthdayBinding = this.viewEnterBirthdayBinding;
        DatePicker datePicker = enterBirthdayBinding.birthdayDatePicker;
        int year = datePicker.getYear();
        EnterBirthdayBinding enterBirthdayBinding2 = this.viewEnterBirthdayBinding;
        DatePicker datePicker2 = enterBirthdayBinding2.birthdayDatePicker;
        int month = datePicker2.getMonth();
        EnterBirthdayBinding enterBirthdayBinding3 = this.viewEnterBirthdayBinding;
        DatePicker datePicker3 = enterBirthdayBinding3.birthdayDatePicker;
        // This changes the shared calendar, so a later getBirthdayTimeMillis reflects the same
        // date.
        this.calendar.set(year, month, datePicker3.getDayOfMonth());
        // MM prints the 0-based month plus one, so picker month 0 gives "01". Digits are always
        // ASCII.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String format = simpleDateFormat.format(this.calendar.getTime());
        return format;
    }
}
