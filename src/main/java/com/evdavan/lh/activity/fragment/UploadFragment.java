/*
 * A page that only inflates the fragment_upload layout and adds no behavior; newInstance attaches
 * arguments only when a bundle is given, and nothing here reads them.
 */
package com.evdavan.lh.activity.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdavan.lh.R;

public class UploadFragment extends BaseFragment {

    public static UploadFragment newInstance(Bundle args) {
        UploadFragment fragment = new UploadFragment();
        if (null != args)
            fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_upload, null);
    }
}
