/*
 * Holds one finished draw with its winners and parcels the whole object, including the nested list
 * of ListItemWinUser rows. Nine scalar strings are written first, then userList through
 * writeTypedList, then isUserLayoutOpened. The Parcel constructor reads in that same order and
 * fills userList through ListItemWinUser.CREATOR.
 */
package com.cylarel.goAdfun.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ListWinnerItem implements Parcelable {
    public String bidId; //응모함 번호
    public String dueDate; //응모함 마감 일자
    public String enterFeeYn; //참여 수수료 유무 0 | 1
    public String enterToken; // 응모함 참여 토큰
    public String maxToken; // 응모함 최고 토큰
    public String regDate; //등록일자
    public String startDate; //시작일자
    public String thumUrl; //응모함 대표 이미지
    public String title; //응모함 명
    /**
     * The list is initialised at declaration, so both constructors start with an empty, non-null
     * list. The Parcel constructor relies on this, because readTypedList fills an existing list
     * rather than creating one.
     */
    public ArrayList<ListItemWinUser> userList = new ArrayList<>(); // 당첨된 유저들 리스트
    public String isUserLayoutOpened;

    public ListWinnerItem() {}

    public ListWinnerItem(Parcel in) {
        bidId = in.readString();
        dueDate = in.readString();
        enterFeeYn = in.readString();
        enterToken = in.readString();
        maxToken = in.readString();
        regDate = in.readString();
        startDate = in.readString();
        thumUrl = in.readString();
        title = in.readString();
        // This read sits between title and isUserLayoutOpened, matching the write. The final
        // string read is correct only if this list is consumed entirely first.
        in.readTypedList(userList, ListItemWinUser.CREATOR);
        isUserLayoutOpened = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(bidId);
        parcel.writeString(dueDate);
        parcel.writeString(enterFeeYn);
        parcel.writeString(enterToken);
        parcel.writeString(maxToken);
        parcel.writeString(regDate);
        parcel.writeString(startDate);
        parcel.writeString(thumUrl);
        parcel.writeString(title);
        parcel.writeTypedList(userList);
        parcel.writeString(isUserLayoutOpened);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ListWinnerItem> CREATOR = new Parcelable.Creator<ListWinnerItem>() {
        public ListWinnerItem createFromParcel(Parcel in) {
            return new ListWinnerItem(in);
        }

        public ListWinnerItem[] newArray(int size) {
            return new ListWinnerItem[size];
        }
    };

}
