/*
 * Holds a lottery product's two name strings and parcels them for passing between Android
 * components.
 */
package com.cylarel.goAdfun.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LotteryItem implements Parcelable {
    public String product_name;  // 상품 이름
    public String product_name2; // 상품 이름(썸네일) - 리스트용으로 썸네일 이미지를 사용할 경우

    public LotteryItem() {}

    public LotteryItem(Parcel in) {
        // Reads product_name and then product_name2, the same order writeToParcel uses. Swapping
        // one side would silently exchange the two names.
        product_name = in.readString();
        product_name2 = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(product_name);
        parcel.writeString(product_name2);
    }

    @Override
    public int describeContents() {
        // Zero, as no file descriptors are written.
        return 0;
    }

    public static final Parcelable.Creator<LotteryItem> CREATOR = new Parcelable.Creator<LotteryItem>() {
        public LotteryItem createFromParcel(Parcel in) {
            return new LotteryItem(in);
        }

        public LotteryItem[] newArray(int size) {
            return new LotteryItem[size];
        }
    };
}
