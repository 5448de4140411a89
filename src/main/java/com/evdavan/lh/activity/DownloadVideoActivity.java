/*
 * Empty activity with only what AppCompatActivity itself supplies.
 */
package com.evdavan.lh.activity;

import android.support.v7.app.AppCompatActivity;

public class DownloadVideoActivity extends AppCompatActivity {
}
