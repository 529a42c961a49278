/*
 * Plain holder for one track's title and its media file path.
 */
package com.welvovik.smartled2.music;

/**
 * 一首本地音乐：标题与文件路径
 */
public class MusicInfo {
	public String musicName;
	public String data;
}
