/*
 * Empty subclass whose behaviour comes entirely from the inherited share-callback activity.
 */
package com.evdavan.lh;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
