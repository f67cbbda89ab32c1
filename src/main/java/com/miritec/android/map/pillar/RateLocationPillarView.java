/*
 * Shows a card asking the user to rate how accurate the map's locations are, and hides it for good
 * once they answer. shouldShow shows the card only when the rateLocation feature is on for the
 * active circle and the stored rated flag is unset. Each of the two buttons sends its rating to
 * analytics, sets that flag and hides the card.
 */
package com.miritec.android.map.pillar;

import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.shared.utils.Analytics;

/**
 * A card asking whether the locations on the map are accurate, where the "rateLocation" feature is
 * on. The answer is tracked and the card does not come back once answered.
 */
public class RateLocationPillarView extends PillarView {
    /**
     * The flag lives in one private preferences file under a single key, not one per circle, so
     * answering once hides the card in every circle.
     */
    private static final String PREF_RATED = "PREF_LOCATION_RATED";
    private final AppCompatActivity mActivity;

    public RateLocationPillarView(AppCompatActivity activity) {
        super(activity);
        mActivity = activity;
        findViewById(R.id.rate_location_good).setOnClickListener(rate("good"));
        findViewById(R.id.rate_location_bad).setOnClickListener(rate("bad"));
    }

    private OnClickListener rate(final String rating) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.track("rate-location", "rating", rating);
                // apply writes in the background; the card is hidden at once without waiting for
                // the write.
                prefs().edit().putBoolean(PREF_RATED, true).apply();
                setVisibility(GONE);
            }
        };
    }

    private SharedPreferences prefs() {
        return mActivity.getSharedPreferences("life360Prefs", AppCompatActivity.MODE_PRIVATE);
    }

    @Override
    public int getLayout() {
        return R.layout.pillar_rate_location;
    }

    @Override
    public int getViewType() {
        return PILLAR_VIEW_TYPE_RATE_LOCATION;
    }

    @Override
    public boolean shouldShow() {
        return Features.isEnabledForActiveCircle(mActivity, "rateLocation") && !prefs().getBoolean(PREF_RATED, false);
    }
}
