// Stand-in for the umeng share SDK's com.umeng.socialize.media.WBShareCallBackActivity (the SDK is
// not served by the registry): the activity the Weibo app returns to after a share. No Weibo app
// answers the stand-in, so it has nothing to pass on and closes at once.
package com.umeng.socialize.media;

import android.app.Activity;
import android.os.Bundle;

public class WBShareCallBackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
