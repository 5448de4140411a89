// Stand-in for umeng analytics' MobclickAgent (the served com.umeng.umsdk:analytics needs umeng's common
// SDK, which fails bytecode verification under Robolectric). A plain stand-in: events are only logged.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

    public static void onEvent(Context context, String eventId) {
        Log.d("MobclickAgent", eventId);
    }
}
