/*
 * Drives a fixed six-row list: a weekly stats card, a weekly event-count card, and four bar-chart
 * cards for phone use, speeding, hard braking and rapid acceleration. bindStreams subscribes to
 * the view model's streams. It stores the latest value of each in a field and asks for that row to
 * be rebound. onBindViewHolder then reads those fields. The last stats and counts bound are kept,
 * so the next bind animates each count from the old number to the new one. Until bindStreams has
 * delivered data, rows are inflated but left unfilled.
 */
package com.miritec.android.map.profile_v2.drive_report;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belroria.android.c.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.miritec.android.map.profile_v2.DriveEventType;
import com.miritec.android.shared.utils.ColorResolver;
import com.miritec.utils360.checks.Preconditions;
import com.miritec.utils360.units.SpeedFormatter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class DriveReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used to inflate rows, load strings and animations, and open the week detail from a graph
     * card.
     */
    private Activity activity;
    /**
     * Latest header from the view model; null until the first emission, and while null the stats
     * row binds nothing.
     */
    private DriveReportHeader weeklyStats;
    /**
     * Latest event counts; null until the first emission, and while null the events row binds
     * nothing.
     */
    private DriveReportEventInfo weeklyEvents;
    /**
     * Latest alert for each graph row, keyed by the row's CellType; only the four graph types are
     * ever put.
     */
    private HashMap<CellType, DriveReportAlert> graphs;
    /**
     * Set in bindStreams and passed to each graph holder so a click can open the week detail.
     */
    private DriveReportViewModel viewModel;
    /**
     * Start values for the next count animations; null makes them start from zero.
     */
    private DriveReportEventInfo previousEvents;
    private DriveReportHeader previousStats;

    /**
     * A cell's code is both its adapter position and its view type: 0 stats, 1 events, 2 phone, 3
     * speed, 4 brake, 5 accel.
     */
    private enum CellType {
        TYPE_WEEKLY_DRIVE_STATS_CELL(0),
        TYPE_WEEKLY_EVENTS_CELL(1),
        TYPE_GRAPH_CELL(2),

        TYPE_PHONE_GRAPH_CELL(TYPE_GRAPH_CELL.code),
        TYPE_SPEED_GRAPH_CELL(3),
        TYPE_BRAKE_GRAPH_CELL(4),
        TYPE_ACCEL_GRAPH_CELL(5),

        /**
         * Not a row; its code is the number of rows.
         */
        NUM_CELL_TYPES(6);

        private final int code;

        private CellType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        // TYPE_GRAPH_CELL shares its code with TYPE_PHONE_GRAPH_CELL and only serves as the fallback.
        static CellType fromCode(int code) {
            // For example, code 2 skips TYPE_GRAPH_CELL and matches TYPE_PHONE_GRAPH_CELL, code 6
            // returns NUM_CELL_TYPES, and code 9 matches nothing and falls back.
            for (CellType type : CellType.values()) {
                if (type != TYPE_GRAPH_CELL && type.getCode() == code) {
                    return type;
                }
            }
            return TYPE_GRAPH_CELL;
        }
    }

    DriveReportAdapter(Activity activity) {
        this.activity = activity;
        // Sized to the number of event types, which is enough for the four graph rows.
        graphs = new HashMap<>(DriveEventType.values().length);
        // Starting with no previous values makes the first animations count up from zero.
        this.previousEvents = null;
        this.previousStats = null;
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        RecyclerView.ViewHolder holder;
        switch (CellType.fromCode(viewType)) {
            case TYPE_WEEKLY_DRIVE_STATS_CELL:
                // attachToRoot is false because RecyclerView adds the item view to the parent
                // itself.
                holder = new WeeklyStatsViewHolder(inflater.inflate(R.layout.weekly_stats_card, parent, false));
                break;
            case TYPE_WEEKLY_EVENTS_CELL:
                holder = new WeeklyEventsViewHolder(inflater.inflate(R.layout.weekly_events_card, parent, false));
                break;
            // Every graph type, and any unknown code, shares one card layout; bind fills in the
            // event type later.
            case TYPE_GRAPH_CELL:
            case TYPE_PHONE_GRAPH_CELL:
            case TYPE_SPEED_GRAPH_CELL:
            case TYPE_BRAKE_GRAPH_CELL:
            case TYPE_ACCEL_GRAPH_CELL:
            default:
                holder = new EventGraphViewHolder(inflater.inflate(R.layout.drive_event_graph_card, parent, false));
                break;
        }

        return holder;

    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The position is used as the code directly. For positions 0 to 5 this gives the same
        // CellType as getItemViewType, so each cast below matches the holder created for that
        // type.
        switch (CellType.fromCode(position)) {
            case TYPE_WEEKLY_DRIVE_STATS_CELL:
                if (weeklyStats != null) {
                    ((WeeklyStatsViewHolder)holder).bind(weeklyStats, previousStats);
                    // Saving the stats after binding makes the next rebind animate from them; a
                    // rebind with unchanged data animates from a value to itself.
                    previousStats = weeklyStats;
                }
                break;
            case TYPE_WEEKLY_EVENTS_CELL:
                if (weeklyEvents != null) {
                    ((WeeklyEventsViewHolder)holder).bind(weeklyEvents, previousEvents);
                    previousEvents = weeklyEvents;
                }
                break;
            case TYPE_GRAPH_CELL:
            case TYPE_PHONE_GRAPH_CELL:
            case TYPE_SPEED_GRAPH_CELL:
            case TYPE_BRAKE_GRAPH_CELL:
            case TYPE_ACCEL_GRAPH_CELL:
            default:
                // The lookup goes through the resolved type; position 3, for example, gives
                // TYPE_SPEED_GRAPH_CELL and the latest speeding alert.
                DriveReportAlert graphData = graphs.get(CellType.fromCode(position));
                // A missing alert leaves the card as inflated. A present one implies viewModel is
                // set, because only bindStreams subscriptions fill graphs, and bindStreams assigns
                // viewModel first.
                if (graphData != null) {
                    ((EventGraphViewHolder) holder).bind(activity, viewModel, graphData);
                }
                break;
        }
    }

    @Override public int getItemCount() {
        // Six rows, covering positions 0 to 5.
        return CellType.NUM_CELL_TYPES.getCode();
    }

    @Override public int getItemViewType(int position) {
        // Each graph row gets its own view type even though they all use the same layout.
        return CellType.fromCode(position).getCode();
    }

    /**
     * Call once with a live view model. Every subscription goes into the caller's
     * CompositeDisposable, so disposing it stops all updates. Results are delivered on the main
     * thread, where adapter fields and notify calls are touched.
     */
    void bindStreams(DriveReportViewModel viewModel, CompositeDisposable compositeDisposable) {
        this.viewModel = viewModel;
        compositeDisposable.add(
                viewModel.getHeaderStream().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<DriveReportHeader>() {
                    @Override public void accept(DriveReportHeader weeklyStats) throws Exception {
                        DriveReportAdapter.this.weeklyStats = weeklyStats;
                        // The notify only schedules a rebind on a later layout pass, so the reset
                        // below still applies to that rebind.
                        DriveReportAdapter.this.notifyItemChanged(CellType.TYPE_WEEKLY_DRIVE_STATS_CELL.getCode());
                        // Without drives the next count animations start from zero again.
                        if (DriveReportAdapter.this.weeklyStats.getTotalDrives() <= 0) {
                            previousEvents = null;
                            previousStats = null;
                        }
                    }

                }, new Consumer<Throwable>() {
                    // An error ends this subscription only; the row keeps the data last shown, and
                    // the other subscriptions go on.
                    @Override public void accept(Throwable throwable) throws Exception {
                    }
                })
        );
        compositeDisposable.add(
                viewModel.getEventStream().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<DriveReportEventInfo>() {
                    @Override public void accept(DriveReportEventInfo weeklyEvents) throws Exception {
                        DriveReportAdapter.this.weeklyEvents = weeklyEvents;
                        DriveReportAdapter.this.notifyItemChanged(CellType.TYPE_WEEKLY_EVENTS_CELL.getCode());
                    }
                }, new Consumer<Throwable>() {
                    @Override public void accept(Throwable throwable) throws Exception {
                    }
                })
        );
        compositeDisposable.add(
                viewModel.getAlertStream().filter(new Predicate<DriveReportAlert>() {
                    @Override public boolean test(DriveReportAlert alert) throws Exception {
                        return alert.getType() == DriveEventType.DISTRACTED;
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<DriveReportAlert>() {
                    @Override public void accept(DriveReportAlert alert) throws Exception {
                        // A newer DISTRACTED alert replaces the older one before position 2 is
                        // rebound.
                        DriveReportAdapter.this.graphs.put(CellType.TYPE_PHONE_GRAPH_CELL, alert);
                        DriveReportAdapter.this.notifyItemChanged(CellType.TYPE_PHONE_GRAPH_CELL.getCode());
                    }
                }, new Consumer<Throwable>() {
                    @Override public void accept(Throwable throwable) throws Exception {

                    }
                })
        );
        compositeDisposable.add(
                viewModel.getAlertStream().filter(new Predicate<DriveReportAlert>() {
                    @Override public boolean test(DriveReportAlert alert) throws Exception {
                        // SPEEDING alerts feed the row at position 3.
                        return alert.getType() == DriveEventType.SPEEDING;
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<DriveReportAlert>() {
                    @Override public void accept(DriveReportAlert alert) throws Exception {
                        DriveReportAdapter.this.graphs.put(CellType.TYPE_SPEED_GRAPH_CELL, alert);
                        DriveReportAdapter.this.notifyItemChanged(CellType.TYPE_SPEED_GRAPH_CELL.getCode());
                    }
                }, new Consumer<Throwable>() {
                    @Override public void accept(Throwable throwable) throws Exception {

                    }
                })
        );
        compositeDisposable.add(
                viewModel.getAlertStream().filter(new Predicate<DriveReportAlert>() {
                    @Override public boolean test(DriveReportAlert alert) throws Exception {
                        // HARD_BRAKING alerts feed the row at position 4.
                        return alert.getType() == DriveEventType.HARD_BRAKING;
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<DriveReportAlert>() {
                    @Override public void accept(DriveReportAlert alert) throws Exception {
                        DriveReportAdapter.this.graphs.put(CellType.TYPE_BRAKE_GRAPH_CELL, alert);
                        DriveReportAdapter.this.notifyItemChanged(CellType.TYPE_BRAKE_GRAPH_CELL.getCode());
                    }
                }, new Consumer<Throwable>() {
                    @Override public void accept(Throwable throwable) throws Exception {

                    }
                })
        );
        compositeDisposable.add(
                viewModel.getAlertStream().filter(new Predicate<DriveReportAlert>() {
                    @Override public boolean test(DriveReportAlert alert) throws Exception {
                        // RAPID_ACCELERATION alerts feed the row at position 5.
                        return alert.getType() == DriveEventType.RAPID_ACCELERATION;
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<DriveReportAlert>() {
                    @Override public void accept(DriveReportAlert alert) throws Exception {
                        DriveReportAdapter.this.graphs.put(CellType.TYPE_ACCEL_GRAPH_CELL, alert);
                        DriveReportAdapter.this.notifyItemChanged(CellType.TYPE_ACCEL_GRAPH_CELL.getCode());
                    }
                }, new Consumer<Throwable>() {
                    @Override public void accept(Throwable throwable) throws Exception {

                    }
                })
        );
    }

    /**
     * Shows total drives, total distance and top speed as animated counts, plus the speed metric
     * text.
     */
    static class WeeklyStatsViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.total_drives_tv) TextView totalDrivesText;
        @BindView(R.id.total_distance_tv) TextView totalDistanceText;
        @BindView(R.id.total_distance_label_tv) TextView totalDistanceLabelText;
        @BindView(R.id.top_speed_tv) TextView topSpeedText;
        @BindView(R.id.speed_metric_tv) TextView speedMetricText;

        WeeklyStatsViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            // Set once when the holder is created, not on each bind, from the unit SpeedFormatter
            // returns for this context.
            totalDistanceLabelText.setText(SpeedFormatter.getSpeedUnit(totalDistanceLabelText.getContext()));
        }

        public void bind(DriveReportHeader weeklyStats, DriveReportHeader previousStats) {
            // The animation length plus its delay; resources of 500 and 300 would give 800.
            int duration = topSpeedText.getContext().getResources().getInteger(R.integer.drive_report_anim_length)
                    + topSpeedText.getContext().getResources().getInteger(R.integer.drive_report_anim_delay);

            int previousDrives = 0;
            int previousSpeed = 0;
            int previousDistance = 0;
            // Without previous stats every count starts at 0, so a first bind with 12 drives
            // counts from 0 to 12.
            if (previousStats != null) {
                previousDrives = previousStats.getTotalDrives();
                previousSpeed = previousStats.getTopSpeed();
                previousDistance = previousStats.getTotalDistance();
            }

            ColorResolver.animateCount(totalDrivesText, previousDrives, weeklyStats.getTotalDrives(), duration, 0L);
            ColorResolver.animateCount(topSpeedText, previousSpeed, weeklyStats.getTopSpeed(), duration, 0L);
            ColorResolver.animateCount(totalDistanceText, previousDistance, weeklyStats.getTotalDistance(), duration, 0L);
            // The metric label is set directly, without animation.
            speedMetricText.setText(weeklyStats.getSpeedMetric());
        }
    }

    /**
     * Shows this week's phone, speeding, braking and acceleration counts, each animated from its
     * previous value.
     */
    static class WeeklyEventsViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.phone_events_tv) TextView phoneEventCountText;
        @BindView(R.id.speed_events_tv) TextView speedEventCountText;
        @BindView(R.id.brake_events_tv) TextView brakeEventCountText;
        @BindView(R.id.accel_events_tv) TextView accelEventCountText;

        WeeklyEventsViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        public void bind(DriveReportEventInfo weeklyEvents, DriveReportEventInfo previousEvents) {
            // Uses the same resources as the stats card, so both cards animate over the same
            // duration.
            int duration = phoneEventCountText.getContext().getResources().getInteger(R.integer.drive_report_anim_length)
                        + phoneEventCountText.getContext().getResources().getInteger(R.integer.drive_report_anim_delay);
            int previousPhone = 0;
            int previousSpeed = 0;
            int previousBrake = 0;
            int previousAccel = 0;
            // Null previous counts mean all four animations start from zero.
            if (previousEvents != null) {
                previousPhone = previousEvents.getPhoneCount();
                previousSpeed = previousEvents.getSpeedCount();
                previousBrake = previousEvents.getBrakeCount();
                previousAccel = previousEvents.getAccelCount();
            }

            ColorResolver.animateCount(phoneEventCountText, previousPhone, weeklyEvents.getPhoneCount(), duration, 0L);
            ColorResolver.animateCount(speedEventCountText, previousSpeed, weeklyEvents.getSpeedCount(), duration, 0L);
            ColorResolver.animateCount(brakeEventCountText, previousBrake, weeklyEvents.getBrakeCount(), duration, 0L);
            ColorResolver.animateCount(accelEventCountText, previousAccel, weeklyEvents.getAccelCount(), duration, 0L);
        }
    }

    /**
     * Shows one event type as a bar chart with one bar per entry, a colour per type, and an
     * empty-state picture and message when the alert has no events.
     */
    static class EventGraphViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.chevron_iv) ImageView chevronView;
        @BindView(R.id.event_type_tv) TextView eventTypeText;
        @BindView(R.id.event_chart) BarChart eventChart;
        @BindView(R.id.empty_event_circle_iv) ImageView emptyImage;
        @BindView(R.id.empty_event_tv) TextView emptyText;

        @BindView(R.id.root_layout) View rootLayout;

        EventGraphViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            // Styling does not depend on the data, so it is applied once per holder; bind only
            // replaces the data.
            configureChart();
        }

        private void configureChart() {
            XAxis xAxis = eventChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(false);
            xAxis.setDrawAxisLine(false);
            xAxis.setTextSize(14f);
            xAxis.setYOffset(10f);
            xAxis.setValueFormatter(new IAxisValueFormatter() {
                // Bar 0 is Monday; anything past Saturday wraps to Sunday.
                @Override public String getFormattedValue(float value, AxisBase axis) {
                    // The short weekday array has eight entries: index 0 is empty, then 1 is
                    // Sunday through 7 is Saturday. Value 0 gives index 2, Monday, while value 6
                    // gives 8, which is not below 8, so index 1, Sunday.
                    String[] daysOfWeek = (new DateFormatSymbols(Locale.getDefault())).getShortWeekdays();
                    return ((value + 2) < daysOfWeek.length) ? daysOfWeek[(int)value + 2] : daysOfWeek[1];
                }
            });

            YAxis yAxis= eventChart.getAxisLeft();
            yAxis.setLabelCount(0, false);
            yAxis.setSpaceTop(15f);
            yAxis.setDrawGridLines(false);
            yAxis.setDrawAxisLine(false);
            yAxis.setDrawLabels(false);
            // A fixed maximum of 11 keeps bar heights comparable between weeks and event types
            // instead of scaling to each week's highest value.
            yAxis.setAxisMaximum(11f);

            // The right axis gets the same hidden setup, so no axis line or labels show on either
            // side.
            yAxis= eventChart.getAxisRight();
            yAxis.setLabelCount(0, false);
            yAxis.setSpaceTop(15f);
            yAxis.setDrawGridLines(false);
            yAxis.setDrawAxisLine(false);
            yAxis.setDrawLabels(false);
            yAxis.setAxisMaximum(11f);

            eventChart.getDescription().setEnabled(false);

            eventChart.setDrawGridBackground(false);
            // Fitting the bars pads the x range so the half-width bars at the first and last index
            // are not cut off.
            eventChart.setFitBars(true);

            eventChart.getLegend().setEnabled(false);

            // With touch off, the chart has no highlighting or gestures.
            eventChart.setTouchEnabled(false);
            eventChart.setExtraBottomOffset(10f);
        }

        void bind(final Activity activity, final DriveReportViewModel viewModel, final DriveReportAlert graphData) {
            Context context = eventChart.getContext();

            // The listener is replaced on every bind, so a click opens the detail for the alert
            // bound last.
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    viewModel.openWeekDetail(activity, graphData.getType());
                }
            });

            // Neutral colour used for placeholder bars.
            int goodColor = ColorResolver.resolve(context, R.color.neutral_400);
            int activeColor;
            int inactiveResId;
            String eventName;
            // Picks the bar colour, the event name and the empty-state drawable for the alert's
            // type, and shows the name as the card title.
            switch (graphData.getType()) {
                case HARD_BRAKING:
                    activeColor = ColorResolver.resolve(context, R.color.main_watermelon_500);
                    eventName = activity.getString(R.string.hard_braking);
                    eventTypeText.setText(eventName);
                    inactiveResId = R.drawable.watermelon_empty_event_circle;
                    break;
                case SPEEDING:
                    activeColor = ColorResolver.resolve(context, R.color.main_mango_500);
                    eventName = activity.getString(R.string.high_speed);
                    eventTypeText.setText(eventName);
                    inactiveResId = R.drawable.mango_empty_event_circle;
                    break;
                case RAPID_ACCELERATION:
                    activeColor = ColorResolver.resolve(context, R.color.main_kiwi_500);
                    eventName = activity.getString(R.string.rapid_accel);
                    eventTypeText.setText(eventName);
                    inactiveResId = R.drawable.kiwi_empty_event_circle;
                    break;
                case DISTRACTED:
                    activeColor = ColorResolver.resolve(context, R.color.main_kale_500);
                    eventName = activity.getString(R.string.phone_usage);
                    eventTypeText.setText(eventName);
                    inactiveResId = R.drawable.kale_empty_event_circle;
                    break;
                default:
                    // If fail returns, the method stops here and leaves the chart and views
                    // unchanged.
                    Preconditions.fail("Unhandled event type. Add new graph type for this");
                    return;
            }

            // A value of 0.67 is a placeholder bar: drawn in the neutral colour and left unlabeled.
            int [] colors = new int[graphData.getValues().size()];
            ArrayList<BarEntry> values = new ArrayList<>();
            for (int i = 0; i < graphData.getValues().size(); i++) {
                Float value = graphData.getValues().get(i);
                // The x value is the list index, so entry 0 is labelled Monday by the axis
                // formatter.
                values.add(new BarEntry(i, value));

                // This is an exact float comparison: only exactly 0.67f is neutral, while 0.66 or
                // 0.7 get the active colour.
                if (value != 0.67f) {
                    colors[i] = activeColor;
                } else {
                    colors[i] = goodColor;
                }
            }

            BarDataSet dataSet = new BarDataSet(values, "");
            // One colour per bar, in entry order.
            dataSet.setColors(colors);
            dataSet.setValueTextColor(ColorResolver.resolve(context, R.color.neutral_000));

            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(dataSet);
            BarData data = new BarData(dataSets);
            data.setBarWidth(0.5f);
            // BarData applies this colour to every data set after the data set's own setting
            // above, so neutral_900 is the colour that takes effect.
            data.setValueTextColor(ColorResolver.resolve(context, R.color.neutral_900));
            data.setValueTextSize(16f);

            data.setValueFormatter(new IValueFormatter() {
                @Override public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    if (value == 0.67f) return " ";
                    // Values round to whole counts: 3.4 shows "3", 9.5 rounds to 10 and shows
                    // "10+", and 12 also shows "10+".
                    int roundedValue = Math.round(value);
                    return (roundedValue < 10) ? ("" + roundedValue) : "10+";
                }
            });

            eventChart.setData(data);
            // The bars grow upward over 700 ms on every bind, including rebinds.
            eventChart.animateY(700);

            // Both branches set visibility, so when events arrive for a card that showed the empty
            // state, the rebind hides it.
            if (!graphData.hasEvents()) {
                emptyImage.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.VISIBLE);
                // The event name is lowercased with the default locale to fit inside the sentence.
                emptyText.setText(activity.getString(R.string.no_s_event_this_week, eventName.toLowerCase()));
                emptyImage.setImageResource(inactiveResId);
                Animation scaleInAnim = AnimationUtils.loadAnimation(activity, R.anim.scale_in);
                Animation slideInAnim = AnimationUtils.loadAnimation(activity, R.anim.slide_and_fade_in);
                // The entrance animations are attached each time the empty state is shown.
                emptyImage.setAnimation(scaleInAnim);
                emptyText.setAnimation(slideInAnim);
            } else {
                emptyImage.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
            }
        }
    }
}
