/*
 * A WebFlow that differs only in the activity it targets: it passes every constructor argument to
 * WebFlow unchanged and supplies an intent for WebContainerPopupActivity.
 */
package com.obrorio.android.flows;

import android.content.Context;
import android.content.Intent;

import com.obrorio.android.events.Event;
import com.obrorio.android.services.UrlManager;
import com.obrorio.android.views.webcontainer.WebContainerPopupActivity;

/**
 * A webflow shown in the popup container.
 */
public class WebFlowPopup extends WebFlow {
    public WebFlowPopup(Context ctx, WebFlowPopupConfig config, UrlManager urlManager, FlowRunner flowRunner, FlowFactory flowFactory, Event callerEvent) {
        super(ctx, config, urlManager, flowRunner, flowFactory, callerEvent);
    }

    @Override
    protected Intent createIntent() {
        // ctx is the context WebFlow keeps from the constructor.
        return new Intent(ctx, WebContainerPopupActivity.class);
    }
}
