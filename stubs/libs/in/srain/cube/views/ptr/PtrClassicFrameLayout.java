// Stand-in for ultra-ptr's in.srain.cube.views.ptr.PtrClassicFrameLayout with load-more (the
// served 1.0.11 has no load-more, so the package's used classes are replaced here): a
// PtrFrameLayout with a text header and footer that tell what a pull does, and the header shows
// when the screen named by setLastUpdateTimeRelateObject was last refreshed.
package in.srain.cube.views.ptr;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Gives a PtrFrameLayout a plain text header and footer whose Chinese labels follow the pull and
 * the loading status, and keeps the time of the last finished refresh in SharedPreferences, keyed
 * by the class name given to setLastUpdateTimeRelateObject.
 */
public class PtrClassicFrameLayout extends PtrFrameLayout {

    private static final String SHARED_PREFERENCE_NAME = "ptr_classic_last_update";

    private TextView mHeaderText;
    private TextView mFooterText;
    private String mLastUpdateTimeKey;

    public PtrClassicFrameLayout(Context context) {
        super(context);
        initViews();
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        mHeaderText = newIndicator("下拉刷新");
        mFooterText = newIndicator("上拉加载更多");
        setHeaderView(mHeaderText);
        setFooterView(mFooterText);
    }

    /**
     * The indicator is a padded grey TextView and nothing more, while the library's classic header
     * also shows a rotating arrow and a progress bar.
     */
    private TextView newIndicator(String text) {
        TextView view = new TextView(getContext());
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.GRAY);
        view.setText(text);
        return view;
    }

    /** Keeps the last refresh time of this object's screen (by its class) and shows it. */
    public void setLastUpdateTimeRelateObject(Object object) {
        mLastUpdateTimeKey = object.getClass().getName();
        mHeaderText.setText(withLastUpdate("下拉刷新"));
    }

    @Override
    protected void onPositionChange(float offset, boolean overThreshold) {
        if (offset > 0) {
            mHeaderText.setText(withLastUpdate(overThreshold ? "释放立即刷新" : "下拉刷新"));
        } else {
            mFooterText.setText(overThreshold ? "释放加载更多" : "上拉加载更多");
        }
    }

    @Override
    protected void onStatusChange(byte oldStatus, byte newStatus) {
        if (newStatus == STATUS_REFRESHING) {
            mHeaderText.setText("正在刷新...");
        } else if (newStatus == STATUS_LOADING_MORE) {
            mFooterText.setText("正在加载...");
        } else if (oldStatus == STATUS_REFRESHING) {
            if (mLastUpdateTimeKey != null) {
                prefs().edit().putLong(mLastUpdateTimeKey, System.currentTimeMillis()).apply();
            }
            mHeaderText.setText("刷新完成");
        } else if (oldStatus == STATUS_LOADING_MORE) {
            mFooterText.setText("加载完成");
        }
    }

    private String withLastUpdate(String text) {
        long time = mLastUpdateTimeKey == null ? 0 : prefs().getLong(mLastUpdateTimeKey, 0);
        if (time == 0) {
            return text;
        }
        return text + "\n上次更新 " + new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }
}
