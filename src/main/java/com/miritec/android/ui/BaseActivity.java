package com.miritec.android.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.core.service.FamilyService;
import com.miritec.android.core.service.FamilyServiceStub;
import com.miritec.android.core.service.ServiceActionProvider;
import com.miritec.android.shared.utils.ActivityTracker;

/**
 * Base of the oldest screens: the layout given at create, the top bar's titles, and the family
 * service, bound while the screen is started; once it connects, onServiceConnected() runs.
 */
public class BaseActivity extends FragmentActivity {

    protected FamilyService familyService;

    private boolean started;

    private boolean bound;

    private final ServiceConnection familyConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            familyService = FamilyServiceStub.asInterface(service);
            BaseActivity.this.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            familyService = null;
        }
    };

    /** Creates the screen with its layout; an up button shows the caller's BACK_TITLE. */
    protected void onCreate(Bundle savedInstanceState, int layoutId) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        String backTitle = getIntent().getStringExtra("com.miritec.ui.BACK_TITLE");
        if (!TextUtils.isEmpty(backTitle)) {
            setBackTitle(backTitle);
        }
    }

    // The other names the screens give the same start.

    protected void createWithLayout(Bundle savedInstanceState, int layoutId) {
        onCreate(savedInstanceState, layoutId);
    }

    protected void setContent(Bundle savedInstanceState, int layoutId) {
        onCreate(savedInstanceState, layoutId);
    }

    protected void setContentLayout(Bundle savedInstanceState, int layoutId) {
        onCreate(savedInstanceState, layoutId);
    }

    protected void initLayout(Bundle savedInstanceState, int layoutId) {
        onCreate(savedInstanceState, layoutId);
    }

    protected void initContent(Bundle savedInstanceState, int layoutId) {
        onCreate(savedInstanceState, layoutId);
    }

    protected void initView(Bundle savedInstanceState, int layoutId) {
        onCreate(savedInstanceState, layoutId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        ActivityTracker.onActivityStarted(this);
        bound = bindService(ServiceActionProvider.createBindIntent(this), familyConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityTracker.onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        ActivityTracker.onActivityPaused(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (bound) {
            unbindService(familyConnection);
            bound = false;
        }
        familyService = null;
        started = false;
        ActivityTracker.onActivityStopped(this);
        super.onStop();
    }

    /** The bound family service; null until it connects. */
    public FamilyService getFamilyService() {
        return familyService;
    }

    public FamilyService getService() {
        return familyService;
    }

    /**
     * Runs once the family service is bound: the screen loads the family list, then shows what
     * the service knows (onServiceReady, refresh, refreshSubscriptionState).
     */
    public void onServiceConnected() {
        loadFamilyList();
        onServiceReady();
        refresh();
        refreshSubscriptionState();
    }

    public void loadFamilyList() {
    }

    public void onServiceReady() {
    }

    public void refresh() {
    }

    public void refreshSubscriptionState() {
    }

    /** Shows the title in the top bar (and as the screen's title). */
    public void setBarTitle(String title) {
        setTitle(title);
        TextView titleView = (TextView) findViewById(R.id.top_bar_title);
        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
    }

    /** Names the screen the up button goes back to. */
    public void setBackTitle(String title) {
        View up = findViewById(R.id.up_button);
        if (up instanceof TextView) {
            up.setVisibility(View.VISIBLE);
            ((TextView) up).setText(title);
        }
    }

    /** True when the screen last in front was one of this class. */
    public boolean isCurrentActivity(Class<?> type) {
        return ActivityTracker.isCurrent(type);
    }

    public boolean isActivityOnTop(Class<?> type) {
        return isCurrentActivity(type);
    }

    public boolean isTopActivity(Class<?> type) {
        return isCurrentActivity(type);
    }

    /** How many of the app's other screens are started; 0 when the app comes back to the front. */
    public int getActiveActivityCount() {
        return ActivityTracker.getStartedCount() - (started ? 1 : 0);
    }

    public int getStackCount() {
        return getActiveActivityCount();
    }

    public int getActivityCount() {
        return getActiveActivityCount();
    }
}
