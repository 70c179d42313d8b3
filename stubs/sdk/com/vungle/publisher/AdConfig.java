// Stand-in for the Vungle SDK's AdConfig: the play settings the app passes; they shape only a real video, so the stand-in keeps none.
package com.vungle.publisher;

public class AdConfig {
    public void setIncentivized(boolean incentivized) {
    }

    public void setSoundEnabled(boolean soundEnabled) {
    }

    public void setIncentivizedUserId(String userId) {
    }

    public void setBackButtonImmediatelyEnabled(boolean enabled) {
    }

    public void setOrientation(Orientation orientation) {
    }

    public void setIncentivizedCancelDialogTitle(String title) {
    }

    public void setIncentivizedCancelDialogBodyText(String bodyText) {
    }

    public void setIncentivizedCancelDialogCloseButtonText(String closeButtonText) {
    }

    public void setIncentivizedCancelDialogKeepWatchingButtonText(String keepWatchingButtonText) {
    }
}
