/*
 * Describes the check-in response: the enum names each scalar field it accepts and fixes that
 * field's slot in the base class's value array. Values arrive through setValue, keyed by these
 * names. Each getter reads one slot back through getValue as a string, or null if the server left
 * it out. Fields that look numeric, such as interval_time, reward and the index fields, are not
 * converted here.
 */
package com.cylarel.goAdfun.network.vo.response;

import java.io.Serializable;

public class CheckInResponse extends BasicResponse implements Serializable{

    private String[] mElementSet = null;

    @Override
    public void setValue(String elementName, String elementValue) {
        // Delegates to the base storage; keys outside the enum are dropped after the base prints
        // the exception thrown by valueOf.
        super.setValue(elementName, elementValue);
    }

    /**
     * Order sets the slot positions: result is slot 0 and step_play_idx is slot 12, thirteen slots
     * in all.
     */
    public static enum mResponseDataElement {
        result,
        message,
        coupon_title,
        event_flag,
        event_id,
        img_path,
        interval_time,
        is_play,
        item_idx,
        remaining_date,
        reward,
        step_idx,
        step_play_idx
    }

    @Override
    public Enum[] getElementList() {
        return mResponseDataElement.values();
    }

    @Override
    public int getElementIndex(String elementName) {
        // Uses the enum's ordinal as the slot; an unknown or null name throws here, and setValue
        // catches that.
        return mResponseDataElement.valueOf(elementName).ordinal();
    }

    /**
     * Returns null both when result was never set and when the lookup throws, after printing the
     * trace.
     */
    public String getResult() {
        String result = null;
        try {
            result = getValue(mResponseDataElement.result.name());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getMessage() {
        String message = null;
        try {
            message = getValue(mResponseDataElement.message.name());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return message;
    }

    public String getCouponTitle() {
        String couponTitle = null;
        try {
            couponTitle = getValue(mResponseDataElement.coupon_title.name());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return couponTitle;
    }

    public String getEventFlag() {
        String eventFlag = null;
        try {
            eventFlag = getValue(mResponseDataElement.event_flag.name());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return eventFlag;
    }

    public String getEventId() {
        String eventId = null;
        try {
            eventId = getValue(mResponseDataElement.event_id.name());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return eventId;
    }

    /**
     * img_path is returned as received; no host prefix is added, unlike the thumbnail URLs built
     * by the base list parsers.
     */
    public String getImgPath() {
        String imgPath = null;
        try {
            imgPath = getValue(mResponseDataElement.img_path.name());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imgPath;
    }

    public String getIntervalTime() {
        String intervalTime = null;
        try {
            intervalTime = getValue(mResponseDataElement.interval_time.name());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return intervalTime;
    }

    /**
     * Returned as the raw string; callers decide how to read it as a flag.
     */
    public String getIsPlay() {
        String isPlay = null;
        try {
            isPlay = getValue(mResponseDataElement.is_play.name());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isPlay;
    }

    public String getItemIdx() {
        String itemIdx = null;
        try {
            itemIdx = getValue(mResponseDataElement.item_idx.name());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return itemIdx;
    }

    /**
     * Returned as sent; no date parsing happens here.
     */
    public String getRemainingDate() {
        String remainDate = null;
        try {
            remainDate = getValue(mResponseDataElement.remaining_date.name());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return remainDate;
    }

    public String getReward() {
        String reward = null;
        try {
            reward = getValue(mResponseDataElement.reward.name());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reward;
    }

    public String getStepIdx() {
        String stepIdx = null;
        try {
            stepIdx = getValue(mResponseDataElement.step_idx.name());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stepIdx;
    }

    public String getStepPlayIdx() {
        String stepPlayIdx = null;
        try {
            stepPlayIdx = getValue(mResponseDataElement.step_play_idx.name());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stepPlayIdx;
    }
}
