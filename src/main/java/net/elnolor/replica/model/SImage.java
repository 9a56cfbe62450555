/*
 * Describes one image by id, source path and alt text read from an image element, and passes
 * through parcels as those three strings in id, src, alt order.
 */
package net.elnolor.replica.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.w3c.dom.Element;

public class SImage implements Parcelable {

	public static final String TAG_NAME = "image";

	public static final String ATTR_ID = "id";
	public static final String ATTR_SRC = "src";
	public static final String ATTR_ALT = "alt";

	public static final String ATTR_FILENAME = "filename";
	public static final String ATTR_CAPTION = "caption";

	public String id;
	public String src;
	public String alt;
	
	public SImage(Element item, String issueFolder) {
		id = item.getAttribute(ATTR_ID);
		// Without an issue folder, src and alt come straight from the src and alt attributes. With
		// one, the path is built from filename and the caption becomes alt, e.g. folder "issue1"
		// and filename "p1.jpg" give "issue1/stories/p1.jpg".
		if (issueFolder == null) {
			src = item.getAttribute(ATTR_SRC);
			alt = item.getAttribute(ATTR_ALT);
		} else {
			src = issueFolder + "/stories/" + item.getAttribute(ATTR_FILENAME);
			alt = item.getAttribute(ATTR_CAPTION);
		}
	}

	private SImage(final Parcel in) {
		id = in.readString();
		src = in.readString();
		alt = in.readString();
	}

	public static final Parcelable.Creator<SImage> CREATOR = new Parcelable.Creator<SImage>() {
		@Override
		public SImage createFromParcel(final Parcel in) {
			return new SImage(in);
		}

		@Override
		public SImage[] newArray(int size) {
			return new SImage[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(src);
		out.writeString(alt);
	}
	
}
