/*
 * Shows an audio playlist in a RecyclerView with a control bar, binds to a playback service and
 * turns user actions into intents for it. The playlist is built from resource arrays here or, when
 * expandable, is loaded or expanded by a playlist manager service, whose results come back as
 * local broadcasts to PlaylistManagerReceiver. Playback state comes back through the bound service
 * reference and through broadcasts to AudioServiceReceiver, which drive the seek bar, time labels,
 * title and play/pause buttons. Long-pressing a row offers track info dialogs filled by background
 * tasks, setting a ringtone, notification or alarm sound after permission checks, sharing, and
 * cache actions. Shuffle and repeat modes are stored in shared preferences and pushed to both the
 * local and the service playlist. Receivers and the service binding are set up in onStart and
 * released in onStop.
 */
package com.lordator.fullkicaumuraibatu;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control bar and as the adapter's item click and context menu
 * callbacks; refreshList passes this activity to PlaylistAdapter for all three roles, so rows
 * report taps and long presses back here.
 */
public class Audio252033 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

	private static boolean enabled = true;

	/**
	 * One helper object is shared by every instance of this activity, because it is static;
	 * isParentReachable is its only user here.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * The order matters: the control bar must be inflated before its buttons are looked up, and
	 * saved state must be restored before the playlist decision, because that decision reads
	 * showingTrackInfo and the flag computed from the bundle.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Taken here because onStart registers all three receivers with this manager and onStop
		// unregisters them.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio252033_activity_title);

		// The control bar lives in a ViewStub. With NO_ID the inflated root keeps whatever id its
		// own layout gives it instead of taking a replacement id; the stub is hidden if inflation
		// returns nothing.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons toggles their
		// visibility later, and it looks them up lazily in the same way. The other control buttons
		// only need a listener, so local variables are enough.
		if (playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// No null check: several methods later call recyclerView.getAdapter() directly, so the
		// layout must contain this view.
		recyclerView = (RecyclerView)this.findViewById(R.id.recycler);

		// Fixed size tells the RecyclerView that adapter changes do not change its own size, so
		// notifyDataSetChanged does not trigger a relayout of the parent.
		recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the label id has not been resolved yet. It is used only to build the fallback
		// share text from the app label.
		if (appLabelId == -1) {
			appLabelId = AppLabels.getLabelId(this);
		}

		// True when the track info dialog was open or a fetch was still pending. It decides the
		// max age passed to startPlaylistLoad below.
		boolean showingOrFetchingTrackInfo;

		if (savedInstanceState != null) {
			// Retrieve various state data previously saved by onSaveInstanceState()
			showingOrFetchingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingOrFetchingTrackInfo;
			// The keys read here match those written by onSaveInstanceState; renaming one on
			// either side silently loses that piece of state.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means a track info fetch had not finished, so it counts as
			// fetching even if the dialog was not yet showing.
			if (pendingItem != null) {
				showingOrFetchingTrackInfo = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored status text is put back on the title view at once, so the bar shows the
			// last title before the service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingOrFetchingTrackInfo = false;
		}

		Intent intent = getIntent();
		// The autoplay request is read only on a fresh launch, not after recreation, so a rotation
		// does not start the same track again. -1 means no track was requested.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// With autoPlayFirst false, refreshList and onServiceConnected play track 0 only if this
		// flag is set elsewhere; only an explicit AutoPlayTrack starts playback.
		autoPlayFirst = false;

		// A new load or local build starts only when the playlist manager is idle. Otherwise the
		// activity waits for the broadcast from the load or expansion already in progress.
		if (!Audio252033_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio252033_track_types,
					R.array.Audio252033_track_files);

			if (playlistExpandable) {
				// needRefresh keeps the refresh menu item. 86400000 ms is 24 hours; while track
				// info was showing or being fetched, 0 is passed as the max age instead.
				needRefresh = true;

				// Load the saved playlist; a fresh one is only built when the saved one is too old.
				startPlaylistLoad(
						!showingTrackInfo && !showingOrFetchingTrackInfo
								? 86400000L
								: 0L);
			} else {
				// A playlist that cannot be expanded is built on the spot from the four resource
				// arrays, using the fixed playlist id and the stored shuffle and repeat modes. The
				// adapter is then attached at once, with no broadcast involved.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio252033/playlist_732827_633959_252033";
				Playlist.PlaylistExpander tracks = expander.loadTracks(
						this,
						R.array.Audio252033_track_files,
						R.array.Audio252033_track_titles,
						R.array.Audio252033_track_descriptions,
						R.array.Audio252033_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = this.getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		} else {
			// A playlist load or expansion is pending; its result arrives as a broadcast after onStart().
			if (savedInstanceState == null) {
				// Only on a fresh launch are the flags recomputed; after recreation they come from
				// the bundle read above.
				needRefresh = playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio252033_track_types,
						R.array.Audio252033_track_files);
			}
			// Only an expansion, not a plain load, shows the refresh animation. If the menu does
			// not exist yet, startRefreshAnimation sets progressPending and onCreateOptionsMenu
			// starts it.
			if (Audio252033_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front, not the
		// ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdHelper.loadAds();

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarColor to take the text colour from the toolbar theme, since no
		// palette swatch is known yet.
		applyToolbarColor(-1);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio252033_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Reachability is decided by the shared helper with the "material" key; this method adds no
	 * logic of its own.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Negative positions are ignored; RecyclerView reports -1 for a row that is no longer bound. A
	 * valid tap plays the track through playTrack.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id encodes the action and its item id encodes the row position;
	 * onContextItemSelected decodes both: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
	 * sound, 4 share. An invalid position leaves the menu empty. The ringtone entry also needs
	 * isNotPhone() to return true.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int pos) {
		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem audioItem = playlist.getItem(pos);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled && this.isNotPhone()) {
				menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, pos, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Clears the running task and pending item at once, then posts the dialog work to the handler,
	 * which was created with the activity and so runs on its thread. The posted code closes the
	 * progress dialog, fills the info fields, resets the description scroll to the top and shows
	 * the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final LoadedTrack info) {
		this.activeTask = null;
		this.pendingItem = null;
		if (handler == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				setShoutcastInfo(item, info);
				infoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isDifferentFromLastHtml(item.uri);
			}
		});
	}

	/**
	 * Fills the info fields that onPrepareDialog reads when the dialog is shown. Artist, album and
	 * year are always cleared, so only the title, the stream statistics and the item description
	 * can appear for this path.
	 */
	private void setShoutcastInfo(AudioItem item, LoadedTrack info) {
		String infoText;
		// LoadedTrack.empty() is compared by identity and treated like null: only the item's title
		// and description are shown. With info, the song title follows the item title after a
		// blank line, so "Radio" and "Song" give "Radio\n\nSong". Status 0 reads offline; any
		// other value reads online.
		if (info != null && info != LoadedTrack.empty()) {
			// The statistics block is one string with one line each for status, current and unique
			// listeners, peak listeners, max listeners and bitrate, each formatted by its string
			// resource.
			String nl = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				infoTitle = item.title + nl + nl + info.getSongTitle();
			} else {
				infoTitle = item.title;
			}
			infoText = getString(
					info.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline) + nl +
					getString(
							R.string.metadata_current_listeners,
							info.currentListeners,
							info.uniqueListeners) + nl +
					getString(
							R.string.metadata_peak_listeners,
							info.peakListeners) + nl +
					getString(
							R.string.metadata_max_listeners,
							info.maxListeners) + nl +
					getString(
							R.string.metadata_bitrate,
							info.bitrate);
		} else {
			infoTitle = item.title;
			infoText = "";
		}
		infoShoutcast = infoText;
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	/**
	 * Play, pause and stop become intents to the bound service, using the action names and class
	 * the service itself provides; they do nothing until the service is connected. Prev and next
	 * work without a service, but then only the list selection moves.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		// Play first hands the activity's playlist to the service and resets its startIndex, then
		// asks it to play the playlist's current index, or 0 with no playlist, with player type 0.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				int index = playlist != null
						? playlist.getCurrentIndex()
						: 0;
				intent.putExtra("com.lordator.fullkicaumuraibatu.extra.TRACK_INDEX", index);
				intent.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
			return;
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			return;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return;
		} else if (id == R.id.prev) {
			// When the service is playing this playlist, the service moves to the previous track
			// itself. Otherwise only the local current index moves back and the rows are redrawn;
			// nothing starts playing.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example a tap while
			// ONE_TRACK is active switches to ALL_TRACKS and toasts repeating_all_songs.
			Playlist.RepeatMode repeat = getRepeatMode();
			switch (repeat) {
				case OFF:
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * The item id is the row position and the group id the action. An id of -1 goes to the base
	 * class. Every handled group returns true even when its checks stop it early, so the menu
	 * event counts as consumed.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		switch (group) {
			default:
				return super.onContextItemSelected(item);
			case 1: {
				// Set ringtone
				if (ringtoneEnabled) {
					// On Android 6 and later, setting a sound needs the separate write-settings
					// grant. Without it the user is sent to the system screen, and the group and
					// position wait in fields for onActivityResult.
					if (this.canWriteSettings()) {
						setSoundWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				return true;
			}
			case 2: {
				// Set notification sound
				if (notificationEnabled) {
					if (this.canWriteSettings()) {
						setSoundWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				return true;
			}
			case 3: {
				// Set alarm sound
				if (alarmEnabled) {
					if (this.canWriteSettings()) {
						setSoundWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				return true;
			}
			case 4: {
				// Share
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = buildShareText(audioItem);
							// buildShareText returns an empty string for an item with neither
							// title nor URI, so the text falls back to listening_to with the app
							// label.
							if (text.length() == 0) {
								text = getString(
										R.string.listening_to,
										AppLabels.getLabel(this, appLabelId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			}
			case 6: {
				// Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// The item is stored before showDialog, because onPrepareDialog for
						// DIALOG_GETTING_TRACK_INFO reads pendingItem to choose and start the
						// fetch task.
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			}
			// Cache now builds a play intent for this exact track and playlist, wraps it in a
			// PendingIntent and hands that to the cache service, so playback can start once the
			// download ends. Live streams and items that are not cacheable are skipped.
			case 11: {
				// Cache now
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						int requestId = RequestCodeGenerator.next();
						Playlist playlist1 = playlist;
						String title = audioItem.title;
						Intent intent = new Intent(
								"com.lordator.fullkicaumuraibatu.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						intent.putExtra("com.lordator.fullkicaumuraibatu.extra.TRACK_INDEX", position);
						intent.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYER_TYPE", 0);
						if (playlist1 != null) {
							intent.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYLIST_ID", playlist1.id);
						}
						intent.putExtra(
								"com.lordator.fullkicaumuraibatu.extra.PLAYLIST_MANAGER_PREFIX",
								Audio252033_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.lordator.fullkicaumuraibatu.extra.TITLE", title);
						}
						// A second PendingIntent wraps a playlist LOAD intent for the same JSON
						// file and travels as an extra of the play intent.
						Intent loadIntent = Audio252033_PlaylistManager.createLoadIntent(
								this,
								"Audio252033_playlist.json");
						intent.putExtra(
								"com.lordator.fullkicaumuraibatu.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										this,
										RequestCodeGenerator.next(),
										loadIntent,
										0));
						// Each PendingIntent gets a fresh request code from RequestCodeGenerator.
						// PendingIntent matching ignores extras, so with flag 0 a second request
						// with the same action, class and code would get back the first one and
						// keep its track index and title.
						PendingIntent pendingIntent = PendingIntent.getService(
								this,
								requestId,
								intent,
								0
						);
						if (pendingIntent == null) {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG)
									.show();
							return true;
						}
						// A bound cache service is called directly. Otherwise an explicit DOWNLOAD
						// intent carries the URI, autoplay true and the same PendingIntent.
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true, pendingIntent);
						} else {
							Intent cacheIntent = new Intent(
									"com.lordator.fullkicaumuraibatu.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}
			// Cache later only queues the download, with autoplay false and no play intent; the
			// skip rules match Cache now.
			case 12: {
				// Cache later
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.queueDownload(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent(
									"com.lordator.fullkicaumuraibatu.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				return true;
			}
			case 13: {
				// Cancel download
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			}

			// Groups 14 and 15 both just play the row's track.
			case 14:
			case 15: {
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();

				return true;
			}

			// Pause and stop act only when the row is the current track of the playlist the
			// service holds; autostart is switched off first.
			case 16: {
				// Pause
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;
			}

			case 17: {
				// Stop
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			}

			// For the service's current track, clearing also seeks to 0; for other rows it resets
			// the stored progress in the cache service. The rows are redrawn only when one of
			// these happened.
			case 18: {
				// Clear progress
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.updateProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.updateProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}

			case 19: {
				// Delete cached audio file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							// Deleting goes to the bound cache service when there is one,
							// otherwise to an explicit DELETE intent with the item's URI.
							cacheService.deleteCached(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent(
									"com.lordator.fullkicaumuraibatu.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				return true;
			}
		}
	}

	/**
	 * Called on return from the write-settings screen opened by requestWriteSettingsPermission. If
	 * the grant now exists, the stored request goes on to setSoundWithPermission, which checks
	 * storage permission next. If not, the stored request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionType != -1 && permissionIndex != -1) {
					setSoundWithPermission(permissionType, permissionIndex);
				}
			} else {
				permissionType = -1;
				permissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Binds the playback service and registers the three receivers. serviceStarting stops a second
	 * bind before onServiceConnected fires; each receiver is registered only while its field is
	 * null, and onStop sets the fields back to null.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.lordator.fullkicaumuraibatu.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYER_TYPE", 0);

			// BIND_AUTO_CREATE creates the service if it is not running. The intent's START action
			// reaches the service only through its binding, since bindService does not deliver it
			// to onStartCommand.
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lordator.fullkicaumuraibatu.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.lordator.fullkicaumuraibatu.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lordator.fullkicaumuraibatu.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lordator.fullkicaumuraibatu.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lordator.fullkicaumuraibatu.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lordator.fullkicaumuraibatu.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.lordator.fullkicaumuraibatu.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lordator.fullkicaumuraibatu.Audio252033.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.lordator.fullkicaumuraibatu.Audio252033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.lordator.fullkicaumuraibatu.Audio252033.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.lordator.fullkicaumuraibatu.Audio252033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.lordator.fullkicaumuraibatu.Audio252033.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// If the service is not connected yet, this shows the idle state; onServiceConnected calls
		// it again once the reference arrives.
		updatePlaybackUi();
	}

	/**
	 * Writes the keys that onCreate reads back. The pending item is written only when a fetch is
	 * in progress, which is how onCreate tells a pending fetch apart from none.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Set up so we can resume fetching track info if necessary.
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);

		// Track info
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; onPrepareDialog
		// later scrolls the description back to it.
		if (this.showingTrackInfo && this.infoView != null) {
			View scrollView = this.infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.infoTitle);
		outState.putString("TrackInfoAlbum", this.infoAlbum);
		outState.putString("TrackInfoArtist", this.infoArtist);
		outState.putString("TrackInfoYear", this.infoYear);
		outState.putString("TrackInfoShoutcast", this.infoShoutcast);
		outState.putString("TrackInfoDescription", this.infoDescription);

		// Refresh action bar item and progress animation
		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		// Playlist is expandable
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		// Status text
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stores the list position on every pause, so refreshList can scroll back to it even if
		// the process is killed afterwards.
		saveListIndex();

		this.retainingInstance = false;
	}

	@Override
	protected void onDestroy() {
		// The running info task is cancelled so its result does not post a dialog to an activity
		// that is being destroyed.
		if (activeTask != null) {
			activeTask.cancel(true);
			activeTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is being recreated for a configuration change; onPause clears it
		// again.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on the way out, unless the manager is still saving or
		// expanding and will write the file itself.
		if (playlistExpandable && !Audio252033_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (this.syncTask != null) {
			this.syncTask.cancel(true);
			this.syncTask = null;
		}

		// The paused blinker stops here and starts again when the service connects.
		resetBlink();
		// Unbinding also happens while a bind is only starting, because bindService was already
		// called. Both flags are reset so the next onStart binds again.
		if (serviceBound || serviceStarting) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		// Unregister broadcast receivers
		if (this.audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached title view makes setTrackTitle look it up again, and makes
		// updatePlaybackUi rewrite the title on its next call.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Shuffle items leave handled false, so after the mode changes the item is also passed to the
	 * base class, whose result decides the return value. The repeat items count as handled only
	 * when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.share: {
				String text = "";

				// With a bound service that has a track, the text is built from its now playing
				// text, unless that is empty or no_track, plus a space and the URI when the item
				// allows sharing it. Without one it comes from the local current item. An empty
				// result falls back to the app label.
				if (audioService != null && audioService.hasTrack()) {
					String currentTrackName = audioService.getNowPlayingText();
					if (currentTrackName != null && currentTrackName.length() > 0
							&& !currentTrackName.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, currentTrackName);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareableUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						text = buildShareText(playlist.getCurrentItem());
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}

			// This entry shows a toast and does not move the list.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh: {
				// The scroll position is saved before the expansion replaces the playlist, so
				// refreshList can restore it when the expanded list arrives.
				saveListIndex();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				break;
		}
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Keeps or removes the share and refresh items. refreshItem is remembered only when
	 * needRefresh is set, and an animation deferred by startRefreshAnimation starts here once the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefresh) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.progressPending) {
				startRefreshAnimation();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens and checks the submenu item that matches the stored shuffle
	 * and repeat modes; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu subMenu = null;
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				int selId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkItem = subMenu.findItem(selId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeat = getRepeatMode();
				int selId = R.id.repeat_mode_off;
				switch (repeat) {
					case ONE_TRACK:
						selId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						selId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem checkItem = subMenu.findItem(selId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Stores the first fully visible row; -1, which is returned when no row is fully visible or
	 * the list is empty, is stored as 0. The playback state name and current track index go into
	 * the same preferences. commit writes synchronously before returning.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == -1) {
				firstIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
		// -1 means the palette gave no background colour; then the control bar keeps its colour.
		// The text colour is passed on either way, and -1 there makes applyToolbarColor use the
		// theme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(titleTextColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdHelper.loadAds();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean granted;
		int index;
		int type;
		// Request codes are the menu groups passed by setSoundWithPermission. They map to
		// RingtoneManager types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
		// TYPE_ALARM. Only a first result of PERMISSION_GRANTED acts. An empty results array
		// is treated as denied.
		switch (requestCode) {
			case 1:
				granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
				if (granted) {
					index = permissionIndex;
					type = RingtoneManager.TYPE_RINGTONE;
					setSound(index, type);
				}
				break;

			case 2:
				granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
				if (granted) {
					index = permissionIndex;
					type = RingtoneManager.TYPE_NOTIFICATION;
					setSound(index, type);
				}
				break;

			case 3:
				granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
				if (granted) {
					index = permissionIndex;
					type = RingtoneManager.TYPE_ALARM;
					setSound(index, type);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The stored request is cleared for every request code, including those passed to the base
		// class.
		permissionType = -1;
		permissionIndex = -1;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Only expandable playlists react to a restart: an EXPANDED status expands again, a SAVED
	 * status loads the file with a 24 hour max age, and any other status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus playlistStatus = Audio252033_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Managed dialogs are created once per id and reused; onPrepareDialog refills them on each
	 * showDialog. Closing the info dialog by OK or cancel clears showingTrackInfo, so it is not
	 * saved as open.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.infoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so the next request builds a fresh one with a new listener.
						if (activeTask != null) {
							activeTask.cancel(true);
							activeTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progress;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * For DIALOG_TRACK_INFO each section (artist, album, year, stream statistics, description)
	 * shows its heading, divider and text only when its value is non-empty. For
	 * DIALOG_GETTING_TRACK_INFO it starts the fetch, so each showDialog of the progress dialog
	 * starts one task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (!this.showingTrackInfo || this.infoView == null) {
					break;
				}

				TextView textView = (TextView)this.infoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or null title is shown as track_has_no_title instead of a blank
					// line.
					textView.setText(
							this.infoTitle != null && this.infoTitle.length() > 0
									? this.infoTitle
									: getString(R.string.track_has_no_title));
				}

				View heading = this.infoView.findViewById(R.id.artist_heading);
				View line = this.infoView.findViewById(R.id.artist_line);
				textView = (TextView)this.infoView.findViewById(R.id.artist_text);
				if (this.infoArtist != null && this.infoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(this.infoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = this.infoView.findViewById(R.id.album_heading);
				line = this.infoView.findViewById(R.id.album_line);
				textView = (TextView)this.infoView.findViewById(R.id.album_text);
				if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(this.infoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = this.infoView.findViewById(R.id.year_heading);
				line = this.infoView.findViewById(R.id.year_line);
				textView = (TextView)this.infoView.findViewById(R.id.year_text);
				if (this.infoYear != null && this.infoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(this.infoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = this.infoView.findViewById(R.id.shoutcast_heading);
				line = this.infoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)this.infoView.findViewById(R.id.shoutcast_text);
				if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(this.infoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = this.infoView.findViewById(R.id.description_heading);
				line = this.infoView.findViewById(R.id.description_line);
				textView = (TextView)this.infoView.findViewById(R.id.description_text);
				if (this.infoDescription != null && this.infoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(this.infoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the scroll position of the description
						final ScrollView scroll = (ScrollView)this.infoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// The scroll is posted so it runs after the dialog has laid out the
							// new text; scrolling earlier would be clamped to the old content
							// height.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem audioItem = this.pendingItem;

				if (audioItem != null) {
					// A live stream URI is fetched only if it differs from lastBadHtml; a stream
					// that failed before goes straight to the dialog with empty statistics,
					// showing only title and description.
					if (audioItem.type.isLiveStream()) {
						if (isDifferentFromLastHtml(audioItem.uri)) {
							this.pendingItem = audioItem;
							MetadataFetchTask task = new MetadataFetchTask(new Audio252033StreamInfoCallback(this, audioItem));
							activeTask = task;
							task.execute(audioItem.uri);
						} else {
							showTrackInfo(audioItem, LoadedTrack.empty());
						}
					} else {
						this.pendingItem = audioItem;
						TrackInfoListener listener = new Audio252033FileInfoListener(this, audioItem);
						// Asset items are opened as file descriptors, with the playlist folder put
						// in front when set: folder "audio" and URI "a.mp3" give "audio/a.mp3". If
						// the asset cannot be opened, the fetch state is cleared and a runnable is
						// posted to show the item's own info.
						if (audioItem.isAsset()) {
							FileInfoTask task = new FileInfoTask(listener);
							activeTask = task;
							try {
								String folderAssetPath = audioItem.uri;
								String realFolder = this.playlist != null ? this.playlist.folder : null;
								String assetPath;
								if (realFolder != null && !"".equals(realFolder)) {
									assetPath = realFolder + "/" + folderAssetPath;
								} else {
									assetPath = folderAssetPath;
								}
								task.execute(getAssets().openFd(assetPath));
							} catch(IOException e) {
								e.printStackTrace();
								activeTask = null;
								this.pendingItem = null;
								if (handler != null) {
									handler.post(new Audio252033ItemInfoRunnable(this, audioItem));
								}
							}
						} else {
							FileInfoTask task = new FileInfoTask(listener);
							activeTask = task;
							task.execute(audioItem.uri);
						}
					}
				} else {
					// With no pending item, for example when nothing was left to fetch, an error
					// runnable is posted instead of a task.
					if (handler != null) {
						handler.post(new Audio252033InfoErrorRunnable(this));
					}
				}
				break;
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A null URI counts as not different, so it never starts a metadata fetch.
	 */
	private boolean isDifferentFromLastHtml(String uriString) {
		return uriString != null && !uriString.equals(lastBadHtml);
	}

	/**
	 * The active colour comes from the swatch, or from the toolbar theme when the swatch colour is
	 * -1; if the theme has no id either, the previous value is kept. The inactive colour is
	 * derived from the theme and the active colour. Playback controls and time labels take the
	 * active colour; the shuffle and repeat indicators start inactive and are recoloured by their
	 * update methods.
	 */
	private void applyToolbarColor(int swatchTextColor) {
		if (swatchTextColor == -1) {
			int themeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				activeColor = ThemeAttributes.getToolbarTextColor(ThemeAttributes.wrap(this, themeResId));
			}
		} else {
			activeColor = swatchTextColor;
		}
		inactiveColor = activeColor;
		int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.wrap(this, themeId), activeColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
	 * stored list index. Autoplay needs both a playlist and a service; without the service nothing
	 * is played and autoPlayTrack waits for onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio252033));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (this.autoPlayTrack < 0) {
				if (!this.autoPlayFirst) {
					return;
				}
				boolean playingCur = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingCur)) {
					playTrack(0);
				}
			} else {
				// The requested track plays only if the service is stopped, or paused on another
				// playlist; for example AutoPlayTrack 3 with the service paused on this same
				// playlist plays nothing. The request is cleared in both cases.
				boolean playingCur = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingCur)) {
					playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			this.autoPlayFirst = false;
		}
	}

	/**
	 * getSharedPreferences returns an instance and getString falls back to OFF, so the stored name
	 * decides the mode; the playlist and service fallbacks apply only if prefs were null. valueOf
	 * throws IllegalArgumentException for a stored name that is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (mode != null) {
			return mode;
		}
		if (this.playlist != null) {
			mode = this.playlist.repeatMode;
		} else {
			if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Works like getRepeatMode with the "PLAYLIST_MODE" key and SEQUENTIAL as default;
	 * setShuffleMode writes that key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode != null) {
			return mode;
		}
		if (this.playlist != null) {
			mode = this.playlist.shuffleMode;
		} else {
			if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private SharedPreferences getPrefs() {
		// Both modes live in this named preferences file, not in the activity's own preferences
		// used for the list index.
		return getSharedPreferences("com.lordator.fullkicaumuraibatu.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Marks the row as current, then takes the item through the adapter; nothing plays unless both
	 * the item and the service exist. After sending the play intent, the activity binds if needed,
	 * reusing that intent, and otherwise refreshes the UI at once.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(position);
		}
		if (audioItem != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.lordator.fullkicaumuraibatu.extra.TRACK_INDEX", position);

			startService(intent);

			// Clearing the cached title view makes updatePlaybackUi write the new now playing text
			// instead of keeping the old title.
			titleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Album, artist and year are listed in that order, whichever are present: title "Song" with
	 * album "A" and artist "B" gives "Song (A, B)". Remote items get a space and the URI appended.
	 * Without a title the URI is used. A non-empty result is wrapped in listening_to.
	 */
	private String buildShareText(AudioItem item) {
		String data = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String title = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						// With only a year present: title "Song" and year "1999" give "Song
						// (1999)".
						title += year;
					}
					title += ")";
				}
				data = title;
				if (item.isShareableUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
					data = title;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					data = item.uri;
				}
			}
		}
		return data.length() > 0 ? getString(R.string.listening_to, data) : "";
	}

	/**
	 * Publishes a playlist built without loading tracks, carrying only the fixed id and the
	 * current modes, as the manager's current playlist. It then sends EXPAND with the four
	 * resource array ids and the JSON file name; the manager saves after expanding, and
	 * PLAYLIST_EXPANDED later brings the result to PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.lordator.fullkicaumuraibatu.Audio252033.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio252033_PlaylistManager.class);
		Playlist.PlaylistExpander PlaylistExpander = new Playlist.PlaylistExpander(this);
		PlaylistExpander.playlistId = "Audio252033/playlist_732827_633959_252033";
		PlaylistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		PlaylistExpander.shuffleMode = getShuffleMode();
		PlaylistExpander.repeatMode = getRepeatMode();
		PlaylistExpander.ownerClassName = this.getClass().getName();
		Audio252033_PlaylistManager.setCurrentPlaylist(PlaylistExpander.build());
		intent.putExtra(
				"com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio252033_track_files);
		intent.putExtra(
				"com.lordator.fullkicaumuraibatu.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio252033_track_titles);
		intent.putExtra(
				"com.lordator.fullkicaumuraibatu.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio252033_track_descriptions);
		intent.putExtra(
				"com.lordator.fullkicaumuraibatu.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio252033_track_types);
		intent.putExtra(
				"com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME",
				"Audio252033_playlist.json");
		intent.putExtra(
				"com.lordator.fullkicaumuraibatu.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * The manager's answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver expands
	 * the playlist on the second one.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.lordator.fullkicaumuraibatu.Audio252033.PlaylistManager.action.LOAD",
				null,
				this,
				Audio252033_PlaylistManager.class);
		intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME", "Audio252033_playlist.json");
		intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The type and index are stored before the dialog opens, so onActivityResult can resume the
	 * request. OK opens the system write-settings screen for this app's package with request code
	 * 50; cancel, back or any other button drops the request.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		permissionType = type;
		permissionIndex = index;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.lordator.fullkicaumuraibatu"));
						startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionType = -1;
						permissionIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionType = -1;
				permissionIndex = -1;
			}
		};
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				listener,
				cancelListener);
	}

	/**
	 * Checks run in order, each ending with a toast on failure: storage mounted, playlist present,
	 * index valid, item not a live stream, and ringtone refused when isNotPhone() returns false.
	 * The item, playlist folder and RingtoneManager type then go to SetRingtoneService, whose
	 * result comes back to SetRingtoneReceiver.
	 */
	private void setSound(int position, int type) {
		String storageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG
			).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG
			).show();
			return;
		}
		AudioItem sound = playlist.isValidIndex(position)
				? playlist.getItem(position)
				: null;
		if (sound == null) {
			Toast.makeText(
					this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG
			).show();
			return;
		}
		if (sound.type.isLiveStream()) {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_live_stream,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG
			).show();
			return;
		}
		if (!isNotPhone() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(
					this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG
			).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.lordator.fullkicaumuraibatu.SetRingtoneService.AUDIO_ITEM", sound);
		intent.putExtra("com.lordator.fullkicaumuraibatu.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.lordator.fullkicaumuraibatu.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Without storage permission the request code is the menu group itself (1 to 3), which
	 * onRequestPermissionsResult maps back to a RingtoneManager type; a rationale dialog comes
	 * first when the system asks for one. With permission, for example group 2 becomes
	 * TYPE_NOTIFICATION at once, and the stored request is cleared.
	 */
	private void setSoundWithPermission(final int type, final int position) {
		permissionType = type;
		permissionIndex = position;
		if (ContextCompat.checkSelfPermission(
				this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Audio252033.this,
										new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
										permissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionType = -1;
								permissionIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionType = -1;
						permissionIndex = -1;
					}
				};
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						listener,
						cancelListener);
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			switch (type) {
				case 1:
					setSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionType = -1;
			permissionIndex = -1;
		}
	}

	/**
	 * statusText is updated even when the view is missing, because it is saved across recreation
	 * and compared with no_track in several places.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (titleView == null) {
			titleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	/**
	 * The view is looked up once and cached; resetBlink needs this field set before it can act.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)this.findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(totalTime);
		}
	}

	/**
	 * Only the three RingtoneManager types have names; setSound, the only caller, passes just
	 * those.
	 */
	private String getSoundTypeName(int type) {
		int stringId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	/**
	 * OFF shows the repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
	 * active colour, and ALL_TRACKS the repeat icon in the active colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The seek bar is looked up again on every call, since onStop drops it. Only when the service
	 * plays this playlist are the bar, times and title filled from it; otherwise everything is
	 * reset to the idle state and the rows are redrawn.
	 */
	private void updatePlaybackUi() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar == null) {
			return;
		}

		if (audioService != null && isPlayingCurrentPlaylist()) {
			this.seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				this.seekBar.setMax(audioService.getDuration());

				// The title is rewritten only when there is no cached view or the status is empty
				// or no_track, so a custom status such as an error message stays.
				if (this.titleView == null || this.statusText == null
						|| this.statusText.equals(getString(R.string.no_track))) {
					this.setTrackTitle(audioService.getNowPlayingText());
				}

				String timeDisplay;
				final int position = audioService.getCurrentPosition();
				// A position of -1 means none is known; the bar goes to 0 and the label reads
				// "0:00". The duration is treated the same way.
				if (position != -1) {
					this.seekBar.setProgress(position);
					timeDisplay = TimeFormatter.format(position);
				} else {
					this.seekBar.setProgress(0);
					timeDisplay = "0:00";
				}
				setCurrentTime(timeDisplay);

				final int duration = audioService.getDuration();
				if (duration != -1) {
					timeDisplay = TimeFormatter.format(duration);
				} else {
					timeDisplay = "0:00";
				}
				setTotalTime(timeDisplay);

				// While playing, progressUpdater runs after one second and keeps posting itself
				// until playback stops.
				if (audioService.isPlaying()) {
					this.seekBar.postDelayed(this.progressUpdater, 1000);
				}
			} else {
				this.seekBar.setProgress(0);
			}
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek, and only when the service plays this playlist; the
					// time label follows the drag either way.
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);

			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Updates the bar and the current time once a second, posting itself through the seek bar only
	 * while the service reports it is playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					String timeDisplay;
					if (position != -1) {
						seekBar.setProgress(position);
						timeDisplay = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(position);
						timeDisplay = "0:00";
					}
					setCurrentTime(timeDisplay);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The pause button shows only when playing and the service's playlist is this one; otherwise
	 * play shows. One of the two is visible at a time.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = (playing && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * SHUFFLE keeps the current icon and takes the active colour; SEQUENTIAL resets the icon and
	 * takes the inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			switch (shuffleMode) {
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;

				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				case SHUFFLE:
					color = activeColor;
					break;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * The local playlist is shuffled when shuffling is switched on. The service's playlist gets
	 * the same mode, and is shuffled too only when it is not equal to the local one, so a shared
	 * instance is not shuffled twice. The mode is then stored under "PLAYLIST_MODE". A null or
	 * empty message skips the toast, as the options menu does.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist playlist = null;
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needShuffle = true;
				if (this.playlist != null) {
					if (playlist.equals(this.playlist)) {
						needShuffle = false;
					}
				}
				if (needShuffle) {
					playlist.shuffle();
				}
			}
		}

		updateShuffleIndicator(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The mode goes to the service, the local playlist, the indicator and "REPEAT_MODE" in that
	 * order, so the next getRepeatMode call returns it.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(newMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = newMode;
		}

		updateRepeatIndicator(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * One Toast instance is reused, so rapid mode changes replace its text instead of queueing
	 * several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Expanding the refresh item's action view shows the progress animation. Before the menu
	 * exists, progressPending remembers the request for onCreateOptionsMenu, and
	 * onSaveInstanceState keeps it across recreation.
	 */
	private void startRefreshAnimation() {
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			this.progressPending = false;
		} else {
			// The menu is not ready yet; start once it is created.
			this.progressPending = true;
		}
	}

	/**
	 * Clearing progressPending also cancels a start still waiting for the menu.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.progressPending = false;
	}

	/**
	 * True only when the service is bound and holds the same logical playlist as the activity;
	 * prev, next, seeking and the broadcast receiver all depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android 6 there is no separate write-settings grant, so the answer is true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Returns true when no TelephonyManager is available or the phone type is anything but
	 * PHONE_TYPE_NONE.
	 */
	private boolean isNotPhone() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back presses and taps outside the dialog.
	 */
	private void showConfirmDialog(
			String messageText,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(messageText)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * The playlist is passed to the manager through its static current playlist slot before the
	 * SAVE intent is sent, since the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.lordator.fullkicaumuraibatu.Audio252033.PlaylistManager.action.SAVE",
				null,
				this,
				Audio252033_PlaylistManager.class);
		intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME", "Audio252033_playlist.json");
		Audio252033_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	private void startBlink() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	private void resetBlink() {
		// Stopping the blinker can leave the label in its hidden phase, so it is forced visible
		// here.
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isCachedFileAvailable(String cachedPath) {
		// False when the cache service is not bound or the path is empty; otherwise the cache
		// service maps the path and the file's existence on disk decides.
		return cacheService != null && cachedPath != null && cachedPath.length() > 0
				&& new File(cacheService.getCachedPath(cachedPath)).exists();
	}

	// Hands the given playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds another logical playlist, the method returns without handing
		// anything over. For the same logical playlist, the current track moves with it: the
		// stored index is kept if it still points at the playing item, otherwise the item is
		// searched by identity and then by URI, so an item at index 4 found at index 2 makes 2
		// current. The playback state is copied too.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				if (!current.equals(this.playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/* Inner classes */

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.lordator.fullkicaumuraibatu.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.lordator.fullkicaumuraibatu.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED replace the activity's playlist with the manager's current one, apply
	 * the stored modes, sync it with the service and redraw. NOT_LOADED starts an expansion. SAVED
	 * is ignored, and of the error statuses only ERROR_EXPANDING stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playing = true;
			if ("com.lordator.fullkicaumuraibatu.Audio252033.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// && binds tighter than ||, so playing stays true only when the service is bound
				// and either has no playlist or holds this same one; for example a service holding
				// another playlist makes it false and the service keeps its own list.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playing = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio252033_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();

					updateModeIndicators();
					// The loaded list is saved again right away; the EXPANDED branch has no save
					// because expandPlaylist asked the manager to save after expanding.
					savePlaylist();

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.lordator.fullkicaumuraibatu.Audio252033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.lordator.fullkicaumuraibatu.Audio252033.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playing = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio252033_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();

					updateModeIndicators();

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			} else if (!"com.lordator.fullkicaumuraibatu.Audio252033.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.lordator.fullkicaumuraibatu.Audio252033.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Broadcasts are ignored unless the service plays this playlist, so another screen's playback
	 * does not change this bar. TRACK_CHANGED passes the filter but has no branch here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.lordator.fullkicaumuraibatu.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.STATE");
				intent.getIntExtra("com.lordator.fullkicaumuraibatu.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				// Preparing shows the pause button early and zeroes the time; Stopped clears the
				// bar and blanks a custom title; Playing refreshes everything; Paused shows play
				// and starts blinking the time. The rows are redrawn after any state.
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetBlink();
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						resetBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;

					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lordator.fullkicaumuraibatu.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.lordator.fullkicaumuraibatu.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.lordator.fullkicaumuraibatu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. When the service is stopped and a custom title is
				// showing, the title is blanked instead of taking the new text.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			} else if (!"com.lordator.fullkicaumuraibatu.broadcast.TRACK_CHANGED".equals(action)
					&& "com.lordator.fullkicaumuraibatu.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Runs off the main thread and brings the cache records for every playlist item in line with
	 * the files on disk and with what the service is playing. owner must be set before execute,
	 * since every step reads it. It returns whether anything changed, and onPostExecute redraws
	 * the rows only then and only if not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio252033 owner;

		@Override
		protected Object doInBackground(Object[] args) {
			boolean changed = false;
			if (owner.playlist != null && owner.cacheService != null) {
				boolean externalCache = CachePreferences.isCacheEnabled();
				boolean downloadQueue = CachePreferences.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean playingThis = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used for
					// comparison instead of the playing item.
					AudioItem playingItem = playingThis
							? owner.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = owner.playlist.size();
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isThisItem = audioItem.isSameTrack(playingItem);
							if (owner.cacheService.contains(uri)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
								// A record marked downloaded whose file is gone, or with caching
								// disabled, is marked not downloaded. A record in state DOWNLOADED
								// without the flag gets the flag if its file exists, otherwise it
								// goes back to NONE.
								if (cacheItem.downloaded) {
									if (!(externalCache && owner.isCachedFileAvailable(cacheItem.path))) {
										owner.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (externalCache && owner.isCachedFileAvailable(cacheItem.path)) {
										owner.cacheService.setDownloaded(uri, true);
									} else {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto download on, queued items are queued again; items
								// still marked PLAYING or STREAMING that are not the playing track
								// are set to STOPPED.
								if (downloadQueue && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										owner.cacheService.queueDownload(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingThis || !isThisItem)) {
									owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The playing track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other state the item is
							// skipped without counting as a change.
							if (playingThis && isThisItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a bound playback service only the downloaded reconciliation runs;
					// play states are left alone.
					int count = owner.playlist.size();
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (owner.cacheService.contains(uri)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (externalCache && owner.isCachedFileAvailable(cacheItem.path)) {
										continue;
									}
									owner.cacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (externalCache && owner.isCachedFileAvailable(cacheItem.path)) {
										owner.cacheService.setDownloaded(uri, true);
									} else {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	private View infoView;
	// URI whose shoutcast status page could not be read.
	volatile String lastBadHtml;
	/**
	 * The item whose info is being fetched; it is saved as a Parcelable so a fetch can start again
	 * after recreation.
	 */
	AudioItem pendingItem;
	private CacheSyncTask syncTask;
	/**
	 * True when the track arrays describe a playlist that the manager loads or expands; it decides
	 * whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set when the refresh animation was requested before the menu existed.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu; it is set only for expandable playlists.
	 */
	private boolean needRefresh;
	private int toolbarColor;
	boolean showingTrackInfo;
	private String statusText;
	/**
	 * The running info fetch, cancelled by the progress dialog's cancel listener and by onDestroy.
	 */
	InfoLoadingTask activeTask;

	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * On connection the service reference is taken from the binder, and switchFile and
	 * mergeAndDelete are called with the two cache file names.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((LocalBinder)service).serviceReference.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio252033_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheLoader = null;
		}
	};
	private AudioService audioService;
	private Playlist playlist;
	private CacheController cacheLoader;
	/**
	 * Initial colours, used until applyToolbarColor replaces them.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * -1 means no sound request is waiting for a permission result.
	 */
	private int permissionType = -1;
	private int permissionIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * serviceBound turns true in onServiceConnected; serviceStarting covers the gap between
	 * bindService and that callback.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView timeTotalView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean showShareAction = true;
	private boolean blinkOn = false;

	/**
	 * Created with the activity, so it is tied to the thread that built it and posted runnables
	 * run there.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track to play once both playlist and service are available; -1 means none.
	 */
	private int autoPlayTrack = -1;
	int appLabelId = -1;
	/* Receivers, Services, and Connections */
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * On connection the UI is refreshed and the time blinks if this playlist is paused. If the
	 * service already holds the same logical non-empty playlist, the activity adopts the service's
	 * instance so both work on one object; if it holds none or an empty one, the activity's
	 * playlist is handed over. Any pending autoplay then runs.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((LocalBinder)service).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Each tick flips the time label between visible and invisible while paused; startBlink and
	 * resetBlink start and stop it.
	 */
	private BlinkHelper blinker = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
						blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Ids for the managed dialogs handled in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the write-settings screen; it differs from the permission request codes 1
	 * to 3.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
	/**
	 * Info dialog contents, filled by setShoutcastInfo and the info listeners, read by
	 * onPrepareDialog and kept across recreation.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The refresh menu item, or null when the menu is not created or refresh is not offered.
	 */
	private MenuItem refreshItem;
}
