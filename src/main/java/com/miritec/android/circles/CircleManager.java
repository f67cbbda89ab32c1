/*
 * Keeps the user's circles in memory and in a JSON file under the app's files directory. The file
 * is read lazily on the first access, and the whole list is rewritten on each change. Every method
 * that touches the list or the active choice is synchronized on the single instance. Each write
 * goes through commitChanges, which also fires the changes subject. observeCircle turns those
 * signals into a stream that looks the circle up again each time, while getCircleObservable
 * carries only the circles passed to saveCircle. Fetch outcomes and per-circle emergency contact
 * counts live in a separate preferences file, which clear wipes.
 */
package com.miritec.android.circles;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.Circles;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.utils.Logger;
import com.miritec.utils360.stream.MemberChangeStream;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Predicate;

/**
 * The user's circles as last fetched, kept in a file so they show at once on the next start, and
 * which of them is active (SettingsPrefs "active_circle_id").
 */
public class CircleManager {
    private static final String TAG = "CircleManager";
    /**
     * Name of the file under Context.getFilesDir(). It is also the value sent on the changes
     * subject, where only the signal matters, not its value.
     */
    private static final String FILE = "circles.json";
    /**
     * Key in SettingsPrefs, not in this class's own preferences, so clear leaves the chosen circle
     * in place.
     */
    private static final String KEY_ACTIVE_CIRCLE = "active_circle_id";
    /**
     * This class's own preferences file: last fetch time, failure count and emergency contact
     * counts.
     */
    private static final String PREFS = "circle_manager";
    private static CircleManager instance;

    private final Context context;
    /**
     * Null means not read yet. getCircles fills it from the file, and release and
     * onPackageReplaced set it back to null.
     */
    private Circles circles;
    /**
     * Carries only the circles given to saveCircle. Being a PublishSubject, it replays nothing to
     * subscribers that arrive late.
     */
    private final PublishSubject<MemberChangeStream.ApiResult<Circle>> circleChanges = PublishSubject.create();

    private CircleManager(Context context) {
        // Keeps the application context, so the single instance never holds on to a screen.
        this.context = context.getApplicationContext();
    }

    public static synchronized CircleManager getInstance(Context context) {
        if (instance == null) {
            instance = new CircleManager(context);
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The stored circles; empty when none were fetched yet. */
    public synchronized Circles getCircles() {
        if (circles == null) {
            // Runs on the first read after start, release or onPackageReplaced. load never answers
            // null, so circles is non-null after this.
            circles = load();
        }
        return circles;
    }

    public synchronized void setCircles(Circles newCircles) {
        // A null list is stored as an empty one. commitChanges writes it and signals observeCircle
        // subscribers; circleChanges does not fire.
        circles = newCircles != null ? newCircles : new Circles();
        commitChanges();
    }

    public synchronized boolean hasCircles() {
        return getCircles().size() > 0;
    }

    public synchronized Circle getCircle(String circleId) {
        // A null id answers null without reading the list; otherwise the lookup is by id in the
        // stored list.
        return circleId == null ? null : getCircles().get(circleId);
    }

    public synchronized boolean hasCircle(String circleId) {
        return getCircle(circleId) != null;
    }

    /** A member of a stored circle; null when the circle or the member is not there. */
    public synchronized FamilyMember getFamilyMember(String circleId, String memberId) {
        Circle circle = getCircle(circleId);
        return circle == null ? null : circle.getFamilyMember(memberId);
    }

    /** The circle's position in the stored list; -1 when it is not there. */
    public synchronized int getCircleIndex(String circleId) {
        return getCircles().indexOf(circleId);
    }

    /** Adds the circle, or replaces the stored one with the same id, and stores the list. */
    public synchronized void saveCircle(Circle circle) {
        getCircles().addOrUpdate(circle);
        // The file is written and the changes subject fired before circleChanges emits, so a
        // subscriber to either stream sees the list already stored.
        commitChanges();
        circleChanges.onNext(new MemberChangeStream.ApiResult<>(circle));
    }

    /** Each circle saved from now on, handed over on the main thread. */
    public Observable<MemberChangeStream.ApiResult<Circle>> getCircleObservable() {
        return circleChanges.observeOn(getScheduler());
    }

    /** The member with that id in the first stored circle that has it; null when none has. */
    public synchronized FamilyMember getFamilyMember(String memberId) {
        // Circles are searched in stored order. When a member is in both circle A and circle B,
        // the one from whichever comes first in the list is answered.
        for (Circle circle : getCircles()) {
            FamilyMember member = circle.getFamilyMember(memberId);
            if (member != null) {
                return member;
            }
        }
        return null;
    }

    /** True when the circle was there and is now removed. */
    public synchronized boolean removeCircle(String circleId) {
        if (!getCircles().has(circleId)) {
            return false;
        }
        getCircles().remove(circleId);
        // When the removed circle was the chosen one, the choice is cleared. Example: with circles
        // A and B and A active, removing A leaves no choice, so the next getActiveCircleId picks B
        // and stores it.
        if (circleId.equals(SettingsPrefs.getString(context, KEY_ACTIVE_CIRCLE, null))) {
            SettingsPrefs.putStrings(context, KEY_ACTIVE_CIRCLE, null);
        }
        commitChanges();
        return true;
    }

    /** Stores the list after its circles were changed in place. */
    public synchronized void commitChanges() {
        File file = new File(context.getFilesDir(), FILE);
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            // getCircles loads the file first if needed, so the whole list is written and replaces
            // the old file.
            Life360Platform.getGson().toJson(getCircles(), Circles.class, out);
        } catch (IOException e) {
            // A failed write is only logged. The list in memory stays as it is, and the change is
            // still signalled below.
            Logger.error(TAG, "could not store circles", e);
        }
        changes.onNext(FILE);
    }

    private Circles load() {
        File file = new File(context.getFilesDir(), FILE);
        if (file.exists()) {
            try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                // Gson answers null for an empty file. That case, and any read or parse error,
                // falls through to an empty list, so a damaged file never stops startup.
                Circles loaded = Life360Platform.getGson().fromJson(in, Circles.class);
                if (loaded != null) {
                    return loaded;
                }
            } catch (IOException | RuntimeException e) {
                Logger.error(TAG, "could not read circles", e);
            }
        }
        return new Circles();
    }

    /** The active circle's id: the one chosen if it is still stored, else the first circle's. */
    public synchronized String getActiveCircleId() {
        String circleId = SettingsPrefs.getString(context, KEY_ACTIVE_CIRCLE, null);
        // The stored choice wins when it names a stored circle, or when no circles are stored at
        // all, in which case it is answered without a check. Example: choice X with circles A and
        // B goes on to the next branch, while choice X with no circles answers X.
        if (!TextUtils.isEmpty(circleId) && (!hasCircles() || getCircles().has(circleId))) {
            return circleId;
        }
        if (hasCircles()) {
            // Falls back to the first stored circle and saves it as the choice, so later reads
            // agree. With no choice and no circles the answer is null.
            circleId = getCircles().get(0).getId();
            SettingsPrefs.putStrings(context, KEY_ACTIVE_CIRCLE, circleId);
            return circleId;
        }
        return null;
    }

    public synchronized void setActiveCircle(String circleId) {
        // The id is not checked against the stored list; once circles exist, getActiveCircleId
        // replaces an unknown id with the first circle. Firing changes makes observeActiveCircle
        // subscribers look up the active circle again.
        SettingsPrefs.putStrings(context, KEY_ACTIVE_CIRCLE, circleId);
        changes.onNext(FILE);
    }

    public synchronized Circle getActiveCircle() {
        return getCircle(getActiveCircleId());
    }

    /** The signed-in user as a member of the active circle; null when not known. */
    public synchronized FamilyMember getActiveMember() {
        Circle circle = getActiveCircle();
        // The member is looked up by the session's user id. The answer is null when there is no
        // active circle or the user is not in it.
        return circle == null ? null : circle.getFamilyMember(SessionManager.getInstance(context).getUserId());
    }

    public FamilyMember getCurrentMember() {
        return getActiveMember();
    }

    public void markFetchSucceeded() {
        // freshData lives only in memory, while the time and the reset failure count below are
        // kept across restarts.
        freshData = true;
        prefs().edit().putLong("last_fetch_success", System.currentTimeMillis()).putInt("fetch_failures", 0).apply();
    }

    public void markFetchFailed() {
        // Counts the failures since the last success; markFetchSucceeded sets the count back to 0.
        prefs().edit().putInt("fetch_failures", prefs().getInt("fetch_failures", 0) + 1).apply();
    }

    /** True when the last circle fetch failed. */
    public boolean hasUpdateFailed() {
        return prefs().getInt("fetch_failures", 0) > 0;
    }

    /** The number of emergency contacts the circle had at the last sync; -1 when unknown. */
    public int getEmergencyContactCount(String circleId) {
        // Stored per circle id in this class's preferences, so clear forgets every count.
        return prefs().getInt("emergency_contacts_" + circleId, -1);
    }

    public void setEmergencyContactCount(String circleId, int count) {
        prefs().edit().putInt("emergency_contacts_" + circleId, count).apply();
    }

    /** Stores the list and drops the copy in memory; the next read loads it again. */
    public synchronized void release() {
        if (circles != null) {
            // The list is written before the copy is dropped, so changes made in place survive the
            // next load. With nothing loaded there is nothing to write.
            commitChanges();
            circles = null;
        }
    }

    /** A new version of the app may read the file differently: it is read again. */
    public synchronized void onPackageReplaced() {
        // Unlike release, this does not write first; the next getCircles reads the file.
        circles = null;
    }

    /** Forgets all circles, at sign-out. */
    public synchronized void clear() {
        // An empty list rather than null, so reads after clear see no circles instead of loading
        // the deleted file again.
        circles = new Circles();
        new File(context.getFilesDir(), FILE).delete();
        // Wipes the fetch time, the failure count and the emergency contact counts.
        prefs().edit().clear().apply();
        changes.onNext(FILE);
    }

    /** Fires when the stored circles or the active circle change. */
    private final PublishSubject<Object> changes = PublishSubject.create();
    /** Set once circles were fetched while this process runs. */
    private boolean freshData;

    /** The member of the active circle with that id; null when there is none. */
    public synchronized FamilyMember getMember(String memberId) {
        Circle circle = getActiveCircle();
        // Only the active circle is searched, unlike getFamilyMember(String), which searches every
        // stored circle.
        return circle == null || memberId == null ? null : circle.getFamilyMember(memberId);
    }

    /** Check-ins need the circles to have been loaded. */
    public boolean isCheckInAllowed() {
        return hasCircles();
    }

    /** When the circles were last fetched (ms); 0 when never. */
    public long getLastUpdateTime() {
        return prefs().getLong("last_fetch_success", 0L);
    }

    public boolean hasFreshData() {
        return freshData;
    }

    /** Where circle changes are handed to the screens. */
    public static Scheduler getScheduler() {
        // Both circle streams switch to this thread as their last step.
        return AndroidSchedulers.mainThread();
    }

    public Observable<MemberChangeStream.ApiResult<Circle>> observeActiveCircle() {
        // With a null circle, observeCircle looks up whichever circle is active at each signal, so
        // a call to setActiveCircle switches the stream to the new circle.
        return observeCircle(null);
    }

    /**
     * The circle now and after each change, with the value before it; for a null circle the
     * active one (whichever that is at each change). Nothing is emitted while there is none.
     * Results arrive on the main thread.
     */
    public Observable<MemberChangeStream.ApiResult<Circle>> observeCircle(Circle circle) {
        // Only the id is kept, so each signal reads the circle as it is stored now rather than the
        // object passed in.
        final String circleId = circle != null ? circle.getId() : null;
        // startWith gives an immediate lookup on subscribe. scan starts from a result with null
        // data and builds each new result from the previous result's data and the circle looked up
        // now. skip(1) drops the seed, which scan emits first.
        return changes.startWith(FILE).scan(new MemberChangeStream.ApiResult<Circle>(null),
                new BiFunction<MemberChangeStream.ApiResult<Circle>, Object, MemberChangeStream.ApiResult<Circle>>() {
                    @Override
                    public MemberChangeStream.ApiResult<Circle> apply(MemberChangeStream.ApiResult<Circle> last, Object change) {
                        return new MemberChangeStream.ApiResult<>(last.getData(), circleId != null ? getCircle(circleId) : getActiveCircle());
                    }
                }).skip(1).filter(new Predicate<MemberChangeStream.ApiResult<Circle>>() {
                    @Override
                    public boolean test(MemberChangeStream.ApiResult<Circle> result) {
                        // Drops results while the circle is missing, for example before circles
                        // are loaded or after it was removed. scan runs before this filter, so a
                        // dropped result still feeds the next one: after a removal and a re-add,
                        // the next result's earlier value is null.
                        return result.getData() != null;
                    }
                }).observeOn(getScheduler());
    }
}
