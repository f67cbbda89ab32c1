/*
 * Holds at most one view, from attachView to detachView; onContinueClicked runs the save on an io
 * thread and handles its end on the main thread, checking the view again there because it may have
 * detached meanwhile.
 */
package app.shared.koko.loggedin.onboarding.ageverification.enterbirthday;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.belroria.android.c.R;
import com.miritec.android.core.network.Life360Platform;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.Collections;

import retrofit2.Response;

/**
 * The enter-birthday screen's presenter: Continue saves the picked date of birth with the user's
 * account, the button waiting meanwhile; a failed save says so. "Learn why" tells why the app
 * asks.
 */
public class EnterBirthdayPresenter {
    /** The saves under way, dropped when the view goes. */
    public final CompositeDisposable disposables = new CompositeDisposable();
    private EnterBirthdayViewContract view;

    public void attachView(EnterBirthdayViewContract view) {
        this.view = view;
    }

    public void detachView(EnterBirthdayViewContract view) {
        // Only the currently attached view clears itself, so a late detach from an older view
        // leaves a newer one in place.
        if (this.view == view) {
            this.view = null;
        }
    }

    public EnterBirthdayViewContract getAttachedView() {
        return view;
    }

    /** dateOfBirth as yyyy-MM-dd. */
    public void onContinueClicked(String dateOfBirth) {
        // A view must be attached; its context is taken here, on the calling thread, before the
        // work moves off it.
        Context context = view.getViewContext();
        view.setLoading(true);
        disposables.add(Completable.fromAction(() -> {
            Response<Void> response = Life360Platform.getInterface(context)
                    .updateUser(Collections.singletonMap("dateOfBirth", dateOfBirth)).execute();
            // isSuccessful means a 2xx code; any other status becomes an IOException, so it ends
            // in the error branch just as a network failure does.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {
            if (view != null) {
                view.setLoading(false);
            }
        }, error -> {
            if (view != null) {
                view.setLoading(false);
                view.showConnectionError();
            }
        }));
    }

    public void onLearnWhyClicked() {
        new AlertDialog.Builder(view.getViewContext())
                .setMessage(R.string.birthday_learn_why_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
