package com.obrorio.android.views.webcontainer;

/**
 * The web container started by popup webflows.
 */
public class WebContainerPopupActivity extends WebContainerActivity {
}
