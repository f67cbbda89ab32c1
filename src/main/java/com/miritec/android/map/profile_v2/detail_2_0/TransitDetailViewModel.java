/*
 * Holds the state behind one trip's detail screen and turns it into map, event, timeline and
 * loading streams. A trip arrives either as a TripSummary2, which applyTripRecord unpacks, or as
 * bare circle, member and trip ids. loadDetails then picks a source: the summary's history points,
 * a history fetch that reports on the load stream, a drive already held, or a drive-details API
 * call. Map details are built from history records and drive waypoints, and addresses are
 * reverse-geocoded into the timeline, which is emitted once start and end times and addresses are
 * all known. The object is also its own TransitDetailActions handler for event taps, info dialogs
 * and premium upsells, and changeTagMode sends the driver or passenger tag for the drive.
 */
package com.miritec.android.map.profile_v2.detail_2_0;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.belroria.android.c.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.DrivesFromHistory;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.network.GoogleApiHelper;
import com.miritec.android.core.network.Life360Api;
import com.miritec.android.driver_behavior.DriverBehavior;
import com.miritec.android.driver_behavior.DriverBehaviorService;
import com.miritec.android.history.HistoryRecord;
import com.miritec.android.map.profile_v2.DriveEventType;
import com.miritec.android.map.profile_v2.HistoryFetchTask;
import com.miritec.android.map.profile_v2.TripSummary2;
import com.miritec.android.premium.ui.PremiumUpsellDialog;
import com.miritec.android.premium.ui.PremiumUpsellDrivingDialog;
import com.miritec.android.premium.ui.PremiumUpsellHookDialog;
import com.miritec.android.premium.ui.PremiumUpsellHookFullScreenDialog;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.utils360.units.SpeedFormatter;

import com.jakewharton.retrofit2.adapter.rxjava2.Result;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import lombok.Data;
import lombok.Getter;

/**
 * Lists of history records and drive waypoints are read as newest first: index 0 is where the trip
 * ended and the last element is where it started, which is why end values come from the head and
 * start values from the tail.
 */
public class TransitDetailViewModel implements Parcelable, TransitDetailActions {
    /**
     * History points for the trip; null until a summary supplies them or fetchHistory finds them,
     * and loadDetails treats an empty list the same as null when deciding whether to fetch.
     */
    private List<HistoryRecord> historyRecords;
    /**
     * Short, locale-formatted clock times; if either is empty, updateAddresses fills both from the
     * drive, and the timeline cannot emit.
     */
    private String startTime;
    private String endTime;
    /**
     * An empty address is what triggers reverse geocoding in resolveAddresses, so a value already
     * set from history records is never replaced by a lookup.
     */
    private String startAddress;
    private String endAddress;
    private int tripIndex;
    private double topSpeed;
    private String memberId;
    private String circleId;
    private String tripId;
    private DrivesFromHistory.Drive drive;
    private double distance;
    /**
     * True when the map is drawn from history records alone; it sends loadDetails down the track
     * path and turns off trip tagging in isTripTagEnabled.
     */
    private boolean hasTrackPoints;
    private boolean fromRecord;

    /**
     * Points at this object in every constructor, including the Parcel one, so the action handlers
     * can be reached through this field.
     */
    public TransitDetailActions actions;

    /**
     * Replays the latest loading flag; loadDetails refuses to start another load while it holds
     * true.
     */
    private BehaviorSubject<Boolean> loadingSubject = BehaviorSubject.create();
    /**
     * Each of these replays its latest value to new subscribers, so a screen that subscribes after
     * loading still gets the map, events and timeline.
     */
    private BehaviorSubject<TransitMapDetails> detailSubject = BehaviorSubject.create();
    private BehaviorSubject<List<TransitEvent>> eventsSubject = BehaviorSubject.create();
    private BehaviorSubject<TransitTimeline> timelineSubject = BehaviorSubject.create();
    /**
     * Streams with no replay: purchaseSubject is handed to every upsell dialog listener, and
     * loadSubject completes when fetchHistory finds the trip or errors with LoadFailedException
     * when it gives up.
     */
    private PublishSubject<Void> purchaseSubject = PublishSubject.create();
    private PublishSubject<Void> loadSubject = PublishSubject.create();
    /**
     * Counts down from zero for each history fetch that finds no matching record; fetching stops
     * once it drops below -3.
     */
    private int retryCount = 0;
    /**
     * Last tag chosen in changeTagMode and returned by buildResultIntent; null until a tag is
     * chosen.
     */
    private TagMode tagMode;
    /**
     * When true and no history records are held, loadDetails fetches history before anything else;
     * the id-only constructor can set it to false so that loadDetails goes straight to the drive.
     */
    private boolean needsDriveFetch = true;

    /**
     * applyTripRecord fills times, records, drive, distance and addresses, and does nothing for a
     * null summary, which leaves only the ids.
     */
    public TransitDetailViewModel(TripSummary2 data, String memberId, String circleId) {
        this.actions = this;
        this.circleId = circleId;
        this.memberId = memberId;
        applyTripRecord(data);
    }

    /**
     * Starts with ids alone, so loadDetails has to fetch history or the drive to fill in the rest.
     */
    public TransitDetailViewModel(String memberId, String circleId, String tripId, boolean needsDriveFetch) {
        this.actions = this;
        this.circleId = circleId;
        this.memberId = memberId;
        this.tripId = tripId;
        this.hasTrackPoints = false;
        this.fromRecord = false;
        this.needsDriveFetch = needsDriveFetch;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getCircleId() {
        return circleId;
    }

    public String getTripId() {
        return tripId;
    }

    public double getDistance() {
        return distance;
    }

    public double getTopSpeed() {
        return topSpeed;
    }

    public boolean hasTrackPoints() {
        return hasTrackPoints;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    /**
     * Field order here must match the Parcel constructor exactly; a new field has to be written
     * and read at the same position in both. Booleans travel as single bytes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(historyRecords);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeInt(tripIndex);
        dest.writeDouble(topSpeed);
        dest.writeString(memberId);
        dest.writeString(circleId);
        dest.writeString(tripId);
        dest.writeParcelable(drive, flags);
        dest.writeDouble(distance);
        dest.writeByte((byte) (hasTrackPoints ? 1 : 0));
        dest.writeByte((byte) (fromRecord ? 1 : 0));
        dest.writeString(startAddress);
        dest.writeString(endAddress);
        dest.writeByte((byte) (needsDriveFetch ? 1 : 0));
    }

    /**
     * Lets the Android framework rebuild instances from a Parcel through the protected
     * constructor.
     */
    public static final Creator<TransitDetailViewModel> CREATOR = new Creator<TransitDetailViewModel>() {
        @Override
        public TransitDetailViewModel createFromParcel(Parcel source) {
            return new TransitDetailViewModel(source);
        }

        @Override
        public TransitDetailViewModel[] newArray(int size) {
            return new TransitDetailViewModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in the same order writeToParcel writes them. Subjects, tagMode and retryCount
     * are not parcelled, so a restored object starts with empty streams and a fresh retry count.
     */
    protected TransitDetailViewModel(Parcel in) {
        this.actions = this;
        this.historyRecords = in.createTypedArrayList(HistoryRecord.CREATOR);
        this.startTime = in.readString();
        this.endTime = in.readString();
        this.tripIndex = in.readInt();
        this.topSpeed = in.readDouble();
        this.memberId = in.readString();
        this.circleId = in.readString();
        this.tripId = in.readString();
        this.drive = in.readParcelable(DrivesFromHistory.Drive.class.getClassLoader());
        this.distance = in.readDouble();
        this.hasTrackPoints = in.readByte() != 0;
        this.fromRecord = in.readByte() != 0;
        this.startAddress = in.readString();
        this.endAddress = in.readString();
        this.needsDriveFetch = in.readByte() != 0;
    }

    /**
     * Tries four sources in priority order and returns a stream that emits at most one
     * TransitMapDetails; each branch that builds details also pushes them into detailSubject. The
     * history-fetch branch returns an empty stream and reports through getLoadObservable instead,
     * so the caller has to call loadDetails again once that completes. Returns empty at once while
     * a load is marked as running.
     */
    public Observable<TransitMapDetails> loadDetails(FragmentActivity activity, Life360Api api) {
        if (loadingSubject.hasValue() && loadingSubject.getValue()) {
            return Observable.empty();
        }

        // Track branch: only the held history records are drawn, and the work runs lazily when the
        // returned stream is subscribed.
        if (hasTrackPoints) {
            return Observable.fromCallable(new Callable<TransitMapDetails>() {
                @Override
                public TransitMapDetails call() throws Exception {
                    TransitMapDetails details = buildTrackDetails(activity);
                    detailSubject.onNext(details);
                    return details;
                }
            });
        } else if (needsDriveFetch && (historyRecords == null || historyRecords.isEmpty())) {
            // Nothing is drawn yet; fetchHistory clears the loading flag itself when it succeeds,
            // fails or runs out of retries.
            loadingSubject.onNext(true);
            fetchHistory(activity);
            return Observable.empty();
        } else if (drive != null && drive.waypoints != null) {
            // Events go out right away, while the map details and address lookups wait for a
            // subscriber.
            publishEvents(drive.events);
            return Observable.fromCallable(new Callable<TransitMapDetails>() {
                @Override
                public TransitMapDetails call() throws Exception {
                    TransitMapDetails details = buildDriveDetails(drive);
                    updateAddresses(activity, drive);
                    detailSubject.onNext(details);
                    return details;
                }
            });
        } else {
            // Remote branch: no waypoints are held, so the drive is requested by circle, member
            // and trip id.
            loadingSubject.onNext(true);
            return api.getUserDriveDetailsReactive(circleId, memberId, tripId)
                    .subscribeOn(Schedulers.io())
                    .onErrorReturn(new Function<Throwable, DrivesFromHistory>() {
                        @Override
                        public DrivesFromHistory apply(Throwable throwable) throws Exception {
                            return new DrivesFromHistory();
                        }
                    })
                    .filter(new Predicate<DrivesFromHistory>() {
                        @Override
                        public boolean test(DrivesFromHistory drivesFromHistory) throws Exception {
                            boolean hasDrive = drivesFromHistory != null && drivesFromHistory.drive != null;
                            if (!hasDrive) {
                                detailSubject.onError(new Throwable(activity.getString(R.string.transit_detail_error)));
                            }
                            return hasDrive;
                        }
                    })
                    .map(new Function<DrivesFromHistory, TransitMapDetails>() {
                        @Override
                        public TransitMapDetails apply(DrivesFromHistory data) throws Exception {
                            // Events, address lookups and map details all come from the fetched
                            // drive; buildDriveDetails also stores it in the drive field.
                            publishEvents(data.drive.events);
                            updateAddresses(activity, data.drive);
                            return buildDriveDetails(data.drive);
                        }
                    })
                    .doOnNext(new Consumer<TransitMapDetails>() {
                        @Override
                        public void accept(TransitMapDetails details) throws Exception {
                            detailSubject.onNext(details);
                        }
                    })
                    .doOnError(new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            detailSubject.onError(throwable);
                        }
                    })
                    .doFinally(new Action() {
                        @Override
                        public void run() throws Exception {
                            loadingSubject.onNext(false);
                        }
                    });
        }
    }

    /**
     * Without waypoints there is nothing to geocode, so it only tries to emit the timeline with
     * what is already known. Otherwise it fills the times from the drive when either is missing,
     * then geocodes the last waypoint as the start and the first as the end, following the
     * newest-first order.
     */
    private void updateAddresses(Context context, DrivesFromHistory.Drive data) {
        if (data.waypoints == null || data.waypoints.isEmpty()) {
            emitTimelineIfReady();
        } else {
            if (TextUtils.isEmpty(startTime) || TextUtils.isEmpty(endTime)) {
                startTime = formatTime(data.getStartTime());
                endTime = formatTime(data.getEndTime());
            }

            DriverBehavior.Waypoint last = data.waypoints.get(data.waypoints.size() - 1);
            DriverBehavior.Waypoint first = data.waypoints.get(0);
            resolveAddresses(context, last.toLatLng(), first.toLatLng(), true);
        }
    }

    /**
     * The first point is geocoded into startAddress and the second into endAddress, each only when
     * that address is empty. Every callback, success or error, tries to emit the timeline, so it
     * goes out when the later of the two lookups lands. On error a localized placeholder is
     * stored, with drive wording when fromDrive is true. If both addresses are already set, no
     * lookup runs and nothing is emitted here.
     */
    private void resolveAddresses(final Context context, LatLng last, LatLng first, final boolean fromDrive) {
        if (TextUtils.isEmpty(startAddress)) {
            GoogleApiHelper.reverseGeocode(context, last.latitude, last.longitude, new GoogleApiHelper.GeocodeCallback() {
                @Override
                public void onResponse(Address address) {
                    startAddress = address.getAddressLine(0);
                    emitTimelineIfReady();
                }

                @Override
                public void onError(String error) {
                    startAddress = context.getString(fromDrive ? R.string.drive_start : R.string.start);
                    emitTimelineIfReady();
                }
            });
        }

        if (TextUtils.isEmpty(endAddress)) {
            GoogleApiHelper.reverseGeocode(context, first.latitude, first.longitude, new GoogleApiHelper.GeocodeCallback() {
                @Override
                public void onResponse(Address address) {
                    endAddress = address.getAddressLine(0);
                    emitTimelineIfReady();
                }

                @Override
                public void onError(String error) {
                    endAddress = context.getString(fromDrive ? R.string.drive_end : R.string.end);
                    emitTimelineIfReady();
                }
            });
        }
    }

    /**
     * Emits only when all four values are non-empty, and emits again on each later call while they
     * stay set.
     */
    private void emitTimelineIfReady() {
        if (!TextUtils.isEmpty(endAddress) && !TextUtils.isEmpty(startAddress) && !TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
            timelineSubject.onNext(new TransitTimeline(startTime, endTime, startAddress, endAddress));
        }
    }

    /**
     * Converts each drive event to a TransitEvent, drops any whose type maps to none of the four
     * handled kinds, and replaces the events stream value with the result, which may be empty.
     */
    private void publishEvents(List<DrivesFromHistory.Drive.Event> events) {
        List<TransitEvent> list = new ArrayList<>(events.size());
        for (DrivesFromHistory.Drive.Event event : events) {
            TransitEvent item = new TransitEvent(event);
            if (item.getType() != null) {
                list.add(item);
            }
        }
        eventsSubject.onNext(list);
    }

    /**
     * Each subscriber first gets false, then the current flag if one has been set.
     */
    public Observable<Boolean> isLoading() {
        return loadingSubject.startWith(false);
    }

    public Observable<TransitMapDetails> getDetailObservable() {
        return detailSubject;
    }

    public Observable<List<TransitEvent>> getEventsObservable() {
        return eventsSubject;
    }

    public Observable<TransitTimeline> getTimelineObservable() {
        return timelineSubject;
    }

    public Observable<Void> getPurchaseObservable() {
        return purchaseSubject;
    }

    public Observable<Void> getLoadObservable() {
        return loadSubject;
    }


    /**
     * Tag choices in display order; value is the index sent to the API and the position used to
     * pick the matching UserMode.
     */
    public enum TagMode {
        DRIVER(0),
        PASSENGER(1);

        @Getter private final int value;

        TagMode(int value) {
            this.value = value;
        }

        /**
         * Picks the UserMode whose ordinal equals value, so PASSENGER (1) gives the second
         * UserMode constant; a value past the end falls back to DRIVER.
         */
        public DriverBehavior.UserMode getUserMode() {
            return value < DriverBehavior.UserMode.values().length ? DriverBehavior.UserMode.values()[value] : DriverBehavior.UserMode.DRIVER;
        }
    }

    /**
     * Returns a new modifiable list, so callers may change it without touching the enum.
     */
    public List<TagMode> getTagModes() {
        return new ArrayList<>(Arrays.asList(TagMode.values()));
    }

    /**
     * False when no drive is held, as for trips built only from history points.
     */
    public boolean isDriverMode() {
        return drive != null && drive.getUserTag() == DriverBehavior.UserMode.DRIVER;
    }

    public boolean isDriveBehaviorEnabled(Context context) {
        return Features.isEnabled(context, "skuDriverBehavior", circleId);
    }

    public boolean isCrashDetectionEnabled(Context context) {
        return Features.isEnabled(context, "skuCrashDetection", circleId);
    }

    /**
     * Tagging needs a drive, so it is off for trips drawn only from history points even when the
     * feature flag is on.
     */
    public boolean isTripTagEnabled(Context context) {
        return Features.isEnabled(context, "dvb-trip-tag", circleId) && !hasTrackPoints();
    }

    /**
     * Checks every circle, unlike the other feature checks, which look only at this circle.
     */
    public boolean isPremiumDpLiteEnabled(Context context) {
        return Features.isEnabledForAnyCircle(context, "premiumDpLite");
    }

    /**
     * Shows only when driver behavior and the tooltip flag are on for this circle and
     * markTaggingTooltipShown has not yet stored its flag. Every call that returns true logs a
     * tooltip view, so repeated calls log repeatedly.
     */
    public boolean shouldShowTaggingTooltip(Context context) {
        boolean show = isDriveBehaviorEnabled(context) && Features.isEnabled(context, "tooltipTagging", circleId) && !getTaggingPrefs(context).getBoolean("pref_tagging_tool_tip_shown", false);
        if (show) {
            Analytics.logEvent("tooltip-viewed", "type", "tagging");
        }
        return show;
    }

    /**
     * Packs a one-element trip id array and the chosen TagMode, which is null if changeTagMode was
     * never called; the enum goes in as a Serializable extra.
     */
    public Intent buildResultIntent() {
        Intent results = new Intent();
        results.putExtra("DATA_TRIP_IDS", new String[]{getTripId()});
        results.putExtra("DATA_TAG_MODE", tagMode);
        return results;
    }

    /**
     * Unpacks a summary into this object. A summary whose drive carries a trip id supplies the id,
     * distance and top speed, and counts as having track points unless its type is 4. Without such
     * a drive, a non-empty record list alone makes it a track-point trip, with distance summed
     * from the records.
     */
    private void applyTripRecord(TripSummary2 data) {
        if (data != null) {
            fromRecord = true;
            startTime = formatTime(data.getStartTime());
            endTime = formatTime(data.getEndTime());
            historyRecords = data.getHistoryRecords();

            if (data.getDrive() != null && !TextUtils.isEmpty(data.getDrive().tripId)) {
                boolean isNoDataTrip = data.getType() == 4;
                drive = data.getDrive();
                tripId = drive.tripId;
                if (historyRecords != null) {
                    distance = HistoryRecord.getTotalDistance(historyRecords, drive.distance);
                } else {
                    distance = drive.distance;
                }
                topSpeed = drive.topSpeed;
                hasTrackPoints = !isNoDataTrip;
            } else if (historyRecords != null && !historyRecords.isEmpty()) {
                hasTrackPoints = true;
                distance = HistoryRecord.getTotalDistance(historyRecords);
            }

            // Names are preferred over short addresses. Both addresses are overwritten whenever
            // records exist, even if geocoding filled them earlier.
            if (historyRecords != null && !historyRecords.isEmpty()) {
                HistoryRecord first = historyRecords.get(0);
                endAddress = TextUtils.isEmpty(first.name) ? first.getShortAddressNoUnknown() : first.name;

                HistoryRecord last = historyRecords.get(historyRecords.size() - 1);
                startAddress = TextUtils.isEmpty(last.name) ? last.getShortAddressNoUnknown() : last.name;
            }
        }
    }

    /**
     * Draws a polyline through every history record in list order and fits bounds around them. The
     * head record becomes the end point and the tail record the start point. Expects a non-null,
     * non-empty record list, since LatLngBounds.Builder.build throws when no point was included.
     */
    private TransitMapDetails buildTrackDetails(Context context) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        PolylineOptions polylineOptions = new PolylineOptions();
        TransitMapDetails details = new TransitMapDetails();

        for (int i = 0; i < historyRecords.size(); i++) {
            HistoryRecord record = historyRecords.get(i);
            LatLng point = record.getPoint();
            polylineOptions.add(point);
            builder.include(point);

            if (i == 0) {
                details.endPoint = point;
            } else if (i == historyRecords.size() - 1) {
                details.startPoint = point;
            }
        }

        // With a single record, index 0 only sets the end, so start and end become the same point.
        if (details.startPoint == null) {
            details.startPoint = details.endPoint;
        }

        details.polyline = polylineOptions;
        details.bounds = builder.build();

        // Geocodes start and end only where the addresses are still empty; the timeline needs both
        // before it can emit.
        resolveAddresses(context, details.getStartPoint(), details.getEndPoint(), true);
        return details;
    }

    /**
     * Stitches history points around the drive's waypoints, so the line also covers movement after
     * and before the drive. Records that started after the drive ended are drawn first, then all
     * waypoints, then, when the oldest record ended before the drive began, the remaining records
     * that ended before it. Needs at least one waypoint, since the last one is read without a
     * check. Distance and top speed are also updated from the drive.
     */
    private TransitMapDetails buildDriveDetails(DrivesFromHistory.Drive data) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        PolylineOptions polylineOptions = new PolylineOptions();
        TransitMapDetails details = new TransitMapDetails();
        this.drive = data;

        // A null drive is reported as an error on detailSubject, and no details are returned.
        if (this.drive == null) {
            detailSubject.onError(new IOException("Drive was invalid"));
            return null;
        }

        // recordIndex is shared by both passes: the first pass leaves it at the first record that
        // started at or before the drive's end, and the second pass resumes there.
        boolean endPointFound = false;
        int recordIndex = 0;

        if (historyRecords != null && !historyRecords.isEmpty()) {
            HistoryRecord first = historyRecords.get(0);
            // The newest record becomes the end point only if it started after the drive ended and
            // has a location; otherwise the first waypoint does.
            if (first.getStartTimestamp() > drive.getEndTime() && first.getPoint() != null) {
                details.endPoint = first.getPoint();
                endPointFound = true;
            }

            for (; recordIndex < historyRecords.size(); recordIndex++) {
                HistoryRecord record = historyRecords.get(recordIndex);

                // Records are newest first, so the first one that starts at or before the drive's
                // end ends this pass.
                if (record.getStartTimestamp() <= drive.getEndTime()) {
                    break;
                }

                LatLng point = record.getPoint();
                polylineOptions.add(point);
                builder.include(point);
            }

            // Times and addresses may already be complete from a summary, so the timeline can go
            // out here before any geocoding.
            emitTimelineIfReady();
        }
        List<DriverBehavior.Waypoint> waypoints = drive.waypoints;

        for (int i = 0; i < waypoints.size(); i++) {
            DriverBehavior.Waypoint waypoint = waypoints.get(i);
            LatLng point = new LatLng(waypoint.latitude, waypoint.longitude);
            polylineOptions.add(point);
            builder.include(point);

            if (i == 0 && !endPointFound) {
                details.endPoint = point;
            }
        }

        // By default the start point is the drive's final waypoint; older history points below can
        // replace it.
        DriverBehavior.Waypoint last = waypoints.get(waypoints.size() - 1);
        LatLng startPoint = new LatLng(last.latitude, last.longitude);

        if (historyRecords != null && !historyRecords.isEmpty()) {
            HistoryRecord previous = null;

            // Example with the drive from 100 to 200, records starting at 250, 220 and 150, and a
            // last record ending at 90: the first pass drew 250 and 220 and stopped at index 2.
            // Here the record starting at 150 is skipped because it ends after 100, the one ending
            // at 90 is drawn, and as the list's last record its point becomes the start.
            if (historyRecords.get(historyRecords.size() - 1).getEndTimestamp() < drive.getStartTime()) {
                // continues from where the first pass over the history stopped
                for (; recordIndex < historyRecords.size(); recordIndex++) {
                    previous = historyRecords.get(recordIndex);
                    if (previous.getEndTimestamp() < drive.getStartTime()) {
                        polylineOptions.add(previous.getPoint());
                        builder.include(previous.getPoint());
                    }
                }
            }

            // previous is set only when the second pass ran, and it then always ends as the last
            // record in the list.
            if (previous != null && previous.getPoint() != null) {
                startPoint = previous.getPoint();
            }
        }

        details.bounds = builder.build();
        details.polyline = polylineOptions;
        details.startPoint = startPoint;

        // Keeps a distance already taken from history records; top speed, by contrast, is always
        // replaced with the drive's.
        if (distance == 0) {
            distance = drive.distance;
        }

        topSpeed = drive.topSpeed;
        return details;
    }

    /**
     * Loads the member's history, keeps the first record with a matching trip id from each
     * returned trip, and remembers the last trip that matched. On a match the whole summary goes
     * through applyTripRecord, which replaces the collected records with that trip's full record
     * list, and then loadSubject completes. A task error fails loadSubject at once. A fetch with
     * no match retries with the decremented retryCount, so starting from zero there are up to four
     * fetches before it fails.
     */
    private void fetchHistory(FragmentActivity activity) {
        new HistoryFetchTask(activity, circleId, memberId, retryCount, 1, new HistoryFetchTask.HistoryFetchCallback() {
            @Override
            public void onHistoryLoaded(String key, String memberId, int requestType, List<TripSummary2> responseData, boolean error) {
                if (error) {
                    loadingSubject.onNext(false);
                    loadSubject.onError(new LoadFailedException());
                } else {
                    TripSummary2 match = null;
                    historyRecords = new ArrayList<>();

                    for (TripSummary2 trip : responseData) {
                        if (trip.getHistoryRecords() != null) {
                            for (HistoryRecord record : trip.getHistoryRecords()) {
                                if (TextUtils.equals(record.getTripId(), tripId)) {
                                    match = trip;
                                    historyRecords.add(record);
                                    // Stops at the first matching record within a trip but keeps
                                    // scanning later trips, so match ends as the last trip that
                                    // contains the id.
                                    break;
                                }
                            }
                        }
                    }

                    if (historyRecords.isEmpty()) {
                        retryCount--;

                        if (retryCount >= -3) {
                            fetchHistory(activity);
                        } else {
                            loadingSubject.onNext(false);
                            loadSubject.onError(new LoadFailedException());
                        }
                    } else {
                        if (match != null) {
                            applyTripRecord(match);
                        }
                        loadingSubject.onNext(false);
                        loadSubject.onComplete();
                    }
                }
            }
        }).execute();
    }

    /**
     * Renders an epoch-millisecond timestamp as a short time of day in the default locale and time
     * zone, with no date part.
     */
    protected static String formatTime(long timestamp) {
        DateFormat dateFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
        Date startDate = new Date(timestamp);
        return dateFormat.format(startDate);
    }

    /**
     * Logs a dot-tap event for the four incident kinds; null or any other type logs nothing.
     */
    private void trackIncidentTap(DriveEventType type) {
        if (type != null) {
            switch (type) {
                case HARD_BRAKING:
                    Analytics.logEvent("incidents-drivedetail-dot-click", "type", "hard-braking");
                    break;

                case RAPID_ACCELERATION:
                    Analytics.logEvent("incidents-drivedetail-dot-click", "type", "rapid-acceleration");
                    break;

                case DISTRACTED:
                    Analytics.logEvent("incidents-drivedetail-dot-click", "type", "phone-usage");
                    break;

                case SPEEDING:
                    Analytics.logEvent("incidents-drivedetail-dot-click", "type", "speeding");
                    break;
            }
        }
    }

    /**
     * Crash detection gets the full-screen hook dialog, and any other promo type gets the incident
     * dialog for driveEventType. Show and click keys use the upgrade wording when the active
     * circle has a SKU id and the premium wording otherwise, while the trial key is fixed. Each
     * dialog's billing listener is tied to purchaseSubject.
     */
    private void showUpsell(FragmentActivity activity, PremiumUpsellHookDialog.PremiumPromoType promoType, DriveEventType driveEventType) {
        boolean isCrash = promoType == PremiumUpsellHookDialog.PremiumPromoType.CRASH_DETECTION;
        Circle circle = CircleManager.getInstance(activity).getActiveCircle();

        boolean hasSkuId = circle != null && !TextUtils.isEmpty(circle.getSkuId());

        if (isCrash) {
            String show = hasSkuId ? "crashdetection-drivedetail-upgrade-show" : "crashdetection-drivedetail-premium-show";
            String click = hasSkuId ? "crashdetection-drivedetail-upgrade-click" : "crashdetection-drivedetail-premium-click";
            String start = "crashdetection-drivedetail-premium-trial";

            PremiumUpsellHookFullScreenDialog dialog = PremiumUpsellHookFullScreenDialog.newInstance(show, click, start);
            dialog.setCustomIABListener(new UpsellDialogListener(dialog, purchaseSubject));
            dialog.show(activity);
        } else {
            String show = hasSkuId ? "incidents-drivedetail-upgrade-show" : "incidents-drivedetail-premium-show";
            String click = hasSkuId ? "incidents-drivedetail-upgrade-click" : "incidents-drivedetail-premium-click";
            String start = "incidents-drivedetail-premium-click-trial";

            PremiumUpsellDialog dialog = PremiumUpsellDialog.newInstance(driveEventType, show, click, start);
            dialog.setCustomIABListener(new UpsellDialogListener(dialog, purchaseSubject));
            dialog.show(activity);
        }
    }

    /**
     * Private preference file (mode 0) that holds the tagging-tooltip flag.
     */
    private SharedPreferences getTaggingPrefs(Context context) {
        return context.getSharedPreferences("com.miritec.android.tagging_tooltip_prefs", 0);
    }


    /**
     * Only records analytics for the tapped event; nothing on screen changes here.
     */
    @Override
    public void onEventClicked(NewBaseFragmentActivity activity, TransitEvent event) {
        trackIncidentTap(event.getType());
    }

    /**
     * A null event type does nothing.
     */
    @Override
    public void onIncidentUpsellClicked(NewBaseFragmentActivity activity, DriveEventType event) {
        if (event != null) {
            trackIncidentTap(event);
            showUpsell(activity, PremiumUpsellHookDialog.PremiumPromoType.DRIVING_BEHAVIOR, event);
        }
    }

    /**
     * Chooses show and click keys the same way as incident upsells, but opens the driving dialog,
     * which takes no event type.
     */
    @Override
    public void showDrivingUpsell(NewBaseFragmentActivity activity) {
        Circle circle = CircleManager.getInstance(activity).getActiveCircle();
        boolean hasSkuId = circle != null && !TextUtils.isEmpty(circle.getSkuId());

        String show = hasSkuId ? "incidents-drivedetail-upgrade-show" : "incidents-drivedetail-premium-show";
        String click = hasSkuId ? "incidents-drivedetail-upgrade-click" : "incidents-drivedetail-premium-click";
        String start = "incidents-drivedetail-premium-click-trial";

        PremiumUpsellDrivingDialog dialog = PremiumUpsellDrivingDialog.newInstance(show, click, start);
        dialog.setCustomIABListener(new UpsellDialogListener(dialog, purchaseSubject));
        dialog.show(activity);
    }

    @Override
    public void showCrashDetectionUpsell(FragmentActivity activity) {
        showUpsell(activity, PremiumUpsellHookDialog.PremiumPromoType.CRASH_DETECTION, null);
    }

    /**
     * type must not be null, because switching on a null enum throws. An unhandled type shows a
     * dialog with title id 0 and an empty body, and logs an empty analytics value.
     */
    @Override
    public void showEventInfo(Context context, DriveEventType type) {
        String body = "";
        String analyticsValue = "";
        int title;

        switch (type) {
            case DISTRACTED:
                body = context.getString(R.string.phone_usage_explanation);
                title = R.string.phone_usage;
                analyticsValue = "phone_usage";
                break;
            case HARD_BRAKING:
                body = context.getString(R.string.rapid_braking_explanation);
                title = R.string.hard_braking;
                analyticsValue = "hard_brake";
                break;
            case RAPID_ACCELERATION:
                body = context.getString(R.string.rappid_acceleration_explanation);
                title = R.string.rapid_accel;
                analyticsValue = "rapid_accel";
                break;
            case SPEEDING:
                // The same formatted 75.0 speed fills both placeholders of the explanation text.
                String limit = SpeedFormatter.formatSpeed(context, 75.0);
                body = String.format(context.getString(R.string.high_speed_explanation), limit, limit);
                title = R.string.high_speed;
                analyticsValue = "high_speed";
                break;
            default:
                title = 0;
                break;
        }

        Analytics.logEvent("drive-event-info", "type", analyticsValue);
        new AlertDialog.Builder(context).setTitle(title).setMessage(body).setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Stores the chosen tag for buildResultIntent before anything else, even when no request is
     * sent; index must be 0 or 1, the TagMode positions. With no drive, or with the drive already
     * carrying that tag, it returns Single.never(), so subscribers get neither a result nor
     * completion.
     */
    public Single<TagResult> changeTagMode(final Context context, Life360Api api, final int index) {
        tagMode = TagMode.values()[index];
        final DriverBehavior.UserMode mode = tagMode.getUserMode();

        if (drive != null && mode != drive.getUserTag()) {
            Analytics.logEvent("trip-tag-tap", "selection", mode == DriverBehavior.UserMode.DRIVER ? "drive" : "passenger");
            loadingSubject.onNext(true);

            // The index is sent as the tag value, matching TagMode.value.
            return api.putDriveUserModeTag(getCircleId(), getMemberId(), getTripId(), index)
                    .subscribeOn(Schedulers.io())
                    .map(new Function<Result<Object>, TagResult>() {
                        @Override
                        public TagResult apply(Result<Object> objectResponse) throws Exception {
                            // A finished request with a non-success HTTP status gives a failed
                            // TagResult rather than an error.
                            return new TagResult(objectResponse.response().isSuccessful(), index);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError(new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            loadingSubject.onNext(false);
                        }
                    })
                    .doOnSuccess(new Consumer<TagResult>() {
                        @Override
                        public void accept(TagResult result) throws Exception {
                            // The local drive tag and tag feedback are updated only on success;
                            // the loading flag clears either way.
                            if (result.success) {
                                drive.userTag = mode.ordinal();
                                DriverBehaviorService.sendTagFeedback(context, tripId, mode);
                            }
                            loadingSubject.onNext(false);
                        }
                    });
        }

        return Single.never();
    }

    public void markTaggingTooltipShown(Context context) {
        Analytics.logEvent("tooltip-close", "type", "tagging");
        getTaggingPrefs(context).edit().putBoolean("pref_tagging_tool_tip_shown", true).apply();
    }

    /**
     * Joins circle and member with a colon and appends the trip id directly: circle c, member m
     * and trip t give c:mt, and without a trip id the key is c:m.
     */
    public String getTripKey() {
        return circleId + ":" + memberId + (TextUtils.isEmpty(tripId) ? "" : tripId);
    }


    /**
     * Immutable timeline values, emitted by emitTimelineIfReady only once all four are non-empty.
     */
    @Data
    public static class TransitTimeline {
        @Getter private final String startTime;
        @Getter private final String endTime;
        @Getter private final String startAddress;
        @Getter private final String endAddress;

        public TransitTimeline(String startTime, String endTime, String startAddress, String endAddress) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.startAddress = startAddress;
            this.endAddress = endAddress;
        }
    }

    /**
     * Map marker data for one drive event; type stays null for event kinds outside the four
     * handled ones, and publishEvents filters those out.
     */
    @Data
    public static class TransitEvent {
        @Getter private LatLng location;
        @Getter private DriveEventType type;
        @Getter private String time;
        @Getter private Long timeStamp;

        public TransitEvent(DrivesFromHistory.Drive.Event event) {
            this.location = new LatLng(event.location.latitude, event.location.longitude);
            switch (event.eventType) {
                case DISTRACTED:
                    this.type = DriveEventType.DISTRACTED;
                    break;
                case HARD_BRAKING:
                    this.type = DriveEventType.HARD_BRAKING;
                    break;
                case RAPID_ACCELERATION:
                    this.type = DriveEventType.RAPID_ACCELERATION;
                    break;
                case SPEEDING:
                    this.type = DriveEventType.SPEEDING;
                    break;
            }
            // eventTime is kept raw and treated as seconds: it is multiplied by 1000 before being
            // formatted as a clock time.
            this.timeStamp = event.eventTime;
            this.time = formatTime(event.eventTime * 1000L);
        }
    }

    /**
     * endPoint is where the trip finished and startPoint where it began, both taken from
     * newest-first data; bounds enclose every drawn point.
     */
    @Data
    public static class TransitMapDetails {
        @Getter private LatLng startPoint;
        @Getter private LatLng endPoint;
        @Getter private LatLngBounds bounds;
        @Getter private PolylineOptions polyline;
    }

    /**
     * Marks a history fetch that errored or ran out of retries; delivered through loadSubject.
     */
    public static class LoadFailedException extends Throwable {
    }
}
