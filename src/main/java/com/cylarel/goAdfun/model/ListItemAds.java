/*
 * Holds one ad list entry as twenty public string fields and makes it Parcelable, so it can be
 * passed between Android components, for example as an Intent extra. writeToParcel writes the
 * fields in a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in
 * that same order. The two sequences must stay aligned field for field. The first ten fields
 * describe the ad itself, and the last ten carry two SDK entries whose names end in 1 and 2.
 */
package com.cylarel.goAdfun.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ListItemAds implements Parcelable {

    public String type; // 중간광고 타입 구분 (ads: 중간광고, hookup: sdk 후킹)
    public String adr_name;
    public String adr_thum_url;
    public String ads_id;
    public String ads_type;
    public String token;
    public String reg_date;
    public String thum_url;
    public String title;
    public String img_type;

    public String sdk_seq;
    public String hookupad;
    public String sdk_name1;
    public String max_ad_runtime1;
    public String thum_url1;
    public String token1;
    public String sdk_name2;
    public String max_ad_runtime2;
    public String thum_url2;
    public String token2;


    public ListItemAds() {

    }

    // intent로 넘길 수 있는 객체 생성...
    public ListItemAds(Parcel in) {

        // Reads must follow writeToParcel exactly, because a Parcel stores values by position and
        // not by name. Swapping two lines here silently puts each value into the other's field. A
        // null written by writeString comes back as null.
        type = in.readString();
        adr_name = in.readString();
        adr_thum_url = in.readString();
        ads_id = in.readString();
        ads_type = in.readString();
        token = in.readString();
        reg_date = in.readString();
        thum_url = in.readString();
        title = in.readString();
        img_type = in.readString();

        // The second group is read after img_type, and its ten reads mirror the writes starting at
        // sdk_seq.
        sdk_seq = in.readString();
        hookupad = in.readString();
        sdk_name1 = in.readString();
        max_ad_runtime1 = in.readString();
        thum_url1 = in.readString();
        token1 = in.readString();
        sdk_name2 = in.readString();
        max_ad_runtime2 = in.readString();
        thum_url2 = in.readString();
        token2 = in.readString();

    }

    // 다른곳으로 전달하기 위해 씌우는 코드...
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(type);
        dest.writeString(adr_name);
        dest.writeString(adr_thum_url);
        dest.writeString(ads_id);
        dest.writeString(ads_type);
        dest.writeString(token);
        dest.writeString(reg_date);
        dest.writeString(thum_url);
        dest.writeString(title);
        dest.writeString(img_type);

        dest.writeString(sdk_seq);
        dest.writeString(hookupad);
        dest.writeString(sdk_name1);
        dest.writeString(max_ad_runtime1);
        dest.writeString(thum_url1);
        dest.writeString(token1);
        dest.writeString(sdk_name2);
        dest.writeString(max_ad_runtime2);
        dest.writeString(thum_url2);
        dest.writeString(token2);


    }

    // 파싱용 보일러 플레이트 코드이다. 복붙하면 된다.
    public static final Parcelable.Creator<ListItemAds> CREATOR = new Parcelable.Creator<ListItemAds>() {
        public ListItemAds createFromParcel(Parcel in) {
            return new ListItemAds(in);
        }

        public ListItemAds[] newArray(int size) {
            return new ListItemAds[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means that none of the written values is a file descriptor.
        return 0;
    }
}
