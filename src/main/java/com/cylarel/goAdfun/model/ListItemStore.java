package com.cylarel.goAdfun.model;

import android.os.Parcel;
import android.os.Parcelable;

// 리스트, 그리드 어댑터 아이템 객체
public class ListItemStore implements Parcelable {

    public String category;   //상품 카테고리(adroulette: 응모함 | lottery: 대박입찰 | shopping: 광고상품)
    public String itemId;   //상품 아이디
    public String title;    //상품제목
    public String itemInfo;
    public String thumUrl; //썸네일 이미지
    public String soldout_yn; //제품 품절 여부
    /**
     * stockCnt and tokenAmount are primitives, so when unset they parcel as 0 rather than null.
     */
    public int stockCnt;    //재고 수량
    public String expDate;  //상품 유효 기간
    public int tokenAmount; //상품의 포인트 금액
    public String regDate;  //등록일자

    public ListItemStore() {

    }

    // intent로 넘길 수 있는 객체 생성...
    public ListItemStore(Parcel in) {
        category = in.readString();
        itemId = in.readString();
        title = in.readString();
        itemInfo = in.readString();
        thumUrl = in.readString();
        soldout_yn = in.readString();
        // stockCnt and tokenAmount are ints. They must be read with readInt at the same positions
        // where writeToParcel uses writeInt, or the rest of the stream misaligns.
        stockCnt = in.readInt();
        expDate = in.readString();
        tokenAmount = in.readInt();
        regDate = in.readString();
    }

    // 다른곳으로 전달하기 위해 씌우는 코드...
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(category);
        dest.writeString(itemId);
        dest.writeString(title);
        dest.writeString(itemInfo);
        dest.writeString(thumUrl);
        // This ordering is the contract the constructor reads by, and the two writeInt calls must
        // stay where they are.
        dest.writeString(soldout_yn);
        dest.writeInt(stockCnt);
        dest.writeString(expDate);
        dest.writeInt(tokenAmount);
        dest.writeString(regDate);

    }

    // 파싱용 보일러 플레이트 코드이다. 복붙하면 된다.
    public static final Parcelable.Creator<ListItemStore> CREATOR = new Parcelable.Creator<ListItemStore>() {
        public ListItemStore createFromParcel(Parcel in) {
            return new ListItemStore(in);
        }

        public ListItemStore[] newArray(int size) {
            return new ListItemStore[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns zero because no file descriptors are written.
        return 0;
    }


}
