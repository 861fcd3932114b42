/*
 * Drives one audio playlist screen: it gets the track list, shows it in a RecyclerView and
 * controls playback through a bound AudioService. onCreate builds a fixed playlist from resource
 * arrays when the manager is idle and the list is not expandable, and otherwise asks the playlist
 * manager service to load a saved copy. PlaylistManagerReceiver later swaps the manager's playlist
 * into the playlist field and pushes it to the service. onStart binds the player and registers
 * three local broadcast receivers, and onStop saves the playlist, unbinds and unregisters them.
 * Shuffle and repeat modes live in shared preferences and are copied into both the local playlist
 * and the service's playlist. Ringtone, notification and alarm menu items pass through
 * write-settings and storage permission checks before the track is sent to SetRingtoneService.
 */
package com.lordator.fullkicaumuraibatu;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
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

public class Audio252020 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {
	private static boolean firstRun = true;

	private static final String TRACK_PLAYLIST_FILENAME = "playlist_732827_633959_252020";
	/**
	 * The id given to every playlist built on this screen comes from this value through
	 * playlistKey, both in the fixed-playlist path of onCreate and in expandPlaylist.
	 */
	private static final String PLAYLIST_EXPANDED_FILENAME = "Audio252020/" + TRACK_PLAYLIST_FILENAME;
	/**
	 * Passed to the manager for load, save and expand requests and to the load intent used by
	 * download-and-play, so overriding savedPlaylistFileName changes all of them at once.
	 */
	private static final String PLAYLIST_SAVED_FILENAME = "Audio252020_playlist.json";
	/**
	 * Handed to the cache service's mergeAndDelete right after the connection switches the service
	 * to the shared audio_cache.dat file.
	 */
	private static final String CACHE_FILENAME = "Audio252020_cache.dat";

	// *** Per-screen values. The screens built on this one (Audio252022, Audio252025 and
	// Audio252030) override them with their own playlist manager, resources, files and track-info
	// helpers. ***

	Class<?> playlistManagerClass() {
		return Audio252020_PlaylistManager.class;
	}

	/**
	 * Action and broadcast strings are built by appending suffixes such as action.LOAD or
	 * broadcast.PLAYLIST_LOADED to this prefix, so the receiver registered in onStart hears only
	 * the manager this screen talks to.
	 */
	String playlistManagerPrefix() {
		return Audio252020_PlaylistManager.getActionPrefix();
	}

	/**
	 * Used only on the download-and-play path, where the intent is wrapped in a PendingIntent and
	 * attached to the play intent.
	 */
	Intent createPlaylistLoadIntent(String fileName) {
		return Audio252020_PlaylistManager.createLoadIntent(this, fileName);
	}

	/**
	 * Read in onCreate, onRestart and onStop so that a load, expand or save is not started while
	 * the manager is already loading, expanding or saving.
	 */
	PlaylistStatus playlistManagerStatus() {
		return Audio252020_PlaylistManager.getStatus(this);
	}

	/**
	 * The manager's loaded playlist is reached through static methods: setManagerPlaylist fills it
	 * before save and expand requests, and managerPlaylist reads it back when a loaded or expanded
	 * broadcast arrives.
	 */
	Playlist managerPlaylist() {
		return Audio252020_PlaylistManager.getLoadedPlaylist();
	}

	void setManagerPlaylist(Playlist playlist) {
		Audio252020_PlaylistManager.setLoadedPlaylist(playlist);
	}

	int titleRes() {
		return R.string.Audio252020_activity_title;
	}

	/**
	 * The four resource ids below travel together to Playlist.isExpandable,
	 * PlaylistExpander.loadTracks and the extras of the expand intent.
	 */
	int trackFilesRes() {
		return R.array.Audio252020_track_files;
	}

	int trackTitlesRes() {
		return R.array.Audio252020_track_titles;
	}

	int trackDescriptionsRes() {
		return R.array.Audio252020_track_descriptions;
	}

	int trackTypesRes() {
		return R.array.Audio252020_track_types;
	}

	int rowLayoutRes() {
		return R.layout.audio_list_row_audio252020;
	}

	String playlistKey() {
		return PLAYLIST_EXPANDED_FILENAME;
	}

	String savedPlaylistFileName() {
		return PLAYLIST_SAVED_FILENAME;
	}

	String cacheFileName() {
		return CACHE_FILENAME;
	}

	/**
	 * These four factories supply the track-info callbacks: a metadata callback for live streams,
	 * a file listener for other tracks, a runnable posted when an asset cannot be opened, and one
	 * posted when no item is pending.
	 */
	MetadataFetchTask.ResultCallback createStreamInfoCallback(AudioItem item) {
		return new Audio252020StreamInfoCallback(this, item);
	}

	TrackInfoListener createFileInfoListener(AudioItem item) {
		return new Audio252020FileInfoListener(this, item);
	}

	Runnable createItemInfoRunnable(AudioItem item) {
		return new Audio252020ItemInfoRunnable(this, item);
	}

	Runnable createInfoErrorRunnable() {
		return new Audio252020InfoErrorRunnable(this);
	}

	/**
	 * Menu ids whose submenu entries onPrepareOptionsMenu checks to match the stored shuffle and
	 * repeat modes.
	 */
	private static final int SHUFFLE_MODE = R.id.shuffle_mode;
	private static final int SHUFFLE_MODE_OFF_CHILD = R.id.shuffle_mode_off;
	private static final int SHUFFLE_MODE_ON_CHILD = R.id.shuffle_mode_on;

	private static final int REPEAT_MODE = R.id.repeat_mode;
	private static final int REPEAT_MODE_OFF_CHILD = R.id.repeat_mode_off;
	private static final int REPEAT_MODE_ALL_CHILD = R.id.repeat_mode_all;
	private static final int REPEAT_MODE_SINGLE_CHILD = R.id.repeat_mode_single;

	/**
	 * Action put on the intent used to bind AudioService in onStart.
	 */
	public static final String SERVICE_START_ACTION = "com.lordator.fullkicaumuraibatu.audio.action.START";

	/**
	 * ONE_DAY works out to 1000 * 60 * 60 * 24 = 86,400,000 ms and is the maximum age passed when
	 * loading a saved playlist in onCreate and onRestart.
	 */
	public static final long ONE_HOUR = 1000 * 60 * 60;
	public static final long ONE_DAY = ONE_HOUR * 24;

	/**
	 * Static, so it is shared by all instances; it is used only to answer isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	private LocalBroadcastManager broadcastManager;
	/**
	 * Receivers are created and registered in onStart and unregistered and nulled in onStop; the
	 * null checks there keep each one registered at most once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * -1 means the label has not been looked up yet; onCreate fills it once, and both share paths
	 * use it to name the app when a track yields no text.
	 */
	int appLabelId = -1;

	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and track index kept across the
	 * asynchronous permission and settings flows, because those callbacks do not carry the track;
	 * both return to -1 when a flow finishes or is cancelled.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	/**
	 * Overwritten from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for active controls; applyToolbarTheme recomputes this and inactiveColor from the
	 * toolbar theme or the swatch text color.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private int toolbarColor;

	/**
	 * serviceBinding is set before bindService and cleared only in onStop, so onStart does not
	 * bind again while a connection is pending; serviceBound is set once the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private boolean cacheBound = false;
	private AudioCacheService audioCacheService;
	/**
	 * Player connection: on connect it refreshes the controls, restarts the pause blink,
	 * reconciles the service's playlist with this screen's and runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service object comes from the binder's serviceReference; the code below checks
			// audioService for null before using it.
			audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
			serviceBound = true;

			// The controls are refreshed before any playlist is swapped in, so the seek bar and
			// title show the newly bound service's state.
			updateControls();
			if (audioService != null) {
				// When this screen's playlist is the one paused in the service, the current time
				// starts blinking to show the pause.
				if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					// Flash the current time while paused
					if (blinkTask != null) {
						blinkTask.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// An empty service takes this playlist without autostart. A service already
				// holding the same playlist keeps its copy, and this screen and its adapter adopt
				// that object so both share one current position. A service playing a different
				// playlist is left alone.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(audioServicePlaylist)) {
					playlist = audioServicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(audioServicePlaylist);
					}
				}

				// A track index from the launching intent wins over a plain pending start; the
				// flags are cleared afterwards so the auto-play runs once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The indicators are redrawn from the stored modes once the connection is up.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
			serviceBound = false;
		}
	};
	/**
	 * Cache connection: on connect it switches the cache service to the shared audio_cache.dat
	 * file and passes this screen's cache file name to mergeAndDelete.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
			cacheBound = true;

			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete(cacheFileName());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The pending cache controller is dropped together with the connection.
			pendingCache = null;
		}
	};

	private CacheController pendingCache;
	/**
	 * The playlist shown in the list. It is replaced as a whole when the manager reports a loaded
	 * or expanded playlist, and after binding it may be the very object the service holds.
	 */
	private Playlist playlist;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	/**
	 * Toggles the current-time view each time BlinkHelper fires. Because blinkVisible starts
	 * false, the first tick hides the time, the second shows it, and so on.
	 */
	private BlinkHelper blinkTask = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			// Called every time the BlinkHelper toggles the visibility
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Polls the service position once a second and stops rescheduling itself as soon as isPlaying
	 * returns false; updateControls posts the first tick.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getCurrentPosition();
				// A position of -1 means none is known, so the label shows 0:00.
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					// Posted on the seek bar so it runs on the UI thread; once onStop nulls
					// seekBar, the next tick does nothing and the loop ends.
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Feature switches for the share menu entry, the toolbar share item and the ringtone, alarm
	 * and notification entries; all start enabled.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean alarmEnabled = true;
	private boolean notificationEnabled = true;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Filled from the default display's rotation in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track to start once both the playlist and the service are ready; -1 means none. Only a fresh
	 * launch reads it from the AutoPlayTrack extra.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending = false;
	/**
	 * Last stream uri whose metadata was reported bad. It survives recreation under the
	 * LastBad7Html key, and a matching uri skips the metadata fetch and shows empty info instead.
	 */
	volatile String lastBadHtml;
	View trackInfoView;
	/**
	 * Track-info dialog contents. They are saved and restored with the instance so dialog 2 can be
	 * filled again after recreation; trackInfoScrollY restores the description's scroll offset.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoDescription;
	String trackInfoYear;
	String trackInfoAlbum;
	String trackInfoShoutcast;
	int trackInfoScrollY;
	/**
	 * Running metadata task, if any; the progress dialog's cancel listener and onDestroy cancel
	 * it.
	 */
	InfoLoadingTask trackInfoTask;
	/**
	 * Item whose info is being fetched. onPrepareDialog for dialog 3 reads it, and
	 * onSaveInstanceState stores it as a Parcelable so it is still known after recreation.
	 */
	AudioItem pendingTrackItem;
	boolean showingTrackInfo;
	/**
	 * Set when a non-configuration instance is retained and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True when the resource playlist must be expanded by the manager service; it decides whether
	 * onRestart and onStop talk to the manager.
	 */
	private boolean playlistExpandable;

	/**
	 * progressWhenReady records that the refresh spinner was requested before the menu item
	 * existed, and onCreateOptionsMenu starts it once the item is found. needRefreshAction decides
	 * whether the refresh item stays in the menu.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;

	private MenuItem refreshItem;
	/**
	 * Last text put in the title view; it is compared with the no_track string to decide whether
	 * service text may replace it.
	 */
	private String statusText;

	/**
	 * Returns "audio_event": "Audio" lowercased plus the "_event" suffix.
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text. A title "Song" with album "A" and year "1999" gives "Song (A, 1999)".
	 * A title alone gives "Song", and no title gives the uri alone. When there is a title, a
	 * shareable uri is appended after a space. The result is wrapped in the listening_to
	 * string, or empty when there is no text.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The bracketed part lists album, artist and year in that order and skips missing
				// ones, so artist "B" with year "2001" and no album gives "Song (B, 2001)".
				if (hasAlbum || hasArtist || hasYear) {
					description = title + " (";
					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasArtist) {
						description += artist;
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}
					description += ")";
				} else {
					description = title;
				}
				String url = item.uri;
				// The uri is appended only when isShareableUrl accepts it, and a space separates
				// it from the title part.
				if (item.isShareableUrl()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += url;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					description = item.uri;
				}
			}
		}

		// An item with neither title nor uri, or a null item, yields an empty string, and both
		// share callers then fall back to a message naming the app.
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	/**
	 * Sets the chosen sound once storage write permission is held, or asks for it first. The
	 * ringtone code is also the permission request code, so onRequestPermissionsResult can map 1,
	 * 2 and 3 back to ringtone, notification and alarm.
	 */
	private void checkStoragePermission(int requestCode, int trackIndex) {
		// Stored first, because both the rationale dialog and the system prompt finish
		// asynchronously and need the track index later.
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		// Check if we have write permission
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED) {

			// When the system says a rationale is due, an OK/Cancel dialog explains the request
			// first, and only OK goes on to the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// If they proceed, ask for the permission.
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Audio252020.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;

							// If they cancel, reset the state.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// If they cancel, reset the state.
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});

			} else {

				// Ask for the permission directly.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}


		} else {

			// We already have permission, so skip asking and move on with the saving.
			switch (requestCode) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				// Codes outside 1 to 3 set nothing here but still reset the stored request below.
				default:
					break;
			}

			// And reset the state.
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Called when canWriteSettings is false. The write-settings grant is given on a system screen
	 * rather than a runtime prompt, so OK opens that screen with request code 50, and
	 * onActivityResult resumes the flow from there.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					// If they proceed, open the system settings screen.
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The package uri opens the settings screen at this app's own entry.
						intent.setData(Uri.parse("package:com.lordator.fullkicaumuraibatu"));
						startActivityForResult(intent, 50);
						break;
					}

					// If they cancel, reset the state.
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// If they cancel, reset the state.
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	/**
	 * One listener serves both buttons, which it tells apart by the which argument; dismissing the
	 * dialog goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Asks the manager service to load the saved playlist file with an age limit in milliseconds:
	 * onCreate passes ONE_DAY, or 0 when track info was showing or being fetched, and onRestart
	 * passes ONE_DAY. PlaylistManagerReceiver handles the broadcasts that carry the same prefix.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		final String TIMED_PLAYLIST_MANAGER_LOAD_ACTION = playlistManagerPrefix() + "action.LOAD";
		Intent intent = new Intent(TIMED_PLAYLIST_MANAGER_LOAD_ACTION, null, this, playlistManagerClass());
		intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME", savedPlaylistFileName());
		intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(titleRes());
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Row tap from the adapter; a negative position does not map to a row and is ignored, any
	 * other position starts that track.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu. The group id encodes the action and the item id carries the
	 * track position, which onContextItemSelected reads back; the ringtone entry appears only when
	 * isPhoneDevice reports a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6: track info
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Add ringtone.
			if (ringtoneEnabled && isPhoneDevice()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Request 50 is the write-settings screen. If the grant now holds and a request is still
	 * stored, the flow continues to the storage permission check; otherwise the stored request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					checkStoragePermission(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control bar. Play hands the whole playlist to the service and starts it at the
	 * playlist's current index, or 0 without a playlist. Prev and next move the service when it
	 * plays this playlist, and otherwise only move the local selection and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService == null) {
				return;
			}

			// The playlist is set on the service before the play intent, so the index in the
			// intent refers to this list.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;

			Intent temp = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			temp.putExtra("com.lordator.fullkicaumuraibatu.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			temp.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYER_TYPE", 0);
			startService(temp);

			analyticsEventName();
			getActivityTitleForAnalytics();
		} else if (id == R.id.pause) {
			if (audioService == null) {
				return;
			}

			Intent temp = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(temp);
		} else if (id == R.id.stop) {
			if (audioService == null) {
				return;
			}

			Intent temp = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(temp);
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent temp = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(temp);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent temp = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(temp);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle flips between sequential and shuffle, with a toast naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, so a tap while
			// repeating one track switches to repeating all.
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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
	 * Dispatches on the group id set when the menu was built, while the item id is the track
	 * position. Groups 1 to 3 check the write-settings grant first and then storage permission,
	 * using the group as the request code. An item id of -1 and unknown groups go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
			case 6: { // track info
				if (playlist == null) {
					break;
				}
				AudioItem track = playlist.getItem(id);
				if (track == null) {
					break;
				}
				if (track.type.isLiveStream()) {
					pendingTrackItem = track;
					showDialog(3);
					break;
				}
				// Dialog 3 is the progress dialog, and its onPrepareDialog starts the fetch for
				// pendingTrackItem, so the item must be set before showDialog.
				pendingTrackItem = track;
				showDialog(3);
				break;
			}
			case 1: // ringtone
				if (ringtoneEnabled) {
					// Groups 1 to 3 return true even when the feature is switched off, so the menu
					// event is consumed either way.
					if (canWriteSettings()) {
						checkStoragePermission(1, id);
					} else {
						requestWriteSettingsPermission(1, id);
					}
				}

				return true;
			case 2: // notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(2, id);
					} else {
						requestWriteSettingsPermission(2, id);
					}
				}

				return true;
			case 3: // alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(3, id);
					} else {
						requestWriteSettingsPermission(3, id);
					}
				}

				return true;
			case 4: // share
				Intent sendIntent = null;

				if (shareEnabled) {
					if (playlist != null) {
						AudioItem track = playlist.getItem(id);
						if (track != null) {
							String text = describeTrack(track);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
							}

							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					// Only a built intent returns here; failures fall through to break and end at
					// the final return true.
					if (sendIntent != null) {
						startActivity(sendIntent);
						return true;
					}
				}

				break;
			// Download and play: builds a play intent for AudioService with the track index,
			// playlist id, manager prefix, title and a PendingIntent that reloads the saved
			// playlist. That intent is wrapped in its own PendingIntent and handed to the cache
			// service, directly when bound or through a DOWNLOAD intent otherwise.
			case 11: // download and play
				if (playlist != null) {
					AudioItem track = playlist.getItem(id);
					if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from RequestCodeGenerator,
						// so it does not match one made earlier with an equal intent.
						int requestCode = RequestCodeGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = track.title;
						Intent playIntent = new Intent("com.lordator.fullkicaumuraibatu.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYLIST_MANAGER_PREFIX",
								playlistManagerPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.TITLE", title);
						}
						Intent loadIntent = createPlaylistLoadIntent(savedPlaylistFileName());
						playIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoPlayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(track.uri, false, true, autoPlayIntent);
							} else {
								Intent intent = new Intent("com.lordator.fullkicaumuraibatu.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.lordator.fullkicaumuraibatu.extra.FROM_URI", track.uri);
								intent.putExtra("com.lordator.fullkicaumuraibatu.extra.AUTOPLAY", true);
								intent.putExtra("com.lordator.fullkicaumuraibatu.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(intent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
						return true;
					}
				}
				break;
			// Download only queues the uri, and the intent form sends AUTOPLAY false with no play
			// intent.
			case 12: // download only
				if (playlist != null) {
					AudioItem track = playlist.getItem(id);
					if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(track.uri);
						} else {
							Intent intent = new Intent("com.lordator.fullkicaumuraibatu.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lordator.fullkicaumuraibatu.extra.FROM_URI", track.uri);
							intent.putExtra("com.lordator.fullkicaumuraibatu.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				break;
			// Cancel needs the bound cache service; without it the event falls through to the
			// final return true.
			case 13: // cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(id);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
						return true;
					}
				}
				break;
			// Play and play live both start the track at this position.
			case 14: // play
			case 15: // play live
				playTrack(id);
				analyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop act only when the service plays this playlist and the chosen row is
			// its current track; other rows are ignored.
			case 16: // pause
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent temp = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(temp);
				}
				return true;
			case 17: // stop
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent temp = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(temp);
				}
				return true;
			// Reset progress: for the current track of the playing playlist it also seeks the
			// player to 0; for any other row it only clears the stored progress, which needs the
			// cache service. The list is redrawn when something changed.
			case 18: // reset progress
				if (audioService != null && playlist != null) {
					boolean updateList = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(id), 0);
						}
						updateList = true;
					} else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(id), 0);
						updateList = true;
					}
					if (updateList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			// Delete local copy goes to the bound cache service, or through a DELETE intent when
			// it is not bound.
			case 19: // delete local copy
				if (playlist != null) {
					AudioItem track = playlist.getItem(id);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(track.uri);
						} else {
							Intent intent = new Intent("com.lordator.fullkicaumuraibatu.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lordator.fullkicaumuraibatu.extra.FROM_URI", track.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * A textColor of -1 means no swatch color, so the active color comes from the toolbar theme if
	 * one is set, or keeps its current value. The inactive color is then derived from the theme
	 * and the active color, or equals the active color when there is no theme. Transport buttons
	 * and time and title texts take the active color; the shuffle and repeat indicators start with
	 * the inactive one.
	 */
	private void applyToolbarTheme(int textColor) {
		if (textColor == -1) {
			int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				activeColor = ThemeAttributes.getToolbarTextColor(ThemeAttributes.wrap(this, theme));
			}
		} else {
			activeColor = textColor;
		}
		inactiveColor = activeColor;
		int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.wrap(this, theme), activeColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}

		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}

		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * Sets up the views and decides where the playlist comes from. When the manager is idle, an
	 * expandable resource playlist is requested from the manager and a plain one is built
	 * directly; when the manager is loading or expanding, the screen waits for its broadcast and
	 * only restores the refresh state and spinner.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(titleRes());

		// This guarantees that the view is inflated so findViewById returns non-null later on.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View stubToRemove = stub.inflate();
			if (stubToRemove == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// After the view is inflated, we can get a reference to the buttons.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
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

		// First create a RecyclerView layout and then add an adapter to it.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true); // Improves performance

		// LinearLayoutManager lays out the elements in a similar fashion
		// to the way ListView would layout elements.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = AppLabels.getLabelId(this);
		}

		// Becomes true when the info dialog was open or a fetch was pending before recreation;
		// loadPlaylist then gets a maximum age of 0 instead of ONE_DAY.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// A restored title is written back at once, so the control bar shows it before the
			// service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Only a fresh launch reads the auto-play extra, so recreating the activity does not start
		// the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		PlaylistStatus managerStatus = playlistManagerStatus();
		if (managerStatus != PlaylistStatus.LOADING && managerStatus != PlaylistStatus.EXPANDING) {
			playlistExpandable = Playlist.isExpandable(this, trackTypesRes(), trackFilesRes());
			if (playlistExpandable) {
				needRefreshAction = true;
				long expire = !showingTrackInfo && !gettingTrackInfo ? ONE_DAY : 0;
				loadPlaylist(expire);
			} else {
				// Non-expanding playlist
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				// The fixed playlist gets the same id, expand mode, stored modes and owner class
				// that expandPlaylist sets on the expanded one.
				pe.playlistId = playlistKey();
				pe = pe.loadTracks(this, trackFilesRes(), trackTitlesRes(),
						trackDescriptionsRes(), trackTypesRes());
				pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
				pe.shuffleMode = getShuffleMode();
				pe.repeatMode = getRepeatMode();
				pe.ownerClassName = getClass().getName();
				// refreshList attaches the adapter and may start a pending auto-play.
				playlist = pe.build();
				refreshList();
			}
		} else {
			// Only a fresh start recomputes expandability; a recreated activity already restored
			// it from the bundle.
			if (savedInstanceState == null) {
				// The playlist is being expanded or saved at this point.
				playlistExpandable = Playlist.isExpandable(this,
						trackTypesRes(), trackFilesRes());
				needRefreshAction = playlistExpandable;
			}

			if (playlistManagerStatus() == PlaylistStatus.EXPANDING) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);

		AdHelper.loadAds();

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means the theme's toolbar text color is used until onToolbarSwatchReady supplies one.
		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 shows the collected track info and clears showingTrackInfo when closed. Dialog 3 is
	 * an indeterminate progress dialog; cancelling it while a task runs stops the task and
	 * discards the dialog with removeDialog so it is rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The share item is pinned to the toolbar or removed. The refresh item is kept only when
	 * needRefreshAction is set, and a spinner requested before the menu existed starts now that
	 * refreshItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the options menu from XML
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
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

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);

		AdHelper.loadAds();
	}

	/**
	 * Cancels any metadata fetch and drops the service reference; unbinding has already happened
	 * in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Items this screen handles set handled, and everything else goes to the superclass. The
	 * shuffle items change the mode without setting handled, so they still reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The scroll position is saved first because refreshList scrolls back to the saved
			// index once the expanded playlist arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();

				analyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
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
			case R.id.share: {
				String currentText = "";

				// Share prefers the service's now-playing text, adds a shareable stream uri, falls
				// back to describing this playlist's selected track, and finally to a message
				// naming the app.
				if (audioService != null && audioService.hasTrack()) {
					String currentTrackTitle = audioService.getNowPlayingText();
					if (currentTrackTitle != null && currentTrackTitle.length() > 0
							&& !currentTrackTitle.equals(getString(R.string.no_track))) {
						currentText = getString(R.string.listening_to, currentTrackTitle);
					}
					AudioItem streamItem = audioService.getCurrentItem();
					if (streamItem != null && streamItem.isShareableUrl()) {
						if (currentText.length() > 0) {
							currentText += " ";
						}
						currentText += streamItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem selectedTrack = playlist.getCurrentItem();
					currentText = describeTrack(selectedTrack);
				}

				if (currentText.length() == 0) {
					currentText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, currentText);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent temp = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(temp);
				}
				handled = true;
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
			if (handled) {
				return true;
			}
		}
		return handled;
	}

	/**
	 * The scroll position and playback state are saved on every pause, so refreshList can scroll
	 * back later.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * Runs each time a managed dialog is shown. For dialog 2 it fills the info view, showing
	 * artist, album, year, stream status and description each with its heading and divider only
	 * when non-empty. For dialog 3 it starts the fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Nothing is filled when the dialog is shown without fresh info or before
			// onCreateDialog has inflated the view.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView titleView = trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
			}

			View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
			View artistLineView = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.VISIBLE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.GONE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}

			View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
			View albumLineView = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.VISIBLE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.GONE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.GONE);
				}
				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}

			View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
			View yearLineView = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.VISIBLE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.GONE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.GONE);
				}
				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}

			View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.GONE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}

			View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.VISIBLE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.VISIBLE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll runs after the new description text has been laid
						// out.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.GONE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.GONE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// With no pending item the error runnable is posted and no fetch starts.
			final AudioItem item = pendingTrackItem;
			if (item == null) {
				if (handler != null) {
					handler.post(createInfoErrorRunnable());
				}

				return;
			}

			if (item.type.isLiveStream()) {
				// A live stream is queried for metadata unless its uri is the last one marked bad,
				// in which case empty info is shown at once.
				if (isNewBadHtml(item.uri)) {
					pendingTrackItem = item;

					MetadataFetchTask task = new MetadataFetchTask(createStreamInfoCallback(item));
					trackInfoTask = task;
					task.execute(item.uri);
				} else {
					showTrackInfo(item, LoadedTrack.empty());
				}
				return;
			}
			pendingTrackItem = item;

			TrackInfoListener callback = createFileInfoListener(item); // Fetch the track metadata asynchronously

			// Assets are opened by descriptor, prefixed with the playlist folder when one is set:
			// folder "audio" and file "a.mp3" give "audio/a.mp3".
			if (item.isAsset()) {
				FileInfoTask task = new FileInfoTask(callback);
				trackInfoTask = task;

				try {
					// need to load from the assets folder
					String filename = item.uri;
					String folder = playlist != null ? playlist.folder : null;
					String asset;
					if (folder == null || "".equals(folder)) {
						asset = filename;
					} else {
						asset = folder + "/" + filename;
					}
					AssetFileDescriptor assetFd = getAssets().openFd(asset);
					task.execute(assetFd);
				} catch (IOException ex) {
					// An asset that cannot be opened clears the pending state and posts the item
					// runnable instead of waiting for a task result.
					ex.printStackTrace();

					trackInfoTask = null;
					pendingTrackItem = null;
					if (handler != null) {
						handler.post(createItemInfoRunnable(item));
					}
				}
			} else {
				// Tracks that are not assets pass their uri straight to the task.
				FileInfoTask task = new FileInfoTask(callback);
				trackInfoTask = task;
				task.execute(item.uri);
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens; a repeat mode outside the three cases leaves the OFF entry chosen.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(SHUFFLE_MODE);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int checkId = mode == Playlist.ShuffleMode.SEQUENTIAL ? SHUFFLE_MODE_OFF_CHILD : SHUFFLE_MODE_ON_CHILD;
				MenuItem subItem = subMenu.findItem(checkId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(REPEAT_MODE);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int checkId = REPEAT_MODE_OFF_CHILD;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						checkId = REPEAT_MODE_OFF_CHILD;
						break;
					case ALL_TRACKS:
						checkId = REPEAT_MODE_ALL_CHILD;
						break;
					case ONE_TRACK:
						checkId = REPEAT_MODE_SINGLE_CHILD;
						break;
				}
				MenuItem subItem = subMenu.findItem(checkId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Result of the storage prompt. Codes 1 to 3 map to ringtone, notification and alarm and use
	 * the track index stored before the prompt; a denial or an empty result sets nothing, and the
	 * stored request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// And reset the state.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * When the playlist is expandable, returning to the screen re-expands it if the manager status
	 * is EXPANDED, or reloads the saved file with a one-day limit if it is SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.resume();

			PlaylistStatus status = playlistManagerStatus();
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY);
			}
		}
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
	public Object onRetainCustomNonConfigurationInstance() {
		// onPause clears this flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info, refresh and title state under the keys onCreate reads back; the scroll
	 * offset is captured only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player service and registers the three local receivers, each guarded so repeated
	 * starts do not bind or register twice, and then refreshes the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			// Bind to the service
			serviceBinding = true;

			Intent playerServiceIntent = new Intent(SERVICE_START_ACTION, null, this, AudioService.class);
			playerServiceIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYER_TYPE", 0);
			bindService(playerServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Connect to the service and the activity
			IntentFilter filter = new IntentFilter("com.lordator.fullkicaumuraibatu.broadcast.STATE_CHANGED");
			filter.addAction("com.lordator.fullkicaumuraibatu.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lordator.fullkicaumuraibatu.broadcast.POSITION_CHANGED");
			filter.addAction("com.lordator.fullkicaumuraibatu.broadcast.TRACK_CHANGED");
			filter.addAction("com.lordator.fullkicaumuraibatu.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lordator.fullkicaumuraibatu.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lordator.fullkicaumuraibatu.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			// The manager broadcasts are filtered by this screen's prefix, so only the manager
			// this screen uses is heard.
			IntentFilter filter = new IntentFilter(playlistManagerPrefix() + "broadcast.PLAYLIST_LOADED");
			filter.addAction(playlistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(playlistManagerPrefix() + "broadcast.PLAYLIST_SAVED");
			filter.addAction(playlistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
			filter.addAction(playlistManagerPrefix() + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the cache task, stops the blink, unbinds the player and unregisters the receivers. Nulling
	 * titleView and seekBar makes later updates look the views up again and ends the progress
	 * loop.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && playlistManagerStatus() != PlaylistStatus.SAVING
				&& playlistManagerStatus() != PlaylistStatus.EXPANDING) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The paused blinker stops here and starts again when the service connects.
		resetBlink();
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
		// A swatch color of -1 leaves the control bar background unchanged, while the text color,
		// -1 or not, always goes to applyToolbarTheme.
		if (rgb != -1) {
			toolbarColor = rgb;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	//-------------------------------------------------
	// Audio

	private String getSoundTypeLabel(int soundType) {
		// Maps the three RingtoneManager types to their labels; any other type throws
		// IllegalArgumentException, so callers must pass one of the three.
		int labelId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(labelId);
	}

	/**
	 * Selects the row locally and, when the adapter has an item there and the service is known,
	 * hands the playlist to the service and starts that index. Nulling titleView makes the next
	 * title update look the view up again. If the connection flag is not yet set, the play intent
	 * is reused to bind, and onServiceConnected then refreshes the controls.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.lordator.fullkicaumuraibatu.extra.TRACK_INDEX", position);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	/**
	 * Pause is shown and play hidden only when playing and the service holds this playlist; in
	 * every other case play is shown.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean show = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reads the stored mode and defaults to OFF when nothing is stored, so the playlist and
	 * service fallbacks apply only when no preferences object is returned. A stored name that is
	 * not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			String text = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(text);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the icon and stores the name
	 * with commit, which writes synchronously; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) showToast(msg);
	}

	/**
	 * OFF ends with the plain icon in the inactive tint, ONE_TRACK with the single-repeat icon in
	 * the active tint, and ALL_TRACKS with the plain icon in the active tint, because the filter
	 * at the end is applied to every case that breaks out of the switch.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView ind = findViewById(R.id.indicator_repeat);
		if (ind != null) {
			int filterColor;
			switch (mode) {
				case OFF:
					ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					filterColor = inactiveColor;
					break;

				case ONE_TRACK:
					ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					filterColor = activeColor;
					break;

				case ALL_TRACKS:
					ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ind.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
					filterColor = activeColor;
					break;

				default:
					ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ind.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			ind.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same lookup as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			String text = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(text);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Switching to SHUFFLE reshuffles the local playlist and also the service's playlist when that
	 * one does not equal the local one, so a shared playlist is shuffled only once. The mode is
	 * then stored and the icon redrawn.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist svcPlaylist = null;
		if (audioService != null) svcPlaylist = audioService.getPlaylist();
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needsShuffle = true;
				if (playlist != null && svcPlaylist.equals(playlist)) {
					needsShuffle = false;
				}
				if (needsShuffle) {
					svcPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) showToast(msg);
	}

	/**
	 * SEQUENTIAL sets the plain icon in the inactive tint, while SHUFFLE keeps the current
	 * drawable and only changes to the active tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton ind = findViewById(R.id.indicator_shuffle);
		if (ind != null) {
			int filterColor;
			switch (mode) {
				case SEQUENTIAL:
					ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					filterColor = inactiveColor;
					break;
				case SHUFFLE:
					filterColor = activeColor;
					break;
				default:
					ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ind.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			ind.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Needs mounted external storage, a playlist and a valid index; refuses live streams, and
	 * refuses ringtones on devices without a phone radio. It then hands the item, playlist folder
	 * and type to SetRingtoneService, and every refusal shows a toast naming the reason.
	 */
	private void setAsSound(final int trackIndex, final int ringtoneType) {
		// Save the file to external storage
		final String state = Environment.getExternalStorageState();
		boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
		if (mounted) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

			if (selectedItem != null) {
				if (selectedItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
				} else {
					if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// Don't save ringtones for non-phone devices
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.lordator.fullkicaumuraibatu.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.lordator.fullkicaumuraibatu.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.lordator.fullkicaumuraibatu.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			} else {
				// Show error message: failed to get selected item
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Counts as a phone when no TelephonyManager is returned; otherwise any phone type other than
	 * NONE counts.
	 */
	private boolean isPhoneDevice() {
		boolean isPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			isPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return isPhone;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles player broadcasts only while the service holds this playlist, so playback of another
	 * playlist does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore broadcasts when we're not actually playing
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.lordator.fullkicaumuraibatu.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.STATE");
				intent.getIntExtra("com.lordator.fullkicaumuraibatu.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				// Playing refreshes all controls and stops the blink; Paused starts it; Preparing
				// shows the service text and resets the position to 0:00; Stopped resets the
				// position and clears any title other than the no-track text. The list is redrawn
				// after every state broadcast.
				switch (state) {
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;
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
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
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
					int seekPosition = intent.getIntExtra("com.lordator.fullkicaumuraibatu.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.lordator.fullkicaumuraibatu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string, and non-empty text is blanked while the
				// service is stopped if a real title was showing.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.lordator.fullkicaumuraibatu.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Stops the blink and leaves the time visible; does nothing before currentTimeView has been
	 * looked up.
	 */
	private void resetBlink() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rebuilds the control bar from the service. When the service holds this playlist, the seek
	 * bar is enabled and sized to the duration, times and title are filled, the progress loop is
	 * scheduled while playing and a seek listener forwards user drags. Otherwise everything resets
	 * to 0:00 and the no-track title.
	 */
	private void updateControls() {
		String serviceStatus;
		// Looked up on every call because onStop nulls the field; without the view the method
		// returns early.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;
		if (audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				// If already loaded, set the max duration of the seek bar
				seekBar.setMax(audioService.getDuration());

				// The service text replaces the title only when none is shown or it is the
				// no-track text, so an error message set from a broadcast is kept.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					serviceStatus = audioService.getNowPlayingText();
					setTrackTitle(serviceStatus);
				}

				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					serviceStatus = TimeFormatter.format(currentPosition);
				} else {
					seekBar.setProgress(0);
					serviceStatus = "0:00";
				}

				setCurrentTime(serviceStatus);

				int totalDuration = audioService.getDuration();
				// A duration of -1 shows 0:00 as the total.
				serviceStatus = totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00";
				setTotalTime(serviceStatus);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// A new listener is installed on each call and replaces the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						// If the change was user initiated, seek to that position now
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// Update play/pause button state
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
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
	 * statusText is updated even when no title view exists, so the text is still saved with the
	 * instance.
	 */
	private void setTrackTitle(String msg) {
		statusText = msg;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(msg);
		}
	}

	private void setCurrentTime(String msg) {
		// The view is looked up lazily and cached; calls before the controls exist change nothing.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(msg);
		}
	}

	private void setTotalTime(String msg) {
		// Same lazy lookup as setCurrentTime, for the total-time label.
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(msg);
		}
	}

	/**
	 * One Toast is reused, so rapid mode changes replace the shown message instead of queueing
	 * more.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * True for a non-null uri that differs from the last bad one; a null uri never counts as new.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Background pass that reconciles each item's cache record with disk and with the player.
	 * Downloaded records whose file is gone are unmarked, DOWNLOADED records are confirmed or
	 * reset to NONE, queued items are requeued when auto-download is on, and playing or streaming
	 * marks become STOPPED unless the item is the one playing. The returned flag tells
	 * onPostExecute whether to redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio252020 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;

			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				boolean enableCache = CachePreferences.isCacheEnabled();
				boolean enableQueue = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, rows are compared against an empty
					// item instead of the service's current one.
					AudioItem streamItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean sameAsStreamItem = item.isSameTrack(streamItem);

						if (activity.audioCacheService.contains(uri)) {
							// Sync the stop, pause and play states
							CacheItem cache = activity.audioCacheService.getCacheItem(uri);
							if (cache.downloaded) {
								// A file counts as available only with caching enabled, a
								// non-empty path and an existing file at the resolved cache path.
								boolean available =
										enableCache
												&& activity.audioCacheService != null
												&& cache.path != null && cache.path.length() > 0
												&& new File(activity.audioCacheService.getCachedPath(cache.path)).exists();
								if (!available) {
									activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
							} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
								boolean available =
										enableCache
												&& activity.audioCacheService != null
												&& cache.path != null && cache.path.length() > 0
												&& new File(activity.audioCacheService.getCachedPath(cache.path)).exists();
								if (available) {
									activity.audioCacheService.setDownloaded(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cache.state;
							if (enableQueue) {
								if (state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
							}

							if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								if (!playingCurrentPlaylist || !sameAsStreamItem) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The current track's record follows the player: STREAMING or PLAYING
						// while playing, PAUSED while paused, and left unchanged otherwise.
						if (playingCurrentPlaylist && sameAsStreamItem) {
							// This is the current stream item
							CacheItem.CacheState newState;
							boolean playerActive = true;

							if (activity.audioService.isPlaying()) {
								newState = activity.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							} else if (activity.audioService.isPaused()) {
								newState = CacheItem.CacheState.PAUSED;
							} else {
								newState = null;
								playerActive = false;
							}

							// newState is null only when playerActive is false, so setStatus never
							// receives null here.
							if (playerActive) {
								activity.audioCacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a player only the disk checks run.
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;

						if (activity.audioCacheService.contains(uri)) {
							// Sync the downloaded state with the files on disk
							CacheItem cache = activity.audioCacheService.getCacheItem(uri);
							if (cache.downloaded) {
								boolean available =
										enableCache
												&& activity.audioCacheService != null
												&& cache.path != null && cache.path.length() > 0
												&& new File(activity.audioCacheService.getCachedPath(cache.path)).exists();
								if (!available) {
									activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
							} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
								boolean available =
										enableCache
												&& activity.audioCacheService != null
												&& cache.path != null && cache.path.length() > 0
												&& new File(activity.audioCacheService.getCachedPath(cache.path)).exists();
								if (available) {
									activity.audioCacheService.setDownloaded(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Builds a playlist carrying this screen's id, modes and owner, stores it in the manager and
	 * asks the manager to expand it from the resource arrays and save the result under the
	 * playlist file name. The spinner runs until an expanded broadcast, an expand error or onStop
	 * stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(playlistManagerPrefix() + "action.EXPAND", null,
				getApplicationContext(), playlistManagerClass());
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = playlistKey();
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist playlist = expander.build();
		setManagerPlaylist(playlist);
		intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILES_RES_ID", trackFilesRes());
		intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.TITLES_RES_ID", trackTitlesRes());
		intent.putExtra(
				"com.lordator.fullkicaumuraibatu.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				trackDescriptionsRes());
		intent.putExtra(
				"com.lordator.fullkicaumuraibatu.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				trackTypesRes());
		intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME", savedPlaylistFileName());
		intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Attaches the adapter on first use or swaps the playlist into it, then scrolls to the saved
	 * first visible row. With both a playlist and a service, a pending auto-play runs only when
	 * the service is stopped, or paused on a different playlist, so a running track is not
	 * interrupted.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this,
							this, playlist, rowLayoutRes()));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null) {
			final String keyListIndex = "listIndex";
			int listIndex = pref.getInt(keyListIndex, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				// The requested track is cleared whether or not it played, so it applies at most
				// once.
				autoPlayTrack = -1;
			} else if (!autoPlayPending) {
				return;
			} else {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Stored under a fixed file name rather than the activity's own preferences, so the shuffle
	 * and repeat modes do not depend on the screen class.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.lordator.fullkicaumuraibatu.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
	 * and current index in this activity's own preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			final int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			int firstVisibleItem = index != android.widget.ListView.INVALID_POSITION ? index : 0;
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor edit = pref.edit();
				if (edit != null) {
					final String keyListIndex = "listIndex";
					edit.putInt(keyListIndex, firstVisibleItem);
					final String keyPlayerState = "playerState";
					if (playlist != null) {
						edit.putString(keyPlayerState, playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Before Android M the write-settings grant comes with installation, so it counts as held.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * False until the service is bound and a playlist exists.
	 */
	private boolean isPlayingCurrentPlaylist() {
		// Ensure that the playlist matches the playlist currently being played.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The playlist is put in the manager's slot before the save intent is sent, because the intent
	 * itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(playlistManagerPrefix() + "action.SAVE", null,
				this, playlistManagerClass());
		intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME", savedPlaylistFileName());
		setManagerPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Without a menu item yet only progressWhenReady is set, and onCreateOptionsMenu starts the
	 * spinner when the item appears.
	 */
	private void startRefreshAnimation() {
		boolean delayed = true;
		if (refreshItem != null) {
			delayed = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
		progressWhenReady = delayed;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Gives a newly loaded playlist to the service. If the service holds a different object of the
	 * same playlist, its current track carries over: the old index is kept when it still points at
	 * the playing item, otherwise the item is looked up in the new list by value and then by uri,
	 * so an item playing at 3 that now sits at 5 makes 5 current. An unrelated service playlist is
	 * left alone; otherwise the new list takes the service's playback state and becomes its
	 * playlist.
	 */
	private void syncServicePlaylist(Playlist loaded) {
		if (audioService != null && loaded != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				if (!svcPlaylist.equals(playlist)) {
					if (!svcPlaylist.isSamePlaylist(loaded)) {
						return;
					}
					// Keep the service's current track selected in the new playlist
					int index = svcPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem svcItem = audioService.getCurrentItem();
						if (svcItem != null) {
							index = loaded.indexOf(svcItem);
							if (index == -1) {
								index = loaded.indexOfUri(svcItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				loaded.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loaded);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Finishes a fetch: it clears the pending state, then on the UI thread closes the progress
	 * dialog, fills the info fields and opens dialog 2. Without metadata only the item title and
	 * description are shown; with it, the stream's song title goes under the item title after a
	 * blank line and the status lines fill the stream field.
	 */
	void showTrackInfo(final AudioItem item, final LoadedTrack result) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String status;
					if (result == null || result == LoadedTrack.empty()) {
						trackInfoTitle = item.title;
						status = "";
					} else {
						String line = System.getProperty("line.separator");
						String format = result.getSongTitle().length() > 0 ? item.title + line + line + result.getSongTitle() : item.title;
						trackInfoTitle = format;

						StringBuilder builder = new StringBuilder();
						// A non-zero status picks the online text and zero picks the offline text.
						int status_res_id = result.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline;
						builder.append(getString(status_res_id));
						builder.append(line);
						String currentlyListening = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						builder.append(currentlyListening);
						builder.append(line);
						String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
						builder.append(peakListeners);
						builder.append(line);
						String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
						builder.append(maxListeners);
						builder.append(line);
						String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
						builder.append(bitrate);

						status = builder.toString();
					}
					trackInfoShoutcast = status;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Adopts a loaded or expanded playlist from the manager. The stored modes are reapplied, the
	 * service is synced, the list refreshed, and if the service was empty or on this playlist
	 * before the swap it is pointed at the new object. A loaded playlist is saved straight back,
	 * not-loaded starts an expansion, and an expanded broadcast or expand error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((playlistManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
				// Measured before the swap, because afterwards playlist already refers to the new
				// object.
				boolean oldSynchronized =
						audioService != null &&
								(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode oldRepeat = getRepeatMode();
				Playlist.ShuffleMode oldShuffle = getShuffleMode();
				Playlist loaded = managerPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = oldRepeat;
					playlist.shuffleMode = oldShuffle;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (oldSynchronized) {
						// If it was synchronized before, we just updated it, so make sure it still is.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateControls();

					if (audioService != null) {
						if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							// Flash the current time while paused
							if (blinkTask != null) {
								blinkTask.start();
							}
						}
					}
				}
			} else if ((playlistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				expandPlaylist();
			} else if ((playlistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				boolean oldSynchronized =
						audioService != null &&
								(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode oldRepeat = getRepeatMode();
				Playlist.ShuffleMode oldShuffle = getShuffleMode();
				Playlist loaded = managerPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = oldRepeat;
					playlist.shuffleMode = oldShuffle;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (oldSynchronized) {
						// If it was synchronized before, we just updated it, so make sure it still is.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ((playlistManagerPrefix() + "broadcast.ERROR").equals(action)) {
				String statusName = intent.getStringExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lordator.fullkicaumuraibatu.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Unused for now
			} else if ("com.lordator.fullkicaumuraibatu.SetRingtoneService.ERROR".equals(action)) {
				// Currently unused
			}
		}
	}
}
