/*
 * Declares no members, so its behaviour is whatever BaseActivity provides.
 */
package com.pelletia.jusgo.activity;

public class OrbitActivity extends BaseActivity {
}
