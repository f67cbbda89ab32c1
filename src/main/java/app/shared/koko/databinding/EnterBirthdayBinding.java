/*
 * Holds the enter-birthday screen's views as final public fields, each set once by the constructor
 * and never reassigned. rootView and enterBirthday are both of type EnterBirthdayView; the
 * screen's listeners reach the birthday field and the picker container through EnterBirthdayView's
 * viewEnterBirthdayBinding.
 */
package app.shared.koko.databinding;

import android.widget.DatePicker;
import android.widget.RelativeLayout;

import com.miritec.koko.internal.views.FueLoadingButton;
import com.miritec.koko.logged_in.onboarding.age_verification.enter_birthday.EnterBirthdayView;
import com.miritec.l360design.components.L360Label;

/**
 * The views of the enter-birthday screen (layout enter_birthday), found once it is inflated.
 */
public final class EnterBirthdayBinding {
    public final EnterBirthdayView rootView;
    public final FueLoadingButton birthdayContinueBtn;
    public final DatePicker birthdayDatePicker;
    public final L360Label birthdayLearnWhyText;
    public final L360Label birthdayTitle;
    public final RelativeLayout datePickerContainer;
    /**
     * A label rather than an editable field: DateChangedListener writes the picked date into it,
     * and EditTextClickListener shows or hides datePickerContainer when it is tapped.
     */
    public final L360Label editTextBirthday;
    public final EnterBirthdayView enterBirthday;

    public EnterBirthdayBinding(EnterBirthdayView rootView, FueLoadingButton birthdayContinueBtn, DatePicker birthdayDatePicker,
            L360Label birthdayLearnWhyText, L360Label birthdayTitle, RelativeLayout datePickerContainer,
            L360Label editTextBirthday, EnterBirthdayView enterBirthday) {
        this.rootView = rootView;
        this.birthdayContinueBtn = birthdayContinueBtn;
        this.birthdayDatePicker = birthdayDatePicker;
        this.birthdayLearnWhyText = birthdayLearnWhyText;
        this.birthdayTitle = birthdayTitle;
        this.datePickerContainer = datePickerContainer;
        this.editTextBirthday = editTextBirthday;
        this.enterBirthday = enterBirthday;
    }
}
