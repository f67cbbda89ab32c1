/*
 * A RecyclerView adapter for the pillar cards, where each card is a PillarView instance used
 * directly as its row view. invalidate builds every class in PILLAR_VIEWS by reflection, in list
 * order, and keeps those whose shouldShow returns true. It swaps the collected list in only when
 * the build completes. Rows are matched to pillars by getViewType. View type 9 is wrapped in a
 * FrameLayout, so a newly built AddPlacePillarView can replace the old one on bind.
 */
package com.miritec.android.map.pillar;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.miritec.android.map.pillar.consecutiveactions.ConsecutiveActionAvatarPillarView;
import com.miritec.android.map.pillar.consecutiveactions.ConsecutiveActionMessagePillarView;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.Logger;
import com.miritec.utils360.error.ErrorReporter;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public class PillarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private static final String TAG = "PillarAdapter";
    /**
     * The order of this list is the display order of the visible pillars.
     */
    private static final ArrayList<Class<? extends PillarView>> PILLAR_VIEWS;

    static
    {
        PILLAR_VIEWS = new ArrayList<>();
        PILLAR_VIEWS.add(ConsecutiveActionAvatarPillarView.class);
        PILLAR_VIEWS.add(ConsecutiveActionMessagePillarView.class);
        PILLAR_VIEWS.add(FamilyPillarView.class);
        PILLAR_VIEWS.add(AddPlacePillarView.class);
        PILLAR_VIEWS.add(LiveAdvisorPhotoPillarView.class);
        PILLAR_VIEWS.add(PremiumPlusPillarView.class);
        PILLAR_VIEWS.add(RateLocationPillarView.class);
    }

    private final AppCompatActivity mActivity;
    private final ArrayList<PillarView> mVisiblePillarViews;
    private Disposable mSubscription;

    public PillarAdapter(final AppCompatActivity activity)
    {
        mActivity = activity;
        mVisiblePillarViews = new ArrayList<>();
    }

    /**
     * True once a completed invalidate has produced at least one pillar; a build that yields none
     * leaves it false.
     */
    public boolean isInitialized()
    {
        return mVisiblePillarViews.size() > 0;
    }

    /**
     * Each call creates fresh PillarView instances, and the shown list changes only when the build
     * completes.
     */
    public void invalidate()
    {
        // Cancels an earlier build so two runs cannot both replace the list.
        if (mSubscription != null && !mSubscription.isDisposed())
        {
            mSubscription.dispose();
        }


        final ArrayList<PillarView> pillarViews = new ArrayList<>();

        // concatMap keeps the PILLAR_VIEWS order, and because it follows observeOn, construction
        // and shouldShow run on the main thread.
        Observable.fromIterable(PILLAR_VIEWS)
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .concatMap(new Function<Class<? extends PillarView>, Observable<PillarView>>()
        {
            @Override
            public Observable<PillarView> apply(Class<? extends PillarView> clazz)
            throws Exception
            {
                PillarView pillarView = null;
                try
                {
                    // getConstructor finds only public constructors, so a class lacking a public
                    // (AppCompatActivity) constructor raises NoSuchMethodException. An exception
                    // thrown inside the constructor arrives as InvocationTargetException.
                    final Constructor<? extends PillarView> constructor = clazz.getConstructor(AppCompatActivity.class);
                    pillarView = constructor.newInstance(mActivity);
                }
                catch (NoSuchMethodException | InvocationTargetException | InstantiationException |
                        IllegalAccessException exception)
                {
                    // pillar views that can't be created are skipped
                }

                // A pillar that could not be created is dropped here.
                return pillarView == null ? Observable.<PillarView>empty() : Observable.just(pillarView);
            }
        })
        .filter(new Predicate<PillarView>()
        {
            @Override
            public boolean test(PillarView pillarView) throws Exception
            {
                // shouldShow is asked once per build; if its answer changes later, the list stays
                // as it is until the next invalidate.
                return pillarView != null && pillarView.shouldShow();
            }
        })
        .subscribe(new Observer<PillarView>()
        {
            @Override
            public void onSubscribe(Disposable d)
            {
                // Stored so the next invalidate can dispose this build.
                mSubscription = d;
            }

            @Override
            public void onNext(PillarView pillarView)
            {
                // Pillars are gathered one by one. They replace the shown ones only in
                // onComplete, where the RecyclerView is notified.
                pillarViews.add(pillarView);
            }

            @Override
            public void onError(Throwable throwable)
            {
                // On error the shown pillars stay as they were.
                Logger.error(TAG, "Subscribe onError: " + throwable.toString());
                ErrorReporter.report(throwable);
            }

            @Override
            public void onComplete()
            {
                mVisiblePillarViews.clear();
                mVisiblePillarViews.addAll(pillarViews);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The first visible pillar with a matching view type becomes the row. Each pillar is a
        // single view, so it can back only one row, and null is returned when nothing matches.
        for (final PillarView pillarView : mVisiblePillarViews)
        {
            if (viewType == pillarView.getViewType())
            {
                // Type 9 rows get a FrameLayout wrapper so that onBindViewHolder can swap the
                // pillar inside it.
                if (viewType == 9)
                {
                    final FrameLayout container = new FrameLayout(mActivity);
                    container.addView(pillarView);
                    return new SwappableViewHolder(container);
                }

                return new ViewHolder(pillarView);
            }
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        final int itemViewType = this.getItemViewType(position);

        if (itemViewType == 9)
        {
            // After an invalidate, the list holds a new AddPlacePillarView while the holder still
            // shows the old one, so the old one's place type is passed on before the swap.
            final AddPlacePillarView oldPillarView = (AddPlacePillarView) ((SwappableViewHolder) holder).getCurrentView();
            final AddPlacePillarView newPillarView = (AddPlacePillarView) mVisiblePillarViews.get(position);

            newPillarView.setPreviousPlaceType(oldPillarView.getPlaceType());

            ((SwappableViewHolder) holder).swapView(newPillarView);
        }

        triggerViewedMetric(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getItemCount()
    {
        return mVisiblePillarViews.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        return mVisiblePillarViews.get(position).getViewType();
    }

    private void triggerViewedMetric(int position)
    {
        // Only binding row 0 reports the list as viewed, so the event repeats each time row 0 is
        // bound.
        if (position == 0)
        {
            Analytics.trackEvent("member-list-viewed");
        }
    }

    private static class ViewHolder extends RecyclerView.ViewHolder
    {
        public ViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    private static class SwappableViewHolder extends RecyclerView.ViewHolder
    {
        ViewGroup mParent;

        public SwappableViewHolder(ViewGroup itemView)
        {
            super(itemView);

            mParent = itemView;
        }

        public View getCurrentView()
        {
            // The container holds one child at a time, so child 0 is the pillar being shown.
            return mParent.getChildAt(0);
        }

        public void swapView(View newView)
        {
            // Clearing first keeps the container at a single child.
            mParent.removeAllViews();
            mParent.addView(newView);
        }
    }
}
