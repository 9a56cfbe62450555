/*
 * Identifies an issue by publication name and issue date, and can be passed in a Parcel and
 * sorted. Equality and hashing use both fields, but compareTo orders by date alone.
 */
package net.elnolor.replica.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import net.elnolor.utils.DateHelpers;

public class IssueKey implements Parcelable, Comparable<IssueKey> {
    private String pubName;
    private Date issDate;

    /**
     * Rejects a null name or date, so keys built through this constructor always have both fields.
     */
    public IssueKey(String pubName, Date issDate) {
        if (pubName == null)
            throw new RuntimeException("Publication name is null");
        if (issDate == null)
            throw new RuntimeException("Issue date is null");
        this.pubName = pubName;
        this.issDate = issDate;
    }

    public IssueKey(String pubName, long issDate) {
        this(pubName, new Date(issDate));
    }

    public int hashCode() {
        // Combines the two fields as pubName hash * 7 + date hash.
        return pubName != null && issDate != null ? pubName.hashCode() * 7 + issDate.hashCode() : 0;
    }

    public boolean equals(Object obj) {
        return obj == null || !(obj instanceof IssueKey) ? false : pubName.equals(((IssueKey) obj).pubName) && issDate.equals(((IssueKey) obj).issDate);
    }

    public boolean equals(String pubName, Date issDate) {
        return this.pubName.equals(pubName) && this.issDate.equals(issDate);
    }

    public String toString() {
        // %tF prints the date as year-month-day, without the time.
        return String.format("[Issue - %s - %tF]", pubName, issDate);
    }

    public String getPubName() {
        return pubName;
    }

    public Date getIssDate() {
        return issDate;
    }

    public String getIssDateString() {
        return DateHelpers.dateToString(issDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pubName);
        // Writes the name, then the epoch milliseconds; the Parcel constructor reads them back in
        // the same order.
        dest.writeLong(issDate.getTime());
    }

    public static final Parcelable.Creator<IssueKey> CREATOR = new Parcelable.Creator<IssueKey>() {
        @Override
        public IssueKey createFromParcel(Parcel in) {
            return new IssueKey(in);
        }

        @Override
        public IssueKey[] newArray(int size) {
            return new IssueKey[size];
        }
    };

    /**
     * Skips the null checks that the public constructor makes.
     */
    private IssueKey(Parcel in) {
        pubName = in.readString();
        issDate = new Date(in.readLong());
    }

    @Override
    public int compareTo(IssueKey another) {
        // Keys of different publications with the same date compare as 0, even though equals
        // returns false for them.
        return issDate.compareTo(another.issDate);
    }
}
