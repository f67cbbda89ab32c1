/*
 * Screen for typing crash feedback, wired through RxJava streams to a CrashFeedbackArgs object
 * built from the launching intent. Typed text is debounced and handed to the args' text consumer.
 * A submit click reads the current text and passes it to the submit consumer. The args' enabled
 * stream sets the submit button's opacity and clickability. Every subscription is held in one
 * CompositeDisposable that is created in onCreate and disposed in onDestroy.
 */
package com.miritec.android.driver_behavior.crash_feedback;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belroria.android.c.R;
import com.miritec.android.shared.base.NewBaseFragmentActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

public class CrashFeedbackActivity extends NewBaseFragmentActivity {

    /**
     * Assigned from the launching intent in onCreate. bindFeedbackInput reads it for both
     * consumers and the enabled stream, so it is set before binding.
     */
    private CrashFeedbackArgs args;

    @BindView(R.id.feedback_et)
    EditText feedbackEditText;

    @BindView(R.id.submit_feedback_btn)
    Button submitFeedbackButton;

    @Override
    public int getLayout() {
        return R.layout.activity_crash_feedback;
    }


    /**
     * Holds all three subscriptions from bindFeedbackInput so that onDestroy can cancel them
     * together.
     */
    CompositeDisposable disposables;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are bound before bindFeedbackInput subscribes to feedbackEditText and
        // submitFeedbackButton.
        ButterKnife.bind(this);

        if (getIntent() != null) {
            args = CrashFeedbackArgs.fromIntent(getIntent());
        }
        disposables = new CompositeDisposable();

        bindFeedbackInput();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The checks keep onDestroy from failing when the container was never created or has
        // already been disposed.
        if(disposables != null && !disposables.isDisposed()){
            disposables.dispose();
        }
    }

    private void bindFeedbackInput(){


        // Text changes are debounced by 200 ms, so a burst of typing emits only the latest text
        // once input pauses for 200 ms. Clicks are mapped separately, to the field's text at the
        // moment of the click.
        disposables.addAll(
                com.jakewharton.rxbinding2.widget.RxTextView.textChanges(feedbackEditText)
                        .debounce(200, TimeUnit.MILLISECONDS)
                        .subscribe(args.feedbackTextConsumer()),
                com.jakewharton.rxbinding2.view.RxView.clicks(submitFeedbackButton)
                .map(new Function<Object, String>() {
                    @Override
                    public String apply(Object ignored) throws Exception {
                        // The text is read directly at click time, so the submitted value can
                        // include characters typed within the last 200 ms that the debounced
                        // stream has not yet delivered.
                        return feedbackEditText.getText().toString();
                    }
                })
                .subscribe(args.submitFeedbackConsumer(this)),

                args.submitEnabledObservable()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Boolean>() {

                            @Override
                            public void accept(Boolean enableSubmitBtn) throws Exception {
                                // observeOn(mainThread) upstream ensures the button is changed on
                                // the UI thread, whichever thread the args' stream emits on.
                                updateSubmitButton(enableSubmitBtn);
                            }
                        })
        );

    }

    private void updateSubmitButton(Boolean enabled){
        // When disabled, the button stays visible at 30% opacity and ignores clicks; when enabled,
        // full opacity returns.
        submitFeedbackButton.setAlpha(enabled?1.f:.3f );
        submitFeedbackButton.setClickable(enabled);
    }
}
