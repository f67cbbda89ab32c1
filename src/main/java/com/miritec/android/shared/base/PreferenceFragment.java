/*
 * Hosts an android.preference screen inside an app fragment by reaching PreferenceManager's hidden
 * constructor and inflate method through reflection. addPreferencesFromResource builds or extends
 * the screen, and onCreateView makes the ListView. bindPreferences attaches the screen to the list
 * whenever both exist, so the two may come in either order. The list is dropped in onDestroyView
 * while the screen is kept, and a new view binds to it again.
 */
package com.miritec.android.shared.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Fragment showing a preference screen (android.preference items inflated from XML) as a list,
 * hosted like the app's other fragments by MainFragmentActivity. Values are kept in the default
 * shared preferences.
 */
public abstract class PreferenceFragment extends Life360Fragment {
    /** The first request code the preferences may use for activities they start. */
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager mPreferenceManager;
    private PreferenceScreen mPreferenceScreen;
    private ListView mList;

    /** Adds the preferences of the XML resource to the screen. */
    public void addPreferencesFromResource(int preferencesResId) {
        try {
            // The manager is made once and reused for every resource added later.
            if (mPreferenceManager == null) {
                Constructor<PreferenceManager> constructor =
                        PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
                constructor.setAccessible(true);
                // This needs an attached fragment, because getActivity supplies the Activity.
                mPreferenceManager = constructor.newInstance(getActivity(), FIRST_REQUEST_CODE);
            }
            Method inflate = PreferenceManager.class.getDeclaredMethod("inflateFromResource",
                    Context.class, int.class, PreferenceScreen.class);
            inflate.setAccessible(true);
            // Passing the current screen merges the new resource into it; on the first call it is
            // null, so a new screen is created.
            mPreferenceScreen = (PreferenceScreen) inflate.invoke(mPreferenceManager, getActivity(), preferencesResId, mPreferenceScreen);
        } catch (Exception e) {
            // Any reflection failure is rethrown unchecked, so the fragment fails at creation.
            throw new RuntimeException(e);
        }
        bindPreferences();
    }

    /** The preference with that key; null when the screen has none. */
    public Preference findPreference(CharSequence key) {
        return mPreferenceScreen == null ? null : mPreferenceScreen.findPreference(key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new ListView(getActivity());
        mList.setId(android.R.id.list);
        bindPreferences();
        return mList;
    }

    @Override
    public void onDestroyView() {
        // With the list gone, bindPreferences skips until a new view is created.
        mList = null;
        super.onDestroyView();
    }

    private void bindPreferences() {
        if (mList != null && mPreferenceScreen != null) {
            mPreferenceScreen.bind(mList);
        }
    }
}
