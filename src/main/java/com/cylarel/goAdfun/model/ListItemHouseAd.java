/*
 * Holds a house ad entry as eight strings, the same ad fields ListItemAds carries but without its
 * type and SDK fields, and parcels them for transfer between Android components. writeToParcel and
 * the Parcel constructor, which CREATOR calls, must agree on field order.
 */
package com.cylarel.goAdfun.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ListItemHouseAd implements Parcelable{
    public String adr_name;
    public String adr_thum_url;
    public String ads_id;
    public String ads_type;
    public String token;
    public String reg_date;
    public String thum_url;
    public String title;


    public ListItemHouseAd() {

    }

    // intent로 넘길 수 있는 객체 생성...
    public ListItemHouseAd(Parcel in) {
        // The read order mirrors the writes below one for one. A value written as null reads back
        // as null.
        adr_name = in.readString();
        adr_thum_url = in.readString();
        ads_id = in.readString();
        ads_type = in.readString();
        token = in.readString();
        reg_date = in.readString();
        thum_url = in.readString();
        title = in.readString();
    }

    // 다른곳으로 전달하기 위해 씌우는 코드...
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(adr_name);
        dest.writeString(adr_thum_url);
        dest.writeString(ads_id);
        dest.writeString(ads_type);
        dest.writeString(token);
        dest.writeString(reg_date);
        dest.writeString(thum_url);
        dest.writeString(title);

    }

    // 파싱용 보일러 플레이트 코드이다. 복붙하면 된다.
    public static final Parcelable.Creator<ListItemHouseAd> CREATOR = new Parcelable.Creator<ListItemHouseAd>() {
        public ListItemHouseAd createFromParcel(Parcel in) {
            return new ListItemHouseAd(in);
        }

        public ListItemHouseAd[] newArray(int size) {
            return new ListItemHouseAd[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means that none of the written values is a file descriptor.
        return 0;
    }
}
