package com.miritec.android.core.models.gson;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import okhttp3.ResponseBody;

import com.squareup.picasso.Picasso;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.shared.utils.ErrorType;
import com.miritec.utils360.checks.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Parcelable. The field order in writeToParcel and Circle(Parcel) must match exactly, or every
 * later field is misread.
 */
public class Circle implements Parcelable {
	private static final String LOG_TAG = "Circle";

	public static final Creator<Circle> CREATOR = new Creator<Circle>() {
		public Circle createFromParcel(Parcel source) {
			return new Circle(source);
		}

		public Circle[] newArray(int size) {
			return new Circle[size];
		}
	};

	private String id = null;
	private String name = null;
	/**
	 * Hex digits without '#'. getColorAsInt adds the prefix.
	 */
	private String color = "ffffff"; // white
	private CircleType type = CircleType.BASIC;
	private int memberCount = 1;
	private int unreadMessages = 0;
	private int unreadNotifications = 0;
	private long createdAt = 0;
	/** On-demand locates of a phone without the app that a circle without premium has left. */
	private int locationUpdatesLeft = 0;

	/**
	 * Several methods dereference features, including isPremium, equalsExcludeMembersAndPlaces and
	 * writeToParcel, so it must stay non-null.
	 */
	private CircleFeatures features = CircleFeatures.defaultInstance();

	private List<FamilyMember> members = new ArrayList<>();

	private Places places = new Places();
	private boolean mHasPlacesData = false;

	public Circle() {
		// createdAt is stored in seconds, not milliseconds.
		setCreatedAt(System.currentTimeMillis() / 1000);
	}

	public Circle(Parcel source) {
		id = source.readString();
		name = source.readString();
		final String typeString = source.readString();
		// A null or empty name falls back to BASIC. A name that is not a CircleType constant makes
		// valueOf throw IllegalArgumentException.
		type = !TextUtils.isEmpty(typeString) ? CircleType.valueOf(typeString) : CircleType.BASIC;
		color = source.readString();
		memberCount = source.readInt();
		unreadMessages = source.readInt();
		unreadNotifications = source.readInt();
		createdAt = source.readLong();
		locationUpdatesLeft = source.readInt();

		// Fills the empty list created by the field initializer.
		source.readTypedList(members, FamilyMember.CREATOR);
		places = source.readParcelable(Places.class.getClassLoader());
		mHasPlacesData = source.readInt() > 0;
		// Read last and without a class marker, to match features.writeToParcel at the end of
		// writeToParcel.
		features = CircleFeatures.CREATOR.createFromParcel(source);
	}

	/**
	 * Creates a deep copy of the <code>Circle</code> object. It also performs a
	 * deep copy for the lists of <code>FamilyMember</code>s and <code>Place</code>s
	 * contained within. </p>
	 * <b>Note:</b> This constructor copies features by reference.
	 *
	 * @param circle the circle object to copy
	 */
	public Circle(Circle circle) {
		id = circle.getId();
		name = circle.getName();
		type = circle.getType();
		color = circle.getColor();
		memberCount = circle.getMemberCount();
		unreadMessages = circle.getUnreadMessages();
		unreadNotifications = circle.getUnreadNotifications();
		createdAt = circle.getCreatedAt();
		locationUpdatesLeft = circle.getLocationUpdatesLeft();

		// Shared features, just copy the reference
		features = circle.features;

		// Each member is copied, so changes to this copy's members do not reach the source circle.
		members = new ArrayList<>();
		for (FamilyMember member : circle.getFamilyMembers()) {
			members.add(new FamilyMember(member));
		}

		places = new Places(circle.getPlaces());
		mHasPlacesData = circle.hasPlacesData();
	}

	/**
	 * Determines whether or not this <code>Circle</code> object has all
	 * members within.
	 *
	 * @return <code>true</code> if set of family member objects reflects
	 *         the contents of the <code>members</code> object as well as the
	 *         <code>memberCount</code> object; <code>false</code>, otherwise.
	 */
	public boolean isInitialized() {
		// True once at least memberCount members are loaded. A new Circle (memberCount 1, no
		// members) is not initialized.
		return members.size() >= memberCount;
	}

	/**
	 * Determines whether or not this <code>Circle</code> object is deemed
	 * considered <code>null</code> empty in the application.
	 *
	 * @param circle <code>Circle</code> object to check
	 * @return <code>true</code> if the circle is <code>null</code> or
	 *         if it does not have an id; <code>false</code>, otherwise.
	 */
	public static boolean isEmpty(Circle circle) {
		// An empty-string id counts as empty too.
		return (circle == null || TextUtils.isEmpty(circle.getId()));
	}

	public static Circle fromJson(JSONObject jsonCircle) throws JSONException {
		return Life360Platform.getGson().fromJson(jsonCircle.toString(), Circle.class);
	}

	/**
	 * Copies the scalar fields and shares features. members, places and the places flag keep the
	 * new object's empty defaults. createdAt overwrites the constructor's current time.
	 */
	public static Circle makeShallowCopy(Circle circle) {
		Circle tmp = new Circle();
		tmp.setId(circle.getId());
		tmp.setName(circle.getName());
		tmp.setType(circle.getType());
		tmp.setColor(circle.getColor());
		tmp.setUnreadMessages(circle.getUnreadMessages());
		tmp.setUnreadNotifications(circle.getUnreadNotifications());
		tmp.setCreatedAt(circle.getCreatedAt());
		tmp.setMemberCount(circle.getMemberCount());
		tmp.features = circle.features;

		return tmp;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		// A null type is written as null and read back as BASIC.
		dest.writeString(type != null ? type.name() : null);
		dest.writeString(color);
		dest.writeInt(memberCount);
		dest.writeInt(unreadMessages);
		dest.writeInt(unreadNotifications);
		dest.writeLong(createdAt);
		dest.writeInt(locationUpdatesLeft);

		dest.writeTypedList(members);
		dest.writeParcelable(places, 0);
		dest.writeInt(mHasPlacesData ? 1 : 0);
		features.writeToParcel(dest, flags);
	}

	/**
	 * Determines whether or not this <code>Circle</code> object is equal to the
	 * supplied object. All fields with the exceptions of the lists of
	 * <code>FamilyMember</code>s and places are considered for equality of the circles.
	 *
	 * @param rhs <code>Circle</code> object to compare with
	 * @return <code>true</code> if circles are equal; <code>false</code>,
	 *         otherwise.
	 */
	public boolean equalsExcludeMembersAndPlaces(Circle rhs) {
		if (rhs == this) {
			return true;
		}
		if (rhs == null) {
			return false;
		}

		// TextUtils.equals treats two nulls as equal.
		return (TextUtils.equals(id, rhs.id)
				&& TextUtils.equals(name, rhs.name)
				&& type == rhs.type
				&& TextUtils.equals(color, rhs.color)
				&& memberCount == rhs.memberCount
				&& unreadMessages == rhs.unreadMessages
				&& unreadNotifications == rhs.unreadNotifications
				&& createdAt == rhs.createdAt
				&& features.equals(rhs.features));
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof Circle)) {
			return false;
		}

		final Circle rhs = (Circle) o;
		// members and places are compared through their own equals, with lists in order.
		return equalsExcludeMembersAndPlaces(rhs)
				&& members.equals(rhs.members)
				&& places.equals(rhs.places);
	}

	/**
	 * Determines whether or not the premium object is different
	 * from the value that is being compared with.
	 *
	 * @param circle the circle object to compare
	 * @return <code>true</code> if the circle object is null or the attribute
	 *         is different in the circle; <code>false</code>, otherwise.
	 */
	public boolean isPremiumDifferent(Circle circle) {
		// A null circle counts as different. Two null sku ids count as equal.
		return (circle == null || !TextUtils.equals(circle.getSkuId(), getSkuId()));
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public CircleType getType() {
		return type;
	}

	public String getColor() {
		return color;
	}

	/**
	 * Parses and returns the color as an <code>int</code> value. Typically,
	 * this color is a hexadecimal value (without the "0x" prefix) and can
	 * be understood by Android UI components.
	 *
	 * @return the circle's color as an integer
	 */
	public int getColorAsInt() {
		// Example: "ffffff" becomes "#ffffff", which parses to 0xFFFFFFFF (opaque white).
		// Color.parseColor throws IllegalArgumentException on a malformed value.
		return Color.parseColor("#" + color);
	}

	public int getMemberCount() {
		return memberCount;
	}

	public int getUnreadMessages() {
		return unreadMessages;
	}

	public int getUnreadNotifications() {
		return unreadNotifications;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public int getLocationUpdatesLeft() {
		return locationUpdatesLeft;
	}

	public boolean isPremium() {
		return features.premium;
	}

	public String getSkuId() {
		return features.skuId;
	}

	public String getTier() {
		return features.skuTier;
	}

	public void setFeatures(CircleFeatures features) {
		this.features = features;
	}

	public boolean hasInvitedFamilyMembers() {
		// True only when at least two members are loaded.
		return getFamilyMembers().size() > 1;
	}

	/** How many members are invited and have not joined yet. */
	public int getPendingCount() {
		int pending = 0;
		for (FamilyMember member : getFamilyMembers()) {
			if (member.getState() == FamilyMember.State.INVITED) {
				pending++;
			}
		}
		return pending;
	}

	/** When the latest still-pending invitation was made, in milliseconds; 0 without one. */
	public long mostRecentInviteTimeMillis() {
		long latest = 0;
		for (FamilyMember member : getFamilyMembers()) {
			if (member.getState() == FamilyMember.State.INVITED) {
				latest = Math.max(latest, member.createdAt * 1000L);
			}
		}
		return latest;
	}

	public List<FamilyMember> getFamilyMembers() {
		return members;
	}

	public FamilyMember getFamilyMember(String memberId) {
		// A null or empty id returns null without scanning.
		if (!TextUtils.isEmpty(memberId)) {
			for (final FamilyMember member : getFamilyMembers()) {
				if (memberId.equals(member.id)) {
					return member;
				}
			}
		}

		return null;
	}

	public List<FamilyMember> getAdmins() {
		final List<FamilyMember> admins = new ArrayList<>();

		if (members != null) {
			for (final FamilyMember member : members) {
				if (member.isAdmin()) {
					admins.add(member);
				}
			}
		}

		return admins;
	}

	public boolean isMemberAnAdmin(String memberId) {
		if (memberId != null) {
			final FamilyMember member = getFamilyMember(memberId);
			if (member != null) {
				return member.isAdmin();
			}
		}

		return false;
	}

	public int getConnectedMembersCount() {
		int membersCount = 0;
		if (members != null) {
			for (FamilyMember f : members) {
				// Every member's state must be non-null. Only NOT_CONNECTED members are left out
				// of the count.
				if (!f.getState().equals(FamilyMember.State.NOT_CONNECTED)) {
					membersCount++;
				}
			}
		}
		return membersCount;
	}

	public boolean hasFamilyMember(String memberId) {
		return getFamilyMember(memberId) != null;
	}

	public Places getPlaces() {
		return places;
	}

	public Place getPlace(String placeId) {
		return places.getById(placeId);
	}

	/**
	 * Determines whether or not to assume that this circle object contains
	 * the list of places for this circle.
	 *
	 * @return <code>true</code>, if the places data flag is set or
	 *         the circle has places
	 */
	public boolean hasPlacesData(){
		// Also true whenever places are loaded, even if the flag was never set.
		return mHasPlacesData || getPlaces().size() > 0;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(CircleType type) {
		this.type = type;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}

	public void setUnreadMessages(int unreadMessages) {
		this.unreadMessages = unreadMessages;
	}

	public void setUnreadNotifications(int unreadNotifications) {
		this.unreadNotifications = unreadNotifications;
	}

	private void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public void setPremium(boolean premium) {
		// features is rebuilt rather than mutated because copies made by the copy constructor and
		// makeShallowCopy share the same instance.
		features = new CircleFeatures.Builder().from(features).setPremium(premium).build();
	}

	public void setSkuTier(String skuTier) {
		features = new CircleFeatures.Builder().from(features).setSkuTier(skuTier).build();
	}

	public void setSkuId(String skuId) {
		features = new CircleFeatures.Builder().from(features).setSkuId(skuId).build();
	}

	public void setFamilyMembers(List<FamilyMember> familyMembers){
		this.members = familyMembers;
	}

	public void addFamilyMember(FamilyMember fm) {
		members.add(fm);
	}

	public void updateFamilyMember(FamilyMember fm) {
		// Searches from the end and replaces only the last member with a matching id. Does nothing
		// when no id matches. Every member's id must be non-null.
		for (int i = members.size() - 1; i >= 0; i--) {
			if (members.get(i).getId().equals(fm.getId())) {
				members.set(i, fm);
				break;
			}
		}
	}

	/**
	 * Adds or updates a FamilyMember object to the circle provided
	 *
	 * @param fm the family member to add or update in the circle object
	 */
	public void addOrUpdateFamilyMember(FamilyMember fm) {
		// Same backward search as updateFamilyMember, but appends when no id matches.
		for (int i = members.size() - 1; i >= 0; i--) {
			if (members.get(i).getId().equals(fm.getId())) {
				members.set(i, fm);
				return;
			}
		}
		addFamilyMember(fm);
	}

	public void removeFamilyMember(String memberId) {
		for (Iterator<FamilyMember> iter = members.iterator(); iter.hasNext(); ) {
			// Removes only the first match. memberId must be non-null.
			if (memberId.equals(iter.next().getId())) {
				iter.remove();
				break;
			}
		}
	}

	public void setPlaces(Places places) {
		this.places = places;
		// Passing places marks the circle as having places data, even when the list is empty.
		mHasPlacesData = true;
	}

	/**
	 * Sets a flag to indicate whether this circle has places data.
	 *
	 * @param hasPlacesData whether or not this
	 *						circle has places to be drawn
	 */
	public void setHasPlacesData(boolean hasPlacesData){
		mHasPlacesData = hasPlacesData;
	}

	/**
	 * Determines whether or not the provided circle has the same set
	 * of members. This method compares the member ids and states in
	 * list order. Because of this, any change in the number
	 * of members or the order of the list of the members will result in this
	 * method to return <code>false</code>.
	 *
	 * @param c circle object to compare the members with
	 * @return <code>true</code> if the circles have the same set of
	 *         members and the same order; <code>false</code>, otherwise.
	 */
	public boolean sameMembers(Circle c) {
		if (c != null) {
			List<FamilyMember> members1 = getFamilyMembers();
			List<FamilyMember> members2 = c.getFamilyMembers();
			if (members1.size() == members2.size()) {
				int size = members1.size();
				for (int i = 0; i < size; i++) {
					FamilyMember member1 = members1.get(i);
					FamilyMember member2 = members2.get(i);
					if (!TextUtils.equals(member1.id, member2.id) || member1.getState() != member2.getState()) {
						return false;
					}
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Determines whether or not this circle object has a circle id.
	 *
	 * @return <code>true</code> is this object has been synced; <code>false</code> otherwise.
	 */
	private boolean isSynced() {
		// Unlike isEmpty, an empty-string id counts as synced here.
		return getId() != null;
	}

	/**
	 * Returns whether or not the current circle has unlimited places
	 * or enough room for a new place.
	 *
	 * @param ctx context object to access features
	 * @return <code>true</code>, if unlimited places are enabled or the circle has fewer than two places; <code>false</code>, otherwise.
	 */
	public boolean canAddPlace(final Context ctx) {
		// Without the feature the limit is two places. With 1 place one more can be added; with 2
		// it cannot.
		return Features.isEnabled(ctx, "skuUnlimitedPlaces", getId()) ||
				(getPlaces() != null && getPlaces().size() < 2);
	}

	public boolean isActivated() {
		if (members == null) {
			return false;
		}
		int activeMembers = 0;
		for (FamilyMember member : members) {
			FamilyMember.State state = member.getState();
			// Counts ACTIVE and STALE members and returns as soon as it finds two, so a circle
			// with one such member is never activated.
			if (state.equals(FamilyMember.State.ACTIVE) || state.equals(FamilyMember.State.STALE)) {
				activeMembers++;
			}
			if (activeMembers >= 2) {
				return true;
			}
		}
		return false;
	}

	public void delete(Context context) throws ApiException {
		Response<Void> resp = null;
		try {
			Call<Void> call = Life360Platform.getInterface(context).deleteCircle(this.getId());
			resp = call.execute();
		} catch (IOException e) {
			throw new ApiException(context, e);
		}

		if (!resp.isSuccessful()) {
			throw Life360Platform.createApiException(context, resp);
		}
	}

	public void save(Context context) throws ApiException {
		Response<Circle> resp;
		try {
			Call<Circle> call;
			// An existing id means update, otherwise create. The type is sent as its lower-cased
			// enum name, e.g. BASIC becomes "basic", so type must be non-null.
			if (isSynced()) {
				call = Life360Platform.getInterface(context).updateCircle(this.getId(), this.getName(),
						this.getType().name().toLowerCase());
			} else {
				call = Life360Platform.getInterface(context).createCircle(this.getName(),
						this.getType().name().toLowerCase());
			}

			resp = call.execute();
		} catch (IOException e) {
			throw new ApiException(context, e);
		}

		if (!resp.isSuccessful()) {
			throw Life360Platform.createApiException(context, resp);
		}

		// The id from the response body is adopted after both create and update.
		setId(resp.body().getId());
	}

	public void deleteMember(Context context, String memberId) throws ApiException {
		if (!isSynced()) {
			throw new ApiException("Circle has no ID");
		}

		final Call<Void> call = Life360Platform.getInterface(context).deleteMember(getId(), memberId);

		Response<Void> resp;
		try {
			resp = call.execute();
		} catch (IOException e) {
			throw new ApiException(context, e);
		}

		if (!resp.isSuccessful()) {
			// Unlike save and delete, a failure here is mapped from the HTTP status code alone.
			throw new ApiException(ErrorType.fromStatusCode(resp.code()));
		}

		// The local list changes only after the server confirms the delete.
		removeFamilyMember(memberId);
	}

	public void setAdminMember(Context context, String memberId, boolean isAdmin)
			throws ApiException {
		if (!isSynced()) {
			throw new ApiException("");
		}

		// The server receives the admin flag as 1 or 0.
		final int admin = isAdmin ? 1 : 0;
		Response<ResponseBody> resp;
		try {
			Call<ResponseBody> call = Life360Platform.getInterface(context)
					.putMemberPermission(this.getId(), memberId, admin);
			resp = call.execute();
		} catch (IOException e) {
			throw new ApiException(context, e);
		}

		if (!resp.isSuccessful()) {
			throw new ApiException(ErrorType.fromStatusCode(resp.code()));
		}

		// memberId must belong to a member in the local list.
		getFamilyMember(memberId).isAdmin = isAdmin;
		getFamilyMember(memberId).isAdmin = isAdmin;
	}

	public void preloadAvatarForMembers(Context context) {
		Preconditions.checkNotNull(context);
		// Members with no avatar URL are skipped.
		if (context != null && members != null) {
			for (FamilyMember memberInfo : members) {
				if (memberInfo != null && !TextUtils.isEmpty(memberInfo.avatar)) {
					Picasso.with(context).load(memberInfo.avatar).fetch();
				}
			}
		}
	}

	public void setMemberAvatar(String memberId, String avatarUrl) {
		for (FamilyMember member : this.members) {
			// Updates every member with a matching id, not just the first. Every member's id must
			// be non-null.
			if (member.id.equals(memberId)) {
				member.avatar = avatarUrl;
			}
		}
	}

	/**
	 * Sorts family members for list display.
	 */
	public void sortFamily(Context context, boolean currentUserFirst) {
		// Positions are assigned after sorting so that position equals the sorted index. A single
		// member is not sorted but still gets position 0.
		final int size = members != null ? members.size() : 0;
		if (size > 0) {
			if (size > 1) {
				Collections.sort(members, new FamilyComparator(context, currentUserFirst));
			}

			// Assign display order.
			for (int i = 0; i < size; i++) {
				final FamilyMember member = members.get(i);
				if (member != null) {
					member.position = i;
				}
			}
		}
	}

	/**
	 * Returns -1, 0 or 1. Example: (5, 9) gives -1.
	 */
	private static int longCompare(long lhs, long rhs) {
		return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
	}

	/**
	 * Sorts by: the current user first (if requested), then State ordinal. Within ACTIVE: location
	 * sharers first, then the current user last (if not first), then older createdAt. Within
	 * STALE: issue type. Otherwise: createdAt.
	 */
	private static class FamilyComparator implements Comparator<FamilyMember> {
		private Context aContext;
		private boolean aCurrentUserFirst;
		private boolean aCurrentUserLast;

		public FamilyComparator(Context context, boolean currentUserFirst) {
			aContext = context;
			aCurrentUserFirst = currentUserFirst;
			aCurrentUserLast = !aCurrentUserFirst;
		}

		@Override
		public int compare(FamilyMember lhs, FamilyMember rhs) {
			boolean currentUserLhs = lhs.isCurrentUser(aContext);
			boolean currentUserRhs = rhs.isCurrentUser(aContext);
			if (aCurrentUserFirst) {
				if (currentUserLhs) {
					return -1;
				}
				if (currentUserRhs) {
					return 1;
				}
			}

			final FamilyMember.State stateLhs = lhs.getState();
			final FamilyMember.State stateRhs = rhs.getState();

			// A lower State ordinal sorts earlier. Ordinals are small, so the subtraction cannot
			// overflow.
			int delta = stateLhs.ordinal() - stateRhs.ordinal();
			if (delta == 0) {
				if (stateLhs == FamilyMember.State.ACTIVE) {
					final boolean sharingLocationLhs = lhs.features.shareLocation;
					final boolean sharingLocationRhs = rhs.features.shareLocation;
					if (sharingLocationLhs != sharingLocationRhs) {
						// Members sharing location rank higher than those that aren't
						delta = sharingLocationLhs ? -1 : 1;
					} else if (aCurrentUserLast && (currentUserLhs || currentUserRhs)) {
						// Reached only when currentUserFirst is false.
						delta = currentUserLhs ? 1 : -1;
					} else {
						delta = longCompare(lhs.createdAt, rhs.createdAt);
					}
				} else if (stateLhs == FamilyMember.State.STALE)

				{
					if (rhs.issues.type != lhs.issues.type) {
						// A null issue type ranks as UNKNOWN.
						final int issueLhs = lhs.issues.type != null ? lhs.issues.type.ordinal() : FamilyMemberIssues.Type.UNKNOWN.ordinal();
						final int issueRhs = rhs.issues.type != null ? rhs.issues.type.ordinal() : FamilyMemberIssues.Type.UNKNOWN.ordinal();
						delta = issueLhs - issueRhs;
					} else {
						delta = longCompare(lhs.createdAt, rhs.createdAt);
					}
				} else {
					delta = longCompare(lhs.createdAt, rhs.createdAt);
				}
			}

			return delta;
		}
	}
}
