/*
 * Holds one token-use history row (date, tokens used, nickname) as strings, and parcels it for
 * passing between Android components.
 */
package com.cylarel.goAdfun.model;

import android.os.Parcel;
import android.os.Parcelable;

// 토큰 사용 내역 List(응모 포함)
public class ListItemBidPost implements Parcelable {
    public String regDate; //등록 일자
    public String postToken ; // 사용 토큰
    public String nickname; // 본인 닉네임

    public ListItemBidPost() {}

    public ListItemBidPost(Parcel in) {
        // The three reads match writeToParcel's order: regDate, postToken, nickname. A field added
        // to one side must be added at the same position on the other.
        regDate = in.readString();
        postToken = in.readString();
        nickname = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(regDate);
        parcel.writeString(postToken);
        parcel.writeString(nickname);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ListItemBidPost> CREATOR = new Parcelable.Creator<ListItemBidPost>() {
        public ListItemBidPost createFromParcel(Parcel in) {
            return new ListItemBidPost(in);
        }

        public ListItemBidPost[] newArray(int size) {
            return new ListItemBidPost[size];
        }
    };


}
