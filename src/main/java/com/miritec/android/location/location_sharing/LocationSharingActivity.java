/*
 * Shows the active circle's members in a list, first from the circle already held by CircleManager
 * at creation and then from a subscription to active-circle updates that lives between onResume
 * and onPause. Every circle, cached or streamed, goes through sortedCircleCopy, so sorting is
 * applied to a new Circle built from it rather than to the instance the manager returned. The
 * loading indicator stays until the first circle with members arrives; the adapter is then created
 * once and reused for every later update.
 */
package com.miritec.android.location.location_sharing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.utils360.stream.MemberChangeStream;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

public class LocationSharingActivity extends NewBaseFragmentActivity {

    /**
     * Builds an explicit intent with no extras, since the screen reads the active circle itself.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, LocationSharingActivity.class);
    }

    private RecyclerView membersRecyclerView;
    private ProgressBar loadingIndicator;
    private Disposable circleSubscription;
    private MembersAdapter membersAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.drawer_item_location_sharing));
        }

        membersRecyclerView = (RecyclerView) findViewById(R.id.members_recycler_view);
        membersRecyclerView.setHasFixedSize(false);
        membersRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        loadingIndicator = (ProgressBar) findViewById(R.id.loading_indicator);

        // Shows the already-known active circle so the list can appear before the stream emits; a
        // null circle comes back null from sortedCircleCopy and showCircle ignores it, leaving the
        // spinner visible.
        Circle sortedCircleCopy = sortedCircleCopy(this, CircleManager.getInstance(this).getActiveCircle());
        showCircle(sortedCircleCopy);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribing here and disposing in onPause keeps updates flowing only while the screen is
        // resumed; each resume creates a fresh subscription.
        loadCircle();
    }

    @Override
    public void onPause() {
        super.onPause();
        unsubscribeCircle();
    }

    private void loadCircle() {
        // No further observeOn follows, so both the copy-and-sort in map and the call to
        // showCircle run on the CircleManager scheduler.
        circleSubscription = CircleManager.getInstance(this).observeActiveCircle()
                .observeOn(CircleManager.getScheduler())
                .map(new Function<MemberChangeStream.ApiResult<Circle>, Circle>() {
                    @Override
                    public Circle apply(MemberChangeStream.ApiResult<Circle> result) throws Exception {
                        return sortedCircleCopy(LocationSharingActivity.this, result.getData());
                    }
                })
                .subscribe(new Consumer<Circle>() {
                    @Override
                    public void accept(Circle circle) throws Exception {
                        LocationSharingActivity.this.showCircle(circle);
                    }
                });
    }

    private void unsubscribeCircle() {
        // Skips disposal when no subscription has been made yet or it is already disposed.
        if (circleSubscription != null && !circleSubscription.isDisposed()) {
            circleSubscription.dispose();
        }
    }

    private void showCircle(Circle circle) {
        // A null circle or a null or empty member list leaves the current display untouched, so an
        // empty update does not clear a list already shown.
        if (circle == null || circle.getFamilyMembers() == null || circle.getFamilyMembers().isEmpty()) {
            return;
        }

        // The first circle with members creates and attaches the adapter and swaps the spinner for
        // the list; later calls only hand the new circle to the existing adapter.
        if (membersAdapter == null) {
            membersAdapter = new MembersAdapter(LocationSharingActivity.this);
            membersRecyclerView.setAdapter(membersAdapter);

            loadingIndicator.setVisibility(View.GONE);
            membersRecyclerView.setVisibility(View.VISIBLE);
        }

        membersAdapter.setCircle(circle);
    }

    /**
     * Returns null for null input; otherwise sorts a new Circle built from the given one.
     */
    private static Circle sortedCircleCopy(Context context, Circle circle) {
        if (circle == null) {
            return null;
        }

        Circle sortedCircle = new Circle(circle);
        sortedCircle.sortFamily(context, true);

        return sortedCircle;
    }

    @Override
    public int getLayout() {
        return R.layout.activity_location_sharing;
    }
}
