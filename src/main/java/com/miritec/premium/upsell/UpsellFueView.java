/*
 * Presents an upsell screen as a ConstraintLayout whose child views come from an externally
 * supplied FueUpsellBinding, and serves them through the UpsellFueContract interface. Each child
 * is reached through a lazy delegate that reads the binding on first use and caches the view, so
 * setBinding must run before onAttachedToWindow or any show or price method. On attach the view
 * paints theme colours and text styles. A caller then picks a layout with showFueUpsell or
 * showGoldUpsell and fills the price labels with one of the three price setters. Button and label
 * clicks, and attach and detach events, leave the view as Rx observables.
 */
package com.miritec.premium.upsell;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;

import com.jakewharton.rxbinding2.view.RxView;
import com.miritec.designsystems.dskit.util.DrawableUtils;
import com.miritec.koko.R;
import com.miritec.koko.base_ui.ContextUtils;
import com.miritec.koko.databinding.FueUpsellBinding;
import com.miritec.koko.internal.views.ButtonStyler;
import com.miritec.koko.internal.views.TextViewStyler;
import com.miritec.kokocore.navigation.NavigableUtils;
import com.miritec.kokocore.utils.ResourceUtils;
import com.miritec.kokocore.utils.ThemeUtils;
import com.miritec.kokocore.view.ChildView;
import com.miritec.kokocore.view.Navigable;
import com.miritec.l360design.labels.L360BodyLabel;
import com.miritec.l360design.labels.L360FootnoteLabel;
import com.miritec.l360design.labels.L360Subtitle2Label;
import com.miritec.l360design.labels.L360Title2Label;
import com.miritec.l360design.theme.L360Colors;
import com.miritec.l360design.theme.L360Typography;

import io.reactivex.Observable;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

/**
 * Inflates nothing itself; every element it changes is reached through the binding field. The
 * contract methods either restyle those elements, fill them with text or wrap them in Rx streams.
 */
public final class UpsellFueView extends ConstraintLayout implements UpsellFueContract {
    /**
     * Stays null until setBinding or a direct write, and getBinding and applyThemeColors throw
     * UninitializedPropertyAccessException while it is null. Replacing it later does not change
     * views that the lazy delegates below have already cached from the earlier binding.
     */
    public FueUpsellBinding binding;

    /**
     * Each delegate calls getBinding on its first getValue and caches the returned view for the
     * life of this object; LazyKt.lazy initialises under a lock by default, so concurrent first
     * reads resolve once. A first read before the binding is set throws and leaves the delegate
     * unresolved, so a later read tries again.
     */
    private final Lazy star$delegate =
            LazyKt.lazy(new Function0<ImageView>() {
                @Override
                public final ImageView invoke() {
                    return UpsellFueView.this.getBinding().star;
                }
            });
    private final Lazy title$delegate =
            LazyKt.lazy(new Function0<L360Title2Label>() {
                @Override
                public final L360Title2Label invoke() {
                    return UpsellFueView.this.getBinding().title;
                }
            });
    private final Lazy item1$delegate =
            LazyKt.lazy(new Function0<L360BodyLabel>() {
                @Override
                public final L360BodyLabel invoke() {
                    return UpsellFueView.this.getBinding().item1;
                }
            });
    private final Lazy item2$delegate =
            LazyKt.lazy(new Function0<L360BodyLabel>() {
                @Override
                public final L360BodyLabel invoke() {
                    return UpsellFueView.this.getBinding().item2;
                }
            });
    private final Lazy item3$delegate =
            LazyKt.lazy(new Function0<L360BodyLabel>() {
                @Override
                public final L360BodyLabel invoke() {
                    return UpsellFueView.this.getBinding().item3;
                }
            });
    private final Lazy item4$delegate =
            LazyKt.lazy(new Function0<L360BodyLabel>() {
                @Override
                public final L360BodyLabel invoke() {
                    return UpsellFueView.this.getBinding().item4;
                }
            });
    private final Lazy check1$delegate =
            LazyKt.lazy(new Function0<ImageView>() {
                @Override
                public final ImageView invoke() {
                    return UpsellFueView.this.getBinding().check1;
                }
            });
    private final Lazy check2$delegate =
            LazyKt.lazy(new Function0<ImageView>() {
                @Override
                public final ImageView invoke() {
                    return UpsellFueView.this.getBinding().check2;
                }
            });
    private final Lazy check3$delegate =
            LazyKt.lazy(new Function0<ImageView>() {
                @Override
                public final ImageView invoke() {
                    return UpsellFueView.this.getBinding().check3;
                }
            });
    private final Lazy check4$delegate =
            LazyKt.lazy(new Function0<ImageView>() {
                @Override
                public final ImageView invoke() {
                    return UpsellFueView.this.getBinding().check4;
                }
            });
    private final Lazy tryForFreeTxt$delegate =
            LazyKt.lazy(new Function0<L360Subtitle2Label>() {
                @Override
                public final L360Subtitle2Label invoke() {
                    return UpsellFueView.this.getBinding().tryForFreeTxt;
                }
            });
    private final Lazy priceTxt$delegate =
            LazyKt.lazy(new Function0<L360BodyLabel>() {
                @Override
                public final L360BodyLabel invoke() {
                    return UpsellFueView.this.getBinding().priceTxt;
                }
            });
    private final Lazy startFreeTrial$delegate =
            LazyKt.lazy(new Function0<Button>() {
                @Override
                public final Button invoke() {
                    return UpsellFueView.this.getBinding().startFreeTrial;
                }
            });
    private final Lazy maybeLaterTxt$delegate =
            LazyKt.lazy(new Function0<L360BodyLabel>() {
                @Override
                public final L360BodyLabel invoke() {
                    return UpsellFueView.this.getBinding().maybeLaterTxt;
                }
            });
    private final Lazy subscriptionsDescription$delegate =
            LazyKt.lazy(new Function0<L360FootnoteLabel>() {
                @Override
                public final L360FootnoteLabel invoke() {
                    return UpsellFueView.this.getBinding().subscriptionsDescription;
                }
            });

    /**
     * Each getter casts its delegate's cached value, and each delegate's function is typed to
     * return that same view class.
     */
    private final ImageView getCheck1() {
        return (ImageView) check1$delegate.getValue();
    }

    private final ImageView getCheck2() {
        return (ImageView) check2$delegate.getValue();
    }

    private final ImageView getCheck3() {
        return (ImageView) check3$delegate.getValue();
    }

    private final ImageView getCheck4() {
        return (ImageView) check4$delegate.getValue();
    }

    private final L360BodyLabel getItem1() {
        return (L360BodyLabel) item1$delegate.getValue();
    }

    private final L360BodyLabel getItem2() {
        return (L360BodyLabel) item2$delegate.getValue();
    }

    private final L360BodyLabel getItem3() {
        return (L360BodyLabel) item3$delegate.getValue();
    }

    private final L360BodyLabel getItem4() {
        return (L360BodyLabel) item4$delegate.getValue();
    }

    private final L360BodyLabel getMaybeLaterTxt() {
        return (L360BodyLabel) maybeLaterTxt$delegate.getValue();
    }

    private final L360BodyLabel getPriceTxt() {
        return (L360BodyLabel) priceTxt$delegate.getValue();
    }

    private final ImageView getStar() {
        return (ImageView) star$delegate.getValue();
    }

    private final Button getStartFreeTrial() {
        return (Button) startFreeTrial$delegate.getValue();
    }

    private final L360FootnoteLabel getSubscriptionsDescription() {
        return (L360FootnoteLabel) subscriptionsDescription$delegate.getValue();
    }

    private final L360Title2Label getTitle() {
        return (L360Title2Label) title$delegate.getValue();
    }

    private final L360Subtitle2Label getTryForFreeTxt() {
        return (L360Subtitle2Label) tryForFreeTxt$delegate.getValue();
    }

    /**
     * A null field raises UninitializedPropertyAccessException naming binding instead of returning
     * null, so callers never receive a null binding from here.
     */
    public final FueUpsellBinding getBinding() {

        FueUpsellBinding fueUpsellBinding = this.binding;
        if (fueUpsellBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        }

        return fueUpsellBinding;
    }

    /**
     * Null is rejected by the parameter check before the field is written.
     */
    public final void setBinding(FueUpsellBinding fueUpsellBinding) {

        Intrinsics.checkParameterIsNotNull(fueUpsellBinding, "<set-?>");

        this.binding = fueUpsellBinding;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        applyThemeColors();
        applyTextStyles();
    }

    @Override
    public Context getViewContext() {
        return ContextUtils.unwrap(getContext());
    }

    @Override
    public void attachNavigable(Navigable navigable) {

        // A null navigable fails this check before NavigableUtils is reached; detachNavigable
        // follows the same pattern.
        Intrinsics.checkParameterIsNotNull(navigable, "navigable");
        NavigableUtils.attach(navigable, this);
    }

    @Override
    public void detachNavigable(Navigable navigable) {

        Intrinsics.checkParameterIsNotNull(navigable, "navigable");
        NavigableUtils.detach(navigable, this);
    }

    @Override
    public void onChildAttached(ChildView childView) {

        // Only the null check runs; the view keeps no list of children, and onChildDetached and
        // reset likewise change no state.
        Intrinsics.checkParameterIsNotNull(childView, "childView");
    }

    @Override
    public void onChildDetached(ChildView childView) {

        Intrinsics.checkParameterIsNotNull(childView, "childView");
    }

    @Override
    public void reset() {
    }

    @Override
    public Observable<Object> getViewAttachedObservable() {
        // RxView.attaches emits for each attach to a window that happens after subscription;
        // earlier attaches are not replayed, and getViewDetachedObservable behaves the same for
        // detaches.
        Observable<Object> attaches = RxView.attaches(this);
        Intrinsics.checkExpressionValueIsNotNull(attaches, "RxView.attaches(this)");

        return attaches;
    }

    @Override
    public Observable<Object> getViewDetachedObservable() {
        Observable<Object> detaches = RxView.detaches(this);
        Intrinsics.checkExpressionValueIsNotNull(detaches, "RxView.detaches(this)");

        return detaches;
    }

    @Override
    public UpsellFueView getView() {
        return this;
    }

    /**
     * Fills the screen for the non-gold offer: the title and four benefit rows each come from
     * ResourceUtils.getStringOrDefault with a primary and an alternative string id, and the star
     * gets its own icon at 49 dp square. This method only ever hides rows and never sets them
     * visible again, so a later showGoldUpsell in a build where the flag is true sets row 4's text
     * while the row stays hidden.
     */
    public final void showFueUpsell() {
        L360Title2Label title = getTitle();
        Intrinsics.checkExpressionValueIsNotNull(title, "title");
        Context context = getContext();
        Intrinsics.checkExpressionValueIsNotNull(context, "context");
        // The driver-protect title id is passed as primary and the premium title id as the
        // alternative; which one is returned is decided inside ResourceUtils.
        title.setText(ResourceUtils.getStringOrDefault$default(context, R.string.upgrade_to_driver_protect, R.string.upgrade_to_premium, false, 8, null));
        ImageView star = getStar();
        star.setImageResource(R.drawable.ic_fue_upsell_star);
        // Width and height are written into the LayoutParams object the star already holds.
        // Passing that same object back to setLayoutParams is what makes the view request a new
        // layout with the changed size.
        ViewGroup.LayoutParams layoutParams = star.getLayoutParams();
        Resources resources = star.getResources();
        Intrinsics.checkExpressionValueIsNotNull(resources, "resources");
        // The pixel value is truncated, e.g. 49dp at density 2.625 gives 128.625, stored as 128 px.
        layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 49.0f, resources.getDisplayMetrics());
        ViewGroup.LayoutParams layoutParams2 = star.getLayoutParams();
        Resources resources2 = star.getResources();
        Intrinsics.checkExpressionValueIsNotNull(resources2, "resources");
        layoutParams2.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 49.0f, resources2.getDisplayMetrics());
        star.setLayoutParams(star.getLayoutParams());
        L360BodyLabel item1 = getItem1();
        Intrinsics.checkExpressionValueIsNotNull(item1, "item1");
        Context context2 = getContext();
        Intrinsics.checkExpressionValueIsNotNull(context2, "context");
        // Each row pairs a line id with its international counterpart, chosen the same way as the
        // title.
        item1.setText(ResourceUtils.getStringOrDefault$default(context2, R.string.fue_upsell_line1, R.string.fue_upsell_international_line1, false, 8, null));
        L360BodyLabel item2 = getItem2();
        Intrinsics.checkExpressionValueIsNotNull(item2, "item2");
        Context context3 = getContext();
        Intrinsics.checkExpressionValueIsNotNull(context3, "context");
        item2.setText(ResourceUtils.getStringOrDefault$default(context3, R.string.fue_upsell_line2, R.string.fue_upsell_international_line2, false, 8, null));
        L360BodyLabel item3 = getItem3();
        Intrinsics.checkExpressionValueIsNotNull(item3, "item3");
        Context context4 = getContext();
        Intrinsics.checkExpressionValueIsNotNull(context4, "context");
        item3.setText(ResourceUtils.getStringOrDefault$default(context4, R.string.fue_upsell_line3, R.string.fue_upsell_international_line3, false, 8, null));
        L360BodyLabel item4 = getItem4();
        Intrinsics.checkExpressionValueIsNotNull(item4, "item4");
        Context context5 = getContext();
        Intrinsics.checkExpressionValueIsNotNull(context5, "context");
        item4.setText(ResourceUtils.getStringOrDefault$default(context5, R.string.fue_upsell_line4, R.string.fue_upsell_international_line4, false, 8, null));
        Context context6 = getContext();
        Intrinsics.checkExpressionValueIsNotNull(context6, "context");
        // The boolean resource selects the build flavour. When it is true, row 4 and its check are
        // set to View.GONE, so only three rows show.
        if (context6.getResources().getBoolean(R.bool.is_finder_app)) {
            L360BodyLabel item42 = getItem4();
            Intrinsics.checkExpressionValueIsNotNull(item42, "item4");
            item42.setVisibility(View.GONE);
            ImageView check4 = getCheck4();
            Intrinsics.checkExpressionValueIsNotNull(check4, "check4");
            check4.setVisibility(View.GONE);
        }
    }

    /**
     * Follows the same steps as showFueUpsell but uses the gold icon at 56 dp and fixed gold
     * strings read with plain getString, so no alternative id is consulted. It never touches
     * visibility, so row 4 shows only if nothing hid it earlier.
     */
    public final void showGoldUpsell() {
        getTitle().setText(R.string.upgrade_to_gold_membership);
        ImageView star = getStar();
        star.setImageResource(R.drawable.ic_fue_membership_star);
        ViewGroup.LayoutParams layoutParams = star.getLayoutParams();
        Resources resources = star.getResources();
        Intrinsics.checkExpressionValueIsNotNull(resources, "resources");
        // At density 3.0 the 56 dp side becomes 168 px; at density 2.625 it is 147 px. As with the
        // star size in showFueUpsell, any fraction is dropped by the int cast.
        layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56.0f, resources.getDisplayMetrics());
        ViewGroup.LayoutParams layoutParams2 = star.getLayoutParams();
        Resources resources2 = star.getResources();
        Intrinsics.checkExpressionValueIsNotNull(resources2, "resources");
        layoutParams2.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56.0f, resources2.getDisplayMetrics());
        star.setLayoutParams(star.getLayoutParams());
        L360BodyLabel item1 = getItem1();
        Intrinsics.checkExpressionValueIsNotNull(item1, "item1");
        item1.setText(getContext().getString(R.string.fue_upsell_gold_line1));
        L360BodyLabel item2 = getItem2();
        Intrinsics.checkExpressionValueIsNotNull(item2, "item2");
        item2.setText(getContext().getString(R.string.fue_upsell_gold_line2));
        L360BodyLabel item3 = getItem3();
        Intrinsics.checkExpressionValueIsNotNull(item3, "item3");
        item3.setText(getContext().getString(R.string.fue_upsell_gold_line3));
        L360BodyLabel item4 = getItem4();
        Intrinsics.checkExpressionValueIsNotNull(item4, "item4");
        item4.setText(getContext().getString(R.string.fue_upsell_gold_line4));
    }

    @Override
    public Observable<Object> getMaybeLaterEvents() {
        // RxView.clicks installs the label's click listener when subscribed and clears it on
        // disposal. A second subscription therefore replaces the first one's listener, so only the
        // latest subscriber receives clicks.
        Observable<Object> clicks = RxView.clicks(getMaybeLaterTxt());
        Intrinsics.checkExpressionValueIsNotNull(clicks, "RxView.clicks(maybeLaterTxt)");

        return clicks;
    }

    @Override
    public Observable<Object> getStartFreeTrialEvents() {
        // When the binding holds no start button, the method returns Observable.empty(), which
        // completes at once without emitting; subscribers then see no clicks rather than an
        // exception.
        Button startFreeTrial = getStartFreeTrial();
        Observable<Object> observable;
        if (startFreeTrial != null) {
            observable = RxView.clicks(startFreeTrial);

            if (observable != null) {
                return observable;
            }
        }

        observable = Observable.empty();
        Intrinsics.checkExpressionValueIsNotNull(observable, "Observable.empty()");
        return observable;
    }

    @Override
    public void setGoldPrice(String price) {

        // The same price string fills two labels: it is substituted into the gold description
        // format and into the shared yearly line. For example, a price of 49.99 produces both
        // texts with 49.99 at their placeholders. Each setter overwrites both labels, so whichever
        // price setter runs last decides what is shown.
        Intrinsics.checkParameterIsNotNull(price, "price");
        L360FootnoteLabel subscriptionsDescription = getSubscriptionsDescription();
        Intrinsics.checkExpressionValueIsNotNull(subscriptionsDescription, "subscriptionsDescription");
        subscriptionsDescription.setText(getContext().getString(R.string.gold_membership_annual_subscriptions_description, price));
        L360BodyLabel priceTxt = getPriceTxt();
        Intrinsics.checkExpressionValueIsNotNull(priceTxt, "priceTxt");
        priceTxt.setText(getContext().getString(R.string.upsell_then_price_yearly, price));
    }

    @Override
    public void setDriverProtectPrice(String price) {

        // Same steps as setGoldPrice; only the description string id differs.
        Intrinsics.checkParameterIsNotNull(price, "price");
        L360FootnoteLabel subscriptionsDescription = getSubscriptionsDescription();
        Intrinsics.checkExpressionValueIsNotNull(subscriptionsDescription, "subscriptionsDescription");
        subscriptionsDescription.setText(getContext().getString(R.string.dp_membership_annual_subscriptions_description, price));
        L360BodyLabel priceTxt = getPriceTxt();
        Intrinsics.checkExpressionValueIsNotNull(priceTxt, "priceTxt");
        priceTxt.setText(getContext().getString(R.string.upsell_then_price_yearly, price));
    }

    @Override
    public void setPremiumPrice(String price) {

        // Same steps as setGoldPrice; only the description string id differs.
        Intrinsics.checkParameterIsNotNull(price, "price");
        L360FootnoteLabel subscriptionsDescription = getSubscriptionsDescription();
        Intrinsics.checkExpressionValueIsNotNull(subscriptionsDescription, "subscriptionsDescription");
        subscriptionsDescription.setText(getContext().getString(R.string.premium_membership_annual_subscriptions_description, price));
        L360BodyLabel priceTxt = getPriceTxt();
        Intrinsics.checkExpressionValueIsNotNull(priceTxt, "priceTxt");
        priceTxt.setText(getContext().getString(R.string.upsell_then_price_yearly, price));
    }

    /**
     * Reads each colour from L360Colors against the current context on every call. textPrimary is
     * fetched once and shared by six labels plus the disclaimer.
     */
    private final void applyThemeColors() {
        setBackgroundColor(L360Colors.background.getColor(getContext()));


        int textPrimary = L360Colors.textPrimary.getColor(getContext());
        getTitle().setTextColor(textPrimary);
        getItem1().setTextColor(textPrimary);
        getItem2().setTextColor(textPrimary);
        getItem3().setTextColor(textPrimary);
        getItem4().setTextColor(textPrimary);
        getPriceTxt().setTextColor(textPrimary);
        // The disclaimer has no lazy getter, so it is read from the field directly, with the same
        // null check that getBinding performs.
        FueUpsellBinding fueUpsellBinding = this.binding;
        if (fueUpsellBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        }
        fueUpsellBinding.disclaimerTxt.setTextColor(textPrimary);
        Context context = getContext();
        Intrinsics.checkExpressionValueIsNotNull(context, "context");
        // One tinted Drawable instance is set on all four check images, so they share its state,
        // and any later tint change on it would show on every check. If DrawableUtils returns
        // null, the checks keep whatever image the layout gave them.
        Drawable icon = DrawableUtils.getDrawable(context, R.drawable.ic_check_fue_upsell, null, 4, null);
        if (icon != null) {
            DrawableCompat.setTint(icon, L360Colors.accent.getColor(getContext()));
            getCheck1().setImageDrawable(icon);
            getCheck2().setImageDrawable(icon);
            getCheck3().setImageDrawable(icon);
            getCheck4().setImageDrawable(icon);
        }
        getTryForFreeTxt().setTextColor(L360Colors.textPrimary.getColor(getContext()));
        // The button is guarded against null here. applyTextStyles, which runs right after on
        // attach, needs it non-null and throws otherwise.
        Button startFreeTrial = getStartFreeTrial();
        if (startFreeTrial != null) {
            ButtonStyler.apply(startFreeTrial);
        }
        // The maybe-later label takes the accent colour, the same one used to tint the check
        // icons, while the footnote uses textSecondary.
        getMaybeLaterTxt().setTextColor(L360Colors.accent.getColor(getContext()));
        getSubscriptionsDescription().setTextColor(L360Colors.textSecondary.getColor(getContext()));
    }

    private final void applyTextStyles() {
        L360Title2Label title = getTitle();
        Intrinsics.checkExpressionValueIsNotNull(title, "title");
        // The title receives both a primary and an alternate style, and the mode passed with them
        // comes from ThemeUtils for the current context. The button receives only the button
        // style.
        TextViewStyler.apply(title, L360Typography.titleStyle, L360Typography.titleAlternateStyle, ThemeUtils.getTextStyleMode(getContext()));
        Button startFreeTrial = getStartFreeTrial();
        Intrinsics.checkExpressionValueIsNotNull(startFreeTrial, "startFreeTrial");
        TextViewStyler.apply$default(startFreeTrial, L360Typography.buttonStyle, null, false, 6, null);
    }

    /**
     * Holds fifteen property references, one per lazy view delegate and in the same order as the
     * delegate fields above; each names the getter and its return type.
     */
    static final KProperty[] delegatedProperties = new KProperty[]{Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(UpsellFueView.class), "star", "getStar()Landroid/widget/ImageView;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(UpsellFueView.class), "title", "getTitle()Lcom/miritec/l360design/labels/L360Title2Label;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(UpsellFueView.class), "item1", "getItem1()Lcom/miritec/l360design/labels/L360BodyLabel;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(UpsellFueView.class), "item2", "getItem2()Lcom/miritec/l360design/labels/L360BodyLabel;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(UpsellFueView.class), "item3", "getItem3()Lcom/miritec/l360design/labels/L360BodyLabel;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(UpsellFueView.class), "item4", "getItem4()Lcom/miritec/l360design/labels/L360BodyLabel;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(UpsellFueView.class), "check1", "getCheck1()Landroid/widget/ImageView;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(UpsellFueView.class), "check2", "getCheck2()Landroid/widget/ImageView;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(UpsellFueView.class), "check3", "getCheck3()Landroid/widget/ImageView;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(UpsellFueView.class), "check4", "getCheck4()Landroid/widget/ImageView;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(UpsellFueView.class), "tryForFreeTxt", "getTryForFreeTxt()Lcom/miritec/l360design/labels/L360Subtitle2Label;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(UpsellFueView.class), "priceTxt", "getPriceTxt()Lcom/miritec/l360design/labels/L360BodyLabel;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(UpsellFueView.class), "startFreeTrial", "getStartFreeTrial()Landroid/widget/Button;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(UpsellFueView.class), "maybeLaterTxt", "getMaybeLaterTxt()Lcom/miritec/l360design/labels/L360BodyLabel;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(UpsellFueView.class), "subscriptionsDescription", "getSubscriptionsDescription()Lcom/miritec/l360design/labels/L360FootnoteLabel;"))};

    // Bits of mask select which trailing arguments fall back to their defaults.
    public UpsellFueView(Context context, AttributeSet attributeSet, int i, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : i);
    }

    public UpsellFueView(Context context, AttributeSet attributeSet) {
        // Mask 4 makes the masked constructor pass 0 as the style attribute, while bit 2 is clear,
        // so the given attributeSet is kept; for example, (ctx, attrs) becomes (ctx, attrs, 0).
        this(context, attributeSet, 0, 4, null);
    }

    public UpsellFueView(Context context, AttributeSet attributeSet, int i) {
        // Only this constructor calls super, and the context null check runs only after
        // ConstraintLayout has received the context. None of the constructors inflates a layout or
        // sets the binding, so the owner must call setBinding before the view is attached or any
        // show or price method runs.
        super(context, attributeSet, i);
        Intrinsics.checkParameterIsNotNull(context, "context");
    }
}
