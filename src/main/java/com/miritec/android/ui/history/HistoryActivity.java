/*
 * Shows one member's location history for a single day, either as markers on a map or as a list,
 * with a seek bar that steps through that day's records. onStart builds a HistoryRequester and
 * calls changeDay, which moves selectedDate relative to todayDate, starts a HistoryLoadTask and
 * requests that day's history for the user id in the launching intent. setRecords takes a record
 * list, orders it and rebuilds the list adapter; refreshMap draws overlayItems and fits the view
 * to them. Non-premium users get limitReached once they go two or more days back, and an upgrade
 * result marks the user premium. onStop cancels the pending task and request, so each start builds
 * a new requester.
 */
package com.miritec.android.ui.history;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Projection;
import com.miritec.android.api.request.history.HistoryRequester;
import com.miritec.android.res.Drawables;
import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.res.Strings;
import com.miritec.android.history.HistoryRecord;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.ui.BaseMapActivity;
import com.miritec.android.ui.TitleBar;
import com.miritec.android.ui.TopBarMode;
import com.miritec.android.ui.map.EnhancedMapView;
import com.miritec.android.ui.zonealerts.PanZoomListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class HistoryActivity extends BaseMapActivity
{
    /**
     * Seeded from the "premium_subscribed" intent extra, then updated by updatePremiumState and
     * onActivityResult; it also adds the "premium-" part of analytics tags.
     */
    boolean premiumSubscribed = false;

    /**
     * Raw list of HistoryItem markers that refreshMap and zoomToFitPoints read; clearPoints locks
     * on it while emptying it.
     */
    ArrayList overlayItems;
    private ImageView dayBackButton;
    private ImageView dayForwardButton;

    private View upgradeView;
    private RelativeLayout periodContainer;

    /**
     * Boxed flag, auto-unboxed wherever it is tested; true while the list is shown instead of the
     * map.
     */
    Boolean listMode = false;
    private Date selectedDate;
    /**
     * Set once, on the first changeDay call, to the moment history was first opened; every day
     * offset is measured from it.
     */
    private Date todayDate;

    private HistoryRequester historyRequester;
    HistoryLoadTask loadTask;
    EnhancedMapView mapView;
    HistoryAdapter adapter;
    HistoryOverlay historyOverlay;
    SeekBar periodSelector;
    
    private Drawable smallBlueDot;
    private Drawable smallPinkDot;
    private Drawable largeBlueDot;
    private Drawable largePinkDot;

    /**
     * True when a non-premium user has gone two or more days back.
     */
    boolean limitReached;
    private TextView titleText;
    private Button toggleButton;
    private ListView historyList;
    private TitleBar titleBar;

    private TextView messageText;
    private View noRecordsView;
    boolean autoCenter = false;
    private boolean resultReceived = false;

    /**
     * Index of the chosen overlay item, or -1 for none, in which case refreshMap uses
     * defaultPosition; zoomToFitPoints resets it to -1.
     */
    private int selectedPosition = -1;

    int defaultPosition;

    int currentIndex;

    private float density;

    List records = new ArrayList();

    PanZoomListener panZoomListener = new HistoryPanZoomListener(this);

    /**
     * The map never shows a route.
     */
    @Override
    protected boolean isRouteDisplayed()
    {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(Layout.history);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        density = metrics.density;

        // Defaults to false when the caller passed no extra.
        premiumSubscribed = getIntent().getBooleanExtra("premium_subscribed", false);

        initViews();
        bindListeners();
    }

    /**
     * Once an upgrade result has come back, or the intent already said premium, the local flag
     * wins and is pushed onto the active member; otherwise the member's selected flag decides. A
     * RemoteException from the family service is only logged and leaves the flag as it was.
     */
    @Override
    protected void updatePremiumState()
    {
        try
        {
            FamilyMember currentMember = getFamilyService().getActiveMember();

            if (currentMember != null)
            {
                if (!resultReceived && !premiumSubscribed)
                {
                    premiumSubscribed = currentMember.isSelected();
                }
                else
                {
                    currentMember.setSelected(true);
                }
            }
        }
        catch (RemoteException re)
        {
            Logger.logError("HistoryActivity", "Unable to determine premium subscription state");
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        Analytics.logEvent("history");

        // A new requester on every start, because onStop cancels the previous one.
        historyRequester = new HistoryRequester(this, new HistoryRequestCallback(this));
        // On the first start this sets today's date; on later starts it adds zero days and reloads
        // the day already shown.
        changeDay(0);
        // Must follow changeDay, because updateArrows reads todayDate and selectedDate, which are
        // null before the first changeDay call.
        updateArrows();
    }

    @Override
    protected void onStop()
    {
        if (this.loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (historyRequester != null)
        {
            historyRequester.cancel();
        }

        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean eventHandled = true;

        switch (keyCode)
        {

            case KeyEvent.KEYCODE_BACK:
                // In list mode, Back returns to the map instead of leaving the activity.
                if (this.listMode)
                {
                    showMapMode();
                }
                else
                {
                    eventHandled = super.onKeyDown(keyCode, event);
                }

                break;
            default:
                eventHandled = super.onKeyDown(keyCode, event);
        }

        return eventHandled;
    }

    private void bindListeners()
    {
        toggleButton.setOnClickListener(new BackButtonListener(this));
        periodSelector.setOnSeekBarChangeListener(new PeriodSeekListener(this));
        historyList.setOnItemClickListener(new RecordClickListener(this));

        dayBackButton.setOnClickListener(new ForwardButtonListener(this));
        dayForwardButton.setOnClickListener(new BackDayListener(this));

        findViewById(Ids.btn_upgrade).setOnClickListener(new UpgradeClickListener(this));

        noRecordsView = findViewById(Ids.no_records_txt);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful upgrade flow marks the user premium; resultReceived keeps
        // updatePremiumState from overwriting that with the member's stored flag, and RESULT_OK is
        // passed on to this activity's caller.
        if (resultCode == RESULT_OK)
        {
            setResult(RESULT_OK);
            this.premiumSubscribed = true;
            this.resultReceived = true;

            hideUpgradePrompt();
            updateArrows();
        }
    }

    /**
     * Builds tags such as "history-premium-list-2" for a premium user in list mode two days back,
     * or "history-map-0" for today.
     */
    final void logHistoryEvent()
    {
        StringBuffer buffer = new StringBuffer("history");
        buffer.append('-').append(getPremiumTag()).append(getViewModeTag()).append(getDayOffsetTag());

        Analytics.logEvent(buffer.toString());
    }

    private String getPremiumTag()
    {
        return premiumSubscribed ? "premium-" : "";
    }

    private String getViewModeTag()
    {
        return listMode ? "list" : "map";
    }

    private String getDayOffsetTag()
    {
        // Whole days between selectedDate and todayDate, truncated toward zero; negative for past
        // days.
        int offset = (int) ((selectedDate.getTime() - todayDate.getTime()) / 86400000);
        // A negative offset already carries its minus sign, so only zero or positive offsets get a
        // "-" prefixed.
        return offset < 0 ? String.valueOf(offset) : "-" + String.valueOf(offset);
    }

    final void showUpgradePrompt()
    {
        upgradeView.setVisibility(View.VISIBLE);
        // The back-day arrow stays disabled while the upgrade prompt covers the screen.
        setBackArrowEnabled(false);
    }

    final void clearPoints()
    {
        if (overlayItems != null)
        {
            overlayItems.size();
            // Items are removed through the iterator while holding the list's lock, so the list
            // object itself is kept and only emptied.
            synchronized (overlayItems)
            {
                Iterator iterator = overlayItems.iterator();
                while (iterator.hasNext())
                {
                    iterator.next();
                    iterator.remove();
                }
            }
        }
    }

    protected void refreshMap()
    {
        // With no explicit selection, the default item is used.
        int pos = this.selectedPosition == -1 ? this.defaultPosition : this.selectedPosition;

        this.historyOverlay.setItems(this.overlayItems);

        // The item at pos is fetched only when the list is non-empty, so pos must be a valid index
        // whenever items exist.
        if (this.overlayItems.size() > 0)
        {
            HistoryItem historyItem = (HistoryItem) this.overlayItems.get(pos);
            GeoPoint point = historyItem.getPoint();

            // Without auto-centering the view is always refitted; with it, only when the chosen
            // point has left the visible area.
            if (!this.autoCenter || !isPointVisible(point))
            {
                zoomToFitPoints();
            }

            if (!autoCenter)
            {
                updateOverlay();
            }
        }

        // Runs even with no items so the emptied overlay is redrawn.
        this.mapView.invalidate();
    }

    private void updateOverlay()
    {
        this.historyOverlay.refresh();
    }

    final void hideUpgradePrompt()
    {
        upgradeView.setVisibility(View.GONE);
        setBackArrowEnabled(true);
    }

    /**
     * Swaps the arrow image as well as the enabled state so a disabled arrow looks disabled.
     */
    private void setForwardArrowEnabled(boolean enabled)
    {
        if (enabled)
        {
            dayForwardButton.setImageResource(Drawables.history_arrow_right);
        }
        else
        {
            dayForwardButton.setImageResource(Drawables.history_arrow_right_disabled);
        }

        dayForwardButton.setEnabled(enabled);
    }

    private void setBackArrowEnabled(boolean enabled)
    {
        if (enabled)
        {
            dayBackButton.setImageResource(Drawables.history_arrow_left);
        }
        else
        {
            dayBackButton.setImageResource(Drawables.history_arrow_left_disabled);
        }

        dayBackButton.setEnabled(enabled);
    }

    /**
     * Forward is allowed only while the selected day is before today; back is allowed unless the
     * upgrade prompt is showing.
     */
    final void updateArrows()
    {
        setForwardArrowEnabled(todayDate.getTime() > selectedDate.getTime());

        if (upgradeView.getVisibility() == View.VISIBLE)
        {
            setBackArrowEnabled(false);
        }
        else
        {
            setBackArrowEnabled(true);
        }
    }

    private void initViews()
    {
        this.historyList = (ListView) findViewById(Ids.history_list);
        this.mapView = (EnhancedMapView) this.findViewById(Ids.mapview);
        this.periodSelector = (SeekBar) findViewById(Ids.period_selector);
        this.messageText = (TextView) findViewById(Ids.message);
        periodContainer = (RelativeLayout) findViewById(Ids.period_container);

        this.mapView.setBuiltInZoomControls(true);

        this.smallBlueDot = getResources().getDrawable(Drawables.history_dot_small_blue);
        this.smallPinkDot = getResources().getDrawable(Drawables.history_dot_small_pink);
        this.largeBlueDot = getResources().getDrawable(Drawables.history_large_dot_blue);
        this.largePinkDot = getResources().getDrawable(Drawables.history_large_dot_pink);

        this.historyOverlay = new HistoryOverlay(largePinkDot, this, mapView);
        // Marker offset is 10 dp rounded up to whole pixels, for example 15 at density 1.5.
        int dotOffset = (int) Math.ceil(10.0F * this.density);
        this.historyOverlay.setMarkerOffset(Math.abs(dotOffset));
        
        this.mapView.getOverlays().add(this.historyOverlay);
        this.historyList.setVerticalFadingEdgeEnabled(false);

        this.dayBackButton = (ImageView) findViewById(Ids.day_back_button);
        this.dayForwardButton = (ImageView) findViewById(Ids.day_forward_button);

        View content = getWindow().getDecorView().findViewById(android.R.id.content);
        this.titleBar = new TitleBar(content);
        // The title bar is hidden; it is kept as the holder of the list/map toggle button.
        this.titleBar.setVisibility(View.GONE);
        this.titleBar.setMode(TopBarMode.NONE);
        this.titleBar.setTitle(getResources().getString(Strings.history_title));
        this.titleBar.build();

        this.toggleButton = this.titleBar.addButton(getString(Strings.list_caps));

        this.upgradeView = findViewById(Ids.upgrade_history);
        this.titleText = (TextView) findViewById(Ids.txt_top_bar);

        this.mapView.setOnPanAndZoomListener(panZoomListener);
        // The seek bar works on a 0 to 100 scale; index conversion maps record positions onto it.
        this.periodSelector.setMax(100);
    }

    void changeDay(int change)
    {
        Calendar calendar = Calendar.getInstance();

        int daysBack = 0;

        // The first call ignores change and starts at the current moment; todayDate shares that
        // Date until selectedDate is replaced by a new one from the calendar.
        if (this.selectedDate == null)
        {
            this.selectedDate = new Date();
            this.todayDate = selectedDate;
            daysBack = 0;
        }
        else
        {
            calendar.setTime(selectedDate);
            calendar.add(Calendar.DAY_OF_MONTH, change);
            selectedDate = calendar.getTime();
            // whole days from today, rounded so daylight saving shifts don't matter
            daysBack = (int) Math.round((selectedDate.getTime() - todayDate.getTime()) / 86400000.0);
        }

        if (this.selectedDate.getTime() != this.todayDate.getTime())
        {
            // Past days are titled with the weekday, month and day of month; today uses the
            // "today" string.
            String title = new SimpleDateFormat("EEEE, MMM dd").format(selectedDate);
            this.titleText.setText(title);
        }
        else
        {
            this.titleText.setText(Strings.today);
        }

        // The request goes out before limitReached is recomputed for the new day.
        requestHistoryForDay(daysBack);

        // Only non-premium users are limited: daysBack -1 is still allowed, while -2 and earlier
        // set the limit.
        if (!premiumSubscribed && daysBack < -1)
        {
            this.limitReached = true;
        }
        else
        {
            this.limitReached = false;
        }
    }

    private void requestHistoryForDay(int daysBack)
    {
        Analytics.logEvent("history-loading");

        // The load task starts alongside the network request.
        loadTask = new HistoryLoadTask(this);
        loadTask.execute();

        Logger.debug("HistoryActivity", "requestHistoryForDay: " + daysBack);
        historyRequester.requestHistory(getIntent().getStringExtra("com.miritec.ui.USER_ID"), daysBack);
    }

    final void showMapMode()
    {
        setPeriodVisibility(View.VISIBLE);
        mapView.setVisibility(View.VISIBLE);
        historyList.setVisibility(View.GONE);
        // The title bar button is replaced with one labelled for the other mode.
        toggleButton = titleBar.addButton(getString(Strings.list_caps));
        listMode = false;
        // Logged after listMode changes so the tag names the mode now shown.
        logHistoryEvent();
    }

    final void showListMode()
    {
        setPeriodVisibility(View.GONE);
        mapView.setVisibility(View.GONE);
        historyList.setVisibility(View.VISIBLE);
        toggleButton = titleBar.addButton(getString(Strings.map_caps));
        listMode = true;
        logHistoryEvent();
    }

    private void setPeriodVisibility(int visibility)
    {
        periodContainer.setVisibility(visibility);
    }

    void setRecords(List recordsList)
    {
        // Re-applies the current mode, which also shows the right views and logs an analytics
        // event.
        if (listMode)
        {
            showListMode();
        }
        else
        {
            showMapMode();
        }

        records = recordsList;

        periodSelector.setMax(100);

        // With several records the slider starts at its maximum end; with one or none it sits at
        // 0.
        if (records.size() > 1)
        {
            periodSelector.setProgress(periodSelector.getMax());
        }
        else
        {
            periodSelector.setProgress(0);
        }

        // Sorting then reversing leaves records in the reverse of HistoryRecord's natural
        // ordering.
        Collections.sort(records);
        Collections.reverse(records);

        // The adapter is built after sorting so it sees the final order.
        adapter = new HistoryAdapter(this);
        historyList.setAdapter(adapter);
        refreshList();

        // No records still calls zoomToFitPoints, which falls back to the wide default view and
        // the no-records message when overlayItems is also empty.
        if (records.size() == 0)
        {
            zoomToFitPoints();
        }
    }

    final void refreshList()
    {
        // Posted to the UI thread so callers on background threads can use it; on the UI thread it
        // runs at once.
        this.runOnUiThread(new ListRefreshRunnable(this));
    }

    /**
     * Converts the point to screen pixels and checks it against the map's drawing rectangle; a
     * null point counts as not visible.
     */
    private boolean isPointVisible(GeoPoint point)
    {
        boolean visible = false;
        if (point != null)
        {
            Rect rect = new Rect();
            Point mapPoint = new Point();

            Projection projection = mapView.getProjection();
            projection.toPixels(point, mapPoint);

            mapView.getDrawingRect(rect);

            visible = rect.contains(mapPoint.x, mapPoint.y);
        }

        return visible;
    }

    /**
     * Fits the map to the bounding box of all overlay points in microdegrees; overlayItems must be
     * non-null.
     */
    private void zoomToFitPoints()
    {
        int minLat = Integer.MAX_VALUE;
        int maxLat = Integer.MIN_VALUE;
        int minLng = Integer.MAX_VALUE;
        int maxLng = Integer.MIN_VALUE;
        
        for (Iterator iterator = this.overlayItems.iterator(); iterator.hasNext();)
        {
            HistoryItem item = (HistoryItem) iterator.next();
            GeoPoint geopoint = item.getPoint();

            minLat = Math.min(minLat, geopoint.getLatitudeE6());
            maxLat = Math.max(maxLat, geopoint.getLatitudeE6());
            minLng = Math.min(minLng, geopoint.getLongitudeE6());
            maxLng = Math.max(maxLng, geopoint.getLongitudeE6());
        }

        selectedPosition = -1;
        GeoPoint point;

        if (this.overlayItems.size() < 1)
        {
            // no points: show a wide default view
            mapView.getController().setZoom(4);
            point = new GeoPoint(37500000, -95000000);
            noRecordsView.setVisibility(View.VISIBLE);
        }
        else
        {
            noRecordsView.setVisibility(View.GONE);

            // widen the span so the outermost points aren't on the edge
            int latSpan = (int) (Math.abs(maxLat - minLat) * 1.8);
            int lngSpan = (int) (Math.abs(maxLng - minLng) * 1.8);
            mapView.getController().zoomToSpan(latSpan, lngSpan);

            int latCenter = (maxLat + minLat) / 2;
            int lngCenter = (maxLng + minLng) / 2;

            point = new GeoPoint(latCenter, lngCenter);
        }

        // The returned zoom level is not used.
        this.mapView.getZoomLevel();

        mapView.getController().animateTo(point);
    }

    /**
     * Pink marks past points, blue the rest; the shared drawable instance is returned, so its
     * bounds change for every use of it.
     */
    private Drawable getSmallDot(boolean isPast)
    {
        Drawable dotDrawable = this.smallBlueDot;

        if (isPast)
        {
            dotDrawable = this.smallPinkDot;
        }

        // Centres the drawable on the origin: width 20 gives -20/2 + 0.5 = -9.5, truncated to -9,
        // so bounds run from -9 to 9.
        int centerX = (int) (-1 * dotDrawable.getIntrinsicWidth() / 2 + 0.5f);
        int centerY = (int) (-1 * dotDrawable.getIntrinsicHeight() / 2 + 0.5f);
        dotDrawable.setBounds(centerX, centerY, centerX * -1, centerY * -1);
        return dotDrawable;
    }

    /**
     * Stacks the number, drawn white and bold into a bitmap, over a large dot: pink when selected,
     * blue otherwise.
     */
    private Drawable createNumberedMarker(int number, boolean historyPointSelected)
    {
        Drawable dotDrawable = this.largeBlueDot;

        if (historyPointSelected)
        {
            dotDrawable = this.largePinkDot;
        }

        // The bitmap is sized from the dot's intrinsic size through DensityUtils.dpToPx, not this
        // class's dpToPx.
        int measureWidth = DensityUtils.dpToPx(this, dotDrawable.getIntrinsicWidth());
        int measureHeight = DensityUtils.dpToPx(this, dotDrawable.getIntrinsicHeight());

        Bitmap textBitmap = Bitmap.createBitmap(measureWidth, measureHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(textBitmap);
        // Text is half the bitmap height, then passed through this class's dpToPx, which divides
        // by density: height 60 at density 2 gives 30, then 15.
        int textSize = (int) (measureHeight * 0.5D);
        Paint textPaint = new Paint();
        String numberStr = Integer.toString(number);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(dpToPx(textSize));
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        float fontWidth = textPaint.measureText(numberStr);
        // Centres the text horizontally using its measured width.
        int leftOffset = (int) ((measureWidth - fontWidth) / 2.0F);
        // ascent is negative, so subtracting ascent plus descent grows the offset; the baseline is
        // then placed at 1.75 times that offset.
        int topOffset = (int) ((textSize - (textPaint.ascent() + textPaint.descent())) / 2.0F);
        int topPadding = (int) (1.75 * topOffset);

        canvas.drawText(numberStr, leftOffset, topPadding, textPaint);
        BitmapDrawable textDrawable = new BitmapDrawable(textBitmap);

        Drawable[] layers = new Drawable[2];
        layers[0] = dotDrawable;
        layers[1] = textDrawable;

        LayerDrawable layerDrawable = new LayerDrawable(layers);

        // Uses the same origin-centred bounds as getSmallDot, so both marker kinds are anchored
        // the same way.
        int centerX = (int) (-1 * dotDrawable.getIntrinsicWidth() / 2 + 0.5f);
        int centerY = (int) (-1 * dotDrawable.getIntrinsicHeight() / 2 + 0.5f);
        layerDrawable.setBounds(centerX, centerY, centerX * -1, centerY * -1);

        return layerDrawable;
    }

    /**
     * Divides by screen density and rounds half up: 30 at density 2 gives (int) 15.5, which is 15.
     */
    public int dpToPx(int dp)
    {
        return (int) (dp / density + 0.5f);
    }

    /**
     * Always zero, so getRecordAt uses positions as they are.
     */
    private int getBaseIndex()
    {
        return 0;
    }

    public void setProgressForIndex(int index)
    {
        // Maps an index onto the slider: with 5 records, index 2 gives 2 / 4 * 100 = 50. With one
        // record 0 / 0.0 is NaN, which Java casts to 0.
        double total = records.size() - 1;
        int progress = (int) (index / total * periodSelector.getMax());
        periodSelector.setProgress(progress);
        refreshList();
    }

    /**
     * Inverse of setProgressForIndex with rounding to the nearest index: progress 60 of 100 over 5
     * records gives 2.4 + 0.5, which is 2, while 63 gives 3.
     */
    final int getIndexFromProgress()
    {
        double total = periodSelector.getProgress();
        double max = periodSelector.getMax();
        // This local shadows the records field and holds the highest index as a double.
        double records = this.records.size() - 1;
        double calc = (int) (total / max * records + 0.5d);
        return (int) calc;
    }

    final HistoryRecord getRecordAt(int position)
    {
        int pos = position + getBaseIndex();
        // Returns null when there are no records; an index outside the list throws from List.get.
        return this.records != null && this.records.size() > 0 ? (HistoryRecord) this.records.get(pos) : null;
    }

    /**
     * Counts records whose isInactive() is false; records must not be null.
     */
    final int countActiveRecords()
    {
        int count = 0;
        for (Iterator i = records.iterator(); i.hasNext();)
        {
            HistoryRecord record = (HistoryRecord) i.next();
            if (!record.isInactive())
            {
                count++;
            }
        }
        return count;
    }
}
