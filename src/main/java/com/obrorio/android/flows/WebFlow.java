package com.obrorio.android.flows;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.events.Event;
import com.obrorio.android.internal.UiController;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.services.UrlManager;
import com.obrorio.android.views.webcontainer.WebContainerActivity;
import com.obrorio.android.views.webcontainer.WebContainerPopupActivity;

/**
 * Basic webview display. Starts the web container activity.
 * Used as a base class for Popup webflow.
 */
public class WebFlow extends Flow {
    protected Context ctx;
    private FlowFactory flowFactory;
    private WebFlowConfig config;
    private UrlManager urlManager;
    private Logger logger = Logger.getRootLogger().createChildLogger(this);
    private FlowRunner flowRunner;
    private Event callerEvent; //stores ref on event supercomponent (notified on open_flow, passed to selected flows)
    private boolean triggered;
    private boolean containerCreated; //the first activity created after the trigger is this flow's container


    public WebFlow(Context ctx, WebFlowConfig config, UrlManager urlManager, FlowRunner flowRunner, FlowFactory flowFactory, Event callerEvent) {
        this.ctx = ctx;
        this.config = config;
        this.urlManager = urlManager;
        this.flowFactory = flowFactory;
        this.flowRunner = flowRunner;
        this.callerEvent = callerEvent;

        // Without a runner no listener is installed, so selector and open_flow handling never
        // happen for this flow.
        if(flowRunner != null) {
            ((FlowRunnerImpl) flowRunner).getController().addStateChangeListener(new UiController.OnActivityStateChangeListener() {
                @Override
                public void onActivityCreated(Class<? extends Activity> activityClass) {
                    containerCreated = containerCreated || triggered;
                }
                @Override
                public void onActivityDestroyed(Activity activity) {
                    // Activities destroyed before this flow's container opened belong to other
                    // flows; the next one destroyed is its container.
                    getObrorioThread().check();
                    if(!containerCreated) {
                        return;
                    }
                    String className = activity.getClass().getName();
                    logger.d("selector - onActivityDestroyed: " + className);
                    String flowId = null;
                    String oid = null;
                    // Only the two web container activities supply ids.
                    if(activity instanceof WebContainerActivity) {
                        WebContainerActivity webContainerActivity = (WebContainerActivity) activity;
                        flowId = webContainerActivity.getFlowId();
                        oid = webContainerActivity.getCustomerFlowId();
                    }
                    else if(activity instanceof WebContainerPopupActivity) {
                        WebContainerPopupActivity webContainerActivity = (WebContainerPopupActivity) activity;
                        flowId = webContainerActivity.getFlowId();
                        oid = webContainerActivity.getCustomerFlowId();
                    }
                    // A flow id takes precedence; the customer flow id is reported only when the
                    // flow id is null.
                    if(flowId != null) {
                        // A flow id not listed in this config's selector flows is ignored.
                        if(containsSelectorFlowId(flowId)) { //webcontainer was selector flow
                            addSelectedFlow(flowId);
                        }
                    }
                    else if(oid != null){ //flow id is null, customer flow id is not
                        // Reports the customer flow id to the calling event as an opened flow.
                        WebFlow.this.callerEvent.notifyListenerOpenFlow(oid);
                    }
                    ((FlowRunnerImpl) flowRunner).getController().removeStateChangeListener(this); //listener is needed only once
                }
            });
        }
    }

    /**
     * Overridable method, used at webflow and popupwebflow subclasses
     */
    protected Intent createIntent() {
        // Subclasses override this to launch another activity class; doTrigger fills the same
        // extras either way.
        return new Intent(ctx, WebContainerActivity.class);
    }

    private boolean containsSelectorFlowId(String flowId) {
        return this.config.containsSelectorFlowId(flowId);
    }

    public void addSelectedFlow(String flowId) {
        getObrorioThread().check();
        logger.d("selector - addSelectedFlow: "+flowId);
        Flow selectedFlow = createSelectedFlow(flowId);
        flowRunner.addSelectorFlow(selectedFlow);
    }

    /**
     * Creates next Flow to be run next after SelectorFlow ends. Does not perform itself, but hands to flowrunner's queue.
     * @param flowId id of the selected flow in the selector flows config
     */
    protected Flow createSelectedFlow(String flowId) {
        getObrorioThread().check();
        logger.d("selector - createSelectedFlow: "+flowId);

        if(this.config == null) {
            logger.d("no config");
            return null;
        }
        // An unknown flowId yields an empty object. createFlowConfig finds no container type in it
        // and returns null.
        JsonInterface newFlowConfigJson = this.config.getSelectorFlowSubflow(flowId);
        FlowConfig newConfig = flowFactory.createFlowConfig(newFlowConfigJson);
        return flowFactory.createFlow(newConfig, flowRunner, callerEvent);
    }

    @Override
    protected void doTrigger() {
        getObrorioThread().check();

        logger.d("trigger");
        triggered = true;

        String url = urlManager.buildUrl(config.getContainerFlowUrlConfig());
        String nbUrl = urlManager.buildUrl(config.getContainerNavbarUrlConfig());
        // "undefined" when no vic is configured.
        String vic = config.getVic();
        Intent intent = createIntent();

        intent.putExtra("url", url);
        intent.putExtra("nav_bar_url", nbUrl);
        intent.putExtra("vic", vic);

        WebFlowConfig.AllowedOrientation allowedOrientation = config.getAllowedOrientation();
        if(allowedOrientation != null) { //if specified - proceed to lock orientation right at the time of start
            intent.putExtra("allowed_orientation", allowedOrientation.getValue());
        }
        if(config.isSelectorFlow()) {
            logger.d("container_config exists, and we are in selector flow");
            intent.putExtra("container_config", config.getContainerConfigStr()); //pass received selector settings further to container (which chooses subflow)
        }

        logger.v("url", url);
        logger.v("nav_bar_url", nbUrl);
        logger.v("vic", vic);

        ctx.startActivity(intent);
    }
}
