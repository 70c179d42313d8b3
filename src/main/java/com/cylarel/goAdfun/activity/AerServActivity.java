/*
 * Declares an empty screen that only inherits BaseActivity's behaviour.
 */
package com.cylarel.goAdfun.activity;

public class AerServActivity extends BaseActivity {
}
