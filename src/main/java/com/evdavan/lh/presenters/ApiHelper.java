/*
 * Wraps each server endpoint the app uses in a blocking method. Each method that contacts the
 * server builds its own RequestParams, fetches the SyncHttpClient singleton with the application
 * context, and sends a GET, or a POST for the two image uploads and the video submission. It then
 * logs the body and hands it back. Network and parsing failures are caught and logged, so callers
 * get null, or an unchanged SketchInfo, instead of an exception. Calls that act for the signed-in
 * user add the UserUtils token as _key. The presenters below call these methods from
 * AsyncTask.doInBackground; between calls the class keeps only the singleton and a category cache.
 */
package com.evdavan.lh.presenters;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evdavan.lh.App;
import com.evdavan.lh.log.HLog;
import com.evdavan.lh.model.CategoryInfo;
import com.evdavan.lh.model.SketchInfo;
import com.evdavan.lh.resource.db.UploadRecord;
import com.evdavan.lh.server.network.http.RequestParams;
import com.evdavan.lh.server.network.http.SyncHttpClient;
import com.evdavan.lh.utils.AbStrUtil;
import com.evdavan.lh.utils.UserUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Reached only through getInstance. The instance fields are constants, so one object serves every
 * presenter, and each request keeps its data in local variables.
 */
public class ApiHelper {
   private static final String TAG = ApiHelper.class.getSimpleName();
   private static ApiHelper instance = null;
   private static RequestParams requestParams;
   /**
    * Cache for getCategoryList. It is written only when a parsed list has at least one entry.
    * Because it is public and static, setting it to null or to an empty list makes the next
    * getCategoryList call fetch from the server again.
    */
   public static ArrayList<CategoryInfo> categoryList;

   /**
    * 分块大小
    */
   private static final int DEFAULT_BLOCK_SIZE = 1024 * 1024;
   /**
    * 分片大小
    */
   private static final int DEFAULT_SLICE_SIZE = 256 * 1024;

   /**
    * The first call creates both the singleton and the static requestParams. Later calls return
    * that same object. Nothing in this class resets instance.
    */
   public static ApiHelper getInstance() {
      if (instance == null) {
         instance = new ApiHelper();
         requestParams = new RequestParams();
      }
      return instance;
   }

   /**
    * content-type
    */
   private final String CONTENT_TYPE = "application/json";

   /**
    * 编码
    */
   private final String ENCODING = "utf-8";

   /**
    * 获取版本信息
    */
   public String getVersion() {

      // Stays null if the request throws, and AppUpdateHelper hands that null straight to its
      // view. The request carries no parameters.
      String response = null;
      try {
         RequestParams params = new RequestParams();
         // The application context is used rather than an activity, so the request holds no
         // reference to a screen.
         SyncHttpClient httpClient = SyncHttpClient.getInstance(App.getInstance().getApplicationContext());
         // get returns the body directly, so the calling thread waits for the reply. That is why
         // the presenters call these methods inside doInBackground rather than on the main thread.
         response = httpClient.get(App.getInstance().getApplicationContext(), "http://api-test.example/version/check", params);
         Log.i(TAG, "getVersion " + response);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return response;
   }

   /**
    * 获取分类数据，成功取到后缓存在 categoryList 中
    */
   public ArrayList<CategoryInfo> getCategoryList() {
      // The result comes from the cache, from a fresh parse, or is null when the status is not 1
      // or anything throws.
      try {
         // A non-empty cache answers without touching the network. A null or empty cache falls
         // through to a new request.
         if (categoryList != null && categoryList.size() > 0) {
            return categoryList;
         }

         RequestParams params = new RequestParams();
         SyncHttpClient httpClient = SyncHttpClient.getInstance(App.getInstance().getApplicationContext());
         String response = httpClient.get(App.getInstance().getApplicationContext(), "http://api-test.example/category/list/ANDROID/1.0", params);
         Log.i(TAG, "getCategoryList " + response);

         // A null or non-JSON body throws here and ends in the catch, so the method returns null.
         JSONObject object = new JSONObject(response);
         int status = object.optInt("status");
         // optString turns the list array back into JSON text for Gson. If the key is absent it
         // yields an empty string, which Gson parses to null.
         String list = object.optString("list");
         String msg = object.optString("msg");

         // A missing status reads as 0 through optInt, so it falls through to the null return like
         // any other status that is not 1.
         if (status == 1) {
            Type listType = new TypeToken<ArrayList<CategoryInfo>>() {
            }.getType();
            Gson gson = new Gson();
            ArrayList<CategoryInfo> arrayList = gson.fromJson(list, listType);
            // Only a non-empty result replaces the cache. For example, a reply with status 1 and
            // an empty list returns an empty list to the caller but leaves categoryList as it was,
            // so the next call requests again.
            if (arrayList != null && arrayList.size() > 0) {
               categoryList = arrayList;
            }
            return arrayList;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return null;
   }

   /**
    * 获取视频列表
    */
   public String getVideoList(String category, String start, String pageSize) {
      // The signed-in user's id is sent with every video list request, together with the category
      // and the paging values. start and pageSize are forwarded as the caller's strings without
      // any check.
      String response = null;
      try {
         RequestParams params = new RequestParams();
         params.put("user_id", String.valueOf(UserUtils.getUserId()));
         params.put("cat_id", category);
         params.put("start", start);
         params.put("count", pageSize);
         Log.i(TAG, "getVideoList params: " + params.toString());
         SyncHttpClient httpClient = SyncHttpClient.getInstance(App.getInstance().getApplicationContext());
         response = httpClient.get(App.getInstance().getApplicationContext(), "http://api-test.example/video/list/ANDROID/1.0", params);
         Log.i(TAG, "getVideoList " + response);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return response;
   }

   /**
    * 获取用户视频列表，isOther 为 false 时取当前登录用户的列表
    */
   public String getUserVideoList(String index, String pageSize, String userId, boolean isOther) {
      try {
         String response = null;
         // When isOther is true the given userId is used. When it is false, userId is ignored and
         // the signed-in user's id is sent. For example, arguments ("0", "20", "42", false) list
         // the current user's videos, not user 42's.
         String id = isOther ? userId : String.valueOf(UserUtils.getUserId());
         RequestParams params = new RequestParams();
         params.put("start", index);
         params.put("count", pageSize);
         params.put("user_id", id);
         Log.i(TAG, "getUserVideoList params: " + params.toString());
         SyncHttpClient httpClient = SyncHttpClient.getInstance(App.getInstance().getApplicationContext());
         response = httpClient.get(App.getInstance().getApplicationContext(), "http://api-test.example/user/resources/list/ANDROID/1.0", params);
         Log.i(TAG, "getUploadVideoList " + response);
         // The body is returned from inside the try, so an exception skips to the null after the
         // catch.
         return response;
      } catch (Exception e) {
         e.printStackTrace();
      }
      return null;
   }

   /**
    * 获取视频信息
    */
   public String getAuditInfos(String ids) {
      String response = null;
      try {
         RequestParams params = new RequestParams();
         // ids is sent as a single parameter, exactly as the caller passed it. No splitting or
         // validation happens here.
         params.put("user_id", UserUtils.getUserId());
         params.put("ids", ids);
         Log.i(TAG, "getAuditInfos params: " + params.toString());
         SyncHttpClient httpClient = SyncHttpClient.getInstance(App.getInstance().getApplicationContext());
         response = httpClient.get(App.getInstance().getApplicationContext(), "http://api-test.example/user/resources/info/ANDROID/1.0", params);
         Log.i(TAG, "getAuditInfos " + response);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return response;
   }

   /**
    * 获取搜索结果列表
    */
   public String searchList(String keyword, String start, String count) {
      // Returns the raw search reply or null. No token or user id is attached, and the result is
      // not parsed here.
      String response = null;
      try {
         RequestParams params = new RequestParams();
         params.put("keyword", keyword);
         params.put("start", start);
         params.put("count", count);
         Log.i(TAG, "searchList params: " + params.toString());
         SyncHttpClient httpClient = SyncHttpClient.getInstance(App.getInstance().getApplicationContext());
         response = httpClient.get(App.getInstance().getApplicationContext(), "http://api-test.example/video/search/ANDROID/1.0", params);
         Log.i(TAG, "searchList " + response);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return response;
   }

   /**
    * 提交反馈
    */
   public String feedBack(String title, String text, String contact) {
      String response = null;
      try {
         RequestParams params = new RequestParams();
         // The title argument travels under the flag key, not under title.
         params.put("flag", title);
         params.put("text", text);
         params.put("contact", contact);
         Log.i(TAG, "feedBack params: " + params.toString());
         SyncHttpClient httpClient = SyncHttpClient.getInstance(App.getInstance().getApplicationContext());
         response = httpClient.get(App.getInstance().getApplicationContext(), "http://api-test.example/feedback/create/ANDROID/1.0", params);
         Log.i(TAG, "feedBack " + response);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return response;
   }

   /**
    * 发送下载统计数据
    */
   public String sendDownTask(String deviceCode) {
      String response = null;
      try {
         RequestParams params = new RequestParams();
         // Only the device code is sent, with no user id or token.
         params.put("device_code", deviceCode);
         Log.i(TAG, "sendDownTask params: " + params.toString());
         SyncHttpClient httpClient = SyncHttpClient.getInstance(App.getInstance().getApplicationContext());
         response = httpClient.get(App.getInstance().getApplicationContext(), "http://api-test.example/down/stat/ANDROID/1.0", params);
         Log.i(TAG, "sendDownTask " + response);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return response;
   }

   public void uploadVideo() {
   }

   public void upLoadFile(Context context, String uploadToken, File file) {
   }

   /**
    * 上传图片
    *
    * @param sketchInfo
    * @return
    */
   public SketchInfo uploadImage(SketchInfo sketchInfo) {
      try {
         RequestParams params = new RequestParams();
         // A null imagePath throws here, so the object comes back unchanged. The file is posted
         // under the key file.
         params.put("file", new File(sketchInfo.imagePath));

         SyncHttpClient httpClient = SyncHttpClient.getInstance(App.getInstance().getApplicationContext());
         String response = httpClient.post(App.getInstance().getApplicationContext(), "http://upload.example/upload/image/larger", params);

         // An empty body leaves sketchInfo untouched, so callers then read whatever status it
         // already held.
         if (!AbStrUtil.isEmpty(response)) {
            JSONObject obj = new JSONObject(response);
            // status, msg and code are copied from every parsed reply. imageUrl is set only when
            // status is 1, so a failed upload keeps the previous imageUrl.
            sketchInfo.status = obj.optInt("status");
            sketchInfo.msg = obj.optString("msg");
            sketchInfo.code = obj.optInt("code");
            if (sketchInfo.status == 1) {
               sketchInfo.imageUrl = obj.optString("url");
               sketchInfo.status = 1;
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }

      // Returns the same object it was given, updated in place. Callers check its status field
      // rather than a return value.
      return sketchInfo;
   }

   /**
    * 上传图片
    *
    * @param file
    * @return
    */
   public String uploadImage(File file) {
      String response = null;
      try {
         RequestParams params = new RequestParams();
         // Unlike the SketchInfo overload, this version returns the raw body and reports failures
         // through HLog.error instead of printing the stack trace.
         params.put("file", file);
         SyncHttpClient httpClient = SyncHttpClient.getInstance(App.getInstance().getApplicationContext());
         response = httpClient.post(App.getInstance().getApplicationContext(), "http://upload.example/upload/image/larger", params);
      } catch (Exception e) {
         HLog.error(TAG, "uploadIamge fail " + e.getMessage());
      }

      return response;
   }

   /**
    * 向服务器发送视频信息
    */
   public String submitVideoInfo(String title, String imageUrl, UploadRecord uploadRecord) {
      String response = null;
      // The parameters are built outside the try. An exception while reading uploadRecord, such as
      // a null record, therefore reaches the caller instead of turning into a null return.
      RequestParams params = new RequestParams();
      params.put("url", uploadRecord.videoKey);
      params.put("image", imageUrl);
      params.put("size", String.valueOf(uploadRecord.videoSize));
      params.put("cat_id", uploadRecord.catId);
      params.put("tags", uploadRecord.tagIds);
      // The duration is divided by 1000 with integer division, so 65432 is sent as 65.
      params.put("time_long", String.valueOf(uploadRecord.videoDuration / 1000L));
      params.put("title", title);
      params.put("voice", "1");
      params.put("_key", UserUtils.getToken());
      HLog.info(TAG, "submitVideoInfo param: url=" + uploadRecord.videoKey + ", image=" + imageUrl + ", title=" + title);
      try {
         SyncHttpClient httpClient = SyncHttpClient.getInstance(App.getInstance().getApplicationContext());
         response = httpClient.post(App.getInstance().getApplicationContext(), "http://api-test.example/user/video/add/ANDROID/1.0", params);
         HLog.info(TAG, "submitVideoInfo response: " + response);
      } catch (Exception e) {
         HLog.error(TAG, "submitVideoInfo " + e.getMessage());
      }
      // Logs the final value, which is null when the post threw.
      HLog.info(TAG, "submitVideoInfo response:::: " + response);
      return response;
   }

   /**
    * 获取视频上传Token
    */
   public SketchInfo getUploadToken(SketchInfo sketchInfo) {
      try {
         // Only the token is sent. The reply is parsed into the given SketchInfo, which is also
         // the return value.
         RequestParams params = new RequestParams();
         params.put("_key", UserUtils.getToken());
         HLog.info(TAG, "getUploadToken");
         SyncHttpClient httpClient = SyncHttpClient.getInstance(App.getInstance().getApplicationContext());
         String response = httpClient.get(App.getInstance().getApplicationContext(), "http://server.example/user/upload/token/ANDROID/1.0", params);
         HLog.info(TAG, "sendDanMu " + response);
         if (!AbStrUtil.isEmpty(response)) {
            JSONObject obj = new JSONObject(response);
            sketchInfo.status = obj.optInt("status");
            sketchInfo.msg = obj.optString("msg");
            sketchInfo.code = obj.optInt("code");
            // On status 1, the upload URL, MIME type and upload token are stored and state is set
            // to 2. Any other status updates only status, msg and code.
            if (sketchInfo.status == 1) {
               sketchInfo.videoUrl = obj.optString("uploadUrl");
               sketchInfo.videoMime = obj.optString("mimeType");
               sketchInfo.uploadToken = obj.optString("token");
               sketchInfo.state = 2;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return sketchInfo;
   }

   /**
    * 登入接口，通过QQ openid与服务器交互
    */
   public String login(String accessToken, String openId, String screenName, String profileImage, String gender) {
      String response = null;
      try {
         RequestParams params = new RequestParams();
         // Forwards the access token, openid and profile fields by GET. The log line records only
         // openid and screen name.
         params.put("access_token", accessToken);
         params.put("openid", openId);
         params.put("screen_name", screenName);
         params.put("profile_image_url", profileImage);
         params.put("gender", gender);
         Log.i(TAG, "login params: openid=" + openId + ", screen_name=" + screenName);
         SyncHttpClient httpClient = SyncHttpClient.getInstance(App.getInstance().getApplicationContext());
         response = httpClient.get(App.getInstance().getApplicationContext(), "http://api-test.example/qq/login/ANDROID/1.0", params);
         Log.i(TAG, "login " + response);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return response;
   }

   /**
    * 注册(未开放)
    */
   public String register(String phone, String password, String code) {
      // Returns null without making any request.
      return null;
   }

   /**
    * 获取验证码
    */
   public String getCode(String phone) {
      // Returns null without making any request.
      return null;
   }

   /**
    * 获取用户信息
    */
   public String getUserInfo(String userId) {
      String response = null;
      try {
         RequestParams params = new RequestParams();
         // The token is attached only when the requested id matches the signed-in user. A null or
         // non-numeric userId throws NumberFormatException, which is caught, so the method returns
         // null and sends nothing.
         if (Integer.valueOf(userId) == UserUtils.getUserId()) {
            params.put("_key", UserUtils.getToken());
         }
         params.put("user_id", userId);
         Log.i(TAG, "getUserInfo params: user_id=" + userId);
         SyncHttpClient httpClient = SyncHttpClient.getInstance(App.getInstance().getApplicationContext());
         response = httpClient.get(App.getInstance().getApplicationContext(), "http://api-test.example/user/info/ANDROID/1.0", params);
         Log.i(TAG, "getUserInfo " + response);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return response;
   }

   /**
    * 获取粉丝列表
    */
   public String getFocusList(String userId, String start, String count) {
      String response = null;
      try {
         RequestParams params = new RequestParams();
         // The token, the target user and the paging values are sent. The token goes out even when
         // user_id belongs to someone else.
         params.put("_key", UserUtils.getToken());
         params.put("user_id", userId);
         params.put("start", start);
         params.put("count", count);
         Log.i(TAG, "getFocusList params: user_id=" + userId + ", start=" + start + ", count=" + count);
         SyncHttpClient httpClient = SyncHttpClient.getInstance(App.getInstance().getApplicationContext());
         response = httpClient.get(App.getInstance().getApplicationContext(), "http://api-test.example/friendship/follower/list/ANDROID/1.0", params);
         Log.i(TAG, "getFocusList " + response);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return response;
   }

   /**
    * 获取关注列表
    */
   public String getFollowList(String userId, String start, String count) {
      String response = null;
      try {
         RequestParams params = new RequestParams();
         // Takes the same parameters as getFocusList but calls the following-list endpoint instead
         // of the follower-list one.
         params.put("_key", UserUtils.getToken());
         params.put("user_id", userId);
         params.put("start", start);
         params.put("count", count);
         Log.i(TAG, "getFollowList params: user_id=" + userId + ", start=" + start + ", count=" + count);
         SyncHttpClient httpClient = SyncHttpClient.getInstance(App.getInstance().getApplicationContext());
         response = httpClient.get(App.getInstance().getApplicationContext(), "http://api-test.example/friendship/following/list/ANDROID/1.0", params);
         Log.i(TAG, "getFollowList " + response);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return response;
   }

   /**
    * 查询关注状态
    */
   public String getFocusState(String userId) {
      String response = null;
      try {
         RequestParams params = new RequestParams();
         // Returns the raw relationship reply for the target user. Interpreting it is left to the
         // caller.
         params.put("_key", UserUtils.getToken());
         params.put("user_id", userId);
         Log.i(TAG, "getFocusState params: user_id=" + userId);
         SyncHttpClient httpClient = SyncHttpClient.getInstance(App.getInstance().getApplicationContext());
         response = httpClient.get(App.getInstance().getApplicationContext(), "http://api-test.example/friendship/check/ANDROID/1.0", params);
         Log.i(TAG, "getFocusState " + response);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return response;
   }

   /**
    * 关注用户
    */
   public String Focus(String userId) {
      String response = null;
      try {
         RequestParams params = new RequestParams();
         // Sends the token and the target user. Success or failure is known only from the returned
         // body.
         params.put("_key", UserUtils.getToken());
         params.put("user_id", userId);
         Log.i(TAG, "getFocusList params: user_id=" + userId);
         SyncHttpClient httpClient = SyncHttpClient.getInstance(App.getInstance().getApplicationContext());
         response = httpClient.get(App.getInstance().getApplicationContext(), "http://api-test.example/friendship/follow/ANDROID/1.0", params);
         Log.i(TAG, "getFocusList " + response);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return response;
   }

   /**
    * 取消关注
    */
   public String CancelFocus(String userId) {
      String response = null;
      try {
         RequestParams params = new RequestParams();
         // Mirrors Focus against the unfollow endpoint. Calling it twice sends two identical
         // requests.
         params.put("_key", UserUtils.getToken());
         params.put("user_id", userId);
         Log.i(TAG, "getFocusList params: user_id=" + userId);
         SyncHttpClient httpClient = SyncHttpClient.getInstance(App.getInstance().getApplicationContext());
         response = httpClient.get(App.getInstance().getApplicationContext(), "http://api-test.example/friendship/unfollow/ANDROID/1.0", params);
         Log.i(TAG, "getFocusList " + response);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return response;
   }

   /**
    * 编辑资料
    */
   public String editData(String nick, String gender, String birthday, String avatar) {
      String response = null;
      try {
         RequestParams params = new RequestParams();
         // All four profile fields are sent on every call, even unchanged ones. avatar goes out
         // under avatar_fid.
         params.put("_key", UserUtils.getToken());
         params.put("nick", nick);
         params.put("gender", gender);
         params.put("birthday", birthday);
         params.put("avatar_fid", avatar);
         Log.i(TAG, "editData params: nick=" + nick + ", gender=" + gender + ", birthday=" + birthday + ", avatar_fid=" + avatar);
         SyncHttpClient httpClient = SyncHttpClient.getInstance(App.getInstance().getApplicationContext());
         response = httpClient.get(App.getInstance().getApplicationContext(), "http://api-test.example/user/info/update/ANDROID/1.0", params);
         Log.i(TAG, "editData " + response);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return response;
   }

   /**
    * 登出接口
    */
   public String exitLogin() {
      String response = null;
      try {
         RequestParams params = new RequestParams();
         // Sends only the token to the server. Nothing stored on the device is cleared in this
         // method.
         params.put("_key", UserUtils.getToken());
         Log.i(TAG, "exitLogin");
         SyncHttpClient httpClient = SyncHttpClient.getInstance(App.getInstance().getApplicationContext());
         response = httpClient.get(App.getInstance().getApplicationContext(), "http://api-test.example/user/exit/ANDROID/1.0", params);
         Log.i(TAG, "exitLogin " + response);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return response;
   }

   /**
    * 发送弹幕信息
    */
   public String sendDanMu(String content, String video_id, String imageUrl) {
      String response = null;
      try {
         RequestParams params = new RequestParams();
         // The text, video id and image are sent with the token as GET parameters, like the other
         // calls.
         params.put("text", content);
         params.put("video_id", video_id);
         params.put("image", imageUrl);
         params.put("_key", UserUtils.getToken());
         Log.i(TAG, "sendDanMu params: text=" + content + ", video_id=" + video_id + ", image=" + imageUrl);
         SyncHttpClient httpClient = SyncHttpClient.getInstance(App.getInstance().getApplicationContext());
         response = httpClient.get(App.getInstance().getApplicationContext(), "http://api-test.example/comment/create/ANDROID/1.0", params);
         Log.i(TAG, "sendDanMu " + response);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return response;
   }
}
