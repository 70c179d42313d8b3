/*
 * Holds an SDK ad slot as nine strings: an image type, a sequence value, a hookup value, and two
 * SDK entries that each have a name, a thumbnail URL and a coin value. It parcels the slot for
 * transfer between Android components, and the constructor that CREATOR calls reads fields in
 * exactly the order writeToParcel writes them.
 */
package com.cylarel.goAdfun.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ListItemSdk implements Parcelable {

    public String img_type;
    public String sdk_seq;
    public String hookupad;
    public String sdk_name1;
    public String thum_url1;
    public String coin1;
    public String sdk_name2;
    public String thum_url2;
    public String coin2;

    public ListItemSdk() {

    }

    // intent로 넘길 수 있는 객체 생성...
    public ListItemSdk(Parcel in) {
        // Reads are positional: img_type first, then sdk_seq and hookupad, then the 1 group and
        // the 2 group. Inserting a field on only one side shifts every later value.
        img_type = in.readString();
        sdk_seq = in.readString();
        hookupad = in.readString();
        sdk_name1 = in.readString();
        thum_url1 = in.readString();
        coin1 = in.readString();
        sdk_name2 = in.readString();
        thum_url2 = in.readString();
        coin2 = in.readString();
    }

    // 다른곳으로 전달하기 위해 씌우는 코드...
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(img_type);
        dest.writeString(sdk_seq);
        dest.writeString(hookupad);
        dest.writeString(sdk_name1);
        dest.writeString(thum_url1);
        dest.writeString(coin1);
        dest.writeString(sdk_name2);
        dest.writeString(thum_url2);
        dest.writeString(coin2);

    }

    // 파싱용 보일러 플레이트 코드이다. 복붙하면 된다.
    public static final Parcelable.Creator<ListItemSdk> CREATOR = new Parcelable.Creator<ListItemSdk>() {
        public ListItemSdk createFromParcel(Parcel in) {
            return new ListItemSdk(in);
        }

        public ListItemSdk[] newArray(int size) {
            return new ListItemSdk[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
