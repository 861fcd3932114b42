/*
 * Player screen on the Audio252020 base. It supplies its playlist manager class, prefix, load
 * intent, status and playlist, plus the title, track arrays, row layout, playlist key, file names
 * and helper factories. Its playlist is read and written through the manager's getCurrentPlaylist
 * and setCurrentPlaylist, and its status through getStatus.
 */
package com.lordator.fullkicaumuraibatu;

import android.content.Intent;

/**
 * Player screen built on Audio252020, with its own playlist manager, tracks, files and track-info
 * helpers.
 */
public class Audio252030 extends Audio252020 {

	@Override
	Class<?> playlistManagerClass() {
		return Audio252030_PlaylistManager.class;
	}

	@Override
	String playlistManagerPrefix() {
		return Audio252030_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createPlaylistLoadIntent(String fileName) {
		return Audio252030_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	PlaylistStatus playlistManagerStatus() {
		return Audio252030_PlaylistManager.getStatus(this);
	}

	/**
	 * The playlist lives in static state on the manager class and is reached only through these
	 * two calls.
	 */
	@Override
	Playlist managerPlaylist() {
		return Audio252030_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio252030_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	int titleRes() {
		return R.string.Audio252030_activity_title;
	}

	@Override
	int trackFilesRes() {
		return R.array.Audio252030_track_files;
	}

	@Override
	int trackTitlesRes() {
		return R.array.Audio252030_track_titles;
	}

	@Override
	int trackDescriptionsRes() {
		return R.array.Audio252030_track_descriptions;
	}

	@Override
	int trackTypesRes() {
		return R.array.Audio252030_track_types;
	}

	@Override
	int rowLayoutRes() {
		return R.layout.audio_list_row_audio252030;
	}

	/**
	 * Only the number 252030 sets this key and the two file names apart from the other screens'
	 * values.
	 */
	@Override
	String playlistKey() {
		return "Audio252030/playlist_732827_633959_252030";
	}

	@Override
	String savedPlaylistFileName() {
		return "Audio252030_playlist.json";
	}

	@Override
	String cacheFileName() {
		return "Audio252030_cache.dat";
	}

	/**
	 * The stream callback forwards a loaded track with its item to showTrackInfo. The file
	 * listener fills the info fields from the result and opens dialog 2.
	 */
	@Override
	MetadataFetchTask.ResultCallback createStreamInfoCallback(AudioItem item) {
		return new Audio252030StreamInfoCallback(this, item);
	}

	@Override
	TrackInfoListener createFileInfoListener(AudioItem item) {
		return new Audio252030FileInfoListener(this, item);
	}

	/**
	 * The item runnable opens dialog 2 with title and description only. The error runnable closes
	 * dialog 3 and shows a long toast.
	 */
	@Override
	Runnable createItemInfoRunnable(AudioItem item) {
		return new Audio252030ItemInfoRunnable(this, item);
	}

	@Override
	Runnable createInfoErrorRunnable() {
		return new Audio252030InfoErrorRunnable(this);
	}
}
