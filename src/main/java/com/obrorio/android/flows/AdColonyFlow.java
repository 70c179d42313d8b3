package com.obrorio.android.flows;

import com.obrorio.android.adcolony.AdColonyManager;
import com.obrorio.android.logger.Logger;

/**
 * An AdColony flow. Nothing creates an AdColonyManager, so FlowFactory never builds one; triggering it only logs.
 */
public class AdColonyFlow extends Flow {
    private Logger logger = Logger.getRootLogger().createChildLogger(this);

    public AdColonyFlow(FlowConfig config, AdColonyManager adColonyManager) {
    }

    @Override
    protected void doTrigger() {
        logger.e("AdColony flows are not supported");
    }
}
