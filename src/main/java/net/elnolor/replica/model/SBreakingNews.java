/*
 * Carries one breaking-news item with HTML body, title, date, gallery pairs, links and flags, and
 * can cross process boundaries as a Parcelable. The parcel holds html, title, date, friendUrl,
 * commentsUrl and the isBodyEmpty flag, in that order. On an object read from a parcel, gallery
 * keeps its empty default and hasBeenRead is false.
 */
package net.elnolor.replica.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.util.ArrayList;

import net.elnolor.utils.FunctionToString;

public class SBreakingNews implements Parcelable {
    public String html = "";
    public String title = "";
    public String date = "";
    public ArrayList<Pair<String, String>> gallery = new ArrayList<>();
    public boolean hasBeenRead;
    public String friendUrl = "";
    public String commentsUrl = "";
    public boolean isBodyEmpty;
    protected FunctionToString<SBreakingNews> functionToString;

    /**
     * Installs a custom formatter used by toString and returns this, so the call can be chained
     * after construction.
     */
    public SBreakingNews addToString(FunctionToString<SBreakingNews> functionToString) {
        this.functionToString = functionToString;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(html);
        parcel.writeString(title);
        parcel.writeString(date);
        parcel.writeString(friendUrl);
        parcel.writeString(commentsUrl);
        // The flag travels as a byte 1 or 0, and the reader treats only 1 as true.
        parcel.writeByte((byte) (isBodyEmpty ? 1 : 0));
    }

    public static final Creator<SBreakingNews> CREATOR = new Creator<SBreakingNews>() {
        @Override
        public SBreakingNews createFromParcel(Parcel parcel) {
            return new SBreakingNews(parcel);
        }

        @Override
        public SBreakingNews[] newArray(int size) {
            return new SBreakingNews[size];
        }
    };

    public SBreakingNews() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; any mismatch would shift
     * every later value.
     */
    private SBreakingNews(Parcel parcel) {
        html = parcel.readString();
        title = parcel.readString();
        date = parcel.readString();
        friendUrl = parcel.readString();
        commentsUrl = parcel.readString();
        isBodyEmpty = parcel.readByte() == 1;
    }

    @Override
    public String toString() {
        // Without a formatter the field dump is built; with one, the formatter's run result is
        // returned instead.
        return functionToString == null ? "SBreakingNews{" +
                "html='" + html + '\'' +
                ", title='" + title + '\'' +
                ", date='" + date + '\'' +
                ", friendUrl='" + friendUrl + '\'' +
                ", commentsUrl='" + commentsUrl + '\'' +
                ", gallery=" + gallery +
                '}' : functionToString.run(this);
    }
}
