/*
 * Declares an empty activity whose behaviour comes entirely from BaseActivity.
 */
package com.cylarel.goAdfun.activity;

public class AdFacebookActivity extends BaseActivity {
}
