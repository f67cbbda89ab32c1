/*
 * Shows one screen whose image, icon, header, title, message and background colour all come from
 * resource ids passed in its arguments. newInstance packs these ids and a last-position flag into
 * a Bundle. onAttach copies them into fields and takes the host activity as the close listener.
 * onCreateView then inflates the layout and fills the bound views from those fields. The framework
 * calls onAttach before onCreateView, so the fields are set before any view uses them. The close
 * button is made visible only when the last-position flag is set, and tapping it forwards to the
 * host's onClickClose.
 */
package com.miritec.android.premium.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belroria.android.c.R;
import com.miritec.android.shared.base.NewBaseFragment;
import com.miritec.android.shared.utils.Logger;

public class PremiumPlusFUEFragment extends NewBaseFragment
{
    /**
     * Used only as the log tag when the host activity does not implement PremiumFUEListener.
     */
    private static final String TAG = "PremiumPlusFUEFragment";

    @BindView(R.id.top_image) ImageView topImage;
    @BindView(R.id.header_text) TextView headerText;
    @BindView(R.id.text_layout) LinearLayout textLayout;
    @BindView(R.id.title_text) TextView titleText;
    @BindView(R.id.message_body) TextView messageText;
    @BindView(R.id.icon) ImageView icon;
    @BindView(R.id.back_icon) ImageView closeBtn;

    private PremiumFUEListener listener;

    /**
     * Resource ids copied from the arguments in onAttach; a missing key leaves 0, because
     * Bundle.getInt defaults to 0.
     */
    private int imageId;
    private int iconId;
    private int headerId;
    private int titleId;
    private int messageId;
    private int colorId;
    private boolean isLastPosition;

    /**
     * The framework uses this public no-argument constructor when it recreates the fragment, so
     * content must come from arguments set in newInstance and not from constructor parameters.
     */
    public PremiumPlusFUEFragment()
    {

    }

    /**
     * Stores each value under a string key that onAttach reads back, so the keys in both places
     * must match exactly. Arguments survive the fragment being recreated by the framework, while
     * plain fields set here would not.
     */
    public static PremiumPlusFUEFragment newInstance(int imageId, int iconId, int headerId,
            int titleId, int messageId, int colorId, boolean isLastPosition)
    {
        PremiumPlusFUEFragment fragment = new PremiumPlusFUEFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("imageId", imageId);
        bundle.putInt("iconId", iconId);
        bundle.putInt("headerId", headerId);
        bundle.putInt("titleId", titleId);
        bundle.putInt("messageId", messageId);
        bundle.putInt("colorId", colorId);
        bundle.putBoolean("isLastPosition", isLastPosition);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.premium_plus_fue, container, false);
        // Fills the @BindView fields from the inflated view; each use of those fields below
        // depends on this call running first.
        ButterKnife.bind(this, view);

        // The ids used here were copied in onAttach; each must name an existing resource of the
        // right kind or the lookup fails.
        topImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), imageId));
        icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), iconId));
        textLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), colorId));
        headerText.setText(headerId);
        titleText.setText(titleId);
        messageText.setText(messageId);

        // Only the page flagged as last turns the close button visible; on other pages its
        // visibility is left as the layout defines it.
        if (isLastPosition)
        {
            closeBtn.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // If the host does not implement PremiumFUEListener, the cast throws, the exception is
            // only logged and listener stays null.
            listener = (PremiumFUEListener)getActivity();
        }
        catch (ClassCastException e)
        {
            Logger.d(TAG, "Activity must implement PremiumFUEListener");
        }
        // Reads the Bundle set by newInstance, so the fragment must be created through that
        // factory.
        Bundle bundle = getArguments();
        imageId = bundle.getInt("imageId");
        iconId = bundle.getInt("iconId");
        headerId = bundle.getInt("headerId");
        titleId = bundle.getInt("titleId");
        messageId = bundle.getInt("messageId");
        colorId = bundle.getInt("colorId");
        isLastPosition = bundle.getBoolean("isLastPosition");
    }

    /**
     * Does nothing, because the page content is fixed entirely by its arguments.
     */
    @Override protected void invalidateData(Intent intent)
    {

    }

    /**
     * Returns an empty array, so this fragment names no actions to the base class.
     */
    @Override protected String[] getActionListenerList()
    {
        return new String[0];
    }

    /**
     * Connected to the close button by the generated binding; it calls the host activity captured
     * in onAttach.
     */
    @OnClick(R.id.back_icon) void onClose()
    {
        listener.onClickClose();
    }

    /**
     * Implemented by the host activity so that it learns when the user taps close.
     */
    public interface PremiumFUEListener
    {
        void onClickClose();
    }
}
