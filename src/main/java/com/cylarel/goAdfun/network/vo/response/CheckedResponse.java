/*
 * Describes a short response with five string fields, result, message, title, nick_name and
 * reward_token, held in the base class's value array in enum order. setValue drops names outside
 * the enum, and each getter returns its field, or null if it was not set.
 */
package com.cylarel.goAdfun.network.vo.response;

import java.io.Serializable;

public class CheckedResponse extends BasicResponse implements Serializable {

    private String[] mElementSet = null;

    @Override
    public void setValue(String elementName, String elementValue) {
        super.setValue(elementName, elementValue);
    }

    /**
     * Order gives the slots 0 to 4, so reward_token is slot 4 and the base array has five entries.
     */
    public static enum mResponseDataElement {
        result,
        message,
        title,
        nick_name,
        reward_token
    }

    @Override
    public Enum[] getElementList() {
        return mResponseDataElement.values();
    }

    @Override
    public int getElementIndex(String elementName) {
        return mResponseDataElement.valueOf(elementName).ordinal();
    }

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

    public String getTitle() {
        String title = null;
        try {
            title = getValue(mResponseDataElement.title.name());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return title;
    }

    public String getNickname() {
        String nickName = null;
        try {
            nickName = getValue(mResponseDataElement.nick_name.name());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nickName;
    }

    /**
     * Returned as a string; reward_token is not parsed as a number here.
     */
    public String getRewardToken() {
        String rewardToken = null;
        try {
            rewardToken = getValue(mResponseDataElement.reward_token.name());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rewardToken;
    }
}
