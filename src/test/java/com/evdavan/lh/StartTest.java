package com.evdavan.lh;

import android.support.v7.widget.RecyclerView;

import com.evdavan.lh.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertTrue;

public class StartTest extends StandInTest {

    @Test
    public void homeShowsFirstCategoryVideos() throws Exception {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final RecyclerView grid = activity.findViewById(R.id.recyclerView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0);
        assertTrue(grid.getAdapter().getItemCount() > 0);
    }
}
