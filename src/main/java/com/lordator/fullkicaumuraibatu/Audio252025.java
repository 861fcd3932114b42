/*
 * Player screen on the Audio252020 base. It returns its own playlist manager, status, playlist,
 * resources, storage names and track-info helper factories. Its status comes from the manager's
 * getStatus, and its playlist from getLastPlaylist and setLastPlaylist. Its four helper factories
 * build classes that are not named after this screen, while the Audio252022 and Audio252030
 * screens use helpers named for themselves.
 */
package com.lordator.fullkicaumuraibatu;

import android.content.Intent;

/**
 * Player screen built on Audio252020, with its own playlist manager, tracks, files and track-info
 * helpers.
 */
public class Audio252025 extends Audio252020 {

	@Override
	Class<?> playlistManagerClass() {
		return Audio252025_PlaylistManager.class;
	}

	@Override
	String playlistManagerPrefix() {
		return Audio252025_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createPlaylistLoadIntent(String fileName) {
		return Audio252025_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	PlaylistStatus playlistManagerStatus() {
		return Audio252025_PlaylistManager.getStatus(this);
	}

	/**
	 * The last playlist is kept by static methods of the manager class and shared through them.
	 */
	@Override
	Playlist managerPlaylist() {
		return Audio252025_PlaylistManager.getLastPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio252025_PlaylistManager.setLastPlaylist(playlist);
	}

	@Override
	int titleRes() {
		return R.string.Audio252025_activity_title;
	}

	@Override
	int trackFilesRes() {
		return R.array.Audio252025_track_files;
	}

	@Override
	int trackTitlesRes() {
		return R.array.Audio252025_track_titles;
	}

	@Override
	int trackDescriptionsRes() {
		return R.array.Audio252025_track_descriptions;
	}

	@Override
	int trackTypesRes() {
		return R.array.Audio252025_track_types;
	}

	@Override
	int rowLayoutRes() {
		return R.layout.audio_list_row_audio252025;
	}

	/**
	 * This key and the file names below carry this screen's number 252025, the only part that
	 * differs from the other screens' values.
	 */
	@Override
	String playlistKey() {
		return "Audio252025/playlist_732827_633959_252025";
	}

	@Override
	String savedPlaylistFileName() {
		return "Audio252025_playlist.json";
	}

	@Override
	String cacheFileName() {
		return "Audio252025_cache.dat";
	}

	/**
	 * Each per-item factory binds a new helper to this activity and the given item. The error
	 * runnable is bound to the activity alone.
	 */
	@Override
	MetadataFetchTask.ResultCallback createStreamInfoCallback(AudioItem item) {
		return new TrackInfoCallback(this, item);
	}

	@Override
	TrackInfoListener createFileInfoListener(AudioItem item) {
		return new TrackInfoListenerImpl(this, item);
	}

	@Override
	Runnable createItemInfoRunnable(AudioItem item) {
		return new ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable createInfoErrorRunnable() {
		return new TrackInfoErrorRunnable(this);
	}
}
