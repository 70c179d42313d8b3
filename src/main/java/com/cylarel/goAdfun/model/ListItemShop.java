/*
 * Holds one shopping list entry as eight strings and makes it Parcelable, with CREATOR rebuilding
 * it through the Parcel constructor.
 */
package com.cylarel.goAdfun.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ListItemShop implements Parcelable {
    public String destination; //응모함 클릭시 이동할 주소
    public String seq;
    public String thumUrl;
    public String shoppingId; //쇼핑 아이디
    public String shoppingInfo;
    public String title;
    public String endDate;
    public String imageType;

    public ListItemShop() {

    }

    public ListItemShop(Parcel in) {
        // Reads mirror writeToParcel's order exactly, from destination through imageType. A Parcel
        // stores values only by position, so a mismatch would, for example, put seq into
        // destination with no error raised.
        destination = in.readString();
        seq = in.readString();
        thumUrl = in.readString();
        shoppingId = in.readString();
        shoppingInfo = in.readString();
        title = in.readString();
        endDate = in.readString();
        imageType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(destination);
        parcel.writeString(seq);
        parcel.writeString(thumUrl);
        parcel.writeString(shoppingId);
        parcel.writeString(shoppingInfo);
        parcel.writeString(title);
        parcel.writeString(endDate);
        parcel.writeString(imageType);

    }

    @Override
    public int describeContents() {
        // Zero, since only strings are written and none of them is a file descriptor.
        return 0;
    }

    public static final Parcelable.Creator<ListItemShop> CREATOR = new Parcelable.Creator<ListItemShop>() {
        public ListItemShop createFromParcel(Parcel in) {
            return new ListItemShop(in);
        }

        public ListItemShop[] newArray(int size) {
            return new ListItemShop[size];
        }
    };

}
