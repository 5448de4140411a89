// Stand-in for the umeng share SDK's com.umeng.socialize.bean.SHARE_MEDIA (the SDK is not served
// by the registry): the platforms the app signs in with or shares to.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ,
    QZONE,
    WEIXIN_CIRCLE,
    SINA
}
