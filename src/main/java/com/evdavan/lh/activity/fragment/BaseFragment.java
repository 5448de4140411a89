/*
 * An empty support Fragment subclass that adds no behaviour.
 */
package com.evdavan.lh.activity.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
