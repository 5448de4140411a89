package com.evdavan.lh.media;

import android.view.View;
import android.widget.MediaController;

/**
 * Playback controller contract. The player is bound through the platform
 * MediaController.MediaPlayerControl, so implementations only handle anchoring, showing, hiding
 * and enabling their controls.
 */
public interface IMediaController {

    /**
     * Hide the mController.
     */
    public void hide();

    /**
     * Determine if controller is showing or not.
     *
     * @return True if showing, false if not.
     */
    public boolean isShowing();

    /**
     * Disable pause or seek buttons if the stream cannot be paused or seeked.
     */
    public void setEnabled(boolean enabled);

    /**
     * Convenience method to show the mController for an infinite amount of time.
     */
    public void show();

    /**
     * Show the controller for timeout milliseconds; or, if `timeout` is 0, show until hide` is called.
     */
    public void show(int timeout);

    /**
     * Show a text view and hide the `mProgress` bar. Mutually exclusive with seek bar.
     *
     * @param textView The text to show.
     */
    public void showOnce(View textView);

    void setAnchorView(View view);

    void setMediaPlayer(MediaController.MediaPlayerControl player);
}
