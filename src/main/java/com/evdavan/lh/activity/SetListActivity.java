/*
 * Declares an empty AppCompatActivity with no behavior of its own.
 */
package com.evdavan.lh.activity;

import android.support.v7.app.AppCompatActivity;

public class SetListActivity extends AppCompatActivity {
}
