/*
 * Shows a weekly drive report for one family member on a screen with a collapsing toolbar.
 * onCreate builds the view model from the launch intent, sets up the toolbar, week selector and
 * list, subscribes to the view model's streams, and only then loads week 0. Every subscription
 * goes into one CompositeDisposable that onDestroy disposes. The streams drive the UI: week info
 * updates the selector card, loading toggles a progress dialog, errors become a snackbar, the
 * header switches between the list and the empty-state layout, and member data sets the title and
 * avatar.
 */
package com.miritec.android.map.profile_v2.drive_report;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.base.ProgressFragment;
import com.miritec.android.shared.utils.ColorResolver;
import com.miritec.android.shared.views.StatusAvatarView;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

public class DriveReportActivity extends NewBaseFragmentActivity implements AppBarLayout.OnOffsetChangedListener {

    @BindView(R.id.collapsing_toolbar)
    CollapsingToolbarLayout collapsingToolbarLayout;
    @BindView(R.id.week_selector_layout)
    RelativeLayout weekSelectorLayout;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.app_bar_layout)
    AppBarLayout appBarLayout;
    @BindView(R.id.report_recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.coordinator_layout)
    CoordinatorLayout coordinatorLayout;
    @BindView(R.id.top_dp_icon_iv)
    ImageView actionBarDpIconImage;
    @BindView(R.id.avatar_view)
    StatusAvatarView avatarImageView;
    @BindView(R.id.no_drive_layout)
    LinearLayout noDrivesLayout;
    private DriveReportAdapter adapter;
    /**
     * True while the collapsed styling is applied. This lets onOffsetChanged change elevation and
     * fade the icon once per transition instead of on every offset event.
     */
    private boolean collapsed;
    private ActionBar actionBar;
    private DriveReportViewModel viewModel;
    private CompositeDisposable disposables;
    private ProgressFragment progressFragment;
    private WeekSelectorCard weekSelectorCard;
    /**
     * Stays -1 until the first offset callback reads the app bar's total scroll range, and is
     * cached from then on.
     */
    private int totalScrollRange = -1;
    /**
     * Set when the initial load returns data whose drives list is null. From then on, error
     * snackbars carry no retry action; nothing here sets it back to false.
     */
    private boolean noDriveData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);

        Intent intent = getIntent();
        if (intent != null) {
            viewModel = DriveReportViewModel.fromIntent(this, intent);
        }

        // Must exist before the setup calls, because WeekSelectorCard and bindViewModel both add
        // subscriptions to it.
        disposables = new CompositeDisposable();
        setupToolbar();
        setupWeekSelector();
        setupRecyclerView();
        bindViewModel();
        // Runs last, after every stream subscriber and the adapter's bindings are in place.
        loadInitialData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing cancels all subscriptions at once, including pending loads and week steps, so
        // no callback touches views after destruction.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public int getLayout() {
        return R.layout.activity_drive_report;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Read lazily because the range is known only after layout. For example, with a range of
        // 300, an offset of -300 gives 300 + -300 = 0, which means fully collapsed.
        if (totalScrollRange == -1) {
            totalScrollRange = appBarLayout.getTotalScrollRange();
        }
        // Just reached full collapse: raise the selector and app bar to the collapsed elevation
        // and fade in the small avatar icon over 200 ms.
        if ((totalScrollRange + verticalOffset) == 0 && !collapsed) {
            collapsed = true;
            ViewCompat.setElevation(weekSelectorLayout, getResources().getDimension(R.dimen.tool_bar_elevation_collapsed));
            ViewCompat.setElevation(appBarLayout, getResources().getDimension(R.dimen.tool_bar_elevation_collapsed));
            actionBarDpIconImage.animate().alpha(1.0f).setDuration(200).start();
        } else if ((totalScrollRange + verticalOffset) != 0 && collapsed) {
            collapsed = false;
            ViewCompat.setElevation(weekSelectorLayout, 0);
            ViewCompat.setElevation(appBarLayout, 0);
            actionBarDpIconImage.animate().alpha(0.0f).setDuration(200).start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The view model decides whether the result concerns it. A non-null intent becomes this
        // activity's RESULT_OK result and the base class is skipped; otherwise the base class
        // handles the result.
        Intent result = viewModel.onActivityResult(requestCode, resultCode, data);
        if (null != result) {
            setResult(RESULT_OK, result);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Registers this activity so onOffsetChanged receives every scroll of the app bar.
        appBarLayout.addOnOffsetChangedListener(this);
    }

    private void setupWeekSelector() {
        // The card shares the view model and the disposables, so its week-step subscriptions are
        // disposed together with the activity's.
        weekSelectorCard = new WeekSelectorCard(weekSelectorLayout, viewModel, disposables);
    }

    private void setupRecyclerView() {
        adapter = new DriveReportAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    private void bindViewModel() {
        // Only this stream has its own error consumer; its failures show as a short toast.
        disposables.add(viewModel
                .getWeekSelectorStream()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DriveReportWeekSelectorInfo>() {
                    @Override
                    public void accept(DriveReportWeekSelectorInfo driveReportWeekSelectorInfo) throws Exception {
                        weekSelectorCard.bindWeekInfo(driveReportWeekSelectorInfo);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        Toast.makeText(DriveReportActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                }));

        disposables.add(viewModel
                .getLoadingStream()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean loading) throws Exception {
                        showProgress(loading);
                    }
                }));

        disposables.add(viewModel
                .getErrorStream()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String error) throws Exception {
                        showError(error);
                    }
                }));

        disposables.add(viewModel.getHeaderStream().observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DriveReportHeader>() {
                    @Override
                    public void accept(DriveReportHeader header) throws Exception {
                        // A header with zero or fewer drives hides the list and shows the
                        // empty-state layout; for example, a total of 3 shows the list and hides
                        // the empty state.
                        if (header.getTotalDrives() <= 0) {
                            recyclerView.setVisibility(View.GONE);
                            noDrivesLayout.setVisibility(View.VISIBLE);
                        } else {
                            recyclerView.setVisibility(View.VISIBLE);
                            noDrivesLayout.setVisibility(View.GONE);
                        }
                    }
                }));

        disposables.add(viewModel
                .getMemberStream()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<FamilyMember>() {
                    @Override
                    public void accept(FamilyMember familyMember) throws Exception {
                        showMemberInfo(familyMember);
                    }
                }));

        // The adapter adds its own stream subscriptions to the same container, so onDestroy ends
        // them too.
        adapter.bindStreams(viewModel, disposables);
    }

    private void loadInitialData() {
        // Always requests week 0. The error consumer is empty, which stops RxJava from sending the
        // error to its global handler.
        disposables.add(viewModel.loadWeek(0).subscribe(new Consumer<DriveReportData>() {
            @Override
            public void accept(DriveReportData reportData) throws Exception {
                // Only a null drives list sets the flag; an empty but non-null list leaves it
                // false.
                if (reportData.getDrives() == null) {
                    noDriveData = true;
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
            }
        }));
    }

    private void showMemberInfo(FamilyMember member) {
        // The member's first name is formatted into the s_drive_report string to make the
        // collapsing toolbar title.
        collapsingToolbarLayout.setTitle(getString(R.string.s_drive_report, member.getFirstName()));
        avatarImageView.setMaxNameTextSize(getResources().getDimensionPixelSize(R.dimen.title_text_size));
        avatarImageView.setFamilyMember(member);
    }

    private void showError(String message) {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(ColorResolver.resolve(this, R.color.main_watermelon_500));
        // The snackbar's message view is reached through the design library's snackbar_text id so
        // its text colour can be set.
        TextView snackbarText = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        snackbarText.setTextColor(ColorResolver.resolve(this, R.color.neutral_000));
        // Retry is only offered while the initial load has not come back empty
        if (!noDriveData) {
            snackbar.setAction(R.string.retry, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retry reruns the whole initial load, which fetches week 0 and not the week
                    // currently shown.
                    loadInitialData();
                }
            });
        }
        snackbar.show();
    }

    private void showProgress(Boolean show) {
        // The fragment is created once and reused. It is shown only when not already added, so a
        // repeated true does not show it twice. It is dismissed only while isRezumed() is true.
        if (show) {
            if (null == progressFragment) {
                progressFragment = ProgressFragment.newInstance(false);
            }
            if (!progressFragment.isAdded()) {
                progressFragment.show(getSupportFragmentManager(), null);
                // Runs the show transaction at once, so isAdded already returns true when the next
                // loading event arrives.
                getSupportFragmentManager().executePendingTransactions();
                progressFragment.setCancelable(false);
            }
        } else if (null != progressFragment && isRezumed()) {
            progressFragment.dismiss();
        }
    }

    /**
     * Holds the week selector's arrows and label, bound by ButterKnife to the given layout. Arrow
     * clicks ask the view model to step one week, and the new state comes back through
     * bindWeekInfo from the activity's week selector subscription.
     */
    static class WeekSelectorCard {

        @BindView(R.id.right_arrow_iv)
        ImageButton forwardIcon;

        @BindView(R.id.left_arrow_iv)
        ImageButton backwardsIcon;

        @BindView(R.id.week_tv)
        TextView weekText;

        RelativeLayout rootLayout;
        private final DriveReportPageable viewModel;
        private final CompositeDisposable disposables;

        WeekSelectorCard(RelativeLayout rootLayout, DriveReportPageable viewModel, CompositeDisposable disposables) {
            ButterKnife.bind(this, rootLayout);
            this.rootLayout = rootLayout;
            this.viewModel = viewModel;
            this.disposables = disposables;
        }

        public void bindWeekInfo(DriveReportWeekSelectorInfo weekSelectorInfo) {
            // A disabled direction is GONE rather than hidden, so the arrow takes no space in the
            // layout.
            forwardIcon.setVisibility(weekSelectorInfo.isForwardEnabled() ? View.VISIBLE : View.GONE);
            backwardsIcon.setVisibility(weekSelectorInfo.isBackEnabled() ? View.VISIBLE : View.GONE);
            weekText.setText(weekSelectorInfo.getLabel());
        }

        @OnClick(R.id.right_arrow_iv)
        void forwardWeekClicked() {
            // subscribe only starts the step and ignores its result. The subscription goes into
            // the shared container so that it ends with the activity.
            disposables.add(viewModel.stepWeek(DriveReportStep.FORWARD)
                    .subscribe());
        }

        @OnClick(R.id.left_arrow_iv)
        void backWeekClicked() {
            disposables.add(viewModel.stepWeek(DriveReportStep.BACKWARD)
                    .subscribe());
        }
    }
}
