// The device's part: when a VideoView opens a video, the device's VideoView hands itself to its
// MediaController as the player it controls. Robolectric's VideoView shadow opens nothing, so the
// controller had no player and its show() failed; this hands it the view, as the device does.
package stubs.device;

import android.net.Uri;
import android.widget.MediaController;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@Implements(VideoView.class)
public class ShadowVideoPlayer extends ShadowVideoView {
    @RealObject
    private VideoView realView;

    @Implementation
    @Override
    protected void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
        attach();
    }

    @Implementation
    @Override
    protected void setVideoPath(String path) {
        super.setVideoPath(path);
        attach();
    }

    private void attach() {
        MediaController controller = ReflectionHelpers.getField(realView, "mMediaController");
        if (controller != null) {
            controller.setMediaPlayer(realView);
        }
    }
}
