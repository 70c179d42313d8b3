package com.cylarel.goAdfun.model;

import android.os.Parcel;
import android.os.Parcelable;

// 알림 리스트 아이템
public class ListItemNoti implements Parcelable {

    public boolean isOpen;
    public String notiId; // 알림 번호(광고 아이디)
    public String notiImgUrl;//알림 이미지 주소
    public String category; //알림 카테고리(followers: 팔로워 | comment: 댓글 | notice: 공지사향 | friend: 친구맺기 승인 | request: 상품 등록엄격 | share: 광고 공유)
    public String bidNo; // 응모함 번호 (알림 리스트 터치시 해당 광고로 이동)
    public String status; // 알림 상태 (BSE: 당첨시 ->결과 확인해야함. 패찰 -> 결과 확인 할 필요 X )
    public String title; // 알림 제목
    public String content; // 알림 내용
    public String senderId; //발송자 아이디
    public String senderNick ; // 발송자 닉네임
    public String senderThum; //발송자 카카오 톡 이미지 및 자신이 등록한 상품 이미지 경로
    public String regDate; //등록 일시
    public String read_yn; //읽었는지 체크 Y=읽은회원, N=안읽은회원

    public ListItemNoti() {}

    public ListItemNoti(Parcel in) {
        // isOpen comes first as an int, where 1 means true and anything else false. It must stay
        // first both here and in writeToParcel.
        isOpen = in.readInt() == 1;
        notiId = in.readString();
        notiImgUrl = in.readString();
        category = in.readString();
        bidNo = in.readString();
        status = in.readString();
        title = in.readString();
        content = in.readString();
        senderId = in.readString();
        senderNick = in.readString();
        senderThum = in.readString();
        regDate = in.readString();
        read_yn = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Twelve strings follow the flag in exactly the order the constructor reads them. All are
        // strings, so a mismatch fails silently.
        parcel.writeInt(isOpen ? 1 : 0);
        parcel.writeString(notiId);
        parcel.writeString(notiImgUrl);
        parcel.writeString(category);
        parcel.writeString(bidNo);
        parcel.writeString(status);
        parcel.writeString(title);
        parcel.writeString(content);
        parcel.writeString(senderId);
        parcel.writeString(senderNick);
        parcel.writeString(senderThum);
        parcel.writeString(regDate);
        parcel.writeString(read_yn);

    }

    @Override
    public int describeContents() {
        // Returns zero because only an int and strings are written.
        return 0;
    }

    /**
     * This public static final CREATOR is what lets Intent extras and Bundles rebuild this class.
     */
    public static final Parcelable.Creator<ListItemNoti> CREATOR = new Parcelable.Creator<ListItemNoti>() {
        public ListItemNoti createFromParcel(Parcel in) {
            return new ListItemNoti(in);
        }

        public ListItemNoti[] newArray(int size) {
            return new ListItemNoti[size];
        }
    };


}
