/*
 * Shows the low-battery alert setting of each other member of a circle and saves changes one at a
 * time. onCreate picks the circle id from the intent extra or the active circle. It then builds
 * the member list without the signed-in user and calls loadAlerts, whose callback keeps the
 * fetched settings only if their count matches the members. updateViews then shows the list, an
 * empty view with an invite button, or an error message. A toggle in the adapter reaches
 * onAlertChanged, which posts that one setting and, on success, stores it at the same index, so
 * members and alertSettings stay parallel by position.
 */
package com.miritec.android.battery;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.models.gson.MemberAlerts;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.first_user_experience.ui.OnboardingAddCircleOverviewActivity;
import com.miritec.android.invite.InviteHelper;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.ui.ListDividerDecoration;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.utils360.checks.Preconditions;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class BatteryAlertsActivity extends NewBaseFragmentActivity
  implements AlertSettingsAdapter.OnAlertChangeListener
{
  /**
   * Key for the circle id extra, prefixed with the class's canonical name; createIntent writes it
   * and onCreate reads it.
   */
  private static final String EXTRA_CIRCLE_ID = BatteryAlertsActivity.class.getCanonicalName() + ".EXTRA_CIRCLE_ID";
  private AlertSettingsAdapter adapter;
  /**
   * Index i holds the setting for members index i; the load callback replaces the whole list and a
   * successful save replaces one entry.
   */
  private List<MemberAlerts.AlertSettings> alertSettings = new ArrayList<>();
  private retrofit2.Callback<MemberAlerts> alertsCallback = new retrofit2.Callback<MemberAlerts>()
  {
    @Override
    public void onFailure(Call<MemberAlerts> call, Throwable throwable)
    {
      // After a network failure alertSettings keeps its previous contents (empty on the first
      // load), so updateViews shows the could-not-load message whenever members exist.
      DensityUtils.makeToast(BatteryAlertsActivity.this, R.string.failed_load_alert, Toast.LENGTH_LONG).show();
      BatteryAlertsActivity.this.updateViews();
      BatteryAlertsActivity.this.hideProgress();
    }
    
    @Override
    public void onResponse(Call<MemberAlerts> call, Response<MemberAlerts> response)
    {
      if (response.isSuccessful())
      {
        MemberAlerts memberAlerts = response.body();
        // the alert settings are only usable when there is one entry per listed member
        if ((memberAlerts.alerts != null) && (BatteryAlertsActivity.this.members.size() == memberAlerts.alerts.size())) {
          // Example: with three listed members, a response of three alert entries is kept, while a
          // response of two gets a toast and leaves the old list.
          BatteryAlertsActivity.this.alertSettings = memberAlerts.alerts;
        } else {
          DensityUtils.makeToast(BatteryAlertsActivity.this, R.string.failed_load_alert, Toast.LENGTH_LONG).show();
        }
        BatteryAlertsActivity.this.hideProgress();
      }
      else
      {
        DensityUtils.makeToast(BatteryAlertsActivity.this, R.string.failed_load_alert, Toast.LENGTH_LONG).show();
        BatteryAlertsActivity.this.hideProgress();
      }
      // Runs for both successful and unsuccessful responses, so the screen always settles on one
      // of the three views from updateViews.
      BatteryAlertsActivity.this.updateViews();
    }
  };
  private String circleId;
  private View emptyView;
  private final View.OnClickListener inviteClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View view)
    {
      // With no current member the click does nothing.
      FamilyMember myMember = CircleManager.getInstance(BatteryAlertsActivity.this).getCurrentMember();
      if (myMember != null)
      {
        // If this member may invite, the invite flow opens for this circle; otherwise a dialog
        // offers to create a new circle instead.
        if (InviteHelper.canInvite(BatteryAlertsActivity.this, myMember))
        {
          InviteHelper.launchInvite(BatteryAlertsActivity.this, BatteryAlertsActivity.this.circleId, false, false, false);
        }
        else
        {
          AlertDialog.Builder builder = new AlertDialog.Builder(BatteryAlertsActivity.this);
          builder.setTitle(R.string.adding_members).setMessage(R.string.add_member_body);
          builder.setPositiveButton(R.string.create_circle, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              OnboardingAddCircleOverviewActivity.launch(BatteryAlertsActivity.this);
            }
          });
          builder.setNegativeButton(R.string.btn_cancel, null);
          builder.show();
        }
      }
    }
  };
  /**
   * Circle members other than the signed-in user, in the order the circle returns them.
   */
  private List<FamilyMember> members = new ArrayList<>();
  private TextView messageView;
  private View progressOverlay;
  private RecyclerView recyclerView;
  private String userId;
  
  /**
   * Builds the launch intent carrying circleId; for a null or empty id it calls
   * Preconditions.fail() and returns null if that call returns.
   */
  public static Intent createIntent(Context context, String circleId)
  {
    Intent intent;
    if (TextUtils.isEmpty(circleId))
    {
      Preconditions.fail();
      intent = null;
    }
    else
    {
      intent = new Intent(context, BatteryAlertsActivity.class);
      intent.putExtra(EXTRA_CIRCLE_ID, circleId);
    }
    return intent;
  }
  
  private void hideProgress()
  {
    this.progressOverlay.setVisibility(View.GONE);
  }
  
  private void loadAlerts()
  {
    // Shown here and hidden again by alertsCallback on success, error response and failure alike.
    this.progressOverlay.setVisibility(View.VISIBLE);
    Life360Platform.getInterface(this).getMemberAlerts(this.circleId).enqueue(this.alertsCallback);
  }
  
  /**
   * Same empty check as createIntent, so startActivity is only reached with a non-empty id.
   */
  public static void start(Context context, String circleId)
  {
    if (TextUtils.isEmpty(circleId)) {
      Preconditions.fail();
    } else {
      context.startActivity(createIntent(context, circleId));
    }
  }
  
  /**
   * Chooses among three states, e.g. 2 members and 0 settings shows the could-not-load message, 0
   * members shows the invite view, and 2 members with 2 settings fills the adapter.
   */
  private void updateViews()
  {
    if ((this.members.size() > 0) && (this.alertSettings.size() > 0))
    {
      this.adapter.setData(this.members, this.alertSettings);
      this.emptyView.setVisibility(View.GONE);
      this.messageView.setVisibility(View.GONE);
    }
    else if (this.members.size() == 0)
    {
      this.emptyView.setVisibility(View.VISIBLE);
      this.messageView.setVisibility(View.GONE);
    }
    else
    {
      this.emptyView.setVisibility(View.GONE);
      this.messageView.setVisibility(View.VISIBLE);
      this.messageView.setText(R.string.could_not_load_alerts);
    }
  }
  
  @Override
  public int getLayout()
  {
    return R.layout.activity_battery_alert;
  }
  
  @Override
  public void onAlertChanged(final MemberAlerts.AlertSettings settings, final int position)
  {
    // position must index an existing entry because a successful save overwrites alertSettings at
    // that index.
    Preconditions.checkArgument((position >= 0) && (position < this.alertSettings.size()));
    if (settings.lowBattery) {
      Analytics.track("lowbattery-alert-on");
    } else {
      Analytics.track("lowbattery-alert-off");
    }
    // Only the changed setting is sent, wrapped in a one-entry MemberAlerts.
    MemberAlerts memberAlerts = new MemberAlerts();
    memberAlerts.alerts = new ArrayList<>();
    memberAlerts.alerts.add(settings);
    Life360Platform.getInterface(this).saveMemberAlerts(this.circleId, memberAlerts).enqueue(new retrofit2.Callback<Void>()
    {
      @Override
      public void onFailure(Call<Void> call, Throwable throwable)
      {
        DensityUtils.makeToast(BatteryAlertsActivity.this, R.string.unable_to_modify_setting, Toast.LENGTH_LONG).show();
        // alertSettings was not changed, so updateViews rebinds the adapter with the last saved
        // values.
        BatteryAlertsActivity.this.updateViews();
      }
      
      @Override
      public void onResponse(Call<Void> call, Response<Void> response)
      {
        if (response.isSuccessful())
        {
          // Success only records the new setting locally at its position; no view update is made
          // here.
          BatteryAlertsActivity.this.alertSettings.set(position, settings);
        }
        else
        {
          DensityUtils.makeToast(BatteryAlertsActivity.this, R.string.unable_to_modify_setting, Toast.LENGTH_LONG).show();
          BatteryAlertsActivity.this.updateViews();
        }
      }
    });
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Falls back to the active circle; with neither id available the activity shows an error and
    // finishes before any views are bound.
    this.circleId = getIntent().getStringExtra(EXTRA_CIRCLE_ID);
    if (TextUtils.isEmpty(this.circleId))
    {
      this.circleId = CircleManager.getInstance(this).getActiveCircleId();
      if (TextUtils.isEmpty(this.circleId))
      {
        DensityUtils.makeToast(this, R.string.plus_generic_error, Toast.LENGTH_LONG).show();
        finish();
        return;
      }
    }
    Analytics.track("lowbattery-list");
    this.userId = SessionManager.getInstance(this).getUserId();
    this.progressOverlay = findViewById(R.id.progress_overlay);
    this.messageView = ((TextView)findViewById(R.id.text_view));
    this.emptyView = findViewById(R.id.empty);
    findViewById(R.id.invite_member_button).setOnClickListener(this.inviteClickListener);
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler_view));
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(layoutManager);
    this.recyclerView.addItemDecoration(new ListDividerDecoration(this));
    // The adapter starts with no data; updateViews fills it once alerts have loaded.
    this.adapter = new AlertSettingsAdapter(this, null, null, this);
    this.recyclerView.setAdapter(this.adapter);
    List<FamilyMember> familyMembers = CircleManager.getInstance(this).getCircle(this.circleId).getFamilyMembers();
    this.members.clear();
    this.alertSettings.clear();
    // everyone in the circle except the current user
    for (FamilyMember familyMember : familyMembers)
    {
      // A null userId matches no member, so every member would be listed.
      if (!familyMember.getId().equals(this.userId)) {
        this.members.add(familyMember);
      }
    }
    // Runs last because the callback compares the alert count with members.size().
    loadAlerts();
  }
}
