/*
 * Lets a LinkedList travel through an Android Parcel. writeToParcel flattens the elements with
 * Parcel.writeList, and CREATOR rebuilds a fresh list from them, so every element must be a value
 * type that Parcel can write and read back.
 */
package net.elnolor.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collection;
import java.util.LinkedList;

@SuppressWarnings("serial")
public class ParcelableLinkedList<Type> extends LinkedList<Type> implements Parcelable {

	public ParcelableLinkedList() {
		super();
	}

	public ParcelableLinkedList(Collection<? extends Type> collection) {
		super(collection);
	}

	private ParcelableLinkedList(Parcel in) {
		// The superclass constructor has already made an empty list, so the elements read here are
		// appended in their written order, and this class's loader is used to resolve them.
		in.readList(this, getClass().getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeList(this);
	}

	public static final Parcelable.Creator<ParcelableLinkedList> CREATOR = new Parcelable.Creator<ParcelableLinkedList>() {
		public ParcelableLinkedList createFromParcel(Parcel in) {
			return new ParcelableLinkedList(in);
		}

		public ParcelableLinkedList[] newArray(int size) {
			return new ParcelableLinkedList[size];
		}
	};
}
