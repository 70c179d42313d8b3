package com.cylarel.goAdfun.model;

import android.os.Parcel;
import android.os.Parcelable;

// 토큰 사용 내역 List(응모 포함)
public class ListItemHistoryToken implements Parcelable {
    /**
     * The token count is kept as a string and is never parsed in this class.
     */
    public String token; //토큰 수
    public String desc; //사용처
    public String regDate; //사용 일시

    public ListItemHistoryToken() {}

    // intent로 넘길 수 있는 객체 생성...
    public ListItemHistoryToken(Parcel in) {
        // The order token, desc, regDate must match writeToParcel exactly.
        token = in.readString();
        desc = in.readString();
        regDate = in.readString();
    }

    // 다른곳으로 전달하기 위해 씌우는 코드...
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(token);
        parcel.writeString(desc);
        parcel.writeString(regDate);

    }

    @Override
    public int describeContents() {
        // Returns zero because no file descriptors are written.
        return 0;
    }

    // 파싱용 보일러 플레이트 코드이다. 복붙하면 된다.
    public static final Parcelable.Creator<ListItemHistoryToken> CREATOR = new Parcelable.Creator<ListItemHistoryToken>() {
        public ListItemHistoryToken createFromParcel(Parcel in) {
            return new ListItemHistoryToken(in);
        }

        public ListItemHistoryToken[] newArray(int size) {
            return new ListItemHistoryToken[size];
        }
    };


}
