/*
 * Calls the presenters and ApiHelper directly, with no screen, and checks that StandInServer
 * answers reach their callbacks and that the token UserUtils holds is the one the server sees. The
 * first test passes anonymous views to CategoryHelper and VideoHelper and collects their callbacks
 * in lists that waitFor polls. The second walks UserUtils through sign-in and logout. The third
 * runs UploadHelper's task until it has set its URLs and token.
 */
package com.evdavan.lh.data;

import com.evdavan.lh.StandInTest;
import com.evdavan.lh.model.CategoryInfo;
import com.evdavan.lh.model.SketchInfo;
import com.evdavan.lh.presenters.ApiHelper;
import com.evdavan.lh.presenters.CategoryHelper;
import com.evdavan.lh.presenters.UploadHelper;
import com.evdavan.lh.presenters.VideoHelper;
import com.evdavan.lh.presenters.viewinface.DataView;
import com.evdavan.lh.presenters.viewinface.VideoListView;
import com.evdavan.lh.utils.UserUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** ApiHelper reaching the stand-in, its answers coming back to the presenters' views, and the login state it sends. */
public class ApiHelperTest extends StandInTest {

    @Test
    public void presentersHandTheServersAnswerToTheirView() throws Exception {
        ApiHelper.categoryList = null; // the process-wide cache outlives the App of an earlier test
        final List<ArrayList<?>> categories = new ArrayList<ArrayList<?>>();
        new CategoryHelper(new DataView() {
            @Override
            public void onDataList(ArrayList<?> datas) {
                categories.add(datas);
            }
        }).getCategoryLisst();
        final List<String> videos = new ArrayList<String>();
        new VideoHelper(new VideoListView() {
            @Override
            public void onDataList(String json) {
                videos.add(json);
            }
        }).getDataList("3", 1, 1);
        // The lists are read only after waitFor has seen one callback land in each.
        waitFor(() -> categories.size() == 1 && videos.size() == 1);

        List<String> titles = new ArrayList<String>();
        for (Object category : categories.get(0)) {
            titles.add(((CategoryInfo) category).getTitle());
        }
        List<String> served = new ArrayList<String>();
        for (StandInServer.Category category : server.categories()) {
            served.add(category.title);
        }
        // The categories must come back complete and in the server's order.
        assertEquals(served, titles);
        JSONArray list = new JSONObject(videos.get(0)).getJSONArray("list");
        assertEquals(1, list.length());
        assertEquals("Sea at dawn", list.getJSONObject(0).getString("title")); // the second newest of category 3
    }

    @Test
    public void loggedInOnlyWithTokenAndUserIdAndTheTokenGoesToTheServer() throws Exception {
        assertFalse(UserUtils.isLogined());
        String key = server.login(2);
        UserUtils.setToken(key);
        // A token without a user id is not yet a login; setting the id next completes it.
        assertFalse(UserUtils.isLogined());
        UserUtils.setUserId(2);
        assertTrue(UserUtils.isLogined());

        // exitLogin returns the server's JSON, and status 1 comes with the server dropping this
        // key's session.
        assertEquals(1, new JSONObject(ApiHelper.getInstance().exitLogin()).getInt("status"));
        assertFalse(server.sessions().containsKey(key));

        // what SettingActivity does once the server confirms the logout
        UserUtils.setUserId(0);
        UserUtils.setToken("");
        assertFalse(UserUtils.isLogined());
        // With the token cleared, restoring the user id alone doesn't sign in again.
        UserUtils.setUserId(2);
        assertFalse(UserUtils.isLogined());
    }

    @Test
    public void uploadChainSendsTheCoverThenFetchesTheVideoToken() throws Exception {
        UserUtils.setUserId(2);
        UserUtils.setToken(server.login(2));
        File cover = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cover.png");
        // Writes an 8 by 8 PNG from StandInServer.png as the cover; the video path names a file
        // that is never written.
        Files.write(cover.toPath(), StandInServer.png(8, 8, 0xff0000));
        SketchInfo sketch = new SketchInfo();
        sketch.imagePath = cover.getPath();
        sketch.videoPath = new File(cover.getParentFile(), "sketch.mp4").getPath();

        UploadHelper.getInstance(RuntimeEnvironment.getApplication()).startTask(sketch);
        // The test waits for state 2, and by then the cover has been sent and the video token
        // fetched.
        waitFor(() -> sketch.state == 2);
        // The server received exactly one image, the one whose URL the task stored.
        assertEquals(Collections.singletonList(sketch.imageUrl), server.images());
        assertEquals(StandInServer.FILES + "/" + StandInServer.BUCKET, sketch.videoUrl);
        assertFalse(sketch.uploadToken.isEmpty());
    }
}
