/*
 * Player screen that gives the Audio252020 base its per-screen settings. These are the playlist
 * manager class with its action prefix, load intent and status, the playlist held by that manager,
 * and the title, track arrays and row layout resources. It also supplies the playlist key,
 * saved-playlist and cache file names, and factories for the four track-info helpers bound to this
 * activity.
 */
package com.lordator.fullkicaumuraibatu;

import android.content.Intent;

/**
 * Player screen built on Audio252020, with its own playlist manager, tracks, files and track-info
 * helpers.
 */
public class Audio252022 extends Audio252020 {

	@Override
	Class<?> playlistManagerClass() {
		return Audio252022_PlaylistManager.class;
	}

	@Override
	String playlistManagerPrefix() {
		return Audio252022_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createPlaylistLoadIntent(String fileName) {
		return Audio252022_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	PlaylistStatus playlistManagerStatus() {
		return Audio252022_PlaylistManager.readStatus(this);
	}

	/**
	 * The playlist is read from and written to static methods on the manager class, not kept on
	 * this activity.
	 */
	@Override
	Playlist managerPlaylist() {
		return Audio252022_PlaylistManager.getLastPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio252022_PlaylistManager.setLastPlaylist(playlist);
	}

	@Override
	int titleRes() {
		return R.string.Audio252022_activity_title;
	}

	@Override
	int trackFilesRes() {
		return R.array.Audio252022_track_files;
	}

	@Override
	int trackTitlesRes() {
		return R.array.Audio252022_track_titles;
	}

	@Override
	int trackDescriptionsRes() {
		return R.array.Audio252022_track_descriptions;
	}

	@Override
	int trackTypesRes() {
		return R.array.Audio252022_track_types;
	}

	@Override
	int rowLayoutRes() {
		return R.layout.audio_list_row_audio252022;
	}

	/**
	 * This key and the two file names below differ from the other player screens' values only in
	 * this screen's number.
	 */
	@Override
	String playlistKey() {
		return "Audio252022/playlist_732827_633959_252022";
	}

	@Override
	String savedPlaylistFileName() {
		return "Audio252022_playlist.json";
	}

	@Override
	String cacheFileName() {
		return "Audio252022_cache.dat";
	}

	/**
	 * The stream callback passes a loaded track to showTrackInfo. It keeps the URL only for the
	 * bad-page and no-status-page errors.
	 */
	@Override
	MetadataFetchTask.ResultCallback createStreamInfoCallback(AudioItem item) {
		return new Audio252022StreamInfoCallback(this, item);
	}

	@Override
	TrackInfoListener createFileInfoListener(AudioItem item) {
		return new Audio252022FileInfoListener(this, item);
	}

	/**
	 * The item runnable opens dialog 2 with only the item's title and description. The error
	 * runnable closes dialog 3 and shows a toast.
	 */
	@Override
	Runnable createItemInfoRunnable(AudioItem item) {
		return new Audio252022ItemInfoRunnable(this, item);
	}

	@Override
	Runnable createInfoErrorRunnable() {
		return new Audio252022InfoErrorRunnable(this);
	}
}
