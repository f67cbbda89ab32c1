/*
 * Wraps a changeable list of Circle objects that can pass through a Parcel, be iterated, and be
 * looked up by position or id. Only the Collection constructor sorts, ascending by creation time.
 * The Parcel and copy constructors keep the incoming order, and addOrUpdate appends new ids at the
 * end, so index 0 is the oldest circle only right after sorting. equals and
 * equalsExcludeMembersAndPlaces compare position by position, while isPremiumDifferent matches
 * circles by id. getAllFromApi loads the list over the network on the calling thread.
 */
package com.miritec.android.core.models.gson;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.shared.utils.ApiException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import retrofit2.Response;

public class Circles implements Parcelable, Iterable<Circle> {
    private static final String LOG_TAG = "Circles";

    // Orders circles by creation time
    private static final Comparator<Circle> comparator = new Comparator<Circle>() {
        @Override
        public int compare(Circle c1, Circle c2) {
            // Sorts ascending by creation time. A circle created at 100 goes before one created at
            // 250, because 100 - 250 is negative.
            return (int)(c1.getCreatedAt() - c2.getCreatedAt());
        }
    };

    /*List of Circles*/
    private List<Circle> circles;

    public Circles() {
        circles = new ArrayList<>();
    }

    public Circles(Parcel in) {
        circles = new ArrayList<>();
        // Reads the circles back through Circle.CREATOR in the order writeToParcel wrote them.
        in.readTypedList(circles, Circle.CREATOR);
    }

    public Circles(Circles other) {
        circles = new ArrayList<>();

        for (Circle circle : other) {
            // Builds each entry with Circle's copy constructor instead of sharing other's list.
            // Order follows other's iteration.
            circles.add(new Circle(circle));
        }
    }

    public Circles(Collection<Circle> c) {
        circles = new ArrayList<>(c);
        Collections.sort(circles, comparator);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(circles);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public Iterator<Circle> iterator() {
        // Returns the backing list's iterator, so calling remove on it changes this object.
        return circles.iterator();
    }

    public Circle get(int index) {
        // An out-of-range index, negative ones included, gives null instead of throwing. set below
        // has no such check.
        return index < circles.size() && index >= 0
                ? circles.get(index)
                : null;
    }

    public void set(int index, Circle circle) {
        circles.set(index, circle);
    }

    public Circle get(String circleId) {
        for (Circle circle : circles) {
            // circleId must not be null, because equals is called on it. Returns the first circle
            // with that id, or null if none matches.
            if (circleId.equals(circle.getId())) {
                return circle;
            }
        }

        return null;
    }

    public Circle getDefaultCircle() {
        // An empty list gives null. Index 0 is the earliest-created circle only when the list came
        // from the sorting constructor.
        return size() > 0
                ? get(0)
                : null;
    }

    public boolean has(String id) {
        return indexOf(id) != -1;
    }

    public int indexOf(Circle c) {
        String circleId = c.getId();

        for (int i = 0; i < size(); i++) {
            if (get(i).getId().equals(circleId)) {
                return i;
            }
        }

        return -1;
    }

    public int indexOf(String circleId) {
        for (int i = 0; i < size(); i++) {
            // equals is called on the stored id, so a null circleId finds nothing and gives -1,
            // and has then returns false.
            if (get(i).getId().equals(circleId)) {
                return i;
            }
        }

        return -1;
    }

    public void addOrUpdate(Circle c) {
        // A circle whose id is already present replaces the first match in place and keeps its
        // position. An unknown id is appended at the end without re-sorting.
        String circleId = c.getId();

        for (int i = 0; i < size(); i++) {
            if (get(i).getId().equals(circleId)) {
                set(i, c);
                return;
            }
        }

        circles.add(c);
    }

    public void remove(String circleId) {
        // Scans from the end and stops at the first hit, so only the last circle with that id is
        // removed. An unknown id leaves the list unchanged.
        for (int i = circles.size() - 1; i >= 0; i--) {
            if (circles.get(i).getId().equals(circleId)) {
                circles.remove(i);
                break;
            }
        }
    }

    public int size() {
        return circles.size();
    }

    public boolean equalsExcludeMembersAndPlaces(Circles other) {
        if (other == this) {return true;}
        if (other == null) {
            return false;
        }

        if (this.size() != other.size()) {
            return false;
        }

        // Compares by position, so the same circles in a different order count as different.
        for (int i = 0, count = this.size(); i < count; i++) {
            Circle mine = this.get(i);
            Circle yours = other.get(i);

            if (mine == null ? (yours != null) : !mine.equalsExcludeMembersAndPlaces(yours)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {return true;}
        if (!(o instanceof Circles)) {
            return false;
        }

        Circles other = (Circles) o;

        // Delegates to List.equals, which compares the elements with Circle.equals, in order.
        return this.circles == null ? (other.circles == null) : this.circles.equals(other.circles);
    }

    public boolean isPremiumDifferent(Circles other) {
        if (other == this) {return false;}
        if (other == null) {
            return true;
        }

        if (this.size() != other.size()) {
            return true;
        }

        // Each circle in this list is looked up by id in other, and an id missing from other
        // counts as a difference. The second loop repeats the check from other's side. Example:
        // this holds A,B and other holds B,A with the same premium values; the sizes match, both
        // lookups find each partner, and the result is false.
        for (int i = 0, thisCircleCount = this.size(); i < thisCircleCount; i++) {
            Circle circle = this.get(i);
            Circle otherCircle = other.get(circle.getId());

            if (isPremiumDifferent(circle, otherCircle)) {
                return true;
            }
        }

        for (int i = 0, otherCircleCount = other.size(); i < otherCircleCount; i++) {
            Circle otherCircle = other.get(i);
            Circle circle = this.get(otherCircle.getId());

            if (isPremiumDifferent(otherCircle, circle)) {
                return true;
            }
        }

        return false;
    }

    private boolean isPremiumDifferent(Circle a, Circle b) {
        // Two missing circles count as the same. One missing circle counts as a difference.
        return a != null ? a.isPremiumDifferent(b) : b != null;
    }

    public static Circles getAllFromApi(Context ctx) throws ApiException {
        final Response<Circles> response;

        try {
            // execute() runs the request on the calling thread and blocks until it ends. A network
            // IOException is wrapped in ApiException.
            response = Life360Platform.getInterface(ctx).getCircles().execute();
        } catch (IOException e) {
            throw new ApiException(ctx, e);
        }

        if (response.isSuccessful()) {
            Circles v = response.body();
            int c = v.size();

            // Passes each non-null circle back through addOrUpdate, which writes it over the first
            // entry with the same id. With unique ids, each circle lands in its own slot.
            for (int i=0; i < c; i++) {
                Circle circle = v.get(i);
                if (circle != null) {
                    v.addOrUpdate(circle);
                }
            }

            return v;
        }

        // An unsuccessful HTTP response is thrown as an exception instead of being returned.
        throw Life360Platform.createApiException(ctx, response);
    }

    public static final Parcelable.Creator<Circles> CREATOR = new Parcelable.Creator<Circles>() {
        @Override
        public Circles createFromParcel(Parcel source) {
            return new Circles(source);
        }

        @Override
        public Circles[] newArray(int size) {
            return new Circles[size];
        }
    };
}
