/*
 * Pillar card that prompts the user to add a place of a type the active circle lacks. The five
 * candidate types are HOME, WORK, SCHOOL, SHOP and PLAY, in that order. Removing the circle's
 * existing place types from this list gives the missing list, which is built once per view and
 * cached. The constructor shows the first missing type, and setPreviousPlaceType advances to the
 * next one, wrapping around. Every text, image and icon getter switches on mPlaceType. The button
 * either opens the place editor for that type or shows a premium upsell when the circle cannot
 * take more places.
 */
package com.miritec.android.map.pillar;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.Place;
import com.miritec.android.map.base.MapPillarView;
import com.miritec.android.places.PlaceEditActivity;
import com.miritec.android.premium.ui.PremiumUpsellHookDialog;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.BatteryUtils;

import java.util.ArrayList;
import java.util.List;

public class AddPlacePillarView extends MapPillarView {

    /**
     * HOME is both the starting value and the default branch in every switch below.
     */
    private Place.Type mPlaceType = Place.Type.HOME;
    /**
     * The card hides once the active circle has 4 or more places, whatever types are still
     * missing.
     */
    protected static final int MAX_PLACES_REQUIRED_TO_HIDE = 4;
    /**
     * This is the cache filled by getMissingPlaceTypes; it stays null until the first call.
     */
    List<Place.Type> mMissingPlaceTypes = null;

    private static List<Place.Type> sPlaceTypes;

    static {
        // The order here sets which missing type is offered first and the cycling order in
        // setPreviousPlaceType.
        sPlaceTypes = new ArrayList <Place.Type>();
        sPlaceTypes.add(Place.Type.HOME);
        sPlaceTypes.add(Place.Type.WORK);
        sPlaceTypes.add(Place.Type.SCHOOL);
        sPlaceTypes.add(Place.Type.SHOP);
        sPlaceTypes.add(Place.Type.PLAY);
    };

    public static AddPlacePillarView newInstance(AppCompatActivity activity) {
        return new AddPlacePillarView(activity);
    }

    public AddPlacePillarView(AppCompatActivity activity) {
        super(activity);
        Circle mycircle = CircleManager.getInstance(mActivity).getActiveCircle();
        // When the circle has no places, mPlaceType stays HOME. Example: a circle with HOME and
        // WORK gives missing [SCHOOL, SHOP, PLAY], so SCHOOL is shown first.
        if (mycircle != null && mycircle.getPlaces().size() > 0) {
            List<Place.Type> missingPlaceTypes = getMissingPlaceTypes(mycircle);
            if (!missingPlaceTypes.isEmpty()) {
                mPlaceType = missingPlaceTypes.get(0);
            }
        }

    }

    public Place.Type getPlaceType() {
        return mPlaceType;
    }

    public void setPreviousPlaceType(Place.Type placeType) {


        Circle currentCircle = CircleManager.getInstance(mActivity).getActiveCircle();
        if(currentCircle != null) {
            List<Place.Type> missingPlaceTypes = getMissingPlaceTypes(currentCircle);
            if (currentCircle != null && currentCircle.getPlaces().size() > 0) {
                // Example: with missing [SCHOOL, SHOP, PLAY] and previous PLAY, the index is 2 and
                // (2+1)%3 = 0, so SCHOOL is chosen. A type that is not in the list leaves
                // mPlaceType unchanged.
                int indexOfPlaceType = missingPlaceTypes.indexOf(placeType);
                if (indexOfPlaceType >= 0) {
                    mPlaceType = missingPlaceTypes.get((indexOfPlaceType + 1) % missingPlaceTypes.size());
                }
            }
        }
        // The event logged is for the type the card now shows, not the previous one.
        switch (mPlaceType) {
            case WORK:
                Analytics.logEvent("card-addwork");
                break;
            case SCHOOL:
                Analytics.logEvent("card-addschool");
                break;
            case SHOP:
                Analytics.logEvent("card-addstore");
                break;
            case PLAY:
                Analytics.logEvent("card-addgym");
                break;
            default:
                Analytics.logEvent("card-addhome");
        }

    }

    /**
     * After the first call the cached list is returned as is, so later calls ignore their circle
     * argument and any places added since.
     */
    private List<Place.Type> getMissingPlaceTypes (Circle circle) {
        if (mMissingPlaceTypes != null) {
            return mMissingPlaceTypes;
        } else  {
            mMissingPlaceTypes = new ArrayList<Place.Type>();
            mMissingPlaceTypes.addAll(sPlaceTypes);
            if (circle != null && circle.getPlaces() != null) {
                for (Place place : circle.getPlaces()) {
                    Place.Type placeType = place.type;
                    if (placeType != null) {
                        // remove(Object) drops the matching type once; duplicate places of one
                        // type are harmless, and types outside the five candidates change nothing.
                        mMissingPlaceTypes.remove(placeType);
                    }
                }
            }
            return mMissingPlaceTypes;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        View buttonView = findViewById(R.id.button_view);
        BatteryUtils.tintBackground(getResources(), buttonView, R.color.main_blueberry_500);
    }

    @Override
    public int getViewType() {
        return 9;
    }

    @Override
    public boolean shouldShow() {
        Circle circle = CircleManager.getInstance(mActivity).getActiveCircle();
        // The card shows only with an active circle, fewer than 4 places, and at least one missing
        // candidate type.
        return (circle != null && circle.getPlaces().size() < MAX_PLACES_REQUIRED_TO_HIDE && !getMissingPlaceTypes(circle).isEmpty()) ;
    }

    @Override
    protected int getPhotoResource() {
        switch(mPlaceType) {
            case WORK: return R.drawable.work_image;
            case SCHOOL: return R.drawable.school_image;
            case SHOP: return R.drawable.shop_image;
            case PLAY: return R.drawable.play_image;
            default: return R.drawable.home_image;
        }
    }

    @Override
    protected int getIconResource() {
        switch(mPlaceType) {
            case WORK: return R.drawable.ic_work;
            case SCHOOL: return R.drawable.ic_school;
            case SHOP: return R.drawable.ic_shop;
            case PLAY: return R.drawable.ic_play;
            default: return R.drawable.ic_home;
        }
    }

    @Override
    protected String getHeaderText() {
        switch(mPlaceType) {
            case WORK: return mActivity.getString(R.string.add_work);
            case SCHOOL: return mActivity.getString(R.string.add_school);
            case SHOP: return mActivity.getString(R.string.add_grocery_store);
            case PLAY: return mActivity.getString(R.string.add_gym);
            default: return mActivity.getString(R.string.add_home);
        }
    }

    @Override
    protected String getBodyText() {
        switch(mPlaceType) {
            case WORK: return mActivity.getString(R.string.add_work_copy);
            case SCHOOL: return mActivity.getString(R.string.add_school_copy);
            case SHOP: return mActivity.getString(R.string.add_grocery_store_copy);
            case PLAY: return mActivity.getString(R.string.add_gym_copy);
            default: return mActivity.getString(R.string.get_notified_when_someone_arrives_);
        }
    }

    @Override
    protected String getButtonText() {
        switch(mPlaceType) {
            case WORK: return mActivity.getString(R.string.add_work);
            case SCHOOL: return mActivity.getString(R.string.add_school);
            case SHOP: return mActivity.getString(R.string.add_grocery_store);
            case PLAY: return mActivity.getString(R.string.add_gym);
            default: return mActivity.getString(R.string.add_home);
        }
    }

    @Override
    protected void onButtonPressed() {
        Circle circle = CircleManager.getInstance(mActivity).getActiveCircle();
        // With no active circle the editor still opens. Otherwise the circle must allow another
        // place, or the upsell dialog is shown instead.
        if (circle == null || circle.canAddPlace(mActivity)) {
            String circleId = CircleManager.getInstance(mActivity).getActiveCircleId();
            switch(mPlaceType) {
                case WORK:
                    Analytics.logEvent("card-addwork-tap");
                    // Each case logs its own tap event and passes a default place name matching
                    // the type. The default branch is HOME.
                    PlaceEditActivity.startAddPlace(mActivity, 0, mActivity.getString(R.string.place_work), mPlaceType, circleId, false);
                    break;
                case SCHOOL:
                    Analytics.logEvent("card-addschool-tap");
                    PlaceEditActivity.startAddPlace(mActivity, 0, mActivity.getString(R.string.place_school), mPlaceType, circleId, false);
                    break;
                case SHOP:
                    Analytics.logEvent("card-addstore-tap");
                    PlaceEditActivity.startAddPlace(mActivity, 0, mActivity.getString(R.string.place_grocery_store), mPlaceType, circleId, false);
                    break;
                case PLAY:
                    Analytics.logEvent("card-addgym-tap");
                    PlaceEditActivity.startAddPlace(mActivity, 0, mActivity.getString(R.string.place_gym), mPlaceType, circleId, false);
                    break;
                default:
                    Analytics.logEvent("card-addhome-tap");
                    PlaceEditActivity.startAddPlace(mActivity, 0, mActivity.getString(R.string.add_home_home_name), mPlaceType, circleId, false);
            }
        } else {
            PremiumUpsellHookDialog dialog = PremiumUpsellHookDialog.newInstance(
                            PremiumUpsellHookDialog.PremiumPromoType.PLACES,
                            "places-pillar-premium-show",
                            "places-pillar-premium-click",
                            "places-pillar-premium-click-trial");
            // The dialog receives the enum constant's name, for example "WORK".
            dialog.setPlaceType(mPlaceType.name());
            dialog.show(mActivity);
        }
    }
}
