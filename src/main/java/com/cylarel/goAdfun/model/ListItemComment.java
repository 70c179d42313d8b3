/*
 * Holds one comment with its author's id, nickname, thumbnail and date, and makes it Parcelable so
 * comments can travel in Intents or saved state.
 */
package com.cylarel.goAdfun.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ListItemComment implements Parcelable{
    public String comment; // 댓글 코멘트
    public String userId; //유저 아이디
    public String nickname; //유저 닉네임
    public String userThum; //유저 프로필 이미지(썸네일)
    public String regDate; //등록 일자

    public ListItemComment() {}

    /**
     * Fields come back in the same five-step order that writeToParcel uses. Because a Parcel is
     * positional, reordering either side corrupts every later field.
     */
    public ListItemComment(Parcel in) {
        comment = in.readString();
        userId = in.readString();
        nickname = in.readString();
        userThum = in.readString();
        regDate = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(comment);
        parcel.writeString(userId);
        parcel.writeString(nickname);
        parcel.writeString(userThum);
        parcel.writeString(regDate);

    }

    @Override
    public int describeContents() {
        // Only strings are written, none of them file descriptors, so the content mask is zero.
        return 0;
    }

    public static final Parcelable.Creator<ListItemComment> CREATOR = new Parcelable.Creator<ListItemComment>() {
        public ListItemComment createFromParcel(Parcel in) {
            return new ListItemComment(in);
        }

        public ListItemComment[] newArray(int size) {
            return new ListItemComment[size];
        }
    };


}
