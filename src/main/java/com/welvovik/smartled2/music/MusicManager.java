/*
 * Keeps one process-wide list of local tracks, built from a media cursor by reading the title and
 * data columns also named in proj_music. loadMusicList reads every row, closes the cursor and only
 * then replaces the whole list, so getMusicList returns the earlier list until loading ends.
 */
package com.welvovik.smartled2.music;

import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地音乐列表
 */
public class MusicManager {

	private static MusicManager mInstance;

	public final String[] proj_music = { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA };

	private List<MusicInfo> mMusicList = new ArrayList<MusicInfo>();

	private MusicManager() {
	}

	public static synchronized MusicManager getInstance() {
		if (mInstance == null) {
			mInstance = new MusicManager();
		}
		return mInstance;
	}

	public void loadMusicList(Cursor cursor) {
		List<MusicInfo> list = new ArrayList<MusicInfo>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				MusicInfo info = new MusicInfo();
				info.musicName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
				info.data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				list.add(info);
			}
			cursor.close();
		}
		// A null cursor still replaces the list, leaving it empty.
		mMusicList = list;
	}

	public List<MusicInfo> getMusicList() {
		return mMusicList;
	}
}
