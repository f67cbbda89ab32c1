/*
 * A translucent dialog about a circle member's location permissions, with a button that texts that
 * member a message built from two string resources. newInstance stores the name and phone number
 * in the fragment arguments, and onCreate reads them back. onCreateView binds the views through
 * ButterKnife and fills both texts with the name. A touch that lands outside the dialog_background
 * box dismisses the dialog.
 */
package com.miritec.android.map.pillar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belroria.android.c.R;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.ColorResolver;
import com.miritec.utils360.BaseDialogFragment;

public class LocationPermissionsDialog extends BaseDialogFragment
{
    @BindView(R.id.body_text)
    TextView bodyText;
    @BindView(R.id.text_button)
    Button textButton;
    @BindView(R.id.dialog_background)
    RelativeLayout dialogBackground;

    private static final String ID = "LocationPermissionsDialog";

    // pass in the user's name
    public static final String BUNDLE_ARG_USERNAME = "BUNDLE_ARG_USERNAME";
    public static final String BUNDLE_ARG_PHONE_NUMBER = "BUNDLE_ARG_PHONE_NUMBER";
    private String username;
    private String phoneNumber;

    /**
     * The values travel in the arguments Bundle, which the fragment framework restores when the
     * fragment is recreated.
     */
    public static LocationPermissionsDialog newInstance(final String username, final String phoneNumber)
    {
        final LocationPermissionsDialog dialog = new LocationPermissionsDialog();
        final Bundle args = createBundle(username, phoneNumber);
        dialog.setArguments(args);
        return dialog;
    }

    private static Bundle createBundle(final String username, final String phoneNumber)
    {
        final Bundle args = new Bundle();
        args.putString(BUNDLE_ARG_USERNAME, username);
        args.putString(BUNDLE_ARG_PHONE_NUMBER, phoneNumber);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        // The style is translucent and title-less; together with the root's touch listener, it
        // lets taps around the dialog box close it.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);

        // getArguments is read without a null check, so the dialog has to be created through
        // newInstance.
        username = getArguments().getString(BUNDLE_ARG_USERNAME);
        phoneNumber = getArguments().getString(BUNDLE_ARG_PHONE_NUMBER);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState)
    {
        final View root = inflater.inflate(R.layout.map_location_permissions_dialog, container, true);

        ButterKnife.bind(this, root);

        // Both texts format the member's first name into their string resources.
        bodyText.setText(getString(R.string.location_permissions_desc, username));
        textButton.setText(getString(R.string.text_name, username));

        // dismiss dialog if user touches outside of the dialog area
        root.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // Raw coordinates are relative to the screen, matching getLocationOnScreen. For
                // example, a box at (100, 400) sized 500 by 300 spans x 100 to 600 and y 400 to
                // 700, so a touch at (50, 500) falls outside and dismisses.
                final float eventX = motionEvent.getRawX();
                final float eventY = motionEvent.getRawY();

                int[] location = new int[2];
                dialogBackground.getLocationOnScreen(location);

                final int x1 = location[0];
                final int y1 = location[1];
                final int x2 = x1 + dialogBackground.getWidth();
                final int y2 = y1 + dialogBackground.getHeight();

                if (eventX < x1 || eventX > x2 || eventY < y1 || eventY > y2)
                {
                    dismiss();
                    return true;
                }

                // Returning false leaves touches inside the box unconsumed by this listener.
                return false;
            }
        });

        return root;
    }

    @OnClick(R.id.text_button)
    void onClickTextName()
    {
        // The SMS body is the message string and the link string, joined by one space.
        final String message = getString(R.string.location_permissions_txt_msg) + " " +
                               getString(R.string.location_permissions_link);

        ColorResolver.sendTextMessage(getActivity(), phoneNumber, message);
    }

    @OnClick(R.id.close)
    void onCLickClose()
    {
        dismiss();
    }

    @Override
    public Analytics.Category getCategory()
    {
        return Analytics.Category.LOCATION;
    }

    @Override
    public String getDialogId()
    {
        return ID;
    }
}
