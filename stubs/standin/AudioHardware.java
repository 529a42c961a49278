/*
 * Stand-in for the audio hardware that Robolectric lacks: a visualizer with the capture range and
 * rate that a device reports, and a microphone whose level the caller sets. Robolectric shadows,
 * named in a test's @Config(shadows = ...).
 */
package standin;

import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVisualizer;

public class AudioHardware {

    @Implements(Visualizer.class)
    public static class DeviceVisualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[] {128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }
    }

    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        public static int level;

        @Implementation
        protected int getMaxAmplitude() {
            return getState() == STATE_RECORDING ? level : 0;
        }
    }
}
