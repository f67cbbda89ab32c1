/*
 * Backs the event list screen. create reads the member, circle, event type and millisecond range
 * from the intent that openEventDetail builds, fills the member and type streams at once, and
 * starts loadEvents. loadEvents fetches the member's drives for the type and flattens them into
 * one DriveEventItem per matching event, newest first. It publishes loading, items or an error
 * through subjects the view observes. A tap opens the drive; a result coming back reloads the list
 * and is returned for the report.
 */
package com.miritec.android.map.profile_v2.drive_report;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.DrivesFromHistory;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.network.Life360Api;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.map.profile_v2.DriveEventType;
import com.miritec.android.map.profile_v2.detail_2_0.TransitDetailActivity;
import com.miritec.android.map.profile_v2.detail_2_0.TransitDetailViewModel;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The drive events of one type in a range of one member's drives (DriveReportEventListActivity):
 * the member, the type, and each event of that type, newest first, with its drive. Tapping an
 * event opens its drive, for a result (a new tag) that goes back to the report.
 */
public class DriveReportPresenter {
    /**
     * Keys shared by openEventDetail and the constructor; both must use the same names.
     */
    private static final String EXTRA_MEMBER_ID = "EXTRA_EVENT_MEMBER_ID";
    private static final String EXTRA_CIRCLE_ID = "EXTRA_EVENT_CIRCLE_ID";
    private static final String EXTRA_EVENT_TYPE = "EXTRA_EVENT_TYPE";
    private static final String EXTRA_START_TIME = "EXTRA_EVENT_START_TIME";
    private static final String EXTRA_END_TIME = "EXTRA_EVENT_END_TIME";

    private final Context context;
    private final Life360Api api;
    private final CompositeDisposable disposables;
    private final String memberId;
    private final String circleId;
    private final DriveEventType eventType;
    /**
     * Range ends in milliseconds since the epoch, as carried by the intent.
     */
    private final long startTime;
    private final long endTime;
    /**
     * Behavior subjects replay their latest value, so a view that subscribes after the constructor
     * or a load still gets the type, member and items; errors go through a PublishSubject and
     * reach only observers already subscribed.
     */
    private final BehaviorSubject<DriveEventType> eventTypeSubject = BehaviorSubject.create();
    private final BehaviorSubject<FamilyMember> memberSubject = BehaviorSubject.create();
    private final BehaviorSubject<String> memberNameSubject = BehaviorSubject.create();
    private final BehaviorSubject<List<DriveEventItem>> itemsSubject = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> loadingSubject = BehaviorSubject.createDefault(false);
    private final PublishSubject<String> errorSubject = PublishSubject.create();

    /** Opens the list of the member's events of the type between the times (ms). */
    public static void openEventDetail(Activity activity, String memberId, String circleId, DriveEventType eventType,
                                       long startTime, long endTime) {
        Intent intent = new Intent(activity, DriveReportEventListActivity.class)
                .putExtra(EXTRA_MEMBER_ID, memberId)
                .putExtra(EXTRA_CIRCLE_ID, circleId)
                .putExtra(EXTRA_EVENT_TYPE, eventType)
                .putExtra(EXTRA_START_TIME, startTime)
                .putExtra(EXTRA_END_TIME, endTime);
        // Request code 100 is also the code onActivityResult accepts.
        activity.startActivityForResult(intent, 100);
    }

    /** Reads what the list is about from the intent and starts loading its events. */
    public static DriveReportPresenter create(Activity activity, Intent intent, CompositeDisposable disposables) {
        DriveReportPresenter presenter = new DriveReportPresenter(activity, intent, disposables);
        // Loading starts before create returns, so items may arrive before the caller subscribes;
        // the behavior subjects keep them.
        presenter.loadEvents();
        return presenter;
    }

    private DriveReportPresenter(Activity activity, Intent intent, CompositeDisposable disposables) {
        this.context = activity;
        this.api = Life360Platform.getInterface(activity);
        this.disposables = disposables;
        memberId = intent.getStringExtra(EXTRA_MEMBER_ID);
        circleId = intent.getStringExtra(EXTRA_CIRCLE_ID);
        // A missing type leaves eventType null, which loadEvents reports as the generic error and
        // onInfoClicked ignores.
        eventType = (DriveEventType) intent.getSerializableExtra(EXTRA_EVENT_TYPE);
        // Without extras, the range runs from the epoch to now.
        startTime = intent.getLongExtra(EXTRA_START_TIME, 0);
        endTime = intent.getLongExtra(EXTRA_END_TIME, System.currentTimeMillis());
        if (eventType != null) {
            eventTypeSubject.onNext(eventType);
        }
        // The member comes from CircleManager; when it is not found, the member and name streams
        // stay empty.
        FamilyMember member = CircleManager.getInstance(activity).getFamilyMember(circleId, memberId);
        if (member != null) {
            memberSubject.onNext(member);
            memberNameSubject.onNext(member.getFirstName());
        }
    }

    /** The member's drives of the range with events of the type; each such event is an item. */
    private void loadEvents() {
        if (eventType == null) {
            errorSubject.onNext(context.getString(R.string.plus_generic_error));
            return;
        }
        loadingSubject.onNext(true);
        // The API takes seconds, so the bounds are divided, e.g. 1,700,000,000,123 ms becomes
        // 1,700,000,000. The disposable joins the caller's composite, so clearing that composite
        // cancels the load.
        disposables.add(api.getUserDrivesForType(circleId, memberId, startTime / 1000, endTime / 1000, eventType.name())
                .subscribeOn(Schedulers.io())
                .map(new Function<DrivesFromHistory, List<DriveEventItem>>() {
                    @Override
                    public List<DriveEventItem> apply(DrivesFromHistory history) {
                        List<DriveEventItem> items = new ArrayList<>();
                        for (DrivesFromHistory.Drive drive : history.drives) {
                            for (DrivesFromHistory.Drive.Event event : drive.events) {
                                // Drives can hold events of other types; only events whose type
                                // has the same constant name are kept, and events without a type
                                // are skipped.
                                if (event.eventType != null && event.eventType.name().equals(eventType.name())) {
                                    items.add(new DriveEventItem(drive, event));
                                }
                            }
                        }
                        // Comparing b before a puts the latest event first, e.g. times 2000 and
                        // 5000 come out as 5000, 2000.
                        Collections.sort(items, new Comparator<DriveEventItem>() {
                            @Override
                            public int compare(DriveEventItem a, DriveEventItem b) {
                                return Long.compare(b.getTime(), a.getTime());
                            }
                        });
                        return items;
                    }
                })
                .subscribe(new Consumer<List<DriveEventItem>>() {
                    @Override
                    public void accept(List<DriveEventItem> items) {
                        // Loading is switched off before the items or the error are sent, on both
                        // paths.
                        loadingSubject.onNext(false);
                        itemsSubject.onNext(items);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        loadingSubject.onNext(false);
                        errorSubject.onNext(context.getString(R.string.plus_generic_error));
                    }
                }));
    }

    /** Opens the event's drive. */
    public void onEventClicked(Activity activity, DriveEventItem item) {
        // Opens the drive by its trip id; the event's own time is not passed on.
        TransitDetailActivity.start(activity, new TransitDetailViewModel(memberId, circleId, item.getDrive().tripId, false));
    }

    /** Explains what counts as an event of this type. */
    public void onInfoClicked() {
        if (eventType != null) {
            // A view model without a trip is built only to reach its actions.
            new TransitDetailViewModel(memberId, circleId, null, false).actions.showEventInfo(context, eventType);
        }
    }

    /**
     * A drive opened from the list that comes back with a result (it was tagged) reloads the list;
     * the result is handed on to the report.
     */
    public Intent onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result with data counts. The list is reloaded so that it shows the change,
        // and the data is returned for the report; every other case returns null.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
            loadEvents();
            return data;
        }
        return null;
    }

    public Observable<DriveEventType> getEventTypeStream() {
        return eventTypeSubject;
    }

    public Observable<FamilyMember> getMemberStream() {
        return memberSubject;
    }

    public Observable<String> getMemberNameStream() {
        return memberNameSubject;
    }

    public Observable<List<DriveEventItem>> getEventItemsStream() {
        return itemsSubject;
    }

    public Observable<Boolean> getLoadingStream() {
        return loadingSubject;
    }

    public Observable<String> getErrorStream() {
        return errorSubject;
    }
}
