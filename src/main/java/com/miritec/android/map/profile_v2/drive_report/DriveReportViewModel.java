/*
 * Holds the drive report state for one member in one circle: the selected week, the member, and
 * the latest header, events, alerts, loading flag and errors, each exposed as a stream. It is
 * built from intent extras; the constructor starts observing the member and publishes the
 * current-week selector, while stats are only fetched when loadWeek is called. loadWeek and
 * stepWeek fetch one week's stats off the main thread, push the results into the subjects and only
 * then record the new week offset and time range. Only the two ids and the week offset go into a
 * Parcel; the api, the context and all subjects are left unset in an instance read back from a
 * Parcel.
 */
package com.miritec.android.map.profile_v2.drive_report;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.DriveReportStats;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.network.Life360Api;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.data.ApiProvider;
import com.miritec.android.map.profile_v2.DriveEventType;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.utils360.checks.Preconditions;
import com.miritec.utils360.stream.MemberChangeStream;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DriveReportViewModel implements Parcelable, DriveReportPageable {
    private final String memberId;
    private final String circleId;

    /**
     * 0 is the current week and larger values are earlier weeks; -1 only until initWeekSelector
     * runs, or when that value comes back from a Parcel.
     */
    private int weekOffset = -1;
    /**
     * Start and end, in epoch milliseconds, of the last week that loaded without error;
     * openWeekDetail reads them.
     */
    private long startTime;
    private long endTime;
    private Life360Api api;
    private Context context;
    /**
     * Behavior subjects replay their latest value to each new subscriber, so a screen that
     * subscribes late still gets the current state.
     */
    private final BehaviorSubject<DriveReportWeekSelectorInfo> weekSelectorSubject = BehaviorSubject.create();
    private final BehaviorSubject<DriveReportHeader> headerSubject = BehaviorSubject.create();
    private final BehaviorSubject<DriveReportEventInfo> eventSubject = BehaviorSubject.create();
    private final BehaviorSubject<DriveReportAlert> alertSubject = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> loadingSubject = BehaviorSubject.create();
    /**
     * A publish subject keeps nothing, so an error posted while no one is subscribed is not
     * delivered later.
     */
    private PublishSubject<String> errorSubject = PublishSubject.create();
    private BehaviorSubject<FamilyMember> memberSubject = BehaviorSubject.create();

    public DriveReportViewModel(Context context, String memberId, String circleId, Life360Api interface_) {
        this.memberId = memberId;
        this.circleId = circleId;
        this.api = interface_;
        this.context = context;
        // Observing the member starts here; no stats are requested until loadWeek is called.
        loadMember(context);
        initWeekSelector(context);
    }

    public static void openReport(Activity activity, String memberId, String circleId) {
        Intent intent = new Intent(activity, DriveReportActivity.class);
        putReportExtras(intent, memberId, circleId);
        Analytics.track("report-open");
        // Request code 100 is the same value that onActivityResult checks before it reloads.
        activity.startActivityForResult(intent, 100);
    }

    public static void openReportFromUri(Activity activity, Uri uri) {
        // A query parameter that is absent yields null, which is then stored as the extra.
        String memberId = uri.getQueryParameter("uuid");
        String circleId = uri.getQueryParameter("circle");
        Intent intent = new Intent(activity, DriveReportActivity.class);
        putReportExtras(intent, memberId, circleId);
        Analytics.track("report-open");
        MainMapActivity.startWithIntent(activity, intent);
    }

    public static void putReportExtras(Intent intent, String memberId, String circleId) {
        intent.putExtra("EXTRA_REPORT_MEMBER_ID", memberId);
        intent.putExtra("EXTRA_REPORT_CIRCLE_ID", circleId);
    }

    public static DriveReportViewModel fromIntent(Context context, Intent intent) {
        // The intent and its extras must be non-null; the two id strings themselves are not
        // checked and can be null.
        Preconditions.checkNotNull(intent);
        Bundle bundle = intent.getExtras();
        Preconditions.checkNotNull(bundle);

        String memberId = bundle.getString("EXTRA_REPORT_MEMBER_ID");
        String circleId = bundle.getString("EXTRA_REPORT_CIRCLE_ID");
        return new DriveReportViewModel(context, memberId, circleId,
                Life360Platform.getInterface(context));
    }

    protected DriveReportViewModel(Parcel in) {
        // The fields are read in the same order writeToParcel writes them: memberId, circleId,
        // weekOffset.
        memberId = in.readString();
        circleId = in.readString();
        weekOffset = in.readInt();
    }

    public static final Parcelable.Creator<DriveReportViewModel> CREATOR = new Parcelable.Creator<DriveReportViewModel>() {
        @Override
        public DriveReportViewModel createFromParcel(Parcel in) {
            return new DriveReportViewModel(in);
        }

        @Override
        public DriveReportViewModel[] newArray(int size) {
            return new DriveReportViewModel[size];
        }
    };

    /**
     * The member must already be in the circle's members (CircleManager). Its value and each later
     * change feed memberSubject; if it isn't there, only the generic error is posted.
     */
    private void loadMember(Context context) {
        FamilyMember member = CircleManager.getInstance(context).getFamilyMember(circleId, memberId);
        if (member != null) {
            ApiProvider.getInstance(context)
                    .observeMember(member).startWith(new MemberChangeStream.ApiResult<>(member)).map(new Function<MemberChangeStream.ApiResult<FamilyMember>, FamilyMember>() {
                                @Override
                                public FamilyMember apply(MemberChangeStream.ApiResult<FamilyMember> familyMemberApiResult)
                                        throws Exception {
                                    return familyMemberApiResult.getData();
                                }
                            })
                    .subscribe(memberSubject);
        }
        else {
            errorSubject.onNext(context.getString(R.string.plus_generic_error));
        }
    }

    private void initWeekSelector(Context context) {
        // Matches what buildWeekSelectorInfo gives for offset 0: the this_week label, back
        // disabled and forward enabled.
        weekOffset = 0;
        DriveReportWeekSelectorInfo currentWeekInfo = new DriveReportWeekSelectorInfo(
                context.getString(R.string.this_week),
                false, // backEnabled
                true); // forwardEnabled
        weekSelectorSubject.onNext(currentWeekInfo);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(memberId);
        dest.writeString(circleId);
        dest.writeInt(weekOffset);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public Single<DriveReportData> stepWeek(DriveReportStep step) {
        // The step is added to the current offset, so with weekOffset 1 and a step offset of 1,
        // week 2 is requested.
        int targetWeek = weekOffset + step.getOffset();
        Analytics.track("report-week-back");
        return loadWeek(targetWeek);
    }

    public Single<DriveReportData> loadWeek(final int targetWeek) {
        // Single.never neither succeeds nor fails, so a caller asking while a load is running gets
        // no result at all.
        if (loadingSubject.hasValue() && loadingSubject.getValue().booleanValue()) {
            // Drop request
            return Single.never();
        }
        // Set synchronously, before the request is made, so a second call arriving in the meantime
        // sees true and is dropped.
        loadingSubject.onNext(true);
        return api.getDrivingStats(circleId, memberId, targetWeek)
                .subscribeOn(Schedulers.io())
                .map(new Function<DriveReportStats, DriveReportData>() {
                    @Override
                    public DriveReportData apply(DriveReportStats driveReportStats) throws Exception {
                        return new DriveReportData(context, driveReportStats);
                    }
                })
                .doOnSuccess(new Consumer<DriveReportData>() {
                    @Override
                    public void accept(DriveReportData data) throws Exception {
                        // Only error-free data updates the subjects and the stored week; every
                        // subject is updated before the week offset and time range change.
                        if (data.getError() == null) {
                            headerSubject.onNext(data.getHeader());
                            eventSubject.onNext(data.getEventInfo());

                            // Each alert is a separate emission; late subscribers only get the
                            // last one.
                            for (DriveReportAlert alert : data.getAlerts()) {
                                alertSubject.onNext(alert);
                            }
                            loadingSubject.onNext(false);
                            weekSelectorSubject.onNext(buildWeekSelectorInfo(data, targetWeek));

                            // The offset changes only after a successful load, so a failed load
                            // keeps the previous week selected.
                            weekOffset = targetWeek;
                            startTime = data.getStartTime().getTime();
                            endTime = data.getEndTime().getTime();
                        }
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // This runs before onErrorReturn below, so the loading flag is cleared
                        // even though callers never see the error itself.
                        loadingSubject.onNext(false);
                    }
                })
                .onErrorReturn(new Function<Throwable, DriveReportData>() {
                    @Override
                    public DriveReportData apply(Throwable error) throws Exception {
                        errorSubject.onNext(context.getString(R.string.plus_generic_error));
                        // The failure becomes an ordinary success value carrying the message,
                        // after the generic error text has been posted.
                        return new DriveReportData(error.getMessage());
                    }
                });

    }

    public void openWeekDetail(Activity activity, DriveEventType eventType) {
        // Adds one day less one minute, 86,340,000 ms, to endTime; an end time of 00:00 on the
        // last day thus becomes 23:59 on that same day.
        DriveReportPresenter.openEventDetail(activity, memberId, circleId, eventType, startTime, endTime + (TimeUnit.DAYS.toMillis(1)) - TimeUnit.MINUTES.toMillis(1));
    }

    private DriveReportWeekSelectorInfo buildWeekSelectorInfo(DriveReportData data, int targetWeek) {
        String text;
        // Past weeks are labelled with their start and end formatted as abbreviated month and
        // two-digit day in the US locale, joined by " - ".
        if (targetWeek > 0) {
            // Not current week
            DateFormat dateFormat = new SimpleDateFormat("MMM dd", Locale.US);
            String startString = dateFormat.format(data.getStartTime());
            String endString = dateFormat.format(data.getEndTime());
            text = startString + " - " + endString;
        }
        else {
            text = context.getString(R.string.this_week);
        }
        DriveReportWeekSelectorInfo info = new DriveReportWeekSelectorInfo(
                text,
                targetWeek > 0, // backEnabled
                targetWeek < 3); // forwardEnabled
        return info;
    }

    public Intent onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent result = null;
        // Only reacts to the report opened with request code 100, a RESULT_OK result and non-null
        // data; anything else returns null so the caller applies its default handling.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
            // An offset still at -1 is treated as the current week before reloading.
            weekOffset = weekOffset == -1 ? 0 : weekOffset;
            loadWeek(weekOffset).subscribe(new SingleObserver<DriveReportData>() {

                private Disposable disposable;

                @Override
                public void onSuccess(DriveReportData data) {
                    handleData(data);
                }

                @Override
                public void onSubscribe(Disposable d) {
                    disposable = d;
                }

                public void handleData(DriveReportData data) {
                    disposable.dispose();
                }

                @Override
                public void onError(Throwable error) {
                    errorSubject.onNext(context.getString(R.string.plus_generic_error));
                }
            });
            // The incoming intent is returned unchanged so the activity can pass it on as its own
            // result.
            result = data;
        }

        return result;
    }

    public Observable<DriveReportWeekSelectorInfo> getWeekSelectorStream() {
        return weekSelectorSubject;
    }

    public Observable<DriveReportHeader> getHeaderStream() {
        return headerSubject;
    }

    public Observable<DriveReportEventInfo> getEventStream() {
        return eventSubject;
    }

    public Observable<DriveReportAlert> getAlertStream() {
        return alertSubject;
    }

    public Observable<Boolean> getLoadingStream() {
        // Always reports "not loading"
        return Observable.just(false);
    }

    public Observable<String> getErrorStream() {
        return errorSubject;
    }

    public Observable<FamilyMember> getMemberStream() {
        return memberSubject;
    }
}
