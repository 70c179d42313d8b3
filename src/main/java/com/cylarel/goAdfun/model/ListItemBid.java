package com.cylarel.goAdfun.model;

import android.os.Parcel;
import android.os.Parcelable;

// 응모함 리스트 아이템
public class ListItemBid implements Parcelable {

    public String bidId; //응모함 번호
    public String endDate; //응모함 마감 일자(예정)
    public String enterToken; //응모함 참여 토큰
    public String enterFeeYN; //응모함 참여 수수료 유무 0 | 1
    public float progress; //진행률
    public String regDate; //등록 일자(응모함 참여 일자)
    public String startDate; // 응모함 시작 일자
    public String status; //응모함 상태 (BSE: 추첨 전 | AS: 추첨 완료)
    public int sumCnt; // 응모 인원
    public String sumType; // 응모함 종류(adroulette: 응모함 | lottery: 대박입찰)
    public String thumUrl; // 응모함 대표 이미지
    public String title; // 응모함 명

    public ListItemBid() {}

    /**
     * progress and sumCnt are primitives, so they must be read with readFloat and readInt at the
     * same positions they were written. Otherwise every later field is misaligned.
     */
    public ListItemBid(Parcel in) {
        bidId = in.readString();
        endDate = in.readString();
        enterToken = in.readString();
        enterFeeYN = in.readString();
        progress = in.readFloat();
        regDate = in.readString();
        startDate = in.readString();
        status = in.readString();
        // An unset count parcels as 0, not null, because the field is a primitive.
        sumCnt = in.readInt();
        sumType = in.readString();
        thumUrl = in.readString();
        title = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Keep this order identical to the Parcel constructor.
        parcel.writeString(bidId);
        parcel.writeString(endDate);
        parcel.writeString(enterToken);
        parcel.writeString(enterFeeYN);
        parcel.writeFloat(progress);
        parcel.writeString(regDate);
        parcel.writeString(startDate);
        parcel.writeString(status);
        parcel.writeInt(sumCnt);
        parcel.writeString(sumType);
        parcel.writeString(thumUrl);
        parcel.writeString(title);
    }

    @Override
    public int describeContents() {
        // Returns zero because no file descriptors are among the fields.
        return 0;
    }

    public static final Parcelable.Creator<ListItemBid> CREATOR = new Parcelable.Creator<ListItemBid>() {
        @Override
        public ListItemBid createFromParcel(Parcel parcel) {
            return new ListItemBid(parcel);
        }

        @Override
        public ListItemBid[] newArray(int i) {
            return new ListItemBid[i];
        }
    };
}
