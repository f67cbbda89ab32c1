/*
 * Holds sharing and premium progress that Gson fills from JSON keys named by the SerializedName
 * annotations, with the sent invites as a list of Invite objects. toString condenses it to one
 * line.
 */
package com.miritec.android.core.models.gson;

import com.google.gson.annotations.SerializedName;
import com.miritec.android.core.models.Invite;

import java.util.List;

public class ShareAppData
{
	@SerializedName("totalSent")
	public int aTotalSent;

	@SerializedName("requiredForPremium")
	public int aRequiredForPremium;

	@SerializedName("isPremium")
	public boolean aIsPremium;

	@SerializedName("freePremiumEarned")
	public int aFreePremiumEarned;

	@SerializedName("shares")
	public List<Invite> aShares;

	@Override
	public String toString()
	{
		// Prints the four counters in field order, then only the size of the share list, or 0 when
		// Gson left it null. For example: "3, 5, false, 1, Shares: 2".
		StringBuilder builder = new StringBuilder();
		builder.append(aTotalSent).append(", ");
		builder.append(aRequiredForPremium).append(", ");
		builder.append(aIsPremium).append(", ");
		builder.append(aFreePremiumEarned).append(", ");
		builder.append("Shares: ").append( (aShares != null) ? aShares.size() : 0);
		return builder.toString();
	}
}
