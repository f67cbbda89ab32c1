/*
 * Runs the sign-in intro: a swipeable tour of seven image slides with a page indicator, plus a
 * login area, an email field and a continue button whose handlers all receive this activity.
 * Slides can advance on their own when scheduleAutoAdvance posts autoAdvanceTask after
 * autoAdvanceDelayMillis, and the package-visible fields such as currentPage, autoAdvanceEnabled
 * and pageIndicator are there for those listener classes to share. When a launched activity
 * returns RESULT_OK, the intro passes that result on and closes without a transition.
 */
package com.miritec.android.ui.signin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.miritec.android.R;
import com.miritec.android.ui.BaseSlideActivity;
import com.miritec.android.shared.ui.SimpleViewPagerIndicator;
import com.miritec.android.shared.utils.Analytics;

public class IntroActivity extends BaseSlideActivity {
    /**
     * Each entry is a drawable shown as one slide, and the array's length sets the adapter's page
     * count, so adding a slide means adding an id here.
     */
    static final int[] slideLayoutIds = new int[] {
        R.drawable.signin_1,
        R.drawable.signin_2,
        R.drawable.tour_slide_geo,
        R.drawable.signin_3,
        R.drawable.signin_4,
        R.drawable.signin_5,
        R.drawable.signin_6
    };

    private ViewPager viewPager;
    private SlidePagerAdapter pagerAdapter;
    private ImageView logoView;
    private View loginLayout;
    View tourLayout;
    int currentPage = 0;

    private View arrowLayout;

    LoginHelper loginHelper;

    /**
     * Created while the activity is constructed, so the handler posts to the main thread and
     * autoAdvanceTask runs there.
     */
    final Handler handler = new Handler();
    SimpleViewPagerIndicator pageIndicator;

    /**
     * Two seconds between automatic slide changes.
     */
    private long autoAdvanceDelayMillis = 2000;

    boolean autoAdvanceEnabled = false;

    final Runnable autoAdvanceTask = new AutoAdvanceTask(this);

    /**
     * Looks the arrow layout up again and fades it out with the fade_out animation, giving the
     * animation listener that layout.
     */
    final void fadeOutArrow() {
        View layout = findViewById(R.id.arrow_layout);
        Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeOut.setAnimationListener(new FadeOutListener(this, layout));
        layout.startAnimation(fadeOut);
    }

    final void scheduleAutoAdvance() {
        handler.postDelayed(autoAdvanceTask, autoAdvanceDelayMillis);
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.intro_screen_1);
        pagerAdapter = new SlidePagerAdapter(this, getPagerFragmentManager(), slideLayoutIds.length);

        viewPager = (ViewPager) findViewById(R.id.signinPager);

        // ViewPager treats any limit below 1 as its default of 1, so the pages beside the current
        // one stay loaded anyway.
        viewPager.setOffscreenPageLimit(0);

        viewPager.setAdapter(pagerAdapter);

        pageIndicator = (SimpleViewPagerIndicator) findViewById(R.id.page_indicator);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.refresh();

        // Logged once per creation, while intro-first below is logged on every start.
        Analytics.logEvent("reg-tour-1");

        viewPager.setOnPageChangeListener(new PageChangeListener(this));

        tourLayout = findViewById(R.id.tour_layout);
        loginLayout = findViewById(R.id.login_layout);

        arrowLayout = findViewById(R.id.arrow_layout);

        viewPager.setOnTouchListener(new PagerTouchListener(this));

        logoView = (ImageView) findViewById(R.id.logoImageView);

        loginLayout.setOnClickListener(new LoginClickListener(this));
        loginHelper = new LoginHelper(this);

        findViewById(R.id.btn_continue).setOnClickListener(new ContinueClickListener(this));
        View rootView = findViewById(R.id.introMainLayout);

        EditText txt = (EditText)findViewById(R.id.txt_email);
        txt.setOnEditorActionListener(new EmailEditorActionListener(this));
        txt.setOnClickListener(new EmailClickListener(this));

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this, rootView));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.logEvent("intro-first");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result ends the intro; any other result leaves the user on the tour.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
            // Zero for both animations makes the close immediate, with no exit transition.
            overridePendingTransition(0, 0);
        }
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        // Closes the soft keyboard, found through the email field's window token, before the base
        // pause runs.
        EditText emailText = (EditText) findViewById(R.id.txt_email);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailText.getWindowToken(), 0);

        super.onPause();
    }
}
