package com.miritec.android.map.profile_v2.drive_report;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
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
import io.c.d.d_2;

/**
 * Weekly drive report for one member, with a collapsing header, a week selector and a list of
 * drives. The a(AppBarLayout, int) method below reacts to the header's offset.
 */
public class DriveReportActivity extends NewBaseFragmentActivity implements AppBarLayout.b_2 {

    @BindView
    CollapsingToolbarLayout collapsingToolbarLayout;
    @BindView
    RelativeLayout weekSelectorLayout;
    @BindView
    Toolbar toolbar;
    @BindView
    AppBarLayout appBarLayout;
    @BindView
    RecyclerView recyclerView;
    @BindView
    CoordinatorLayout coordinatorLayout;
    @BindView
    ImageView actionBarDpIconImage;
    @BindView
    StatusAvatarView avatarImageView;
    @BindView
    LinearLayout noDrivesLayout;
    private DriveReportAdapter adapter;
    private boolean collapsed;
    private android.support.v7.app.a_2 actionBar;
    private DriveReportViewModel viewModel;
    private io.c.b.a_2 disposables;
    private ProgressFragment progressFragment;
    private WeekSelectorCard weekSelectorCard;
    /**
     * -1 means the range has not been read yet. It is read on the first offset callback and then
     * kept, so later changes to the range are not picked up.
     */
    private int totalScrollRange = -1;
    /**
     * This is set once the initial load returns a null drive list, and from then on error
     * snackbars offer no retry. Nothing resets it.
     */
    private boolean noDriveData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.a(this);

        Intent intent = getIntent();
        // Every setup step below uses viewModel, so the activity must be started with an intent
        // that fromIntent can read.
        if (intent != null) {
            viewModel = DriveReportViewModel.fromIntent(this, intent);
        }

        // disposables must exist before setup, because the week selector card and the adapter are
        // handed it.
        disposables = new io.c.b.a_2();
        setupToolbar();
        setupWeekSelector();
        // The adapter and weekSelectorCard must exist before bindViewModel, which calls
        // adapter.bindStreams and passes week info to the card.
        setupRecyclerView();
        bindViewModel();
        loadInitialData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This ends every subscription added by this activity, its adapter and the week card. The
        // check skips a container that is already disposed.
        if (disposables != null && !disposables.b()) {
            disposables.a();
        }
    }

    @Override
    public int getLayout() {
        return R.layout.activity_drive_report;
    }

    @Override
    public void a(AppBarLayout appBarLayout, int verticalOffset) {
        if (totalScrollRange == -1) {
            totalScrollRange = appBarLayout.getTotalScrollRange();
        }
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
        // A non-null intent from the view model is returned as this activity's RESULT_OK result.
        // In that case super is not called; in every other case it is.
        Intent result = viewModel.handleActivityResult(requestCode, resultCode, data);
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
            actionBar.b(true);
        }
        appBarLayout.a(this);
    }

    private void setupWeekSelector() {
        weekSelectorCard = new WeekSelectorCard(weekSelectorLayout, viewModel, disposables);
    }

    private void setupRecyclerView() {
        adapter = new DriveReportAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    private void bindViewModel() {
        // Each subscription goes into disposables so that onDestroy ends it.
        disposables.a(viewModel
                .getWeekSelectorInfo()
                .a(io.c.a.b.a_2.a())
                .a(new d_2<DriveReportWeekSelectorInfo>() {
                    @Override
                    public void accept(DriveReportWeekSelectorInfo driveReportWeekSelectorInfo) throws Exception {
                        weekSelectorCard.bindWeekInfo(driveReportWeekSelectorInfo);
                    }
                }, new d_2<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        // Week info failures appear as a short toast, while messages from
                        // getErrors use the snackbar.
                        Toast.makeText(DriveReportActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                }));

        disposables.a(viewModel
                .getLoading()
                .a(io.c.a.b.a_2.a())
                .c(new d_2<Boolean>() {
                    @Override
                    public void accept(Boolean loading) throws Exception {
                        showProgress(loading);
                    }
                }));

        disposables.a(viewModel
                .getErrors()
                .a(io.c.a.b.a_2.a())
                .c(new d_2<String>() {
                    @Override
                    public void accept(String error) throws Exception {
                        showError(error);
                    }
                }));

        disposables.a(viewModel.getHeader().a(io.c.a.b.a_2.a())
                .c(new d_2<DriveReportHeader>() {
                    @Override
                    public void accept(DriveReportHeader header) throws Exception {
                        // A drive count of zero or less swaps the list for the empty-state layout.
                        if (header.getDriveCount() <= 0) {
                            recyclerView.setVisibility(View.GONE);
                            noDrivesLayout.setVisibility(View.VISIBLE);
                        } else {
                            recyclerView.setVisibility(View.VISIBLE);
                            noDrivesLayout.setVisibility(View.GONE);
                        }
                    }
                }));

        disposables.a(viewModel
                .getFamilyMember()
                .a(io.c.a.b.a_2.a())
                .c(new d_2<FamilyMember>() {
                    @Override
                    public void accept(FamilyMember familyMember) throws Exception {
                        showMemberInfo(familyMember);
                    }
                }));

        adapter.bindStreams(viewModel, disposables);
    }

    private void loadInitialData() {
        disposables.a(viewModel.loadDrives(0).a(new d_2<DriveReportData>() {
            @Override
            public void accept(DriveReportData reportData) throws Exception {
                // Only a null drive list counts as no data; an empty list does not. This
                // subscriber does nothing on failure.
                if (reportData.getDrives() == null) {
                    noDriveData = true;
                }
            }
        }, new d_2<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
            }
        }));
    }

    private void showMemberInfo(FamilyMember member) {
        collapsingToolbarLayout.setTitle(getString(R.string.s_drive_report, member.getFirstName()));
        avatarImageView.setMaxNameTextSize(getResources().getDimensionPixelSize(R.dimen.title_text_size));
        avatarImageView.setFamilyMember(member);
    }

    /**
     * Each tap on retry calls loadInitialData again and adds one more subscription to disposables.
     */
    private void showError(String message) {
        Snackbar snackbar = Snackbar.a(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        snackbar.e(ColorResolver.getColor(this, R.color.main_watermelon_500));
        TextView snackbarText = (TextView) snackbar.b().findViewById(R.id.snackbar_text);
        snackbarText.setTextColor(ColorResolver.getColor(this, R.color.neutral_000));
        // Retry is only offered while the initial load has not come back empty
        if (!noDriveData) {
            snackbar.a(R.string.retry, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadInitialData();
                }
            });
        }
        snackbar.c();
    }

    private void showProgress(Boolean show) {
        // The fragment is created once and reused. It is shown only when not already resumed, so a
        // repeated true does not show it twice. It is dismissed only while isRezumed() is true.
        if (show) {
            if (null == progressFragment) {
                progressFragment = ProgressFragment.newInstance(false);
            }
            if (!progressFragment.isResumed()) {
                progressFragment.show(getSupportFragmentManager(), null);
                progressFragment.setCancelable(false);
            }
        } else if (null != progressFragment && isRezumed()) {
            progressFragment.dismiss();
        }
    }

    /**
     * Week arrows and label bound from the week selector layout. Each arrow's request goes into
     * the shared disposables, so onDestroy ends it.
     */
    static class WeekSelectorCard {

        @BindView
        ImageButton forwardIcon;

        @BindView
        ImageButton backwardsIcon;

        @BindView
        TextView weekText;

        RelativeLayout rootLayout;
        private final DriveReportPageable viewModel;
        private final io.c.b.a_2 disposables;

        WeekSelectorCard(RelativeLayout rootLayout, DriveReportPageable viewModel, io.c.b.a_2 disposables) {
            ButterKnife.a(this, rootLayout);
            this.rootLayout = rootLayout;
            this.viewModel = viewModel;
            this.disposables = disposables;
        }

        /**
         * An arrow is hidden with GONE, not disabled, when no week lies in that direction.
         */
        public void bindWeekInfo(DriveReportWeekSelectorInfo weekSelectorInfo) {
            forwardIcon.setVisibility(weekSelectorInfo.isForwardEnabled() ? View.VISIBLE : View.GONE);
            backwardsIcon.setVisibility(weekSelectorInfo.isBackEnabled() ? View.VISIBLE : View.GONE);
            weekText.setText(weekSelectorInfo.getLabel());
        }

        @OnClick
        void forwardWeekClicked() {
            disposables.a(viewModel.changeWeek(DriveReportStep.FORWARD)
                    .b());
        }

        @OnClick
        void backWeekClicked() {
            disposables.a(viewModel.changeWeek(DriveReportStep.BACKWARD)
                    .b());
        }
    }
}
