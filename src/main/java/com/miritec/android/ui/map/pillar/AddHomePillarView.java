/*
 * Supplies an illustrated card, built on the BasicGraphicPillarView layout, that asks the user to
 * add a home place. The getters supply the header, body, button text, color and image. shouldShow
 * limits the card to an active circle whose loaded place list is empty and whose session is not
 * blocked. The button opens the add-place screen preset to a home.
 */
package com.miritec.android.ui.map.pillar;

import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.Place;
import com.miritec.android.places.PlaceEditActivity;
import com.miritec.android.ui.map.base.BasicGraphicPillarView;
import com.miritec.android.shared.utils.Analytics;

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
        // The new place is typed HOME, named from the add_home_home_name string, and bound to the
        // circle that is active at tap time.
        PlaceEditActivity.startAddPlace(mActivity, 0, mActivity.getString(R.string.add_home_home_name), Place.Type.HOME,
                CircleManager.getInstance(mActivity).getActiveCircleId(), false);
    }

    @Override
    public boolean shouldShow() {
        Circle circle = CircleManager.getInstance(mActivity)
            .getActiveCircle();
        // hasPlacesData is checked before the list, so a circle whose places have not loaded does
        // not count as empty. With zero places the card shows, and once one place exists the size
        // test fails and it hides.
        return circle != null && circle.hasPlacesData() && circle.getPlaces() != null
            && circle.getPlaces().size() == 0 && !SessionManager.getInstance(mActivity)
            .isBlocked();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Analytics.logEvent("card-addhome");
    }

    @Override
    public int getViewType() {
        return 3;
    }
}
