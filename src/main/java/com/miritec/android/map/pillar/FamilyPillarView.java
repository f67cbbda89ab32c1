/*
 * Shows the members of a circle as rows in a vertical list, followed by one invite row, and keeps
 * them current from a circle stream. While the view is attached and its window has focus, it holds
 * a subscription from CircleManager. Each emitted circle is stored, a sorted Circle is built from
 * it, and invalidateFamily hands that to FamilyAdapter. It then either reuses or rebuilds the
 * LinearLayout children, depending on the row count and row types. Person rows open the member on
 * the map or a LocationPermissionsDialog when tapped. The invite row starts the invite flow or
 * offers to create a circle.
 */
package com.miritec.android.map.pillar;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.models.gson.FamilyMemberIssues;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.first_user_experience.ui.OnboardingAddCircleOverviewActivity;
import com.miritec.android.invite.InviteHelper;
import com.miritec.android.map.MapMemberLauncher;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.android.shared.views.BatteryDisplayView;
import com.miritec.android.shared.views.MemberFirstNameTextView;
import com.miritec.android.shared.views.MemberReactionView;
import com.miritec.android.shared.views.MemberStatusTextView;
import com.miritec.android.shared.views.StatusAvatarView;
import com.miritec.utils360.stream.MemberChangeStream;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.List;

public class FamilyPillarView extends PillarView
{
    /**
     * Used only as a row factory for mFamilyList; it is never attached to an AdapterView.
     */
    private FamilyAdapter mFamilyAdapter;
    private LinearLayout mFamilyList;
    private TextView mWaitingForOthersText;
    /**
     * The live subscription to the circle stream, or null once unsubscribe has run.
     */
    private Disposable mSubscription;
    private final AppCompatActivity mActivity;
    /**
     * Starts null; it then holds the last circle received, and that value is what observeCircle
     * gets on each resubscribe.
     */
    private Circle mCircle;

    public FamilyPillarView(final AppCompatActivity activity)
    {
        super(activity);

        mActivity = activity;
        mFamilyAdapter = new FamilyAdapter(mActivity);

        mFamilyList = (LinearLayout)findViewById(R.id.family_list);
        mWaitingForOthersText = (TextView)findViewById(R.id.waiting_for_others_text);
    }

    @Override
    public int getLayout()
    {
        return R.layout.pillar_family;
    }

    @Override
    public int getViewType()
    {
        return 0;
    }

    @Override
    public boolean shouldShow()
    {
        return true;
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        subscribeIfUnsubscribed();
    }

    @Override
    public void onDetachedFromWindow()
    {
        unsubscribe();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        super.onWindowFocusChanged(hasWindowFocus);

        // Focus changes pair with attach and detach, so the stream is consumed only while the
        // window is in front: losing focus disposes, and regaining it subscribes again.
        if (hasWindowFocus) subscribeIfUnsubscribed();
        else unsubscribe();
    }

    private void subscribeIfUnsubscribed()
    {
        // This guard keeps attach and focus gain, which can both fire, from opening two
        // subscriptions.
        if (mSubscription == null || mSubscription.isDisposed())
        {
            // accept runs on the scheduler returned by CircleManager.getScheduler and updates the
            // views from there.
            mSubscription = CircleManager.getInstance(mActivity).observeCircle(mCircle).observeOn(CircleManager.getScheduler())
            .subscribe(new Consumer<MemberChangeStream.ApiResult<Circle>>()
            {
                @Override
                public void accept(MemberChangeStream.ApiResult<Circle> apiResult) throws Exception
                {
                    mCircle = apiResult.getData();

                    final Circle sortedCircle;
                    if (mCircle != null)
                    {
                        // Sorting is done on a new Circle built from mCircle, so sortFamily does
                        // not reorder the stored mCircle object.
                        sortedCircle = new Circle(mCircle);
                        sortedCircle.sortFamily(mActivity, false);
                    }
                    else
                    {
                        // A null circle still reaches invalidateFamily, which then shows only the
                        // invite row.
                        sortedCircle = null;
                    }

                    invalidateFamily(sortedCircle);
                }
            });
        }
    }

    private void unsubscribe()
    {
        if (mSubscription != null)
        {
            mSubscription.dispose();
            // Clearing the field lets subscribeIfUnsubscribed treat the view as unsubscribed.
            mSubscription = null;
        }
    }

    /**
     * The row count is members plus one invite row, so 3 members give 4 children and a null circle
     * gives 1. All rows are recreated if the child count differs, or if any tagged row's
     * ViewHolder.viewType differs from the adapter's type for that position. Otherwise each child
     * is passed to getView as convertView and rebound in place.
     */
    private void invalidateFamily(final Circle circle)
    {
        // The waiting text is hidden on every update, whatever the family size.
        mWaitingForOthersText.setVisibility(View.GONE);

        final List<FamilyMember> family = circle != null ? circle.getFamilyMembers() : null;
        mFamilyAdapter.setFamily(family);

        // see if we can recycle any views
        boolean removeAllViews = false;

        final int count = mFamilyAdapter.getCount();

        // if we have different number of items, we'll need to remove all views
        if (count != mFamilyList.getChildCount()) removeAllViews = true;
        // otherwise see if all the views are of appropriate type
        else
        {
            for (int i = 0; i < count; i++)
            {
                View view = mFamilyList.getChildAt(i);
                // Rows without a ViewHolder tag are not compared and do not force a rebuild.
                FamilyAdapter.ViewHolder viewHolder = (FamilyAdapter.ViewHolder) view.getTag();

                if (viewHolder != null)
                {
                    final int viewType = mFamilyAdapter.getItemViewType(i);

                    // see if we have a different type of view than the view previously on this row
                    if (viewHolder.viewType != viewType) removeAllViews = true;
                }
            }
        }

        if (removeAllViews)
        {
            // remove all views in the list
            mFamilyList.removeAllViews();

            // add the adapter's views
            for (int i = 0; i < count; i++)
            {
                // Passing null makes getView inflate a fresh row and tag it with its ViewHolder.
                View view = mFamilyAdapter.getView(i, null, mFamilyList);
                mFamilyList.addView(view);
            }
        }
        else
        {
            // just update each view with new data
            for (int i = 0; i < count; i++)
            {
                View view = mFamilyList.getChildAt(i);
                // The return value is ignored because, given a convertView, getView updates and
                // returns that same view.
                mFamilyAdapter.getView(i, view, mFamilyList);
            }

        }
    }

    /**
     * Supplies the family list rows: one person row per FamilyMember, then a single invite row at
     * the end. invalidateFamily drives it through setFamily, getCount, getItemViewType and
     * getView.
     */
    private static class FamilyAdapter extends BaseAdapter
    {
        private List<FamilyMember> aFamily;
        private final AppCompatActivity aActivity;
        /**
         * The cap for the name view width: screen width in dp minus 200 dp, converted with dpToPx.
         * For example, a 360 dp screen leaves 160 dp.
         */
        private final int aMaxNameViewWidth;

        /**
         * Caches a row's child views and the row type it was inflated for; invalidateFamily
         * compares viewType to decide whether rows can be reused.
         */
        private static class ViewHolder
        {
            private View container;
            private StatusAvatarView avatar;
            private MemberFirstNameTextView name;
            private MemberStatusTextView status;
            private MemberReactionView reaction;
            private BatteryDisplayView battery;
            private int viewType;

            public ViewHolder(View container, int viewType)
            {
                this.container = container;
                this.avatar = (StatusAvatarView) container.findViewById(R.id.avatar);
                this.name = (MemberFirstNameTextView) container.findViewById(R.id.name);
                this.status = (MemberStatusTextView) container.findViewById(R.id.status);
                this.reaction = (MemberReactionView) container.findViewById(R.id.reaction);
                this.battery = (BatteryDisplayView)container.findViewById(R.id.battery_display);
                this.viewType = viewType;
            }
        }


        public FamilyAdapter(AppCompatActivity activity)
        {
            aActivity = activity;

            int totalWidth = DensityUtils.getScreenWidthDp(aActivity);
            aMaxNameViewWidth = DensityUtils.dpToPx(aActivity, totalWidth - 200);
        }

        public void setFamily(final List<FamilyMember> family)
        {
            // The list is kept by reference; null means no members.
            aFamily = family;
        }

        @Override
        public int getCount()
        {
            // The invite row is always counted, so the result is at least 1: a null or empty
            // family gives 1, and three members give 4.
            int count = 0;
            if (aFamily != null) count = aFamily.size();

            // add 'invite' item at end of list
            count++;

            return count;
        }

        @Override
        public FamilyMember getItem(int position)
        {
            FamilyMember member = null;

            // getView calls this only for person rows, so position is below aFamily.size() there.
            if (aFamily != null) member = aFamily.get(position);

            return member;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        private static final int VIEW_TYPE_PERSON = 0;
        private static final int VIEW_TYPE_LINK = 1;

        @Override
        public int getItemViewType(int position)
        {
            // The last position is always the invite row. With a count of 4, positions 0 to 2 are
            // people and 3 is the link.
            if (position < getCount() - 1) return VIEW_TYPE_PERSON;
            else return VIEW_TYPE_LINK;
        }

        @Override
        public int getViewTypeCount()
        {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final int viewType = getItemViewType(position);

            if (viewType == VIEW_TYPE_PERSON)
            {
                // get or create view
                ViewHolder viewHolder;
                View view = convertView;
                if (view == null)
                {
                    view = LayoutInflater.from(aActivity).inflate(R.layout.pillar_family_person_item, parent, false);
                    viewHolder = new ViewHolder(view, VIEW_TYPE_PERSON);
                    view.setTag(viewHolder);
                }
                else
                {
                    // A reused row already carries the ViewHolder set when it was inflated.
                    viewHolder = (ViewHolder)view.getTag();
                }

                final FamilyMember member = getItem(position);
                // The listener is replaced on each bind, so it captures the member this row now
                // shows, not the one it was first built for.
                viewHolder.container.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Members flagged with a location-permissions issue get the dialog for
                        // texting them; all others open on the map.
                        if (member.issues != null && member.issues.type == FamilyMemberIssues.Type.LOCATION_PERMISSIONS)
                        {
                            final LocationPermissionsDialog dialog = LocationPermissionsDialog.newInstance(member.firstName, member.phoneNumber);
                            dialog.show(aActivity);
                        }
                        else
                        {
                            Analytics.trackEvent("pillar-member");
                            MapMemberLauncher.launch(aActivity, member.id, true);
                        }
                    }
                });

                viewHolder.avatar.setFamilyMember(member);
                viewHolder.name.setFamilyMember(member);
                viewHolder.name.setMaxWidth(aMaxNameViewWidth);
                viewHolder.status.setIsSingleLine(true);
                viewHolder.status.setFamilyMember(member);
                viewHolder.battery.setFamilyMember(member);
                viewHolder.reaction.setActivity(aActivity);
                viewHolder.reaction.setFamilyMember(member);
                viewHolder.reaction.setSentMetricProperty(Analytics.MetricEvent.REACTION_PILLAR.getValue());

                return view;
            }
            else if (viewType == VIEW_TYPE_LINK)
            {
                final ViewHolder viewHolder;
                View view = convertView;
                if (view == null)
                {
                    view = LayoutInflater.from(aActivity).inflate(R.layout.pillar_family_link_item, parent, false);
                    viewHolder = new ViewHolder(view, VIEW_TYPE_LINK);
                    view.setTag(viewHolder);
                }

                // Every invite row shares one listener, which is set again on each bind.
                view.setOnClickListener(aAddMemberClickListener);

                return view;
            }

            return convertView;
        }

        /**
         * Starts an invite for the active circle when the current member may invite. Otherwise it
         * shows a dialog whose positive button launches circle creation. It does nothing when
         * there is no current member.
         */
        private View.OnClickListener aAddMemberClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Analytics.trackEvent("pillar-addmember");

                FamilyMember self = CircleManager.getInstance(aActivity).getCurrentMember();
                if (self != null)
                {
                    if (InviteHelper.canInvite(aActivity, self))
                    {
                        Analytics.trackEvent("member-list-add");

                        final String circleId =  CircleManager.getInstance(aActivity).getActiveCircleId();
                        InviteHelper.launchInvite(aActivity, circleId, false, false, false);
                    }
                    else
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(aActivity);
                        builder.setTitle(R.string.adding_members).setMessage(R.string.add_member_body);
                        builder.setPositiveButton(R.string.create_circle, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                OnboardingAddCircleOverviewActivity.launch(aActivity);
                            }
                        });
                        builder.setNegativeButton(R.string.btn_cancel, null);
                        builder.show();
                    }
                }
            }
        };
    }
}
