/*
 * Carries one product description image, as a file name and URL pair, in a form Android can parcel
 * into an Intent or Bundle.
 */
package com.cylarel.goAdfun.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ListItemBidDetail implements Parcelable {

    public String imgName;// 상품 설명이미지 파일명
    public String imgUrl;// 상품 설명이미지 url(s3 저장소)

    public ListItemBidDetail() {}

    public ListItemBidDetail(Parcel in) {
        // Reads come in the order writeToParcel writes them, name first and then URL. Swapping
        // either side alone would exchange the two values.
        imgName = in.readString();
        imgUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(imgName);
        parcel.writeString(imgUrl);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ListItemBidDetail> CREATOR = new Parcelable.Creator<ListItemBidDetail>() {
        public ListItemBidDetail createFromParcel(Parcel in) {
            return new ListItemBidDetail(in);
        }

        public ListItemBidDetail[] newArray(int size) {
            return new ListItemBidDetail[size];
        }
    };

}
