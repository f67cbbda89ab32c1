/*
 * Shows the active circle as a collapsible switcher: a collapsed label and, when expanded, a panel
 * with a header and a RecyclerView of circles. Taps on the label or header ask the presenter to
 * toggle, passing the current isExpanded, which only setViewState writes. Row taps reach this view
 * through the adapter's select listener, which updates both labels and the adapter's highlighted
 * row before telling the presenter. The presenter is attached and detached as the view enters and
 * leaves the window.
 */
package com.miritec.koko.circleswitcher;

import android.content.Context;
import android.support.transition.ChangeBounds;
import android.support.transition.TransitionManager;
import android.support.transition.TransitionSet;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DividerItemDecoration;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.miritec.koko.R;
import com.miritec.koko.circleswitcher.data.Circle;
import com.miritec.koko.circleswitcher.data.CircleSwitcherAdapter;
import com.miritec.koko.mvp.MvpView;
import com.miritec.koko.mvp.ScreenEvent;

import java.util.ArrayList;

public class CircleSwitcherView extends FrameLayout implements CircleSwitcherMvpView {

    @BindView(R.id.circle_switcher_container) ViewGroup circleSwitcherContainer;
    @BindView(R.id.collapsed_view) TextView collapsedView;
    @BindView(R.id.selection_view) View selectionView;
    @BindView(R.id.circle_name_header) TextView circleNameHeaderView;
    @BindView(R.id.circles_list) RecyclerView circlesRecyclerView;
    @BindView(R.id.switcher_header) View switcherHeader;
    @BindView(R.id.create_circle_button) Button createCircleButton;
    @BindView(R.id.join_circle_button) Button joinCircleButton;

    private static final String TAG = CircleSwitcherView.class.getSimpleName();

    /**
     * False by default, so the view is built collapsed; the tap handlers read it and only
     * setViewState writes it.
     */
    private boolean isExpanded;
    /**
     * Last circle shown in the labels; setActiveCircle compares its id with the incoming one to
     * skip repeat updates.
     */
    private Circle activeCircle;
    private CircleSwitcherAdapter circleAdapter;
    private CircleSwitcherPresenter presenter;

    private CircleSwitcherAdapter.CircleSelectListener selectListener;

    public CircleSwitcherView(Context context, CircleSwitcherPresenter presenter) {
        super(context, null);
        this.presenter = presenter;
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.circle_switcher_view, this, true);
        // Binding has to follow inflation, because the bound fields are looked up among the
        // children just inflated into this view.
        ButterKnife.bind(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        circlesRecyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context,
                layoutManager.getOrientation());
        dividerItemDecoration.setDrawable(context.getResources().getDrawable(R.drawable.linear_list_view_separator));
        circlesRecyclerView.addItemDecoration(dividerItemDecoration);

        // Updates the labels and the adapter highlight first and then reports the choice, so the
        // UI already shows the new circle when the presenter reacts.
        selectListener = new CircleSwitcherAdapter.CircleSelectListener() {
            @Override
            public void onCircleSelected(Circle circle) {
                setActiveCircle(circle);
                presenter.selectCircle(circle);
            }
        };

        circleAdapter = new CircleSwitcherAdapter(selectListener);
        circlesRecyclerView.setAdapter(circleAdapter);

        // Applies the initial collapsed state from the default field value.
        setViewState(isExpanded);

        collapsedView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current state rather than flipping it here; the layout only changes
                // when setViewState is later called with the new value.
                presenter.toggleExpanded(isExpanded);
            }
        });

        switcherHeader.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.toggleExpanded(isExpanded);
            }
        });
    }

    @Override
    public void setViewState(boolean isExpanded) {
        TransitionSet transition = new TransitionSet()
                .addTransition(new ChangeBounds())
                .setDuration(100L);
        // The transition must begin before the visibility changes below, so ChangeBounds can
        // record the old bounds and animate the container over 100 ms; changing visibility first
        // would make the switch instant.
        TransitionManager.beginDelayedTransition(circleSwitcherContainer, transition);

        this.isExpanded = isExpanded;

        if (!this.isExpanded) {
            collapsedView.setVisibility(VISIBLE);
            selectionView.setVisibility(GONE);
        } else {
            collapsedView.setVisibility(GONE);
            selectionView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void hide() {
        setVisibility(GONE);
    }

    @Override
    public void show() {
        setVisibility(VISIBLE);
    }

    /**
     * Both buttons share this handler and are told apart by view id; the click wiring is made by
     * the binding class with a debouncing listener.
     */
    @OnClick({R.id.create_circle_button, R.id.join_circle_button}) void onClickListener(View view) {
        Log.d(TAG, view.getId()+"  id");
        if (view.getId() == R.id.create_circle_button) {
            Log.d(TAG, " create circle button was clicked");
        } else if (view.getId() == R.id.join_circle_button) {
            Log.d(TAG, " join circle button was clicked");
        }
    }

    @Override
    public void addChildView(MvpView childView) {

    }

    @Override
    public void removeChildViews() {

    }

    @Override
    public Context getViewContext() {
        return null;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setChildViewState(ScreenEvent screenEvent) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with onDetachedFromWindow, so the presenter holds this view only while it is
        // attached to a window.
        presenter.attachView(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        presenter.detachView(this);
    }

    @Override
    public void setCircleData(ArrayList<Circle> circles) {
        // The adapter copies the list, so later edits to the caller's list show only after this is
        // called again.
        circleAdapter.setCircles(circles);
    }

    @Override
    public void setActiveCircle(Circle circle) {
        // Skips work when the id matches the current circle: with "a" active, selecting "a" again
        // changes nothing, while selecting "b" updates both labels and moves the adapter's
        // selection icon to "b".
        if (activeCircle == null || !activeCircle.id.equals(circle.id)) {
            activeCircle = circle;
            collapsedView.setText(activeCircle.name);
            circleNameHeaderView.setText(circle.name);
            circleAdapter.setSelectedCircle(circle);
        }
    }
}
