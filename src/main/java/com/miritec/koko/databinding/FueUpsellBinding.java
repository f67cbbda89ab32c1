/*
 * Inflates fue_upsell, whose root must be an UpsellFueView, and holds typed references to its
 * views: the title, four items with their check marks, the trial and price labels, the
 * start-free-trial button and the footnotes. inflate builds the binding, and getRoot gives the
 * root back so it can be added or shown.
 */
package com.miritec.koko.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.miritec.koko.R;
import com.miritec.l360design.labels.L360BodyLabel;
import com.miritec.l360design.labels.L360FootnoteLabel;
import com.miritec.l360design.labels.L360Subtitle2Label;
import com.miritec.l360design.labels.L360Title2Label;
import com.miritec.premium.upsell.UpsellFueView;

/**
 * The views of the first-use upsell (layout fue_upsell).
 */
public final class FueUpsellBinding {
    /**
     * Kept as UpsellFueView so that getRoot returns the typed root without a cast.
     */
    private final UpsellFueView root;
    public final ImageView star;
    public final L360Title2Label title;
    public final L360BodyLabel item1;
    public final L360BodyLabel item2;
    public final L360BodyLabel item3;
    public final L360BodyLabel item4;
    public final ImageView check1;
    public final ImageView check2;
    public final ImageView check3;
    public final ImageView check4;
    public final L360Subtitle2Label tryForFreeTxt;
    public final L360BodyLabel priceTxt;
    public final Button startFreeTrial;
    public final L360BodyLabel maybeLaterTxt;
    public final L360FootnoteLabel subscriptionsDescription;
    public final L360FootnoteLabel disclaimerTxt;

    private FueUpsellBinding(UpsellFueView root) {
        this.root = root;
        // Every lookup runs once, here; an id the layout lacks leaves its field null, with no
        // error.
        star = root.findViewById(R.id.star);
        title = root.findViewById(R.id.title);
        item1 = root.findViewById(R.id.item1);
        item2 = root.findViewById(R.id.item2);
        item3 = root.findViewById(R.id.item3);
        item4 = root.findViewById(R.id.item4);
        check1 = root.findViewById(R.id.check1);
        check2 = root.findViewById(R.id.check2);
        check3 = root.findViewById(R.id.check3);
        check4 = root.findViewById(R.id.check4);
        tryForFreeTxt = root.findViewById(R.id.try_for_free_txt);
        priceTxt = root.findViewById(R.id.price_txt);
        startFreeTrial = root.findViewById(R.id.start_free_trial);
        maybeLaterTxt = root.findViewById(R.id.maybe_later_txt);
        subscriptionsDescription = root.findViewById(R.id.subscriptions_description);
        disclaimerTxt = root.findViewById(R.id.disclaimer_txt);
    }

    public static FueUpsellBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The cast throws ClassCastException if the layout's root is not an UpsellFueView.
        UpsellFueView root = (UpsellFueView) inflater.inflate(R.layout.fue_upsell, parent, false);
        // Inflating with attach false keeps root as the layout's own view. With attachToParent
        // true, parent must not be null, since root is added to it here.
        if (attachToParent) {
            parent.addView(root);
        }
        return new FueUpsellBinding(root);
    }

    public UpsellFueView getRoot() {
        return root;
    }
}
