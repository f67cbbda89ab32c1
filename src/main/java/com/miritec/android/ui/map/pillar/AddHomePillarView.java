package com.miritec.android.ui.map.pillar;

import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;

import com.belroria.android.c.R;
import com.miritec.android.data.CircleDataManager;
import com.miritec.android.data.SessionManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.Place;
import com.miritec.android.ui.map.base.BasicGraphicPillarView;
import com.miritec.android.ui.places.PlaceAddLauncher;
import com.miritec.android.utils.Analytics;

/**
 * Card that prompts the user to add a Home place, offered only while the active circle has no
 * places at all.
 */
public class AddHomePillarView extends BasicGraphicPillarView {

    public AddHomePillarView(final AppCompatActivity activity) {
        super(activity);
    }

    @Override
    protected String getHeaderText() {
        return mActivity.getString(R.string.add_home);
    }

    @Override
    protected String getBodyText() {
        return mActivity.getString(R.string.get_notified_when_someone_arrives_);
    }

    @Override
    protected String getButtonText() {
        return mActivity.getString(R.string.add_home);
    }

    @Override
    protected int getImageBackgroundColor() {
        return mActivity.getResources().getColor(R.color.cyan);
    }

    @Override
    protected int getImageResource() {
        return R.drawable.img_pillar_card_add_place;
    }

    @Override
    protected int getImageLayoutGravity() {
        return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    }

    @Override
    protected void onButtonPressed() {
        Analytics.logEvent("card-addhome-tap");
        PlaceAddLauncher.launch(mActivity, mActivity.getString(R.string.add_home_home_name), Place.Type.HOME);
    }

    @Override
    public boolean shouldShow() {
        Circle circle = CircleDataManager.getInstance(mActivity)
            .getActiveCircle();
        return circle != null && circle.hasPlacesData() && circle.getPlaces() != null
            && circle.getPlaces().size() == 0 && !SessionManager.getInstance(mActivity)
            .isBlockedUntilInvite();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Logs an impression each time the card is attached, not once per session.
        Analytics.logEvent("card-addhome");
    }

    @Override
    public int getViewType() {
        // Must differ from every other pillar's value, because PillarAdapter finds the view
        // instance by this number.
        return 3;
    }
}
