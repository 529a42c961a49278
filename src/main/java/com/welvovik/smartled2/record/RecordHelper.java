/*
 * Records the microphone into a cache file so that the current input level can be polled.
 * startRecording must come first; until it succeeds, getMaxAmplitude reports 0, and stop releases
 * the recorder and returns to that state.
 */
package com.welvovik.smartled2.record;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;

/**
 * 麦克风录音，供 DJ 模式取音量
 */
public class RecordHelper {

	private static final String TAG = "RecordHelper";

	private MediaRecorder mRecorder;

	public void startRecording(int outputFormat, String ext, Context context) {
		File file = new File(context.getCacheDir(), "record" + ext);
		MediaRecorder recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(outputFormat);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(file.getPath());
			recorder.prepare();
			recorder.start();
			// The field is set only after start succeeds, so a failed setup leaves no recorder for
			// stop or getMaxAmplitude to touch.
			mRecorder = recorder;
		} catch (Exception e) {
			Log.e(TAG, "startRecording failed: " + e);
			recorder.release();
		}
	}

	public void stop() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				Log.e(TAG, "stop failed: " + e);
			}
			mRecorder.release();
			mRecorder = null;
		}
	}

	public int getMaxAmplitude() {
		return mRecorder == null ? 0 : mRecorder.getMaxAmplitude();
	}
}
