/*
 * Holds one winner row as six strings: prize name and image, the winner's nickname, rank, profile
 * image and tokens won. It is parcelled both on its own and as part of ListWinnerItem, which
 * writes lists of these with writeTypedList and reads them back through this class's CREATOR.
 */
package com.cylarel.goAdfun.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ListItemWinUser implements Parcelable {

    public String prize; // 상품 명
    public String prizeUrl; // 상품 이미지 썸네일
    public String nickName; // 유저 닉네임
    public String rank; //당첨 순위
    public String userThum; //유저 카카오 프로필
    public String winPrice; //유저 획득 토큰 수(페이드 되는 토큰 붙여야함), 0이면 안붙임

    public ListItemWinUser() {}

    public ListItemWinUser(Parcel in) {
        // There are six positional reads in writeToParcel's order. rank and winPrice are kept as
        // strings, so no number conversion happens during parcelling.
        prize = in.readString();
        prizeUrl = in.readString();
        nickName = in.readString();
        rank = in.readString();
        userThum = in.readString();
        winPrice = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(prize);
        parcel.writeString(prizeUrl);
        parcel.writeString(nickName);
        parcel.writeString(rank);
        parcel.writeString(userThum);
        parcel.writeString(winPrice);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ListItemWinUser> CREATOR = new Parcelable.Creator<ListItemWinUser>() {
        public ListItemWinUser createFromParcel(Parcel in) {
            return new ListItemWinUser(in);
        }

        public ListItemWinUser[] newArray(int size) {
            return new ListItemWinUser[size];
        }
    };


}
