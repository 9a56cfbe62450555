/*
 * Identifies one page of an issue by issue key, section name and page number, and carries that
 * triple through Android parcels. The public constructor rejects a null issue key, a null section
 * or a negative page number with a RuntimeException, while the private parcel constructor rebuilds
 * the fields without those checks. Equality and hashing use only the section name and page number.
 */
package net.elnolor.replica.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PageKey implements Parcelable {

    private final IssueKey issueKey;
    private final String sectionName;
    private final int pageNumber;

    public PageKey(final IssueKey issueKey, final String sectionName, final int pageNumber) {
        if (issueKey == null) {
            throw new RuntimeException("Issue key is null");
        }

        if (sectionName == null) {
            throw new RuntimeException("Section name is null");
        }

        if (pageNumber < 0) {
            throw new RuntimeException("Page number is incorrect");
        }

        this.issueKey = issueKey;

        this.sectionName = sectionName;
        this.pageNumber = pageNumber;
    }

    public IssueKey getIssueKey() {
        return issueKey;
    }

    public String getSectionName() {
        return sectionName;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * Decimal text of the page number, e.g. page 12 gives "12".
     */
    public String getPageNumberString() {
        return String.valueOf(pageNumber);
    }

    @Override
    public String toString() {
        return String.format("[Page - %s - %d]", sectionName, pageNumber);
    }

    @Override
    public boolean equals(Object o) {
        // Two keys with the same section and page number are equal even when their issue keys
        // differ; hashCode below uses the same two fields, so equal keys hash alike.
        return this == o || o instanceof PageKey && pageNumber == ((PageKey) o).pageNumber && sectionName.equals(((PageKey) o).sectionName);

    }

    @Override
    public int hashCode() {
        int result = sectionName.hashCode();
        // Example: a section name hashing to h on page 3 gives h * 31 + 3.
        return result * 31 + pageNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The issue key goes first through its own writeToParcel, so the private parcel
        // constructor must read it first through IssueKey.CREATOR before the section string and
        // page int; changing either order breaks reading.
        issueKey.writeToParcel(dest, flags);
        dest.writeString(this.sectionName);
        dest.writeInt(this.pageNumber);
    }

    public static final Parcelable.Creator<PageKey> CREATOR = new Parcelable.Creator<PageKey>() {
        @Override
        public PageKey createFromParcel(Parcel in) {
            return new PageKey(in);
        }

        @Override
        public PageKey[] newArray(int size) {
            return new PageKey[size];
        }
    };

    private PageKey(Parcel in) {
        this.issueKey = IssueKey.CREATOR.createFromParcel(in);
        this.sectionName = in.readString();
        this.pageNumber = in.readInt();
    }
}
