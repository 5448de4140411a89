/*
 * An empty activity based on AppCompatActivity, with no behaviour of its own.
 */
package com.evdavan.lh.activity;

import android.support.v7.app.AppCompatActivity;

public class WebActivity extends AppCompatActivity {

}
