/*
 * Models one member of a circle: Gson fills the public fields from JSON in fromJson and toJson
 * writes them back, while writeToParcel and the Parcel constructor pass the member between Android
 * components. Email and phone come from loginEmail and phoneNumber, or from the communications
 * list when those are empty. Location getters delegate to the optional MapLocation and fall back
 * to fixed values or null when it is absent. Feature, medical and issue getters dereference their
 * objects directly, relying on the default instances set by the field initializers, and fromJson
 * restores medical, relation and issues when the JSON holds null. equals and hashCode cover the
 * persisted fields, and hashCode caches its result.
 */
package com.miritec.android.core.models.gson;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belroria.android.c.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.adapters.BooleanTypeAdapter;
import com.miritec.android.core.adapters.MapLocationTypeAdapter;
import com.miritec.android.core.adapters.RelationGroupTypeAdapter;
import com.miritec.android.map.models.MapLocation;
import com.miritec.android.shared.utils.CountryCodeUtils;
import com.miritec.android.shared.utils.HashUtils;
import com.miritec.android.shared.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class FamilyMember implements Parcelable {
	
	/**
	 * Id given to the synthetic member from getFakeAllMember, which carries the localized
	 * R.string.all label as its first name.
	 */
	public static final String FAKE_ALL_ID = "*";
	public static final String FAKE_LIFE360_ID = "Life360";
	
	private static final String LOG_TAG = "FamilyMember";
	public static final String PARAM_SHARE_LOCATION = "shareLocation";
	/**
	 * Works out to 86,400,000 ms, which fits in an int; compare it with millisecond values such as
	 * getLastUpdateTime, not with the seconds from getLastLocationUpdate.
	 */
	public static final int SHOW_ON_MAP_TIMEOUT = 24*3600*1000; // One day
	
	/**
	 * Empty-string defaults apply to members built by the constructors or to JSON that omits a
	 * key; an explicit JSON null still overrides them.
	 */
	public String id = "";
	public String firstName = "";
	public String lastName = "";
	/**
	 * Stays true when the JSON omits the key or the member is built by a constructor that does not
	 * set it.
	 */
	public boolean isAdmin = true;
	
	public String loginEmail = "";
	public String avatar;
	public long createdAt;
	public String circleId;	
	
	/**
	 * getEmail and getE164PhoneNumberString fall back to this list when the direct fields are
	 * empty.
	 */
	public List<FamilyMemberCommunication> communications = new ArrayList<FamilyMemberCommunication>();
	
	public FamilyMemberFeatures features = FamilyMemberFeatures.defaultInstance();
	public MapLocation location;
	public FamilyMemberMedical medical = FamilyMemberMedical.defaultInstance();
	public FamilyMemberRelationGroup relation = FamilyMemberRelationGroup.defaultInstance();
	public FamilyMemberIssues issues = FamilyMemberIssues.defaultInstance();
	public int position;
    /**
     * Gson skips transient fields, so fromJson fills this from a VOICE communication; it is also
     * not parcelled, so an unparcelled member has "" here and getPhoneNumber returns null.
     */
    public transient String phoneNumber = "";

    /** Marked on a screen (the older history screen marks the signed-in user once premium is bought). */
    public transient boolean selected;
    
    /**
     * Null means not yet determined; isCurrentUser fills it only once a user id is available.
     */
    private Boolean mIsCurrentUser;
    /**
     * Zero means the hash has not been computed yet.
     */
    private int hashCode; 
  
    
    public FamilyMember(String first, String last, String id) {
    	firstName = first;
    	lastName = last;
    	this.id = id;
    }
    
    public FamilyMember() {
    }
    
    /**
     * A null source leaves every field at its default.
     */
    public FamilyMember(FamilyMember source) {
        if (source != null) {
            id = source.getId();
            firstName = source.getFirstName();
            lastName = source.getLastName();
            isAdmin = source.isAdmin();
            // Uses getEmail, so an empty source loginEmail is replaced by the first EMAIL
            // communication, or by null when there is none.
            loginEmail = source.getEmail();
            avatar = source.avatar;
            createdAt = source.createdAt;
            circleId = source.circleId;
            position = source.position;
            if (source.communications != null) {
                // The list is new but its elements are shared; their fields are final, so they
                // cannot change through either member.
                communications = new ArrayList<FamilyMemberCommunication>(source.communications);
            }
            // features, medical, relation and issues are shared by reference, so changes made
            // through the copy also show in the source.
            features = source.features;
            if (source.location != null) {
                location = new MapLocation(source.location);
            }
            medical = source.medical;
            relation = source.relation;
            issues = source.issues;
            phoneNumber = source.phoneNumber;
        }
    }
    
    public FamilyMember(String first, String last, String id, FamilyMemberFeatures features) {
        this.firstName = first;
        this.lastName = last;
        this.id = id;
        this.features = features;
    }
    
    /**
     * Copies only id, names, isAdmin and avatar; every other field keeps its default, and user
     * must not be null.
     */
    public static FamilyMember makeShallowCopy(FamilyMember user) {
        FamilyMember copy = new FamilyMember();
        copy.id = user.id;
        copy.firstName = user.firstName;
        copy.lastName = user.lastName;
        copy.isAdmin = user.isAdmin;
        copy.avatar = user.avatar;
        return copy;
    }
    
	public static FamilyMember getFakeAllMember(Context c) {
		FamilyMember ret = new FamilyMember();
		ret.firstName = c.getString(R.string.all);
		ret.id = FAKE_ALL_ID;
		return ret;
	}
    
    // Parcel functions ////////////////////////////////////////////////////////////

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor exactly; each optional part is preceded by
     * a 1 or 0 flag. phoneNumber, selected, mIsCurrentUser and the cached hash are not written.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
    	out.writeString(firstName);
    	out.writeString(lastName);
    	out.writeString(id);
    	out.writeInt(isAdmin ? 1 : 0);
    	out.writeString(loginEmail);
    	out.writeString(avatar);
    	out.writeLong( createdAt);
    	out.writeInt( position );
    	out.writeString( circleId );
    	
    	out.writeInt( communications != null ? 1 : 0 );
		if ( communications != null )
			out.writeTypedList( communications );
		
		out.writeInt( location != null ? 1 : 0 );
		if ( location != null )
			out.writeParcelable( location, 0 );
		
		out.writeInt( features != null ? 1 : 0 );
		// features, relation, issues and medical are written inline through their own
		// writeToParcel, which records no class name, so the reader must call each type's CREATOR
		// directly in the same order.
		if ( features != null )
			features.writeToParcel(out, flags);
		
		out.writeInt( relation != null ? 1 : 0 );
		if ( relation != null )
			relation.writeToParcel(out, flags);
		
		out.writeInt( issues != null ? 1 : 0 );
		if ( issues != null )
			issues.writeToParcel(out, flags);
		
		out.writeInt( medical != null ? 1 : 0 );
		if ( medical != null )
			medical.writeToParcel(out, flags);
    }

    public static final Parcelable.Creator<FamilyMember> CREATOR
            = new Parcelable.Creator<FamilyMember>() {
        @Override
        public FamilyMember createFromParcel(Parcel in) {
            return new FamilyMember(in);
        }

        @Override
        public FamilyMember[] newArray(int size) {
            return new FamilyMember[size];
        }
    };

    /**
     * When a flag reads 0 the field keeps its initializer: communications an empty list, features,
     * medical, relation and issues their default instances, location null. A null part before
     * parcelling therefore comes back as a default or empty value.
     */
    public FamilyMember(Parcel in) {
        firstName = in.readString();
        lastName = in.readString();
        id = in.readString();
        isAdmin = in.readInt() > 0;
        loginEmail = in.readString();
        avatar = in.readString();
        createdAt = in.readLong();
        position = in.readInt();
        circleId = in.readString();
        
        if ( in.readInt() > 0 ) {
        	communications = new ArrayList<FamilyMemberCommunication>();
			in.readTypedList( communications, FamilyMemberCommunication.CREATOR );
		}
        
        if ( in.readInt() > 0 )
        	location = in.readParcelable( MapLocation.class.getClassLoader() );
        
        if ( in.readInt() > 0 )
        	features = FamilyMemberFeatures.CREATOR.createFromParcel( in );
        
        if ( in.readInt() > 0 )
        	relation = FamilyMemberRelationGroup.CREATOR.createFromParcel( in );
        
        if ( in.readInt() > 0 )
        	 issues = FamilyMemberIssues.CREATOR.createFromParcel( in );
        
        if ( in.readInt() > 0 )
        	medical = FamilyMemberMedical.CREATOR.createFromParcel( in );
		
    }
	
	/**
	 * Missing JSON keys keep the field defaults. An explicit null for medical, relation or issues is
	 * replaced with the default instance, because the getters below dereference them without
	 * checks.
	 */
	public static FamilyMember fromJson( String json ){
		GsonBuilder builder = new GsonBuilder();
		// The same three adapters are registered in toJson so that both directions use the same
		// mapping.
		builder.registerTypeAdapter( boolean.class, new BooleanTypeAdapter() ); 
		builder.registerTypeAdapter( MapLocation.class, new MapLocationTypeAdapter() );
		builder.registerTypeAdapter( FamilyMemberRelationGroup.class, new RelationGroupTypeAdapter() ); 
		
		Gson gson = builder.create();
		FamilyMember resultMember = gson.fromJson( json, FamilyMember.class );
	
		if ( resultMember.medical == null ) {
			resultMember.medical = FamilyMemberMedical.defaultInstance();
		}
		
		// The last VOICE entry wins: entries "A" then "B" leave phoneNumber as "B", while
		// getE164PhoneNumberString on a member with an empty phoneNumber would return the first
		// one, "A".
		for (FamilyMemberCommunication comm : resultMember.communications) {
			if (comm.channel == FamilyMemberCommunication.Channel.VOICE)
				resultMember.phoneNumber = comm.value;
		}
				
		if (resultMember.relation == null) {
			resultMember.relation = FamilyMemberRelationGroup.defaultInstance();
		}
		
		if (resultMember.issues == null) {
			resultMember.issues = FamilyMemberIssues.defaultInstance();
		}
		
		return resultMember;		
	}
		
	/**
	 * Gson leaves out the transient phoneNumber and selected fields.
	 */
	public String toJson() {
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter( boolean.class, new BooleanTypeAdapter() ); 
		builder.registerTypeAdapter( MapLocation.class, new MapLocationTypeAdapter() );
		builder.registerTypeAdapter( FamilyMemberRelationGroup.class, new RelationGroupTypeAdapter() ); 
		
		Gson gson = builder.create();
		
		return gson.toJson(this, FamilyMember.class);
		
	};
	
	@Override
	public String toString() {
		// Every part is null-guarded, but getState still reads issues directly.
		return "id:" + (getId() != null ? getId() : "") + 
				" Name:" + (getFullName() != null ? getFullName() : "")  + 
				" email:" + (getEmail() != null ? getEmail() : "") + 
				" state:" + (getState() != null ? getState().name() : "statenull") + 
				" hasValidLocation:" + hasValidLocation() + 
				" avatar:" + (avatar != null ? avatar : "") + 
				" isAdmin:" + isAdmin + 
				FamilyMemberFeatures.toString(features);
	}
	
	public MapLocation getLocation() {
		return location;
	}
	
	
	public LatLng getLatLng() {
		return (location != null) ? location.toLatLng() : null;
	}
	
	public String getE164PhoneNumberString() {
		// Prefers the direct field, otherwise returns the first VOICE value as stored, without
		// validating or reformatting it.
		if (TextUtils.isEmpty(phoneNumber)) {
			for (FamilyMemberCommunication comm : communications) {
				if (comm.channel == FamilyMemberCommunication.Channel.VOICE) {
					return comm.value;
				}
			}
			return null;
		}
		return phoneNumber;
	}
	
	public Phonenumber.PhoneNumber getPhoneNumber() {
		Phonenumber.PhoneNumber number = null;
		if (!TextUtils.isEmpty(phoneNumber)) {
			try {
				// With a null default region, libphonenumber only parses numbers written in
				// international form with a leading + and country code; any other input throws, is
				// logged, and leaves the result null. Only phoneNumber is read, not the
				// communications fallback.
				number = PhoneNumberUtil.getInstance().parse(phoneNumber, null);
			} catch (NumberParseException npe) {
				Logger.error(LOG_TAG, "Error parsing phone number:" + (TextUtils.isEmpty(phoneNumber) ? "INVALID" : phoneNumber), npe);
			}
		} 
		else {
			Logger.debug(LOG_TAG, "No phone number set for:" + (TextUtils.isEmpty(id) ? "NO_ID" : id));
		}
		
		return number;
	}
	
	/**
	 * Gets the parsed phone number formatted as a string, or null if it can't be parsed.
	 */
	public String getPhoneNumberString() {
		Phonenumber.PhoneNumber number = getPhoneNumber();
		// Null whenever getPhoneNumber returns null, for example when phoneNumber is empty or
		// fails to parse.
		return (number != null) ? CountryCodeUtils.toDisplayString(CountryCodeUtils.formatNumber(number)) : null;
	}
	
	/**
	 * Gets the full name (firstName + lastName) or one of them if either name is empty.
	 */
	public String getFullName() {
		// "Ana" and "" give "Ana", "" and "Lee" give "Lee", and "Ana" and "Lee" give "Ana Lee".
		return TextUtils.isEmpty(lastName) ? firstName : 
			(TextUtils.isEmpty(firstName)) ? lastName : (firstName + " " + lastName);
	}
	
	public String getFirstName() {
		return firstName;
	}
	
	public String getLastName() {
		return lastName;
	}
	
	public String getId() {
		return id;
	}
	
	public boolean getNonSmartphoneLocating() {
		// Reads features without a null check, unlike getState.
		return features.nonSmartphoneLocating;
	}
	
	/**
	 * Returns the last location update epoch.
	 * 
	 */
	public long getLastLocationUpdate() {
		// The value is in seconds and is 0 when there is no location.
		return (location != null) ? location.getLastUpdate() : 0;
	}
	
	/** The last location update, in milliseconds. */
	public long getLastUpdateTime() {
		// 1,700,000,000 seconds becomes 1,700,000,000,000 ms; the 1000L literal keeps the product
		// in long arithmetic.
		return getLastLocationUpdate() * 1000L;
	}

	public String getEmail() {
		// Same fallback scheme as the phone: loginEmail if set, else the first EMAIL
		// communication, else null.
		if (TextUtils.isEmpty(loginEmail)) {
			for (FamilyMemberCommunication comm : communications) {
				if (comm.channel == FamilyMemberCommunication.Channel.EMAIL) {
					return comm.value;
				}
			}
			return null;
		}
		return loginEmail;
	}
	
	/**
	 * Returns the family member state.
	 * 
	 */
	public State getState() {
		// features decides NOT_CONNECTED before issues is read; the STALE check needs issues to be
		// non-null.
		if (features == null)
			return State.NOT_CONNECTED;
		
		if (issues.disconnected)
			return State.STALE;
		
		return State.ACTIVE;
	}
	
	/**
	 * The medical accessors index straight into medical's lists, so indexes must lie in 0 to count
	 * minus 1, or List.get throws.
	 */
	public int getMedicalConditionCount() {
		return medical.medicalConditions.size();
	}
	
	public FamilyMemberMedicalDescription getMedicalCondition(int index) {
		return medical.medicalConditions.get(index);
	}
	
	public int getMedicationCount() {
		return medical.medications.size();
	}
	
	public FamilyMemberMedicalDescription getMedication(int index) {
		return medical.medications.get(index);
	}
	
	public int getAllergyCount() {
		return medical.allergies.size();
	}
	
	public FamilyMemberMedicalDescription getAllergy(int index) {
		return medical.allergies.get(index);
	}
	
	public int getDoctorCount() {
		return medical.doctors.size();
	}
	
	public FamilyMemberMedicalDescription getDoctor(int index) {
		return medical.doctors.get(index); 
	}
	
	public List<String> getInstructions() {
		return medical.instructions;
	}
	
	// Inner classes ///////////////////////////////////////////////////////////////

	public static enum State {
		ACTIVE,
		
		STALE,
		
		INVITED,
		
		NOT_CONNECTED,
	}
	
	// Object interface ////////////////////////////////////////////////////////////

	/**
	 * Tests for equality, but ignores {@link #location}.  Useful for testing if anything has
	 * changed besides the member location.
	 */
	public boolean equalsExcludeLocation(FamilyMember o) {
	    if (o == this) {
            return true;
        }
	    
	    if (o == null) {
	        return false;
	    }
	    
	    // position, phoneNumber, selected and mIsCurrentUser are not compared. The communications
	    // lists are compared element by element, so the same entries in a different order count as
	    // a change.
	    if (!TextUtils.equals(id, o.id) ||
	            !TextUtils.equals(firstName, o.firstName) ||
	            !TextUtils.equals(lastName, o.lastName) ||
	            isAdmin != o.isAdmin ||
	            !TextUtils.equals(loginEmail, o.loginEmail) ||
	            !TextUtils.equals(avatar, o.avatar) ||
	            createdAt != o.createdAt ||
	            !TextUtils.equals(circleId, o.circleId) ||
	            (features == null ? o.features != null : !features.equals(o.features)) ||
	            (relation == null ? o.relation != null : !relation.equals(o.relation)) ||
	            (issues == null ? o.issues != null : !issues.equals(o.issues)) ||
	            (communications == null ? o.communications != null : !communications.equals(o.communications)) ||
	            (medical == null ? o.medical != null : !medical.equals(o.medical))) {
	        return false;
	    }
	    
	    return true;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		
		if (!(o instanceof FamilyMember)) {
			return false;
		}
		
		FamilyMember rhs = (FamilyMember) o;
		
		// Adds location on top of equalsExcludeLocation, so two members differ here but match
		// there only when their locations differ.
		return (equalsExcludeLocation(rhs) &&
		        (location == null ? rhs.location == null : location.equals(rhs.location)));
	}
	
	@Override
	public int hashCode() {
	    // Built from the same fields equals compares, including location, with the usual 17/31
	    // scheme. The result is stored in this.hashCode; a computed value of exactly 0 is
	    // indistinguishable from "not cached" and is recomputed on every call.
	    int hashCode = this.hashCode; 
	    if (hashCode == 0) {
	        int result = 17;
	        result = 31 * result + (id == null ? 0 : id.hashCode());
	        result = 31 * result + (firstName == null ? 0 : firstName.hashCode());
	        result = 31 * result + (lastName == null ? 0 : lastName.hashCode());
	        result = 31 * result + (isAdmin ? 1 : 0);
	        result = 31 * result + (loginEmail == null ? 0 : loginEmail.hashCode());
	        result = 31 * result + (avatar == null ? 0 : avatar.hashCode());
	        result = 31 * result + HashUtils.hashLong(createdAt);
	        result = 31 * result + (circleId == null ? 0 : circleId.hashCode());
	        result = 31 * result + (features == null ? 0 : features.hashCode());
	        result = 31 * result + (relation == null ? 0 : relation.hashCode());
	        result = 31 * result + (location == null ? 0 : location.hashCode());
	        result = 31 * result + (issues == null ? 0 : issues.hashCode());
	        result = 31 * result + (communications == null ? 0 : communications.hashCode());
	        hashCode = 31 * result + (medical == null ? 0 : medical.hashCode());
	        this.hashCode = hashCode; 
	    }
	    
	    return hashCode;
	}

	// Public access ///////////////////////////////////////////////////////////////
	    
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isAdmin() {
		return isAdmin;
	}

	public float getBattery() {
		// -1.0f marks a missing location; use hasValidBatteryLevel to tell whether a present
		// location holds a usable level.
		return (location != null) ? location.battery : -1.0f;
	}
	
	public boolean hasValidBatteryLevel() {
		return (location != null) && location.hasValidBatteryLevel();
	}

	public boolean getWifiState() {
		// Reports true when there is no location.
		return (location != null) ? location.wifiState : true;
	}

	public String getPlaceName() {
		return (location != null) ? location.placeName : "";
	}

	public boolean isInTransit() {
		return (location != null) ? location.inTransit : false;
	}

	public long getPlaceSince() {
		// -1 marks a missing location.
		return (location != null) ? location.placeSince : -1;
	}

	/**
	 * The address getters return "" when there is no location and otherwise delegate to
	 * MapLocation.
	 */
	public String getShortAddress() {
		return (location != null) ? location.getShortAddress() : "";
	}

	public String getAddress1() {
		return (location != null) ? location.getAddress1() : "";
	}

	public String getAddress2() {
		return (location != null) ? location.getAddress2() : "";
	}

	public String getAddress(String delim) {
		return (location != null) ? location.getAddress(delim) : "";
	}

	public String getAddress() {
		return (location != null) ? location.getAddress() : "";
	}

	public boolean isAddressSpecified() {
		return (location != null) && location.isAddressSpecified();
	}

    public boolean isConnected() {
        // A member counts as connected with a valid location, or without one when
        // nonSmartphoneLocating is set.
        return (location != null && location.isValid()) || getNonSmartphoneLocating();
    }
    
    public boolean showOnMap() {
        // A valid location is always required; a feature phone then shows regardless of
        // features.mapDisplay.
        return hasValidLocation() && (hasFeaturePhone() || features.mapDisplay);
    }

    public boolean hasValidLocation() {
        return (location != null) && location.isValid();
    }
    
    /**
     * Returns if the time epoch is within a max age of now
     */
    public boolean isFresh(long epochTime, long maxAge) {
        // Both arguments are in milliseconds: with maxAge 86,400,000, any epochTime from the last
        // day or later, including future times, passes. No member state is read.
        return (epochTime >= (System.currentTimeMillis() - maxAge));
    }
    
	public boolean hasFeaturePhone() {
	    // A device without a smartphone counts as a feature phone; no device means neither this
	    // nor hasSmartPhone is true.
	    return features.device && !features.smartphone;
	}
	
	public boolean hasSmartPhone() {
	    return features.device && features.smartphone;
	}

	public boolean isHistoryEnabled() {
	    // Any non-null location enables history, even one that isValid rejects.
	    return hasSmartPhone() || (location != null);
	}

	
	// The result is cached once the current user id is known.
	public boolean isCurrentUser(Context c)  {
		
		// When the context, the id or the session's user id is missing, the method returns false
		// without caching, so a later call checks again.
		if ( mIsCurrentUser == null) {
			if (c != null && id != null)  {
				String userId = SessionManager.getInstance(c).getUserId();
				if ( ! TextUtils.isEmpty(userId)) {
					mIsCurrentUser = id.equals(userId);
					return mIsCurrentUser;
				}
			}
			return false;
		} else {
			return mIsCurrentUser;
		}
		
	}
}
