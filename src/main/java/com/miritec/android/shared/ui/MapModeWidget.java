/*
 * Compound view offering three map modes (0 auto, 1 street, 2 satellite) behind a collapsible
 * selector. Construction inflates the layout, wires each button it finds, hides the selector and
 * highlights the button for the mode stored under "pref_map_mode". A tap on a mode goes through
 * handleUserSelection, which saves the code, highlights that button and then notifies the
 * registered listener. The open and close buttons only animate the selector in and out.
 * optionViews is the shared list the highlighting walks, and it holds only the buttons the layout
 * actually contained.
 */
package com.miritec.android.shared.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.ColorResolver;
import com.miritec.android.shared.utils.Logger;

import java.util.ArrayList;

public class MapModeWidget extends RelativeLayout {
    private final String TAG = "MapModeWidget";

    private View modeSelector;
    private ImageButton openButton;
    private ImageButton closeButton;
    private TextView autoButton;
    private TextView streetButton;
    private TextView satelliteButton;
    /**
     * Filled in setupUi with whichever of the three mode buttons were found, in auto, street,
     * satellite order; updateUserSelection restyles exactly these.
     */
    private ArrayList<TextView> optionViews;
    /**
     * Single observer; setting it again replaces the previous one. While it is null, selections
     * are still saved and shown, but only a warning is logged.
     */
    private MapOptionsClickListener mapOptionsClickListener;

    public MapModeWidget (Context context) {
        super(context);
        // The list must exist before setupUi, which appends the found buttons to it; all three
        // constructors keep this order.
        optionViews = new ArrayList<TextView>();
        setupUi();
    }

    public MapModeWidget (Context context, AttributeSet attrs) {
        super(context, attrs);
        optionViews = new ArrayList<TextView>();
        setupUi();
    }

    public MapModeWidget (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        optionViews = new ArrayList<TextView>();
        setupUi();
    }

    public interface MapOptionsClickListener {
        void onMapOptionSelected (MapModeWidget widget, int option);
    }

    public void setMapOptionsClickListener (MapOptionsClickListener mapOptionsClickListener) {
        this.mapOptionsClickListener = mapOptionsClickListener;
    }

    /**
     * Returns the saved mode code, or 0 (auto) when nothing has been saved yet, so a first run
     * restores with the auto button highlighted.
     */
    public int getUserMapModePreference () {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        return pref.getInt("pref_map_mode", 0);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously, so
     * getUserMapModePreference sees the new value immediately afterwards.
     */
    public void setUserMapModePreference (int preference) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        pref.edit().putInt("pref_map_mode", preference).apply();
    }

    private void setupUi () {
        Logger.debug(TAG, "Setup UI");
        // Attaches the layout's children to this view, so the findViewById calls below search
        // inside the widget.
        inflate(getContext(), R.layout.map_mode_widget, this);

        modeSelector = this.findViewById(R.id.map_mode_selector);
        // The open and close buttons are wired only inside this check, so a layout without the
        // selector leaves both unset and unwired.
        if (modeSelector != null) {

            // hide the mode selector by default
            modeSelector.setVisibility(View.GONE);
            // Searched across the whole widget, while the close button below is searched only
            // inside the selector.
            openButton = (ImageButton) this.findViewById(R.id.map_mode_open);
            if (openButton != null) {
                openButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick (View v) {
                        // open the map mode widget
                        openModeSelector();
                    }
                });
            }

            // close button functionality
            closeButton = (ImageButton) modeSelector.findViewById(R.id.map_mode_close);
            if (closeButton != null) {
                closeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick (View v) {
                        closeModeSelector();
                    }
                });
            }
        }

        // auto button functionality
        autoButton = (TextView) this.findViewById(R.id.map_mode_auto);
        if (autoButton != null) {
            // Added to the list before any restore or tap can happen, so every found button takes
            // part in the highlighting.
            optionViews.add(autoButton);
            autoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick (View v) {
                    Analytics.logEvent("map-options-pressed", "map_type", "auto");
                    // Code 0 must match case 0 in restoreUserSelection; the same pairing holds for
                    // street (1) and satellite (2).
                    handleUserSelection(0, autoButton);
                }
            });
        }

        // street button functionality
        streetButton = (TextView) this.findViewById(R.id.map_mode_street);
        if (streetButton != null) {
            optionViews.add(streetButton);
            streetButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick (View v) {
                    Analytics.logEvent("map-options-pressed", "map_type", "street");
                    handleUserSelection(1, streetButton);
                }
            });
        }

        // satellite button functionality
        satelliteButton = (TextView) this.findViewById(R.id.map_mode_satellite);
        if (satelliteButton != null) {
            optionViews.add(satelliteButton);
            satelliteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick (View v) {
                    Analytics.logEvent("map-options-pressed", "map_type", "satellite");
                    handleUserSelection(2, satelliteButton);
                }
            });
        }

        // restore the user selection, if any
        restoreUserSelection();
    }

    /**
     * The order matters: the code is persisted before the listener is told, so a listener that
     * reads getUserMapModePreference already sees the new mode. Example: tapping street stores 1,
     * paints street with an accent background and white text and the others white with accent
     * text, then calls onMapOptionSelected(this, 1).
     */
    private void handleUserSelection (int option, TextView buttonSelected) {
        Logger.debug(TAG, "handleUserSelection - mapMode = " + option);
        setUserMapModePreference(option);
        updateUserSelection(buttonSelected);
        notifyMapOptionSelected(option);
    }

    /******************************
     * Open and Close map options *
     ******************************/

    private void openModeSelector () {
        // Reachable only from openButton's click, so openButton and modeSelector are both set
        // here. The selector is shown as its slide-in starts, and the button hides when its fade ends.
        final Context context = this.getContext();
        Animation rightIn = AnimationUtils.loadAnimation(context, R.anim.fade_left_in);
        rightIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart (Animation animation) {
            }

            @Override
            public void onAnimationEnd (Animation animation) {
                // The selector was already made visible before this animation began; setting it
                // again keeps it shown once the slide ends.
                modeSelector.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat (Animation animation) {
            }
        });

        Animation open = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        open.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart (Animation animation) {
            }

            @Override
            public void onAnimationEnd (Animation animation) {
                openButton.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat (Animation animation) {
            }
        });

        // The fade runs while the button is still visible; GONE is applied only in the end handler
        // above, so the fade can be seen.
        openButton.startAnimation(open);
        modeSelector.setVisibility(View.VISIBLE);
        modeSelector.startAnimation(rightIn);
    }

    /**
     * Mirror of openModeSelector: the selector is hidden when it finishes sliding out, and the
     * open button is shown as its fade-in starts.
     */
    private void closeModeSelector () {
        final Context context = this.getContext();
        // Unlike opening, the selector is not hidden up front, because hiding it before the
        // slide-out would make the animation invisible; GONE waits for onAnimationEnd.
        Animation leftOut = AnimationUtils.loadAnimation(context, R.anim.fade_right_out);
        leftOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart (Animation animation) {
            }

            @Override
            public void onAnimationEnd (Animation animation) {
                modeSelector.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat (Animation animation) {
            }
        });

        Animation fade = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart (Animation animation) {
            }

            @Override
            public void onAnimationEnd (Animation animation) {
                openButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat (Animation animation) {
            }
        });

        modeSelector.startAnimation(leftOut);
        // The button has to be visible before its fade-in starts, otherwise the GONE left by
        // openModeSelector would hide the animation.
        openButton.setVisibility(View.VISIBLE);
        openButton.startAnimation(fade);
    }

    /******************************
     * User Selection Map options *
     ******************************/

    // update the user selection UI
    private void updateUserSelection (TextView buttonSelected) {
        Logger.debug(TAG, "Update user selection.");
        // Buttons are compared by reference, so passing null or a view that is not in the list
        // paints every option as unselected.
        for (TextView button : optionViews) {
            if (buttonSelected == button) {
                // update the pressed button UI
                button.setBackgroundColor(ColorResolver.resolve(getContext(), R.color.theme360_accent));
                button.setTextColor(Color.WHITE);
            }
            else {
                // update the non-pressed buttons UI
                button.setBackgroundColor(Color.WHITE);
                button.setTextColor(ColorResolver.resolve(getContext(), R.color.theme360_accent));
            }
        }
    }

    //////////////////////////
    // Observer Notification

    private void notifyMapOptionSelected (int mapMode) {
        if (mapOptionsClickListener != null) {
            Logger.debug(TAG, "Notify Map Mode Option selected - " + mapMode);
            mapOptionsClickListener.onMapOptionSelected(this, mapMode);
        }
        else {
            Logger.warn(TAG, "mapOptionsClickListener is null, unable to notify Map Mode Option selection - " + mapMode);
        }
    }

    // restore the user selection using the saved preferences
    private void restoreUserSelection () {
        int userMapMode = getUserMapModePreference();
        Logger.debug(TAG, "User Saved Map Mode = " + userMapMode);
        // Codes outside 0 to 2 match no case and leave the buttons in their layout styling. A
        // missing button yields updateUserSelection(null), which marks all as unselected.
        // Restoring never calls the listener.
        switch (userMapMode) {
            case 0:
                updateUserSelection(autoButton);
                break;
            case 1:
                updateUserSelection(streetButton);
                break;
            case 2:
                updateUserSelection(satelliteButton);
                break;
        }
    }
}
