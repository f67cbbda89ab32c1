/*
 * Builds and fills the info window shown for a member's map marker. getInfoWindow inflates the
 * miniprofile layout with no parent. setData writes into that view the location-sharing notice,
 * the stale-location issue, accuracy and update time, and the address. When the location is valid
 * but has no address yet, setData starts an address update and polls for it.
 */
package com.miritec.android.ui.map;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.google.android.gms.maps.model.Marker;
import com.miritec.android.data.u;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.utils.aa;
import com.miritec.android.utils.z;
import com.miritec.todos.q;

public class MiniProfileInfoWindow {
    public static View getInfoWindow(Context context) {
        return ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.miniprofile, null);
    }

    public static void setData(Context context, final Marker marker, final FamilyMember member, final View view) {
        int i = 0;
        // A member counts as the current user when their id equals u.a(context).a(). Only the
        // current user with shareLocation off gets the sharing-off notice in place of the status
        // line.
        boolean isSelf = u.a(context).a().equals(member.getId());
        boolean isHidden = false;
        if (isSelf && !member.features.shareLocation) {
            isHidden = true;
        }
        // 0 and 8 are View.VISIBLE and View.GONE.
        view.findViewById(R.id.location_sharing_off).setVisibility(isHidden ? 0 : 8);
        view.findViewById(R.id.status_info).setVisibility(isHidden ? 8 : 0);
        TextView issueView = (TextView) view.findViewById(R.id.location_stale);
        // The issue text is shown only for other members flagged as disconnected.
        issueView.setVisibility(isSelf || !member.issues.disconnected ? 8 : i);
        issueView.setText(member.issues.status);
        String accuracyStr = context.getString(R.string.accuracy_unknown);
        String updateAt = "";
        // Without a positive last update time, the status keeps the unknown-accuracy text and an
        // empty time, so it reads as that text followed by " - ".
        if (member != null && member.getLastLocationUpdate() > 0L) {
            accuracyStr = aa.a(context, member.getLocation().getAccuracy());
            updateAt = z.d(context, member.getLastLocationUpdate());
        }
        String statusStr = accuracyStr + " - " + updateAt;
        if (!isSelf) {
            // Other members' status is prefixed with their first name in the grape colour from
            // q.a. htmlEncode escapes the name so that Html.fromHtml shows it as text rather than
            // markup.
            statusStr = "<font color='" + q.a(context.getResources().getColor(R.color.grape_primary)) + "'>" + TextUtils.htmlEncode(member.firstName) + ":</font> " + statusStr;
        }
        ((TextView) view.findViewById(R.id.status_info)).setText(Html.fromHtml(statusStr));
        TextView streetAddrView = (TextView) view.findViewById(R.id.streetAddress);
        TextView cityAddrView = (TextView) view.findViewById(R.id.cityAddress);
        // A map info window is a rendered snapshot, so it is refreshed with showInfoWindow once
        // the address arrives. The check repeats every second for as long as the marker's info
        // window stays shown.
        if (member.hasValidLocation() && !member.isAddressSpecified()) {
            member.location.startAddressUpdate(context, null);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (!marker.isInfoWindowShown()) {
                        return;
                    }
                    if (member.isAddressSpecified()) {
                        marker.showInfoWindow();
                    } else {
                        new Handler().postDelayed(this, 1000);
                    }
                }
            }, 1000);
        }
        streetAddrView.setText(member.getAddress1());
        cityAddrView.setText(member.getAddress2());
    }
}
