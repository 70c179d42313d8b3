/*
 * Holds one notice entry together with a boolean isOpen, and parcels both so the flag travels with
 * the notice.
 */
package com.cylarel.goAdfun.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ListItemNews implements Parcelable{

    public boolean isOpen;
    public String newsId; //공지사항 번호
    public String title; //제목
    public String content; //내용
    public String regDate; //등록일자

    public ListItemNews() {}

    public ListItemNews(Parcel in) {
        // isOpen is stored as an int, with writeToParcel writing 1 for true and 0 for false. Here
        // any value other than 1 reads back as false.
        isOpen = in.readInt() == 1;
        newsId = in.readString();
        title = in.readString();
        content = in.readString();
        regDate = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This write must stay first so that it lines up with the readInt at the start of the
        // constructor.
        parcel.writeInt(isOpen ? 1 : 0);
        parcel.writeString(newsId);
        parcel.writeString(title);
        parcel.writeString(content);
        parcel.writeString(regDate);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ListItemNews> CREATOR = new Parcelable.Creator<ListItemNews>() {
        public ListItemNews createFromParcel(Parcel in) {
            return new ListItemNews(in);
        }

        public ListItemNews[] newArray(int size) {
            return new ListItemNews[size];
        }
    };


}
