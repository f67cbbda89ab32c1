/*
 * Builds, but never shows, the AlertDialogs a checkout ends with, so the caller must call show.
 * Most start from alert, which gives a message and one OK button that only closes. The others
 * start from ownedAlert, which sets a title around the premium_driver_protect string and leaves
 * the message to each caller. The validation failure dialog instead offers a support button and a
 * dismissing negative button.
 */
package com.miritec.inapppurchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.miritec.android.shared.utils.CheckInLauncher;

/**
 * The alerts a checkout ends with when it cannot go on; each has one OK button unless said.
 */
public final class PremiumDialogUtils {

    private PremiumDialogUtils() {
    }

    private static AlertDialog.Builder alert(Activity activity, int messageId) {
        // A null listener on the button means a tap only closes the dialog.
        return new AlertDialog.Builder(activity).setMessage(messageId).setPositiveButton(R.string.ok_caps, null);
    }

    /** Titled: the circle's subscription belongs to someone. */
    private static AlertDialog.Builder ownedAlert(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.upgrade_original_purchaser_title_new, activity.getString(R.string.premium_driver_protect)))
                .setPositiveButton(R.string.ok_caps, null);
    }

    /** Google Play answered a purchase without its data or with another payload. */
    public static AlertDialog getIapNullResponseDialog(Activity activity) {
        return alert(activity, R.string.error_iap_response_null).create();
    }

    /** The circle's subscription was bought through Google Play, so a card can't change it. */
    public static AlertDialog getGooglePurchaserDialog(Activity activity) {
        // setMessage is added after ownedAlert, so the title and OK button stay the same while the
        // message varies by store.
        return ownedAlert(activity).setMessage(R.string.upgrade_google_message).create();
    }

    /** The circle's subscription was bought through Apple. */
    public static AlertDialog getApplePurchaserDialog(Activity activity) {
        return ownedAlert(activity).setMessage(R.string.upgrade_apple_message).create();
    }

    /** Another member of the circle bought its subscription, of this kind. */
    public static AlertDialog getOriginalPurchaserDialog(Activity activity, String premiumTypeText, String purchaserFirstName) {
        return ownedAlert(activity)
                .setMessage(activity.getString(R.string.upgrade_original_purchaser_message, premiumTypeText, purchaserFirstName)).create();
    }

    /** Google Play can't replace a subscription on this device. */
    public static AlertDialog getUpgradeNotSupportedDialog(Activity activity) {
        // Unlike the other alerts, this one adds a title of its own on top of the single OK
        // message.
        return alert(activity, R.string.upgrade_not_supported_message).setTitle(R.string.upgrade_not_supported_title).create();
    }

    /** The purchase could not be verified with the server. */
    public static AlertDialog getVerificationFailureDialog(Activity activity) {
        return alert(activity, R.string.verification_failed).create();
    }

    /** The server refused the purchase (already bought, or another issue): support can help. */
    public static AlertDialog getPurchaseValidationFailedDialog(final Activity activity, boolean alreadyPurchasedError) {
        return new AlertDialog.Builder(activity)
                .setMessage(alreadyPurchasedError ? R.string.error_already_purchased : R.string.issue_processing_subscription)
                .setPositiveButton(R.string.contact_support, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the support path through CheckInLauncher with the dialog's
                        // activity; the dialog closes as the button is pressed.
                        CheckInLauncher.launch(activity);
                    }
                })
                .setNegativeButton(R.string.not_now, null)
                .create();
    }
}
