/*
 * Premium checkout screen. onCreate hides most of the shared top bar, creates the
 * CheckoutPresenter and sets result 106 as the default. onResume rebinds the form on every resume.
 * refresh shows monthly and yearly prices. Dialog id 10 is a call-me dialog; id 1 is a
 * confirmation that sets RESULT_OK. A child result other than 106 is forwarded and ends checkout,
 * so 106 means nothing was decided.
 */
package com.miritec.android.ui.premium;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.res.Strings;
import com.miritec.android.data.premium.PremiumPricingInfo;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.ui.BaseActivity2;
import com.miritec.android.ui.instantupdate.InstantUpdateCallMeDialog;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class PremiumCheckoutActivity extends BaseActivity2 {

	protected final String TAG = "PremiumCheckoutActivity";
	/**
	 * Taken from the SHOW_PREMIUM_UPON_UPGRADE extra, and true when the caller omits it.
	 */
	protected boolean showPremiumUponUpgrade;
	CheckoutPresenter presenter;
	final int resultCodeSuccess = 1;
	String firstName = "";
	String lastName = "";
	// Binding variables
	EditText expireField = null;
	/**
	 * Like expireField, these stay null until the first onResume runs bindViews, and they are
	 * reassigned on every resume after that.
	 */
	EditText cardNameField = null;
	EditText cardNumberField = null;
	EditText zipField = null;
	EditText cscField = null;
	ToggleButton premiumToggle = null;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.initView(savedInstanceState, Layout.premium_checkout_screen);
		
		//set the top bar title
		// we aren't using the TitleBar class here!
		TextView topBarTitle = (TextView) findViewById(Ids.top_bar_title);
		topBarTitle.setVisibility(View.VISIBLE);
		topBarTitle.setText(Strings.premium_checkout_title);
		// These top-bar parts are hidden so that only the title shown above remains.
		findViewById(Ids.logo).setVisibility(View.GONE);
		findViewById(Ids.comm_bar).setVisibility(View.GONE);
		findViewById(Ids.up_button).setVisibility(View.GONE);
		findViewById(Ids.top_bar_checkable_layout).setVisibility(View.GONE);
		
		presenter = new CheckoutPresenter(this);

		//explicitly set the default result 106
		setResult(106);
		
        showPremiumUponUpgrade = getIntent().getBooleanExtra("com.miritec.ui.SHOW_PREMIUM_UPON_UPGRADE", true);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		bindViews();		
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		Analytics.track("premium-new-checkout");		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any code other than 106, including RESULT_OK and RESULT_CANCELED, is passed to the
		// caller and closes checkout. A child that returns 106 leaves the user on this screen.
		if(resultCode != 106) {
			setResult(resultCode);
			finish();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case 10:
				CheckoutCallMeListener listener = new CheckoutCallMeListener(this);
				dialog = new InstantUpdateCallMeDialog(this, listener);
				break;
			// For managed dialogs, onCreateDialog runs only the first time an id is shown in this
			// activity instance. RESULT_OK is therefore set when the confirmation is first built,
			// and later shows reuse the cached dialog.
			case 1:
				//explicitly set the result `RESULT_OK`
				setResult(RESULT_OK);
			
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(Strings.premium_checkout_confirmation_title);
				builder.setMessage(Strings.premium_checkout_confirmation_copy);
				builder.setOnCancelListener(new ConfirmationCancelListener(this));
				builder.setPositiveButton(Strings.premium_checkout_go_to_premium, new GoToPremiumClickListener(this));
				dialog = builder.create();
				break;
			default:
				// Unknown ids return null, meaning no dialog.
				dialog = null;		
		}
		return dialog; 			
	}
	
	
	/**
	 * Called from onResume, so it runs again after every pause. It looks up the form fields,
	 * attaches the listeners, and makes the terms text in the disclaimer touchable.
	 */
	private void bindViews(){
		findViewById(Ids.submit_order_btn).setOnClickListener(new SubmitOrderClickListener(this));
		
		premiumToggle = (ToggleButton) findViewById(Ids.premium_togglebutton);
        // The toggle is reset to checked on each bind. On the first bind no listener is attached
        // yet. On later binds the previous listener is still in place, so resetting an unchecked
        // toggle fires it.
        premiumToggle.setChecked(true);
		premiumToggle.setOnCheckedChangeListener(new PremiumToggleListener(this));
		
		expireField = (EditText) findViewById(Ids.expire);
		expireField.setOnFocusChangeListener(new ExpireFocusListener(this));
 		
 		cardNameField = (EditText) findViewById(Ids.cc_name);
 		cardNumberField = (EditText) findViewById(Ids.card_number);
 		zipField = (EditText) findViewById(Ids.zip);
 		// The expiry field gets both a focus listener and a click listener. A tap on an unfocused
 		// editable field usually just gives it focus, so clicks mostly arrive once it is focused.
 		findViewById(Ids.expire).setOnClickListener(new ExpireClickListener(this));
 		cscField = (EditText) findViewById(Ids.csc);
 		
 		// Set the disclaimer text and handle it's link
 		TextView disclaimerTV = (TextView)findViewById(Ids.disclaimerTextView);
 		String disclaimerString = this.getResources().getString(Strings.premium_checkout_disclaimer);
 		Spannable spannable = Spannable.Factory.getInstance().newSpannable(disclaimerString);
 		String linkText = this.getResources().getString(Strings.terms_of_service);
 		// The disclaimer must contain the terms text verbatim. Otherwise indexOf returns -1 and
 		// setSpan rejects the resulting range with an exception.
 		int startBounds = disclaimerString.indexOf(linkText);
 		// The span covers exactly the terms text. EXCLUSIVE_EXCLUSIVE keeps characters inserted at
 		// either edge outside it.
 		spannable.setSpan(new TermsOfServiceSpan(this), startBounds, startBounds + linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
 		disclaimerTV.setText(spannable);
 		// Without LinkMovementMethod, a TextView does not pass taps on its text to clickable
 		// spans.
 		disclaimerTV.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	
	/**
	 * Refresh the text the user sees on the premium selection screen.
	 */
	@Override
	public void refresh(){
		
        // --- get the pricing info and update the view ---
		try {
			// The service prices are copied into a PremiumPricingInfo as floats. This object then
			// supplies the BigDecimal prices and the savings percentage.
			PremiumPricingInfo pricingInfo = new PremiumPricingInfo();
			pricingInfo.setMonthlyPrice(getPricing().getMonthlyPrice().floatValue());
			pricingInfo.setYearlyPrice (getPricing().getYearlyPrice().floatValue());
			
			// Get the view elements
			TextView monthlyOption = (TextView)findViewById(Ids.monthlyOptionTextView);
			TextView yearlyOption = (TextView)findViewById(Ids.yearlyOptionTextView);
			
			// Set the text for the options, rounding the prices up for display
			BigDecimal monthlyPrice = pricingInfo.getMonthlyPrice();
			// RoundingMode.UP rounds away from zero at two decimals: 4.99 stays 4.99, 4.995
			// becomes 5.00 and 5 becomes 5.00, giving for example "$4.99/Month".
			BigDecimal adjStyledMonthly = monthlyPrice.setScale(2, RoundingMode.UP);
			String monthlyText = "$" + adjStyledMonthly.toString() + 
					             "/Month";
			
			BigDecimal yearlyPrice = pricingInfo.getYearlyPrice();
			// The yearly price is rounded up to whole dollars: 49.00 stays 49 but 49.01 becomes
			// 50. The result reads like "$50/Yr (Save N%)", where N is the percentage from the
			// pricing info.
			BigDecimal adjStyledYearly = yearlyPrice.setScale(0, RoundingMode.UP);
			String yearlyText = "$" + adjStyledYearly.toString() + 
					            "/Yr (Save " + pricingInfo.getSavingsPercent() + 
					            "%)";
			
			monthlyOption.setText(monthlyText);
			yearlyOption.setText(yearlyText);
			
		} catch (RemoteException e) {
			// If the pricing call fails, both options keep their current text and only a debug log
			// records the failure.
			Logger.d(TAG, "There was an issue with getting the premium price info"); 
		}
	}	
}
