/*
 * Drives a home-screen widget that shows one circle's members two at a time, with paging and
 * check-in, panic and message buttons. Every broadcast the provider receives is forwarded to
 * WidgetService, which queues it onto one background thread; handleIntent then branches on the
 * action. Refresh requests go through refreshWidgets, which shows "syncing", binds unbound widgets
 * to the active circle and asks UpdateService for fresh circle data. Circle-updated intents and
 * page taps go to updateWidget, which draws the rows. Each widget's circle id and page start are
 * kept in its own SharedPreferences file. Avatar downloads finish later and push the whole view
 * again.
 */
package com.miritec.android.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.belroria.android.c.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.Circles;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.models.gson.User;
import com.miritec.android.core.services.UpdateService;
import com.miritec.android.first_user_experience.login_screens.FueIntroActivity;
import com.miritec.android.map.MapIntents;
import com.miritec.android.messaging.ui.MessageThreadActivity;
import com.miritec.android.ui.messages.MessageThreadListActivity;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.shared.ui.MemberBadgeDrawable;
import com.miritec.android.shared.ui.NameAvatarDrawable;
import com.miritec.android.shared.ui.RoundedAvatarDrawable;
import com.miritec.android.shared.ui.WidgetActionActivity;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.CheckInLauncher;
import com.miritec.android.shared.utils.DateFormatUtils;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.android.shared.utils.Logger;
import com.miritec.utils360.error.ErrorReporter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * The drawing methods are static so that WidgetService can call them with its own Context, outside
 * the provider's short broadcast lifetime.
 */
public class LifeWidget extends AppWidgetProvider {

    // Keeps avatar targets reachable until their image load finishes.
    private static final HashSet<Target> avatarTargets = new HashSet<Target>();

    /**
     * When authenticated, this only shows "syncing" and requests data; member rows are drawn later
     * by updateWidget, once a circle intent reaches handleIntent.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // For standard widget broadcasts, AppWidgetProvider.onReceive calls this method, so an
        // update request is handled here and, through onReceive, again by WidgetService.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        if (User.isAuthenticated(context)) {
            refreshWidgets(context, appWidgetIds);
        } else {
            showLoggedOut(context, appWidgetIds);
        }
    }

    /**
     * Performs an update each time an intent is received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Every broadcast, including ones super.onReceive has already handled, is re-sent to
        // WidgetService, so that handleIntent can run on its background thread.
        Intent i = new Intent(context, WidgetService.class);
        if(intent.getAction()!=null) {
            // Copies the action and the extras, because handleIntent branches on the action and
            // reads the circle, the widget id and START_INDEX from the extras.
            i.setAction(intent.getAction());
        }
        if (intent.getExtras() != null) {
            i.putExtras(intent.getExtras());
        }
        context.startService(i);
    }

    /**
     * Reads getLocation() without a null check, so callers must only use it for members that have
     * a location, as updateWidget does.
     */
    public static String getLocationText(Context context, FamilyMember u) {
        return context.getString(R.string.within_locate, u.getLocation().getAccuracy(), DateFormatUtils.formatTimeAgo(context, u
                .getLastLocationUpdate()));
    }

    /**
     * Draws one widget from a circle: the header, the action buttons, up to two member rows
     * starting at the stored START_INDEX, and prev/next/refresh links. Each call starts from a
     * fresh RemoteViews of the layout, so every view that the message states hide is set visible
     * again here.
     */
    public static void updateWidget(Context context, int appId, Circle circle) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.lifewidget);
        views.setInt(R.id.message, "setVisibility", View.GONE);
        views.setInt(R.id.btn_refresh, "setVisibility", View.VISIBLE);
        views.setInt(R.id.txt_last_update, "setVisibility", View.VISIBLE);
        views.setInt(R.id.row_member1, "setVisibility", View.GONE);
        views.setInt(R.id.row_member2, "setVisibility", View.GONE);
        views.setInt(R.id.btn_prev, "setVisibility", View.VISIBLE);
        views.setInt(R.id.btn_next, "setVisibility", View.VISIBLE);
        views.setInt(R.id.img_divider, "setVisibility", View.GONE);
        views.setInt(R.id.btn_checkin, "setVisibility", View.VISIBLE);
        views.setInt(R.id.btn_panic, "setVisibility", View.VISIBLE);
        views.setInt(R.id.btn_quicknote, "setVisibility", View.VISIBLE);

        views.setCharSequence(R.id.circle_name, "setText", circle.getName());
        final List<FamilyMember> members = circle.getFamilyMembers();
        final String id = SettingsPrefs.getUserId(context);
        views.setOnClickPendingIntent(R.id.btn_checkin, CheckInLauncher.getCheckInPendingIntent(context, circle.getId()));
        // The request code comes from the circle id's hash, so that each circle gets its own
        // PendingIntent. Without it, FLAG_UPDATE_CURRENT would overwrite the extras of an equal
        // intent. A null id uses 1.
        views.setOnClickPendingIntent(R.id.btn_panic, PendingIntent.getActivity(context, circle.getId() == null ? 1 : circle.getId().hashCode(), CheckInLauncher
                .getPanicIntent(context, circle.getId()), PendingIntent.FLAG_UPDATE_CURRENT));
        // A circle that is not activated opens the message thread list. Otherwise a new message
        // thread is opened for the circle, using request code 2 when the id is null.
        if (!circle.isActivated()) {
            views.setOnClickPendingIntent(R.id.btn_quicknote, MessageThreadListActivity.buildPendingIntent(context, circle.getId()));
        } else {
            views.setOnClickPendingIntent(R.id.btn_quicknote, PendingIntent.getActivity(context, circle.getId() == null ? 2 : circle.getId().hashCode(),
                    MessageThreadActivity.createIntent(context, circle.getId(), null, null, true, true),
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // These arrays run in parallel and are indexed by the display slot, row 0 or 1, to find
        // that slot's view ids.
        final int[] rows = {R.id.row_member1, R.id.row_member2};
        final int[] address1s = {R.id.txt_member1_address1, R.id.txt_member2_address1};
        final int[] address2s = {R.id.txt_member1_address2, R.id.txt_member2_address2};
        final int[] times = {R.id.txt_member1_when, R.id.txt_member2_when};
        final int[] avatars = {R.id.img_member1_avatar, R.id.img_member2_avatar};
        int row = 0;
        SharedPreferences prefs = getWidgetPreferences(context, appId);
        // This is the number of non-self members to skip before the first row. It is written by
        // the SET_ACTION branch of handleIntent, and it is 0 when the widget has never been paged.
        int firstIndex = prefs.getInt("com.miritec.widget.START_INDEX", 0);
        if (members != null) {
            // The iterator works on a copy of the member list and skips the signed-in user, so
            // paging counts only the other members.
            FamilyMemberIterator it = new FamilyMemberIterator(prefs, members, id);

            // Skips the earlier pages. With START_INDEX 4 and five other members, four are skipped
            // and the page shows only the fifth.
            for (row = 0; row < firstIndex && it.hasNext(); row++) {
                it.nextMember();
            }

            // If skipping used up the list, for example because START_INDEX is 4 but only three
            // other members remain, the stored index is reset to 0. A new iterator is made because
            // the old one has already been consumed.
            if (!it.hasNext() && firstIndex > 0) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("com.miritec.widget.START_INDEX", 0);
                edit.commit();
                it = new FamilyMemberIterator(prefs, members, id);
                firstIndex = 0;
            }
            // Fills at most two rows. When the loop ends, row holds the number of rows filled (0
            // to 2), which the prev/next and divider logic below relies on.
            for (row = 0; row < rows.length && it.hasNext(); row++) {
                final FamilyMember member = it.nextMember();
                views.setInt(rows[row], "setVisibility", View.VISIBLE);
                // A STALE member shows "lost connection" with the time of the last fix, if there
                // is one, whatever the fix's age.
                final boolean notLocated = member.getState() == FamilyMember.State.STALE;
                if (notLocated) {
                    views.setCharSequence(address1s[row], "setText", context.getString(R.string.lost_connection_colon));
                    views.setCharSequence(address2s[row], "setText", (member.location != null) ? DateFormatUtils.formatDateTime(member.location.getTimestamp()) : "");
                    views.setCharSequence(times[row], "setText", "");
                } else {
                    if (member.getLocation() != null) {
                        // 86400000 ms is 24 hours. Only a fix newer than that shows the address
                        // lines and the "within … ago" text.
                        if ((member.location != null) && ((System.currentTimeMillis() - member.location.getTimestamp()) < 86400000)) {
                            if ((member.location.hasCoordinates()) && (!member.location.isAddressSpecified())) {
                                // Starts a lookup for a fix that has coordinates but no address
                                // yet. The text set just below is whatever getAddress1/getAddress2
                                // return at this moment.
                                member.location.requestAddress(context, null);
                            }

                            views.setCharSequence(address1s[row], "setText", member.getAddress1());
                            views.setCharSequence(address2s[row], "setText", member.getAddress2());
                            views.setCharSequence(times[row], "setText", getLocationText(context, member));
                        } else {
                            // A fix older than a day from a member who turned sharing off shows
                            // that notice, stamped with shareOffTimestamp.
                            if (!member.features.shareLocation) {
                                views.setCharSequence(address1s[row], "setText", context.getString(R.string.location_sharing_turned_off));
                                views.setCharSequence(address2s[row], "setText", DateFormatUtils.formatDateTime(member.features.shareOffTimestamp));
                                views.setCharSequence(times[row], "setText", "");
                            }
                        }
                    } else {
                        // A member with no location at all gets "no location yet" in the second
                        // line.
                        views.setCharSequence(address1s[row], "setText", "");
                        views.setCharSequence(address2s[row], "setText", context.getString(R.string.no_location_yet));
                        views.setCharSequence(times[row], "setText", "");
                    }
                }

                // Draws the name placeholder now, so that the row has an avatar even if the
                // download below never finishes.
                setMemberAvatar(context, views, member, avatars[row], null);
                if (!TextUtils.isEmpty(member.avatar)) {
                    final int finalRow = row;
                    (new Handler(context.getMainLooper())).post(new Runnable() {

                        @Override
                        public void run() {
                            Target target = new Target() {

                                @Override
                                public void onBitmapLoaded(Bitmap b, Picasso.LoadedFrom params) {
                                    avatarTargets.remove(this);
                                    // Redraws the avatar into the same RemoteViews that was built
                                    // for this widget and pushes it all again, so the rest of the
                                    // widget's state is sent with it.
                                    setMemberAvatar(context, views, member, avatars[finalRow], b);
                                    try {
                                        appWidgetManager.updateAppWidget(appId, views);
                                    } catch(NullPointerException e) {
                                        ErrorReporter.report(e);
                                    }
                                }

                                @Override
                                public void onBitmapFailed(Drawable d) {
                                    // On failure the placeholder stays, and the target only needs
                                    // to be released.
                                    avatarTargets.remove(this);
                                }

                                @Override
                                public void onPrepareLoad(Drawable d) {
                                }
                            };
                            // The target is added before into(), because a cached image can be
                            // delivered at once inside into(), and that removes it again.
                            avatarTargets.add(target);
                            Picasso.with(context).load(member.avatar).into(target);
                        }
                    });
                }

                // Tapping an ACTIVE member opens WidgetActionActivity. The data URI includes the
                // widget id and member id, so that PendingIntents sharing request code 0 stay
                // distinct and do not overwrite each other's extras.
                if (member.getState() == FamilyMember.State.ACTIVE) {
                    Intent intent = WidgetActionActivity.createIntent(context, circle, member);
                    intent.setData(Uri.parse("life360://widget/" + appId + "open/" + member.id));
                    intent.putExtra("com.miritec.ui.METRICS", "widget-fv-fm-view");
                    intent.setFlags(2146304);
                    PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    views.setOnClickPendingIntent(rows[row], pi);

                } else if (member.getState() == FamilyMember.State.STALE) {
                    // Tapping a STALE member opens that member's map. Here the row index tells the
                    // PendingIntents apart.
                    PendingIntent pi = PendingIntent.getActivity(context, row, MapIntents.createMemberMapIntent(context,
                            member.id, circle.getId()), PendingIntent.FLAG_UPDATE_CURRENT);
                    views.setOnClickPendingIntent(rows[row], pi);
                }
            }

            // If members remain after two rows, Next sends SET_ACTION with the start moved one
            // page of two forward. For example, a page at 2 links to 4, and its Prev links to 0.
            // If no members remain, Next stays visible but has no click action.
            if (it.hasNext()) {
                Intent intent = new Intent(context.getPackageName() + ".widget.SET_ACTION", Uri.parse("life360://widget/" + appId
                        + "/nextpage"));
                // The circle goes in the extras, so the SET_ACTION handler can redraw without
                // fetching it again.
                intent.putExtra("com.miritec.widget.START_INDEX", firstIndex + 2);
                intent.putExtra("com.miritec.widget.APP_ID", appId);
                intent.putExtra(".CustomIntent.EXTRA_CIRCLE", circle);
                views.setOnClickPendingIntent(R.id.btn_next, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }

            // Prev is wired only after the first page. The SET_ACTION handler clamps any negative
            // start to 0.
            if (firstIndex > 0) {
                Intent intent = new Intent(context.getPackageName() + ".widget.SET_ACTION", Uri.parse("life360://widget/" + appId
                        + "/prevpage"));
                intent.putExtra("com.miritec.widget.START_INDEX", firstIndex - 2);
                intent.putExtra("com.miritec.widget.APP_ID", appId);
                intent.putExtra(".CustomIntent.EXTRA_CIRCLE", circle);
                views.setOnClickPendingIntent(R.id.btn_prev, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }

        // If we are displaying only one member then hide the second row.
        if (row == 1) {
            // row is 1 only when exactly one member was drawn, so rows[1] is the second row. It
            // becomes INVISIBLE rather than GONE, which keeps its space. This branch is the only
            // place that indexes with row, because row can be 2.
            views.setInt(rows[row], "setVisibility", View.INVISIBLE);
            views.setInt(R.id.img_divider, "setVisibility", View.VISIBLE);
        } else {
            views.setInt(R.id.img_divider, "setVisibility", View.VISIBLE);
        }

        // Refresh sends ACTION_APPWIDGET_UPDATE directly to this provider for this widget id
        // alone. The URI carries the id, so each widget's refresh PendingIntent stays separate.
        Intent refreshIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, Uri.parse("life360://widget/" + appId));
        refreshIntent.setClass(context, LifeWidget.class);
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appId});
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btn_refresh, refreshPendingIntent);

        Intent homeIntent = MainMapActivity.createMainMapIntent(context);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        homeIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        views.setOnClickPendingIntent(R.id.btn_logo, PendingIntent.getActivity(context, 0, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        // The "last sync" stamp is the time of drawing, not the time the circle data was fetched.
        views.setCharSequence(R.id.txt_last_update, "setText", context.getString(R.string.widget_last_sync, DateFormatUtils.formatTime(System
                .currentTimeMillis())));
        try {
            // A NullPointerException from the manager is reported rather than thrown, so the
            // service thread keeps working through later intents.
            appWidgetManager.updateAppWidget(appId, views);
        } catch(NullPointerException e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Builds a square avatar bitmap of 40 dp and puts it into avatarView. At density 2.0 this is
     * ceil(80.0) = 80 px per side, and at 1.5 it is 60 px. With no loaded image, it draws the
     * default avatar with the first name across the lower half. Otherwise it draws the image
     * rounded with radius 8. The member badge is always drawn last, on top.
     */
    private static void setMemberAvatar(Context context, RemoteViews views, FamilyMember member, int avatarView, Bitmap loadedAvatar) {
        int avatarWidth = (int) Math.ceil(40f * context.getResources().getDisplayMetrics().density);
        int avatarHeight = (int) Math.ceil(40f * context.getResources().getDisplayMetrics().density);

        Bitmap avatarBm = Bitmap.createBitmap(avatarWidth, avatarHeight, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas avatarCanvas = new android.graphics.Canvas(avatarBm);

        if (loadedAvatar == null) {
            // draw first the default avatar with the member's name
            Paint efficientAvatarPaint = new Paint();
            efficientAvatarPaint.setColor(context.getResources().getColor(R.color.grape_primary));
            efficientAvatarPaint.setTextSize(10 * context.getResources().getDisplayMetrics().density);
            efficientAvatarPaint.setTypeface(Typeface.SANS_SERIF);
            efficientAvatarPaint.setAntiAlias(true);

            Drawable efficientAvatar = context.getResources().getDrawable(R.drawable.avatar_w_name_default);
            efficientAvatar.setBounds(0, 0, avatarWidth, avatarHeight);
            efficientAvatar.draw(avatarCanvas);
            NameAvatarDrawable text = new NameAvatarDrawable(member.firstName, efficientAvatarPaint);
            // The name is bounded to the lower half, from avatarHeight / 2 down to the bottom. For
            // an 80 px avatar that is y = 40 to 80.
            text.setBounds(0, avatarHeight / 2, avatarWidth, avatarHeight);
            text.draw(avatarCanvas);
        } else {
            RoundedAvatarDrawable d = new RoundedAvatarDrawable(loadedAvatar, 8f);
            d.setBounds(0, 0, avatarWidth, avatarHeight);
            d.draw(avatarCanvas);
        }

        // ... then draw the member badge on top.
        MemberBadgeDrawable d = new MemberBadgeDrawable(context, member);
        d.setBounds(0, 0, avatarWidth, avatarHeight);
        d.draw(avatarCanvas);
        views.setImageViewBitmap(avatarView, avatarBm);
    }

    /**
     * Used by handleIntent when a widget's circle is missing from a new circle list. It hides the
     * rows and actions and shows the problem-loading text in place of the last-sync time.
     */
    public static void showLoading(Context context, int appWidgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.lifewidget);
        views.setInt(R.id.message, "setVisibility", View.VISIBLE);
        views.setInt(R.id.btn_refresh, "setVisibility", View.INVISIBLE);
        views.setInt(R.id.txt_last_update, "setVisibility", View.VISIBLE);
        views.setInt(R.id.row_member1, "setVisibility", View.GONE);
        views.setInt(R.id.row_member2, "setVisibility", View.GONE);
        views.setInt(R.id.btn_prev, "setVisibility", View.GONE);
        views.setInt(R.id.btn_next, "setVisibility", View.GONE);
        views.setInt(R.id.btn_checkin, "setVisibility", View.INVISIBLE);
        views.setInt(R.id.btn_panic, "setVisibility", View.INVISIBLE);
        views.setInt(R.id.btn_quicknote, "setVisibility", View.INVISIBLE);
        views.setCharSequence(R.id.txt_last_update, "setText", context.getString(R.string.problem_loading_circle));
        views.setCharSequence(R.id.circle_name, "setText", "");
        views.setCharSequence(R.id.message, "setText", context.getString(R.string.problem_loading_circle_text));
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Shows a waiting message and the "syncing" label with the rows hidden. Refresh stays visible
     * here, unlike in showLoading.
     */
    public static void showSyncing(Context context, int appWidgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.lifewidget);
        views.setInt(R.id.message, "setVisibility", View.VISIBLE);
        views.setInt(R.id.btn_refresh, "setVisibility", View.VISIBLE);
        views.setInt(R.id.txt_last_update, "setVisibility", View.VISIBLE);
        views.setInt(R.id.row_member1, "setVisibility", View.GONE);
        views.setInt(R.id.row_member2, "setVisibility", View.GONE);
        views.setInt(R.id.btn_prev, "setVisibility", View.GONE);
        views.setInt(R.id.btn_next, "setVisibility", View.GONE);
        views.setInt(R.id.btn_checkin, "setVisibility", View.INVISIBLE);
        views.setInt(R.id.btn_panic, "setVisibility", View.INVISIBLE);
        views.setInt(R.id.btn_quicknote, "setVisibility", View.INVISIBLE);
        views.setCharSequence(R.id.txt_last_update, "setText", context.getString(R.string.syncing));
        views.setCharSequence(R.id.circle_name, "setText", "");
        views.setCharSequence(R.id.message, "setText", context.getString(R.string.wait_txt));
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * A single RemoteViews is reused for every id. Each pass sets the refresh intent again for the
     * current id before pushing, so each widget refreshes only itself.
     */
    private static void showLoggedOut(Context context, int[] appWidgetIds) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.lifewidget);
        for (int appWidgetId : appWidgetIds) {
            views.setInt(R.id.message, "setVisibility", View.VISIBLE);
            views.setInt(R.id.btn_refresh, "setVisibility", View.VISIBLE);
            views.setInt(R.id.txt_last_update, "setVisibility", View.GONE);
            views.setInt(R.id.row_member1, "setVisibility", View.GONE);
            views.setInt(R.id.row_member2, "setVisibility", View.GONE);
            views.setInt(R.id.btn_prev, "setVisibility", View.GONE);
            views.setInt(R.id.btn_next, "setVisibility", View.GONE);
            views.setInt(R.id.btn_checkin, "setVisibility", View.INVISIBLE);
            views.setInt(R.id.btn_panic, "setVisibility", View.INVISIBLE);
            views.setInt(R.id.btn_quicknote, "setVisibility", View.INVISIBLE);

            views.setCharSequence(R.id.message, "setText", context.getString(R.string.widget_logged_out));
            // Tapping the message opens the intro screen, so the user can sign in.
            Intent intent = new Intent(context, FueIntroActivity.class);
            PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            views.setOnClickPendingIntent(R.id.message, pi);
            Intent homeIntent = MainMapActivity.createMainMapIntent(context);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            homeIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // The logo uses request code 1 here, while updateWidget's logo uses 0.
            views.setOnClickPendingIntent(R.id.btn_logo, PendingIntent.getActivity(context, 1, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            Intent refreshIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, Uri.parse("life360://widget/" + appWidgetId));
            refreshIntent.setClass(context, LifeWidget.class);
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
            PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.btn_refresh, refreshPendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Hides the message and stamps the failure time on the last-update line. It is used only for
     * widgets whose circle the failure applies to.
     */
    private static void showSyncFailed(Context context, int appWidgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.lifewidget);
        views.setInt(R.id.message, "setVisibility", View.GONE);
        views.setCharSequence(R.id.txt_last_update, "setText", context.getString(R.string.widget_last_sync_failed, DateFormatUtils
                .formatTime(System.currentTimeMillis())));
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private static void showCircleGone(Context context, int appWidgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.lifewidget);
        views.setInt(R.id.message, "setVisibility", View.VISIBLE);
        views.setInt(R.id.btn_refresh, "setVisibility", View.VISIBLE);
        views.setInt(R.id.txt_last_update, "setVisibility", View.VISIBLE);
        views.setInt(R.id.row_member1, "setVisibility", View.GONE);
        views.setInt(R.id.row_member2, "setVisibility", View.GONE);
        views.setInt(R.id.btn_prev, "setVisibility", View.GONE);
        views.setInt(R.id.btn_next, "setVisibility", View.GONE);
        views.setInt(R.id.btn_checkin, "setVisibility", View.INVISIBLE);
        views.setInt(R.id.btn_panic, "setVisibility", View.INVISIBLE);
        views.setInt(R.id.btn_quicknote, "setVisibility", View.INVISIBLE);
        views.setCharSequence(R.id.message, "setText", context.getString(R.string.widget_circle_gone));
        // Tapping the message opens WidgetCircleActivity with this widget's id, so the user can
        // pick another circle.
        Intent circlePickerIntent = new Intent(context, WidgetCircleActivity.class);
        circlePickerIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        views.setOnClickPendingIntent(R.id.message, PendingIntent.getActivity(context, 0, circlePickerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT));
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Updates or triggers updates of all widgets.
     */
    private static void refreshWidgets(Context context, int[] allWidgetIds) {
        if (allWidgetIds == null) {
            return;
        }
        // show the syncing state
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.lifewidget);
        views.setCharSequence(R.id.txt_last_update, "setText", context.getString(R.string.syncing));
        // Sends only the "syncing" text to all the given widgets in one call.
        appWidgetManager.updateAppWidget(allWidgetIds, views);

        // A set, so each circle is requested once however many widgets show it. For example,
        // widgets bound to A, A and B cause two requests.
        HashSet<String> updateRequired = new HashSet<String>();
        for (int appId : allWidgetIds) {
            SharedPreferences prefs = getWidgetPreferences(context, appId);
            String curCircle = prefs.getString("com.miritec.widget.CIRCLE_ID", null);

            // Circle not set for this id
            if (TextUtils.isEmpty(curCircle)) {

                // fall back to the default circle
                String firstCircle = CircleManager.getInstance(context).getActiveCircleId();

                // An unbound widget is saved with the active circle's id, so later circle intents
                // and refreshes find it. If there is no active circle, the widget shows the
                // "circle gone" state and no request is made for it.
                if (firstCircle != null) {
                    updateRequired.add(firstCircle);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("com.miritec.widget.CIRCLE_ID", firstCircle);
                    edit.commit();
                } else {
                    showCircleGone(context, appId);
                }
            } else {
                updateRequired.add(curCircle);
            }
        }
        for (String circleId : updateRequired) {
            UpdateService.requestCircleUpdate(context, circleId);
        }
    }

    public static SharedPreferences getWidgetPreferences(Context context, int appId) {
        // Each widget id has its own preferences file, which holds CIRCLE_ID and START_INDEX.
        // updateWidget, refreshWidgets and handleIntent all read and write it.
        return context.getSharedPreferences(context.getPackageName() + ".widget.list." + appId, Context.MODE_PRIVATE);
    }

    /**
     * Looks one member ahead: currentMember holds the member the next call will return, and
     * hasNext only checks whether it exists. The constructor loads the first non-self member.
     */
    private static class FamilyMemberIterator implements Iterator {
        private List<FamilyMember> members;
        private String userId;
        private FamilyMember currentMember = null;
        private int index = 0;

        public FamilyMemberIterator(SharedPreferences prefs, List<FamilyMember> members, String userId) {
            // Copies the list, because nextMember removes entries and the circle's own list must
            // not change.
            this.members = new ArrayList<FamilyMember>(members);
            this.userId = userId;
            nextMember();
        }

        @Override
        public boolean hasNext() {
            return currentMember != null;
        }

        /**
         * Returns the member held, then takes members off the front until one is not the signed-in
         * user. For [self, A, B], the constructor drops self and holds A. The calls then return A
         * and B, after which hasNext is false.
         */
        public FamilyMember nextMember() {
            FamilyMember ret = currentMember;
            currentMember = null;
            while (currentMember == null && !members.isEmpty()) {
                currentMember = members.get(0);
                // Skip "self"
                if (TextUtils.equals(currentMember.id, userId)) {
                    members.remove(currentMember);
                    currentMember = null;
                }
            }
            members.remove(currentMember);
            index++;
            return ret;
        }

        @Override
        public void remove() {
        }

        @Override
        public Object next() {
            // The raw Iterator form hands back the same FamilyMember as nextMember.
            return nextMember();
        }
    }

    /**
     * Service to process widget updates in a background thread.
     */
    public static class WidgetService extends Service {

        /**
         * Runs each queued intent on the HandlerThread's looper, one at a time and in arrival
         * order, so widget updates never overlap.
         */
        private final class MessageHandler extends Handler {
            public MessageHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                // Uses the service's context field, which onCreate sets before any message can be
                // sent.
                handleIntent(context, (Intent) msg.obj);
            }
        }

        private Looper looper;
        private MessageHandler handler;
        private Context context;

        @Override
        public void onCreate() {
            // onCreate runs before the first onStartCommand, so the handler thread exists before
            // any intent is queued.
            HandlerThread thread = new HandlerThread("WidgetService", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            context = this;

            looper = thread.getLooper();
            handler = new MessageHandler(looper);
            // Paired with Analytics.stop in onDestroy, for the service's lifetime.
            Analytics.start(context, null);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Create a message for the handle intent method
            Message msg = handler.obtainMessage();
            // Stash the intent so that we can process it later in the handler
            msg.obj = intent;
            handler.sendMessage(msg);

            // Restart the service if it gets killed
            return START_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onDestroy() {
            Analytics.stop(context);
        }

        /**
         * Main code for handling widget intents in a service.
         */
        private void handleIntent(Context context, Intent intent) {
            // After a START_STICKY restart the system may deliver a null intent, which is ignored
            // here.
            if (intent == null) {
                return;
            }

            // If no widget of this provider is placed, nothing needs drawing.
            int[] allWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, LifeWidget.class));
            if (allWidgetIds == null || allWidgetIds.length == 0) {
                return;
            }
            final String action = intent.getAction();

            // Checked before any other action, so a signed-out user always sees the logged-out
            // state, whatever the broadcast was.
            if (!User.isAuthenticated(context)) {
                showLoggedOut(context, allWidgetIds);
                return;
            }

            // The custom actions are matched by suffix, so their prefix does not matter. A failure
            // with no circle id marks every widget. Otherwise, only widgets bound to that circle
            // are marked.
            if (action.endsWith(".CustomIntent.ACTION_CIRCLE_UPDATE_FAILED")) {
                for (int appId : allWidgetIds) {
                    SharedPreferences prefs = getWidgetPreferences(context, appId);
                    String updatedCircle = intent.getStringExtra(".CustomIntent.EXTRA_CIRCLE_ID");
                    if (updatedCircle == null || TextUtils.equals(prefs.getString("com.miritec.widget.CIRCLE_ID", null),
                            updatedCircle)) {
                        showSyncFailed(context, appId);
                    }
                }
            } else if (action.endsWith(".CustomIntent.ACTION_CIRCLE_UPDATED") || action.endsWith(".CustomIntent.ACTION_CIRCLE_NO_CHANGE")) {

                // Updated and unchanged circles are both redrawn, because the drawing also
                // refreshes the last-sync time and the location ages.
                final Circle circle = intent.getParcelableExtra(".CustomIntent.EXTRA_CIRCLE");
                if (circle != null) {
                    for (int appId : allWidgetIds) {
                        String circleId = LifeWidget.getWidgetPreferences(context, appId).getString("com.miritec.widget.CIRCLE_ID",
                                null);
                        if (TextUtils.equals(circleId, circle.getId())) {
                            updateWidget(context, appId, circle);
                        }
                    }
                }

            } else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {

                // Refresh taps and system updates pass only the ids named in the intent, not every
                // placed widget.
                int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                refreshWidgets(context, appWidgetIds);

            } else if (action.endsWith(".CustomIntent.ACTION_CIRCLES_UPDATED")) {
                // A widget whose saved circle is not in the new list gets the problem-loading
                // state. Widgets with no circle yet are skipped.
                final Circles circles = intent.getParcelableExtra(".CustomIntent.EXTRA_CIRCLES");

                if (circles != null) {

                    for (int appId : allWidgetIds) {
                        String circleId = LifeWidget.getWidgetPreferences(context, appId).getString("com.miritec.widget.CIRCLE_ID",
                                null);

                        if (!TextUtils.isEmpty(circleId)) {
                            boolean circleFound = false;
                            for (Circle circle : circles) {
                                // A circle with a null id would throw here. All circle ids in the
                                // list are expected to be present.
                                if (circle.getId().equals(circleId)) {
                                    circleFound = true;
                                    break;
                                }
                            }

                            if (!circleFound) {
                                showLoading(context, appId);
                            }
                        }
                    }
                }
            } else if (action.equals(context.getPackageName() + ".widget.SET_ACTION")) {
                Analytics.logEvent("widget-fv-paginate");
                int appId;
                try {
                    // -1 means the intent carries no widget id, so nothing is done.
                    appId = intent.getIntExtra("com.miritec.widget.APP_ID", -1);
                    if (appId == -1) {
                        return;
                    }
                    Circle circle = intent.getParcelableExtra(".CustomIntent.EXTRA_CIRCLE");
                    SharedPreferences prefs = LifeWidget.getWidgetPreferences(context, appId);

                    if ((prefs != null) && (circle != null)) {
                        SharedPreferences.Editor edit = prefs.edit();
                        // The new start is clamped at 0 and stored before updateWidget, because
                        // updateWidget reads START_INDEX from these preferences rather than from
                        // the intent.
                        edit.putInt("com.miritec.widget.START_INDEX", Math.max(0, intent.getIntExtra(
                                "com.miritec.widget.START_INDEX", 0)));
                        edit.commit();
                        updateWidget(context, appId, circle);
                    }
                } catch (NumberFormatException e) {
                    Logger.error("LifeWidget", "Invalid app ID", e);
                }
            }
        }
    }
}
