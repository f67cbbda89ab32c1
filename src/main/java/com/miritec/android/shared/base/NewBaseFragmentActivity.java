/*
 * Base activity that gives subclasses a layout, up navigation, lifecycle tracking and
 * broadcast-driven refresh. onCreate enables home-as-up and sets the content view from getLayout,
 * and each lifecycle step is reported to ActivityTracker and ActivityAnalytics. From onStart to
 * onStop the activity stays bound to UpdateService. When realTimeLocationAdmin is enabled for the
 * active circle, that connection tints the action bar title by MQTT state. From onResume to
 * onPause a receiver forwards broadcasts for getActionListenerList to invalidateData.
 */
package com.miritec.android.shared.base;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.services.UpdateService;
import com.miritec.android.premium.PremiumInAppBillingManager;
import com.miritec.android.shared.ui.InAppMessageHost;
import com.miritec.android.shared.utils.ActivityAnalytics;
import com.miritec.android.shared.utils.ActivityTracker;
import com.miritec.android.shared.utils.ColorResolver;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.android.shared.utils.EventTracker;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Base class for Activities hosting a fragment layout.
 */
public abstract class NewBaseFragmentActivity extends AppCompatActivity
        implements InAppMessageHost {

    /**
     * Kept so onStop unbinds the same connection object that onStart bound; a new one is made on
     * each start.
     */
    private ServiceConnection mConnection;

    private PremiumInAppBillingManager mPremiumInAppBillingManager;

    /**
     * True between onResume and onPause; read through isRezumed.
     */
    private boolean mIsResumed = false;

    /**
     * Last value passed to setTitleBarColor other than -1, including 0; applied again when -1 is
     * passed.
     */
    private int lastColorId;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs for each action listed by getActionListenerList; the default invalidateData
            // does nothing.
            invalidateData(intent);
        }
    };

    public boolean isRezumed() {
        return mIsResumed;
    }

    protected boolean hasFragment() {
        // Looks only in the R.id.fragment container, so a subclass layout must use that id for a
        // fragment to be found.
        return getSupportFragmentManager().findFragmentById(R.id.fragment) != null;
    }


    /**
     * The layout set as this Activity's content view.
     */
    public abstract int getLayout();

    /**
     * The list of actions to receive broadcasts for while this Activity is
     * resumed.
     */
    protected String[] getActionListenerList() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityTracker.onActivityCreated(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // getLayout is abstract, so every subclass supplies its content view here.
        setContentView(getLayout());
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onActivityStarted(this);
        ActivityAnalytics.trackStart(this, this);
        Intent intent = new Intent(this, UpdateService.class);
        // The feature is checked on each start, so switching it on or off takes effect the next
        // time the activity starts.
        if (Features.isEnabledForActiveCircle(this, "realTimeLocationAdmin")) {
            mConnection = createMqttServiceConnection();
        } else {
            // With the feature off, the title color is reset to plain. A do-nothing connection is
            // still bound so that onStop has a connection to unbind.
            setTitleBarColor(0);
            mConnection = createNoOpServiceConnection();
        }
        bindService(intent, mConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityTracker.onActivityResumed(this);
        mIsResumed = true;
        // getActionListenerList returns null by default; subclasses override it to choose which
        // actions trigger invalidateData.
        DensityUtils.registerReceiver(this, mReceiver, getActionListenerList());
    }

    @Override
    public void onPause() {
        super.onPause();
        ActivityTracker.onActivityPaused(this);
        mIsResumed = false;
        DensityUtils.unregisterReceiver(this, mReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityTracker.onActivityStopped(this);
        ActivityAnalytics.trackStop(this);
        unbindService(mConnection);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == android.R.id.home) {
            // The up button behaves as back, including any subclass override of onBackPressed.
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Subclasses should override this method to ensure any data is refreshed
     * that might possibly have changed.
     */
    protected void invalidateData(Intent intent) {
        // default, no-op
    }

    public void setPremiumInAppBillingManager(PremiumInAppBillingManager premiumInAppBillingManager) {
        this.mPremiumInAppBillingManager = premiumInAppBillingManager;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 9876 is forwarded, and only when a billing manager has been set.
        if (requestCode == 9876 && mPremiumInAppBillingManager != null) {
            mPremiumInAppBillingManager.onActivityResultHandler(requestCode, resultCode, data);
        }
    }

    public boolean shouldShowInAppMessage() {
        return false;
    }

    private ServiceConnection createNoOpServiceConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
    }

    private ServiceConnection createMqttServiceConnection() {
        return new UpdateService.ServiceStateConnection(new Observer<UpdateService.MqttState>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(UpdateService.MqttState mqttState) {
                // Each listed state maps to one title color; for example, SUBSCRIBED tints the
                // title with text_blueberry_600. Any value not listed leaves the color as it is.
                switch (mqttState) {
                    case DISCONNECTED:
                        setTitleBarColor(R.color.text_pumpkin_600);
                        break;
                    case CONNECTED:
                        setTitleBarColor(R.color.text_mango_600);
                        break;
                    case SUBSCRIBED:
                        setTitleBarColor(R.color.text_blueberry_600);
                        break;
                    case SUBSCRIBED_RECEIVED:
                        setTitleBarColor(R.color.text_kiwi_600);
                        break;
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Nothing changes when the action bar is missing or its title is empty. lastColorId is
     * still recorded in that case, so a later -1 applies it.
     */
    protected void setTitleBarColor(int colorResId) {
        // -1 reapplies the last color, 0 shows the plain title
        if (colorResId == -1) {
            colorResId = lastColorId;
        } else {
            lastColorId = colorResId;
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && !TextUtils.isEmpty(actionBar.getTitle())) {
            if (colorResId == 0) {
                actionBar.setTitle(actionBar.getTitle());
            } else {
                int color = ColorResolver.resolve(this, colorResId);
                // Alpha is zeroed and masked off, leaving six hex digits of RGB; for example, red
                // 255, green 128, blue 0 gives #FF8000.
                String hex = String.format(Locale.US, "#%06X", (0xFFFFFF & Color.argb(0,
                        Color.red(color), Color.green(color), Color.blue(color))));

                // String concatenation uses the title's plain text and drops any earlier styling,
                // so a recolor wraps the text in one font tag instead of nesting tags.
                actionBar.setTitle(Html.fromHtml("<font color=\"" + hex + "\">" + actionBar.getTitle() + "</font>"));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permissions array is copied into a mutable list before it is handed to EventTracker.
        EventTracker.onPermissionsResult(this, new ArrayList<>(Arrays.asList(permissions)), grantResults);
    }

}
