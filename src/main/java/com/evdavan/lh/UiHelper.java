/*
 * Static launchers, each building an explicit Intent for one screen and starting it from the given
 * Context. None of them waits for a result. Only follower and localVideo attach extras: follower
 * passes the caller's type plus the current user id from UserUtils, and localVideo wraps a bare
 * file path in a fresh VideoInfo with the local flag set to true.
 */
package com.evdavan.lh;

import android.content.Context;
import android.content.Intent;

import com.evdavan.lh.activity.FocusOrFollowsActivity;
import com.evdavan.lh.activity.LocalVideoAndDownloadActivity;
import com.evdavan.lh.activity.LocalVideoPreviewActivity;
import com.evdavan.lh.activity.SettingActivity;
import com.evdavan.lh.activity.SketchActivity;
import com.evdavan.lh.activity.WorksActivity;
import com.evdavan.lh.model.VideoInfo;
import com.evdavan.lh.utils.UserUtils;

public class UiHelper {
    public static void follower(Context ctx, int type){
        Intent intent = new Intent(ctx, FocusOrFollowsActivity.class);
        intent.putExtra("type",type);
        // The user id is read on each call, so the next launch picks up a change of logged-in
        // user.
        intent.putExtra("user_id", UserUtils.getUserId());
        ctx.startActivity(intent);
    }
    public static void sketch(Context ctx) {
        Intent intent = new Intent(ctx, SketchActivity.class);
        ctx.startActivity(intent);
    }
    public static void works(Context ctx){
        Intent intent = new Intent(ctx, WorksActivity.class);
        ctx.startActivity(intent);
    }

    public static void localVideo(Context ctx, String videoPath) {
        Intent intent = new Intent(ctx, LocalVideoPreviewActivity.class);
        VideoInfo videoInfo = new VideoInfo();
        // Only the file path is set on this VideoInfo; its other fields stay at their defaults.
        videoInfo.setFilePath(videoPath);
        intent.putExtra("video", videoInfo);
        intent.putExtra("local", true);
        ctx.startActivity(intent);
    }

    public static void settings(Context context) {
        Intent intent = new Intent(context,SettingActivity.class);
        context.startActivity(intent);
    }

    public static void localVideoAndDownload(Context context) {
        Intent intent = new Intent(context,LocalVideoAndDownloadActivity.class);
        context.startActivity(intent);
    }

}
