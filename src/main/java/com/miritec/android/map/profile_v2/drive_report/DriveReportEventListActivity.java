/*
 * Shows one member's drive events of a single type in a list, with a collapsing toolbar whose
 * title, colors and avatar follow the presenter. A presenter built from the launching intent owns
 * the data, and the activity only subscribes to its streams and renders what arrives on the main
 * thread. onCreate binds views first, then creates the CompositeDisposable that it shares with the
 * presenter, builds the toolbar and list, and subscribes last; onDestroy disposes the whole set.
 * The eventType field is shared state, written when an event type arrives and read when the title
 * is built. Activity results go to the presenter first, and only an unhandled result falls back to
 * the default handling.
 */
package com.miritec.android.map.profile_v2.drive_report;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.map.profile_v2.DriveEventType;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.base.ProgressFragment;
import com.miritec.android.shared.utils.ColorResolver;
import com.miritec.android.shared.views.StatusAvatarView;
import com.miritec.utils360.checks.Preconditions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import java.util.List;

public class DriveReportEventListActivity extends NewBaseFragmentActivity implements AppBarLayout.OnOffsetChangedListener {

    /**
     * Views are filled in by ButterKnife.bind in onCreate, so they are null before that call and
     * must not be touched by anything that runs earlier.
     */
    @BindView(R.id.top_info_icon_iv)
    ImageView actionBarInfoImage;
    @BindView(R.id.app_bar_layout)
    AppBarLayout appBarLayout;
    @BindView(R.id.collapsing_toolbar)
    CollapsingToolbarLayout collapsingToolbar;
    @BindView(R.id.avatar_view)
    StatusAvatarView avatarImageView;
    @BindView(R.id.event_list_recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * Last event type received from the presenter; setEventTitle reads it, and both
     * applyEventTypeColors and the withLatestFrom combiner in subscribeViewModel write it.
     */
    private DriveEventType eventType;
    private DriveReportPresenter presenter;
    private EventListAdapter adapter;
    private ProgressFragment progressFragment;
    /**
     * Created here and passed to the presenter, so this activity and the presenter add to one set,
     * and onDestroy disposes both sets of subscriptions at once.
     */
    private CompositeDisposable disposables;

    @Override
    public int getLayout() {
        return R.layout.activity_drive_report_event_list;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Must run before setupToolbar and setupRecyclerView, which use the bound views.
        ButterKnife.bind(this);

        disposables = new CompositeDisposable();
        // The presenter receives the disposable set, so the set has to exist before this call.
        presenter = DriveReportPresenter.create(this, getIntent(), disposables);
        setupToolbar();
        setupRecyclerView();

        subscribeViewModel();
        subscribeEvents();
    }

    @Override
    protected void onDestroy() {
        // Disposing before super.onDestroy stops further emissions from reaching views that are
        // being torn down.
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A non-null intent means the presenter handled the result; it is then set as this
        // activity's own RESULT_OK result so it reaches whoever started this screen.
        Intent result = presenter.onActivityResult(requestCode, resultCode, data);
        if (result == null) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            setResult(RESULT_OK, result);
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {

    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        appBarLayout.addOnOffsetChangedListener(this);
        // Caps the avatar's name text at the title_text_size dimension, given in pixels.
        avatarImageView.setMaxNameTextSize(getResources().getDimensionPixelSize(R.dimen.title_text_size));
        actionBarInfoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click is only forwarded; the presenter decides what the info icon does.
                presenter.onInfoClicked();
            }
        });
    }

    private void setupRecyclerView() {
        // The adapter gets the presenter, so it can only be built after onCreate has created the
        // presenter.
        adapter = new EventListAdapter(this, presenter);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    private void subscribeEvents() {
        // Supplying an error consumer means a failure on this stream is handled here instead of
        // going to RxJava's global error handler.
        disposables.add(presenter.getErrorStream()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                }));
    }

    private void subscribeViewModel() {
        // Each event type that arrives recolors the toolbar and status bar and also stores the
        // type for later title building.
        disposables.add(presenter.getEventTypeStream()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DriveEventType>() {
                    @Override
                    public void accept(DriveEventType eventType) throws Exception {
                        applyEventTypeColors(eventType);
                    }
                }));

        disposables.add(presenter.getMemberNameStream()
                .withLatestFrom(presenter.getEventTypeStream(), new BiFunction<String, DriveEventType, String>() {
                    @Override
                    public String apply(String name, DriveEventType driveEventType) throws Exception {
                        eventType = driveEventType;
                        return name;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String memberName) throws Exception {
                        setEventTitle(memberName);
                    }
                }));

        disposables.add(presenter.getMemberStream()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<FamilyMember>() {
                    @Override
                    public void accept(FamilyMember member) throws Exception {
                        showMemberAvatar(member);
                    }
                }));

        // Each emission replaces the whole list shown by the adapter.
        disposables.add(presenter.getEventItemsStream()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<DriveEventItem>>() {
                    @Override
                    public void accept(List<DriveEventItem> eventInfos) throws Exception {
                        // The adapter is normally set in setupRecyclerView before subscriptions
                        // start; the check only guards the case where it is missing.
                        if (adapter != null) {
                            adapter.setItems(eventInfos);
                        }
                    }
                }));

        disposables.add(presenter.getLoadingStream()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean loading) throws Exception {
                        showProgress(loading);
                    }
                }));
    }

    private void showMemberAvatar(FamilyMember member) {
        avatarImageView.setFamilyMember(member);
    }

    private void setEventTitle(String name) {
        // Preconditions.fail reports the problem and the title is left unchanged, so a missing
        // type or a null or empty name never produces a title.
        if (eventType == null) {
            Preconditions.fail("Called before we have an event type");
        }
        else if (TextUtils.isEmpty(name)) {
            Preconditions.fail("member name is empty");
        }
        else {
            // A type outside the four cases leaves the title empty; for SPEEDING and the name
            // "Sam" the title is the s_high_speed string formatted with "Sam".
            String title = "";
            switch (eventType) {
                case HARD_BRAKING:
                    title = getString(R.string.s_hard_braking, name);
                    break;
                case SPEEDING:
                    title = getString(R.string.s_high_speed, name);
                    break;
                case RAPID_ACCELERATION:
                    title = getString(R.string.s_rapid_accel, name);
                    break;
                case DISTRACTED:
                    title = getString(R.string.s_phone_usage, name);
                    break;
            }
            collapsingToolbar.setTitle(title);
        }
    }

    private void applyEventTypeColors(DriveEventType eventType) {
        this.eventType = eventType;
        // Both colors stay 0 when the type matches no case, and 0 is then applied as the color
        // value.
        int toolbarColor = 0;
        int statusBarColor = 0;

        switch (eventType) {
            case HARD_BRAKING:
                toolbarColor = ColorResolver.resolve(this, R.color.main_watermelon_500);
                statusBarColor = ColorResolver.resolve(this, R.color.text_watermelon_600);
                break;
            case SPEEDING:
                toolbarColor = ColorResolver.resolve(this, R.color.main_mango_500);
                statusBarColor = ColorResolver.resolve(this, R.color.text_mango_600);
                break;
            case RAPID_ACCELERATION:
                toolbarColor = ColorResolver.resolve(this, R.color.main_kiwi_500);
                statusBarColor = ColorResolver.resolve(this, R.color.text_kiwi_600);
                break;
            case DISTRACTED:
                toolbarColor = ColorResolver.resolve(this, R.color.main_kale_500);
                statusBarColor = ColorResolver.resolve(this, R.color.text_kale_600);
                break;
        }
        collapsingToolbar.setContentScrimColor(toolbarColor);
        appBarLayout.setBackgroundColor(toolbarColor);
        // Status bar coloring needs API 21 or later, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be
        // set for setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusBarColor);
        }
    }

    private void showProgress(Boolean loading) {
        if (loading) {
            // One dialog instance is created lazily and reused; dismissing keeps the reference, so
            // the next loading=true shows the same fragment again.
            if (progressFragment == null) {
                progressFragment = ProgressFragment.newInstance(false);
            }
            if (!progressFragment.isAdded()) {
                progressFragment.show(getSupportFragmentManager(), null);
                // show() only schedules a transaction; running it now adds the fragment at once,
                // so isAdded is already true when loading=true arrives again and the dialog is not
                // shown twice.
                getSupportFragmentManager().executePendingTransactions();
                // With cancelable false, the user cannot dismiss the progress dialog; it only
                // closes when loading=false arrives.
                progressFragment.setCancelable(false);
            }
        }
        else if (progressFragment != null) {
            progressFragment.dismiss();
        }
    }
}
