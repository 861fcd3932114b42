/*
 * Runs an audio playlist screen that shows a playlist in a RecyclerView and drives a bound
 * AudioService. Controls send the service's action intents, and AudioServiceReceiver handles the
 * local broadcasts the service sends back. Audio252028_PlaylistManager loads, expands and saves
 * the playlist when asked by service intents; PlaylistManagerReceiver swaps in the result and
 * syncServicePlaylist reconciles it with the service. The activity and service can end up holding
 * one shared Playlist object, so index, shuffle and repeat changes made here reach playback.
 * Context-menu actions set sounds after permission checks, share track text, manage cache
 * downloads and open a track info dialog whose state survives recreation.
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

/**
 * Acts as its own click listener for the player buttons, and as the item-click listener and
 * context-menu creator that refreshPlaylistView passes to PlaylistAdapter as the three this
 * arguments. Lifecycle callbacks, the two service connections and the local broadcast receivers
 * share state through instance fields; CacheSyncTask also reads some of them from its background
 * thread.
 */
public class Audio252028 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate, so the track info
	 * dialog, a pending info fetch and the title text survive activity recreation.
	 */
	public static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	public static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	public static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	public static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	public static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	public static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	public static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	public static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	public static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	public static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	public static final String KEY_STATUS_TEXT = "StatusText";

	/**
	 * Managed dialog ids for showDialog and removeDialog: DIALOG_TRACK_INFO shows the collected
	 * track fields, DIALOG_GETTING_TRACK_INFO is the spinner shown while a background info task
	 * runs, and onPrepareDialog is what starts that task.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so one helper is shared by every instance of this activity; it backs
	 * isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	private static boolean enabled = true;

	private int swatchColor;
	private String statusText;
	int appLabelId = -1;
	/**
	 * playlistId is set on the playlists built in onCreate and expandPlaylist; playlistFileName
	 * names the file the playlist manager loads and saves; cacheFileName is handed to the cache
	 * service when it connects.
	 */
	private static final String playlistId = "Audio252028/playlist_732827_633959_252028";
	private static final String playlistFileName = "Audio252028_playlist.json";
	private static final String cacheFileName = "Audio252028_cache.dat";
	/**
	 * A sound request in flight: pendingPermissionRequest holds code 1 (ringtone), 2
	 * (notification) or 3 (alarm) and pendingTrackIndex the playlist position, both -1 when idle.
	 * They carry the request across the permission and write-settings round trips and are cleared
	 * when those finish or are refused.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Context-menu group ids select the action, while each entry's item id carries the track
	 * position, which onContextItemSelected reads back. Groups 11 to 19 are also handled there, in
	 * the default branch.
	 */
	private static final int MENU_GROUP_SET_AS_RINGTONE = 1;
	private static final int MENU_GROUP_SET_AS_NOTIFICATION = 2;
	private static final int MENU_GROUP_SET_AS_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	/**
	 * Tints for active controls and for the shuffle and repeat indicators when off; both start
	 * with the same value and are replaced by applyThemeColors in onCreate and when the toolbar
	 * swatch arrives.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound is set by the connection callback, while serviceBindRequested is set as soon as
	 * bindService is called; onStart checks both so it does not bind twice before the callback
	 * arrives, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Switches for the context-menu sound and share entries; shareMenuEnabled keeps or removes the
	 * toolbar share item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility the blink callback applies next to the current time text; it is inverted on each
	 * blink step.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track position from the launching intent's AutoPlayTrack extra, read on a fresh start. It is
	 * played once both the playlist and the service are available, in onServiceConnected or
	 * refreshPlaylistView, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Takes the service instance from the LocalBinder and refreshes the controls before
		// reconciling playlists, so the seek bar and buttons first reflect whatever the service is
		// already doing.
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();
			// A service paused on this playlist makes the current time blink, the same as
			// AudioServiceReceiver does on a Paused broadcast.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				final Playlist audioPlaylist = audioService.getPlaylist();
				// A service with no tracks receives this activity's playlist at start index 0 with
				// autostart off, so connecting does not start playback by itself.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else {
					// When the service already holds this playlist, the activity adopts the
					// service's object and points the adapter at it, so both sides share one
					// current index and playback state instead of two copies drifting apart.
					if (playlist.isSamePlaylist(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						final PlaylistAdapter audioAdapter = (PlaylistAdapter) playlistView.getAdapter();
						if (audioAdapter != null) {
							audioAdapter.setPlaylist(audioPlaylist);
						}
					}
				}

				// autoPlayTrack takes priority over autoPlayFirst; both are consumed here so a
				// later reconnect does not start the track again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}

			}
			// Indicators are redrawn from the stored shuffle and repeat modes now that the service
			// is available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		public void onServiceDisconnected(final ComponentName className) {
			serviceBound = false;
		}
	};
	private boolean cacheBound;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// On connect the cache service switches to the audio_cache.dat file and receives this
		// activity's cacheFileName through mergeAndDelete. A disconnect drops cacheSession
		// together with the bound flag.
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete(cacheFileName);
		}

		public void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			cacheSession = null;
		}
	};
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean configChanging;
	private SetRingtoneReceiver setRingtoneReceiver;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	AudioItem gettingTrackInfo;
	InfoLoadingTask trackInfoTask;
	/**
	 * Uri of a live stream whose metadata should not be fetched again: isNewBadHtml compares
	 * against it, and it is kept in the saved state. volatile makes a write from another thread
	 * visible to the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes through Audio252028_PlaylistManager (load, expand, save) rather
	 * than being built directly from resource arrays in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, onServiceConnected or refreshPlaylistView start the first track; it is cleared
	 * once that start has been attempted.
	 */
	private boolean autoPlayFirst;
	protected RecyclerView playlistView;
	private CacheController cacheSession;
	/**
	 * Each run of the blink callback applies blinkVisible to the current time text and then
	 * inverts it, so successive runs alternate between visible and invisible. Before
	 * currentTimeView has been looked up a run does nothing.
	 */
	private BlinkHelper blinker = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Updates the seek bar and current time from the service, then reposts itself after 1000 ms
	 * while the service reports playing, so the loop ends by itself once playback pauses or stops.
	 * A position of -1 means none is known and the text shows 0:00; a null seekBar also ends the
	 * loop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int seekPos = audioService.getCurrentPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
					else {
						seekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioServiceReceiver audioServiceReceiver;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * startProgressWhenReady records a refresh animation asked for before the options menu
	 * existed, and onCreateOptionsMenu starts it then; needRefreshAction decides whether the
	 * refresh item is kept. Both are saved across recreation.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private CacheSyncTask cacheSyncTask;
	private Playlist playlist;

	/**
	 * Lowercases the type and adds the suffix, giving audio_event.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    @Override
	protected void onToolbarSwatchReady(final int mutedColor, final int accentColor) {
        // -1 means no muted swatch color was found, so the controls keep their layout background;
        // the accent color is applied either way, and applyThemeColors reads -1 as a request to
        // use the toolbar theme.
        if (mutedColor != -1) {
            swatchColor = mutedColor;
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
			}
		}
		this.applyThemeColors(accentColor);
	}

	/**
	 * Builds share text: the title, then artist, album and year in parentheses joined by commas
	 * with blanks skipped, then the uri if it is shareable. Title Song, artist Band, empty album
	 * and year 1999 give Song (Band, 1999), later wrapped by listening_to. Without a title the uri
	 * alone is used; a null item gives an empty string.
	 */
	private String describeTrack(AudioItem audioItem) {
		String descr = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				descr = audioItem.title;
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					descr += " (";
					if (hasArtist) {
						descr += artist;
						if (hasAlbum) {
							descr += ", " + album;
						}
						if (hasYear) {
							descr += ", " + year;
						}
					}
					else if (hasAlbum) {
						descr += album;
						if (hasYear) {
							descr += ", " + year;
						}
					}
					else if (hasYear) {
						descr += year;
					}
					descr += ")";
				}
				// The uri is added for shareable items, separated from the text before it by a
				// space.
				if (audioItem.isShareableUrl()) {
					if (descr.length() > 0) {
						descr += " ";
					}
					descr += audioItem.uri;
				}
			}
			else {
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					descr = audioItem.uri;
				}
			}
		}
		// A non-empty result goes through listening_to; an empty one stays empty.
		descr = descr.length() > 0 ? getString(R.string.listening_to, descr) : "";
		return descr;
	}

	/**
	 * Runs a sound request once WRITE_EXTERNAL_STORAGE is granted. The request goes into the
	 * pending fields first because the system prompt answers later in onRequestPermissionsResult,
	 * which reads pendingTrackIndex. If a rationale should be shown, a confirm dialog asks before
	 * the system prompt; otherwise the prompt is requested directly.
	 */
	private void setAsSoundWithPermission(final int ringtoneType, final int currentIndex) {
		pendingPermissionRequest = ringtoneType;
		pendingTrackIndex = currentIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The sound code doubles as the permission request code, so cases
								// 1, 2 and 3 in onRequestPermissionsResult know which sound to
								// set.
								ActivityCompat.requestPermissions(Audio252028.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(final DialogInterface dialogInterface) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}

				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
		else {
			// These codes are this class's own and are translated here: 3 maps to
			// RingtoneManager.TYPE_ALARM, whose constant has a different value. The pending fields
			// are cleared afterwards because the request completed right away.
			switch (ringtoneType) {
				case 1:
					setAsSound(currentIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(currentIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(currentIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks Audio252028_PlaylistManager to load the saved playlist file, passing maxAgeMillis in
	 * the MAX_AGE_MILLISECS extra; the outcome comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent("com.lordator.fullkicaumuraibatu.Audio252028.PlaylistManager.action.LOAD", null, this, Audio252028_PlaylistManager.class);
		intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// Fills the track info fields for a live stream, adding the Shoutcast status when one was loaded.
	private void setStreamTrackInfo(final AudioItem audioItem, final LoadedTrack loadedTrack) {
		String shoutcastInfo;
		// empty() is compared by identity. Either it or null means no Shoutcast data, and the text
		// section is left empty.
		if (loadedTrack != null && loadedTrack != LoadedTrack.empty()) {
			final String linebreak = System.getProperty("line.separator");
			// A non-empty song title from the stream goes under the item title after a blank line,
			// e.g. Radio One, an empty line, then Artist - Song; otherwise the item title stands
			// alone.
			trackInfoTitle = loadedTrack.getSongTitle().length() > 0 ? audioItem.title + linebreak + linebreak + loadedTrack.getSongTitle() : audioItem.title;
			// Five lines built from string resources: online or offline status from a nonzero or
			// zero status value, current and unique listeners, peak listeners, maximum listeners
			// and bitrate.
			shoutcastInfo = new StringBuilder()
					.append(getString(loadedTrack.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(linebreak)
					.append(getString(R.string.metadata_current_listeners, loadedTrack.currentListeners, loadedTrack.uniqueListeners)).append(linebreak)
					.append(getString(R.string.metadata_peak_listeners, loadedTrack.peakListeners)).append(linebreak)
					.append(getString(R.string.metadata_max_listeners, loadedTrack.maxListeners)).append(linebreak)
					.append(getString(R.string.metadata_bitrate, loadedTrack.bitrate)).toString();
		}
		else {
			trackInfoTitle = audioItem.title;
			shoutcastInfo = "";
		}
		// Artist, album and year are blanked so onPrepareDialog hides those sections for streams.
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Receives the result of a metadata fetch. The task fields are cleared at once so a save in
	 * the meantime does not record a pending fetch; the dialog swap is posted to the handler,
	 * created with the activity, so dialogs are changed on that thread even when the caller runs
	 * elsewhere.
	 */
	void showTrackInfo(final AudioItem audioItem, final LoadedTrack loadedTrack) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setStreamTrackInfo(audioItem, loadedTrack);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	// Brings the service playlist in line with a newly loaded or expanded playlist, keeping the current track.
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// Nothing happens until the service exists; a service without a playlist gets the new one
		// as it is.
		if (audioService != null && newPlaylist != null) {
			final Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				// When the service holds another object, it must be the same playlist by
				// isSamePlaylist or the service is left alone; when it holds this activity's own
				// object, index reconciliation is skipped.
				if (!audioPlaylist.equals(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service playlist's index is trusted if its item is the track the service
					// is playing. Otherwise the playing item is searched in the new playlist,
					// first as an item and then by uri; a track that sat at index 4 and now sits
					// at 2 after expansion is found at 2.
					int currentIndex = audioPlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.isSameTrack(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						final AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentIndex = newPlaylist.indexOf(audioItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The playback state is copied so the new playlist reports the same playing or
				// paused state as the one it replaces.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		Audio252028.getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		// Entries are added for a valid position; the track info entry and item title header need
		// a non-null item, with a generic header otherwise. Each entry carries the position as its
		// item id.
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered on devices that hasPhoneService judges to have a phone
			// radio.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(MENU_GROUP_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_GROUP_SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_GROUP_SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio252028_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// 50 is the request code used when requestWriteSettingsPermission opens the write-settings
		// screen. If the permission is now granted the stored request continues into the storage
		// permission step; otherwise it is dropped.
		if (requestCode == 50) {
			final boolean canWriteSettings = canWriteSettings();
			if (canWriteSettings) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					setAsSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int viewId = view.getId();
			// Play hands this activity's playlist to the service, so pressing it switches playback
			// to this list, and starts the track at the playlist's current index, or 0 without a
			// playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.lordator.fullkicaumuraibatu.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYER_TYPE", 0);
					startService(intent);
					Audio252028.getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				// If the service is playing this playlist, previous and next go to the service;
				// otherwise the highlighted position in the local playlist moves and the list is
				// redrawn without playing anything.
				if (isPlayingCurrentPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter audioAdapter = playlistView.getAdapter();
					if (audioAdapter != null) {
						audioAdapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter audioAdapter = playlistView.getAdapter();
					if (audioAdapter != null) {
						audioAdapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
				// state.
				final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (currentRepeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id holds the track position, as added in onCreateItemContextMenu, and the group id
		// selects the action.
		final int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			final int menuGroupId = item.getGroupId();
			if (menuGroupId != MENU_GROUP_TRACK_INFO) {
				switch (menuGroupId) {
					case MENU_GROUP_SET_AS_RINGTONE: {
						if (ringtoneEnabled) {
							// Sound entries first need the system write-settings permission on API
							// level M and later; without it the user is sent to the settings
							// screen and the request resumes in onActivityResult.
							final boolean canWriteSettings = canWriteSettings();
							if (canWriteSettings) {
								setAsSoundWithPermission(1, trackIndex);
							}
							else {
								requestWriteSettingsPermission(1, trackIndex);
							}
							return true;
						}
						break;
					}
					case MENU_GROUP_SET_AS_NOTIFICATION: {
						if (notificationEnabled) {
							final boolean canWriteSettings = canWriteSettings();
							if (canWriteSettings) {
								setAsSoundWithPermission(2, trackIndex);
							}
							else {
								requestWriteSettingsPermission(2, trackIndex);
							}
							return true;
						}
						break;
					}
					case MENU_GROUP_SET_AS_ALARM: {
						if (alarmEnabled) {
							final boolean canWriteSettings = canWriteSettings();
							if (canWriteSettings) {
								setAsSoundWithPermission(3, trackIndex);
							}
							else {
								requestWriteSettingsPermission(3, trackIndex);
							}
							return true;
						}
						break;
					}
					case MENU_GROUP_SHARE: {
						if (shareEnabled) {
							Intent sendIntent = null;
							if (playlist != null) {
								final AudioItem audioItem = playlist.getItem(trackIndex);
								if (audioItem != null) {
									// describeTrack yields an empty string for an item with
									// neither title nor uri; the app label is used then.
									String descr = describeTrack(audioItem);
									if (descr.length() == 0) {
										descr = getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelId));
									}
									sendIntent = new Intent(Intent.ACTION_SEND);
									sendIntent.setType("text/plain");
									sendIntent.putExtra(Intent.EXTRA_TEXT, descr);
								}
								else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (sendIntent != null) {
								startActivity(sendIntent);
								return true;
							}
						}
						break;
					}
					default: {
						switch (menuGroupId) {
							// Builds a play PendingIntent carrying the track index, playlist id,
							// manager prefix, optional title and a nested PendingIntent that
							// reloads the saved playlist, and passes it with the download request
							// as the autoplay intent. Live streams and non-cacheable items are
							// skipped, and the selection is consumed either way.
							case 11: {
								// Download the track and start playing it once it is cached
								if (playlist != null) {
									final AudioItem audioItem = playlist.getItem(trackIndex);
									if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										// With flags 0, PendingIntent.getService returns an
										// existing matching PendingIntent with its old extras;
										// fresh request codes from RequestCodeGenerator keep each
										// one distinct.
										final int requestCode = RequestCodeGenerator.next();
										final Playlist currentPlaylist = playlist;
										final String title = audioItem.title;
										final Intent playIntent = new Intent("com.lordator.fullkicaumuraibatu.audio.action.PLAY", null, this, AudioService.class);
										playIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.TRACK_INDEX", trackIndex);
										playIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYER_TYPE", 0);
										if (currentPlaylist != null) {
											playIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYLIST_ID", currentPlaylist.id);
										}
										playIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYLIST_MANAGER_PREFIX", Audio252028_PlaylistManager.getActionPrefix());
										if (title != null && !title.isEmpty()) {
											playIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.TITLE", title);
										}
										final Intent loadIntent = Audio252028_PlaylistManager.createLoadIntent(this, playlistFileName);
										playIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
										final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
										if (autoplayIntent != null) {
											// A bound cache service is called directly; otherwise
											// the same request goes as a DOWNLOAD intent that
											// starts AudioCacheService.
											if (audioCacheService != null) {
												audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
											}
											else {
												final Intent downloadIntent = new Intent("com.lordator.fullkicaumuraibatu.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
												downloadIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.FROM_URI", audioItem.uri);
												downloadIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.AUTOPLAY", true);
												downloadIntent.putExtra("com.lordator.fullkicaumuraibatu.extra.AUTOPLAY_INTENT", autoplayIntent);
												startService(downloadIntent);
											}
											Audio252028.getAnalyticsEventName();
											getActivityTitleForAnalytics();
											return true;
										}
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}
								}
								return true;
							}
							// Queues a download without autoplay, calling the bound cache service
							// directly or sending a DOWNLOAD intent otherwise.
							case 12: {
								if (playlist != null) {
									final AudioItem audioItem = playlist.getItem(trackIndex);
									if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										if (audioCacheService != null) {
											audioCacheService.queueDownload(audioItem.uri);
											return true;
										}
										final Intent intent = new Intent("com.lordator.fullkicaumuraibatu.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.lordator.fullkicaumuraibatu.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.lordator.fullkicaumuraibatu.extra.AUTOPLAY", false);
										startService(intent);
										return true;
									}
								}
								return true;
							}
							// Cancelling needs the bound cache service; without it the selection
							// is consumed with no effect.
							case 13: {
								if (playlist != null && audioCacheService != null) {
									final AudioItem audioItem = playlist.getItem(trackIndex);
									if (audioItem != null) {
										audioCacheService.cancelDownload(audioItem.uri);
										return true;
									}
								}
								return true;
							}
							// Both groups play the track at the position.
							case 14:
							case 15: {
								playTrack(trackIndex);
								Audio252028.getAnalyticsEventName();
								getActivityTitleForAnalytics();
								return true;
							}
							// Pause and stop act when the service holds this playlist and the
							// position is its current track; otherwise the selection is consumed
							// silently.
							case 16: {
								if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
									audioService.startIndex = 0;
									audioService.setAutoStart(false);
									final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									startService(intent);
									return true;
								}
								return true;
							}
							case 17: {
								if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
									audioService.startIndex = 0;
									audioService.setAutoStart(false);
									final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									startService(intent);
									return true;
								}
								return true;
							}
							// Restart from the start: for the current track the service seeks to 0
							// and the cached progress is reset; for another track the cached
							// progress is reset, which needs the bound cache service. The list is
							// redrawn so progress marks update.
							case 18: {
								if (audioService != null && playlist != null) {
									boolean changed = false;
									if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
										audioService.startIndex = 0;
										audioService.setAutoStart(false);
										audioService.seekTo(0);
										if (audioCacheService != null) {
											audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
										}
										changed = true;
									}
									else if (audioCacheService != null) {
										audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
										changed = true;
									}
									if (changed) {
										final RecyclerView.Adapter audioAdapter = playlistView.getAdapter();
										if (audioAdapter != null) {
											audioAdapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								return true;
							}
							// Deletes the cached file through the bound cache service, or through
							// a DELETE intent to AudioCacheService.
							case 19: {
								if (playlist != null) {
									final AudioItem audioItem = playlist.getItem(trackIndex);
									if (audioItem != null) {
										if (audioCacheService != null) {
											audioCacheService.deleteCached(audioItem.uri);
											return true;
										}
										final Intent intent = new Intent("com.lordator.fullkicaumuraibatu.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.lordator.fullkicaumuraibatu.extra.FROM_URI", audioItem.uri);
										startService(intent);
										return true;
									}
								}
								return true;
							}
							default:
								return super.onContextItemSelected(item);
						}
					}
				}
			}
			else if (playlist != null) {
				// The item is stored in gettingTrackInfo and the spinner dialog is shown;
				// onPrepareDialog then starts the fetch for that item.
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					gettingTrackInfo = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Inflates the controls, wires the buttons, restores dialog and refresh state, then either
		// asks the manager for the playlist or builds it directly. Service binding waits for
		// onStart.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio252028_activity_title);
		// The controls come from a ViewStub; if inflation gives no view, the stub is hidden.
		final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps its own root id instead of taking the
			// stub's id.
			controlsStub.setInflatedId(View.NO_ID);
			final View controlsStubView = controlsStub.inflate();
			if (controlsStubView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// setHasFixedSize tells RecyclerView that adapter changes do not resize the list view
		// itself.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (appLabelId == -1) {
			appLabelId = AppLabels.getLabelId(this);
		}
		boolean isShowingTrackInfo = false;
		if (savedInstanceState != null) {
			isShowingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = isShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			// A fetch pending at save time counts as showing track info, which below forces a
			// playlist load with max age 0.
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (gettingTrackInfo != null) {
				isShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			// The last title text is shown again at once, before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = getIntent();
		// The AutoPlayTrack extra is read on a fresh start, so a rotation does not start the track
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// If the manager is already loading or expanding, its broadcast will bring the playlist,
		// so onCreate restores the flags and resumes the refresh animation; otherwise the playlist
		// is loaded or built here.
		if (!Audio252028_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio252028_track_types, R.array.Audio252028_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age passed is 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0 while track info
				// is showing or being fetched.
				final long playlistMaxAgeMillis = !showingTrackInfo && !isShowingTrackInfo ? 24 * 60 * 60 * 1000L : 0;
				loadPlaylist(playlistMaxAgeMillis);
			}
			else {
				// A non-expandable playlist is built at once from the track file, title,
				// description and type arrays, with the stored shuffle and repeat modes, and
				// shown.
				final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.playlistId = playlistId;
				final Playlist.PlaylistExpander trackExpander = playlistExpander.loadTracks(this, R.array.Audio252028_track_files, R.array.Audio252028_track_titles, R.array.Audio252028_track_descriptions, R.array.Audio252028_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				// Without saved state the flags are computed from the resource arrays; with saved
				// state the restored values stand.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio252028_track_types, R.array.Audio252028_track_files);
			}
			if (Audio252028_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		findViewById(R.id.contentAdLayout);
		AdHelper.loadAds();
		final Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			lastRotation = d.getRotation();
		}
		this.applyThemeColors(-1);
	}

	/**
	 * Tints the player controls. -1 takes the active color from the toolbar theme's text color;
	 * other values are used as given. The inactive color for the shuffle and repeat indicators is
	 * derived from the theme and the active color, and equals the active color when no toolbar
	 * theme is set.
	 */
	private void applyThemeColors(final int swatchDividerColor) {
		if (swatchDividerColor == -1) {
			final int attribute = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (attribute != 0) {
				activeColor = ThemeAttributes.getToolbarTextColor(ThemeAttributes.wrap(this, attribute));
			}
		}
		else {
			activeColor = swatchDividerColor;
		}
		inactiveColor = activeColor;
		int themeStyle = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (themeStyle != 0) {
			inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.wrap(this, themeStyle), activeColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Builds the two managed dialogs once; their contents are filled each time in
		// onPrepareDialog.
		switch (id) {
			case DIALOG_TRACK_INFO: {
				final LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Closing by OK or by cancel clears showingTrackInfo, so the dialog is not saved
				// and restored as open.
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int whichButton) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				return builder.create();
			}
			case DIALOG_GETTING_TRACK_INFO: {
				final ProgressDialog loadingDialog = new ProgressDialog(this);
				loadingDialog.setMessage(getString(R.string.getting_track_info));
				loadingDialog.setIndeterminate(true);
				// Cancelling the spinner cancels the info task and removes the dialog so it is
				// rebuilt next time; with no task running, the fields are left as they are.
				loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return loadingDialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is put on the toolbar with a share icon, or removed when sharing is
		// turned off.
		if (shareMenuEnabled) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists for expandable playlists; a refresh started before the menu
		// existed begins its animation now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdHelper.loadAds();
	}

	@Override
	protected void onDestroy() {
		// The info task is cancelled and the service reference dropped when the activity ends.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		boolean itemHandled = false;
		switch (itemId) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemHandled = true;
				break;
			}
			// Refresh saves the scroll position, then asks the manager to expand the playlist
			// again.
			case R.id.refresh: {
				savePlaylistPosition();
				expandPlaylist();
				Audio252028.getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			// Repeat choices need a playlist and otherwise fall through to the superclass; shuffle
			// choices apply regardless.
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			}
			case R.id.share: {
				Intent intent = null;
				String descr = "";
				// Share text prefers the service's now-playing text, skipping the no_track
				// placeholder, plus the uri of a shareable current item. Without a service track
				// it describes the playlist's current item, and empty text falls back to the app
				// label.
				if (audioService != null && audioService.hasTrack()) {
					final String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						descr = getString(R.string.listening_to, title);
					}
					final AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareableUrl()) {
						if (descr.length() > 0) {
							descr += " ";
						}
						descr += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					final AudioItem audioItem = playlist.getCurrentItem();
					descr = describeTrack(audioItem);
				}
				if (descr.length() == 0) {
					descr = getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelId));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, descr);
				startActivity(intent);
				return true;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
		}
		// Shuffle items, and repeat items without a playlist, break out without marking the item
		// handled, so they are also passed to the superclass.
		if (!itemHandled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list scroll position and current track are saved each time the activity pauses.
		savePlaylistPosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Fills the info dialog from the trackInfo fields. A section's heading, divider
				// and text are shown when its text is non-empty and hidden otherwise; a missing
				// title shows track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView infoText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (infoText != null) {
						infoText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistDivider = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistDivider != null) {
							artistDivider.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistDivider != null) {
							artistDivider.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumDivider = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumDivider != null) {
							albumDivider.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumDivider != null) {
							albumDivider.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearDivider = trackInfoView.findViewById(R.id.year_line);
					final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearDivider != null) {
							yearDivider.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearDivider != null) {
							yearDivider.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					final View descrHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descrDivider = trackInfoView.findViewById(R.id.description_line);
					final TextView descrText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descrHeading != null) {
							descrHeading.setVisibility(View.VISIBLE);
						}
						if (descrDivider != null) {
							descrDivider.setVisibility(View.VISIBLE);
						}
						if (descrText != null) {
							descrText.setText(trackInfoDescription);
							descrText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the new text is laid out;
							// scrolling earlier would act on content that has no height yet.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descrHeading != null) {
							descrHeading.setVisibility(View.GONE);
						}
						if (descrDivider != null) {
							descrDivider.setVisibility(View.GONE);
						}
						if (descrText != null) {
							descrText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				// Starts the fetch for gettingTrackInfo each time the spinner is prepared,
				// including when the framework restores the managed dialog after recreation. A
				// null item posts an error runnable instead.
				final AudioItem taskAudioItem = gettingTrackInfo;
				if (taskAudioItem != null) {
					if (taskAudioItem.type.isLiveStream()) {
						// Live streams get a metadata fetch unless their uri equals lastBadHtml;
						// then the dialog opens with an empty LoadedTrack and no stream
						// statistics.
						if (isNewBadHtml(taskAudioItem.uri)) {
							gettingTrackInfo = taskAudioItem;
							final MetadataFetchTask metadataTask = new MetadataFetchTask(new TrackLoadCallback(this, taskAudioItem));
							trackInfoTask = metadataTask;
							metadataTask.execute(taskAudioItem.uri);
						}
						else {
							showTrackInfo(taskAudioItem, LoadedTrack.empty());
						}
					}
					else {
						gettingTrackInfo = taskAudioItem;
						final TrackInfoListener callback = new TrackInfoReadyListener(this, taskAudioItem);
						// Packaged assets are opened through the AssetManager and passed to
						// FileInfoTask as a descriptor; other tracks pass their uri.
						if (taskAudioItem.isAsset()) {
							final FileInfoTask assetTask = new FileInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								String assetUri = taskAudioItem.uri;
								final String playlistFolder = playlist != null ? playlist.folder : null;
								// Assets sit under the playlist folder when one is set: folder
								// audio and uri song.mp3 open audio/song.mp3.
								if (playlistFolder != null && !"".equals(playlistFolder)) {
									assetUri = playlistFolder + "/" + assetUri;
								}
								final AssetFileDescriptor fd = getAssets().openFd(assetUri);
								assetTask.execute(fd);
							}
							catch (final IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null) {
									handler.post(new ShowTrackInfoRunnable(this, taskAudioItem));
								}
							}
						}
						else {
							final FileInfoTask fileTask = new FileInfoTask(callback);
							trackInfoTask = fileTask;
							fileTask.execute(taskAudioItem.uri);
						}
					}
				}
				else {
					if (handler != null) {
						handler.post(new TrackInfoErrorRunnable(this));
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu is prepared.
		final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			final SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				final int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				final MenuItem item = subMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			final SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				int menuItemId = R.id.repeat_mode_off;
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						menuItemId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						menuItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						menuItemId = R.id.repeat_mode_all;
						break;
					}
				}
				final MenuItem item = subMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		// Codes 1 to 3 are the sound codes setAsSoundWithPermission used as request codes; a
		// granted result sets the pending track, and a refusal drops it.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared after every result, granted or not.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When the activity returns, an expandable playlist is refreshed from the manager's
		// status: EXPANDED triggers another expansion, SAVED reloads the file with a max age of
		// 86,400,000 ms.
		if (playlistExpandable) {
			AdHelper.resume();
			final PlaylistStatus playlistStatus = Audio252028_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending fetch item is saved as a Parcelable so onCreate can restore it and the
		// spinner dialog restarts the fetch.
		if (gettingTrackInfo != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfo);
		}
		outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog view at save time, because the field
		// holds the value from the last restore.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with a START intent and BIND_AUTO_CREATE, creating the service if needed;
		// serviceBindRequested blocks a second bind before onServiceConnected runs.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			final Intent intent = new Intent("com.lordator.fullkicaumuraibatu.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.lordator.fullkicaumuraibatu.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// Receivers are registered with LocalBroadcastManager, so they hear broadcasts from within
		// this app, and are unregistered in onStop; the null checks keep a receiver from being
		// registered twice.
		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.lordator.fullkicaumuraibatu.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.lordator.fullkicaumuraibatu.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lordator.fullkicaumuraibatu.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lordator.fullkicaumuraibatu.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lordator.fullkicaumuraibatu.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.lordator.fullkicaumuraibatu.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.lordator.fullkicaumuraibatu.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.lordator.fullkicaumuraibatu.Audio252028.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.lordator.fullkicaumuraibatu.Audio252028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.lordator.fullkicaumuraibatu.Audio252028.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.lordator.fullkicaumuraibatu.Audio252028.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.lordator.fullkicaumuraibatu.Audio252028.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// The controls are refreshed at once; with no service connected yet they show the idle
		// state.
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved when the screen stops, unless the manager is already
		// saving or expanding.
		if (playlistExpandable && !Audio252028_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancelling the sync task stops its loop, which checks isCancelled before each track.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The paused blinker stops here and starts again when the service connects.
		stopBlinking();
		// Unbinding also covers a bind that was requested but not yet connected, and both flags
		// are reset so onStart binds again.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping the cached views makes setTrackTitle and refreshPlayerUi look them up again,
		// and ends progressRunnable at its next run because it needs seekBar.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void setAsSound(final int trackIndex, final int ringtoneType) {
		final String externalStorageState = Environment.getExternalStorageState();
		// Checks in order: mounted external storage, a playlist, a valid item, not a live stream,
		// and for ringtones a phone radio. A failed check shows a toast; otherwise
		// SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.lordator.fullkicaumuraibatu.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.lordator.fullkicaumuraibatu.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.lordator.fullkicaumuraibatu.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; other values throw
	 * IllegalArgumentException, so callers must pass one of the three handled types.
	 */
	private String getSoundTypeName(final int ringtoneType) {
		String soundTypeName = "";
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				soundTypeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				soundTypeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				soundTypeName = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return soundTypeName;
	}

	/**
	 * The view is looked up lazily and cached; without the view the call does nothing.
	 */
	private void setCurrentTimeText(final String positionText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(positionText);
		}
	}

	private void setTotalTimeText(final String durationText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(durationText);
		}
	}

	private void playTrack(final int position) {
		if (playlist != null) {
			// Marks the position current in the playlist, then asks the service to play it. If the
			// adapter yields no item or no service is bound, nothing is sent.
			playlist.setCurrentIndex(position);
		}
		final PlaylistAdapter audioAdapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem audioItem = null;
		if (audioAdapter != null) {
			audioItem = audioAdapter.getItem(position);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.lordator.fullkicaumuraibatu.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing trackTitleView makes refreshPlayerUi rewrite the title from the
				// service.
				trackTitleView = null;
				// If the connection is gone, binding with the play intent reconnects; otherwise
				// the controls are refreshed at once.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				}
				else {
					refreshPlayerUi();
				}
			}
		}
	}

	private void savePlaylistPosition() {
		if (layoutManager != null) {
			// Saves the first fully visible row, or 0 when none is fully visible, with the
			// playback state name and current track in this activity's preferences;
			// refreshPlaylistView scrolls back to listIndex.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void expandPlaylist() {
		// Requests a new expansion from the resource arrays. A playlist built with this id, the
		// modes and the owner class goes into the manager's loaded-playlist slot before the
		// service starts, and the manager is told to save after expanding; the result arrives as
		// PLAYLIST_EXPANDED.
		final Intent intent = new Intent("com.lordator.fullkicaumuraibatu.Audio252028.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio252028_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.playlistId = playlistId;
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = this.getClass().getName();
		Audio252028_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
		intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio252028_track_files);
		intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio252028_track_titles);
		intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio252028_track_descriptions);
		intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio252028_track_types);
		intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void refreshPlaylistView() {
		final RecyclerView recyclerView = this.playlistView;
		if (recyclerView == null) {
			return;
		}
		// Creates the adapter on first use and afterwards swaps its playlist, then scrolls to the
		// saved row.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter( //
				new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio252028) //
			);
		}
		else {
			final PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (audioAdapter != null) {
				audioAdapter.setPlaylist(playlist);
			}
		}
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			// A pending autoplay track starts if the service is stopped, or paused on a different
			// playlist, so it does not interrupt something already playing; it is consumed either
			// way.
			if (autoPlayTrack >= 0) {
				final boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Without autoPlayFirst the method returns here and leaves that flag as it is.
				if (!autoPlayFirst) {
					return;
				}
				final boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Shuffle and repeat modes live in a named preferences file, separate from the activity
	 * preferences used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.lordator.fullkicaumuraibatu.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Enum.valueOf throws IllegalArgumentException for a stored name that is not a
			// ShuffleMode; a missing entry defaults to SEQUENTIAL.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		// The playlist and service fallbacks are reached when no preferences object was returned,
		// since valueOf does not return null.
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator and stores it;
	 * menu callers pass null to skip the toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage) {
		// The local playlist is reshuffled on each switch to SHUFFLE. The service's playlist gets
		// the mode too and is reshuffled unless it equals the local one, so a shared list is not
		// shuffled twice.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playingPlaylist = null;
		if (audioService != null) {
			playingPlaylist = audioService.getPlaylist();
		}
		if (playingPlaylist != null) {
			playingPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean isSamePlaylist = false;
				if (playlist != null) {
					isSamePlaylist = playingPlaylist.equals(playlist);
				}
				if (!isSamePlaylist) {
					playingPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = false;
		// Below API level M there is no runtime write-settings permission, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		else {
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	private boolean hasPhoneService() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone service; PHONE_TYPE_NONE marks a device
		// without a phone radio.
		final boolean hasPhoneService = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasPhoneService;
	}

	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		// When the refresh item does not exist yet, startProgressWhenReady records the request and
		// onCreateOptionsMenu starts the animation later.
		startProgressWhenReady = refreshMenuItem == null;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * True when the service holds a playlist that isSamePlaylist matches with this activity's;
	 * controls and broadcasts act on playback just then.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isPlayingCurrentPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return isPlayingCurrentPlaylist;
	}

	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// With the service on this playlist, the seek bar is set from the service's duration
			// and position and progressRunnable is scheduled while playing; otherwise the controls
			// reset to an idle no_track state.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					final int audioDuration = audioService.getDuration();
					seekBar.setMax(audioDuration);
					// The title is replaced from the service when the view was dropped, no title
					// was set, or no_track is shown, so other text already on screen stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						final String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}
					final int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					final int durationMillisecs = audioService.getDuration();
					setTotalTimeText(durationMillisecs != -1 ? TimeFormatter.format(durationMillisecs) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// User drags seek the service when this playlist is the one playing; the time text
				// follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seekerBar, final int progress, final boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekbar) {
					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekbar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				final RecyclerView.Adapter audioAdapter = playlistView.getAdapter();
				if (audioAdapter != null) {
					audioAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(final boolean isPlaying) {
		// Pause replaces play while the service plays this playlist; otherwise play is shown.
		final boolean viewingAlbumPlaying = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (viewingAlbumPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (viewingAlbumPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void stopBlinking() {
		// Stopping needs currentTimeView; the text is then left visible instead of in whichever
		// phase the blink ended.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTrackTitle(final String title) {
		// statusText keeps the text even when the view is missing, so it can be saved and shown
		// again after recreation.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused so quick mode changes replace the visible message instead of
			// queueing several.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			// SEQUENTIAL shows the plain icon in the inactive color; SHUFFLE keeps the current
			// icon and uses the active color.
			switch (mode) {
				case SEQUENTIAL: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}
				case SHUFFLE: {
					color = activeColor;
					break;
				}
				default: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int color;
			switch (mode) {
				case OFF: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}
				case ONE_TRACK: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}
				case ALL_TRACKS: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				}
				default: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Stores the request, then asks in a dialog; OK opens the system write-settings screen for
	 * this package with request code 50, which onActivityResult handles.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
		pendingPermissionRequest = ringtoneType;
		pendingTrackIndex = trackIndex;
		final String message = getString(R.string.write_settings_permission_request);
		this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.lordator.fullkicaumuraibatu"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialogInterface) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		final int yesButtonLabelId = android.R.string.ok;
		final int noButtonLabelId = android.R.string.cancel;
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// One listener serves both buttons and tells them apart by which; dismissing by back or an
		// outside touch goes to the cancel listener.
		builder.setMessage(message).setPositiveButton(yesButtonLabelId, onClickListener).setNegativeButton(noButtonLabelId, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	private boolean isNewBadHtml(final String uri) {
		// True for a non-null uri that differs from lastBadHtml; a null uri is not new.
		boolean newBadHtml = uri != null && !uri.equals(lastBadHtml);
		return newBadHtml;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}

	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Broadcasts are ignored unless this activity's playlist is the one the service holds,
			// so another playlist's playback does not change these controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.lordator.fullkicaumuraibatu.broadcast.STATE_CHANGED".equals(action)) {
				final String playbackStateName = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.STATE");
				intent.getIntExtra("com.lordator.fullkicaumuraibatu.extra.PLAYER_TYPE", 0);
				// The state arrives by enum name; valueOf throws for an unknown or missing name.
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
				switch (playbackState) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Playing: {
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop, a real title is cleared to empty while the no_track placeholder
						// is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default: {
						break;
					}
				}
				final RecyclerView.Adapter audioAdapter = playlistView.getAdapter();
				if (audioAdapter != null) {
					audioAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.lordator.fullkicaumuraibatu.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.lordator.fullkicaumuraibatu.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.lordator.fullkicaumuraibatu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.NOW_PLAYING_TEXT");
				// Empty now-playing text becomes no_track; while stopped, new text is blanked
				// unless no_track is currently shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if (!"com.lordator.fullkicaumuraibatu.broadcast.TRACK_CHANGED".equals(action) && "com.lordator.fullkicaumuraibatu.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.lordator.fullkicaumuraibatu.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.lordator.fullkicaumuraibatu.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.lordator.fullkicaumuraibatu.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.lordator.fullkicaumuraibatu.Audio252028.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds this one, in which case the reloaded object is handed to the service.
				final boolean playingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio252028_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is written back through savePlaylist, then the controls
					// and the paused blinker are refreshed.
					savePlaylist();
					if (playingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("com.lordator.fullkicaumuraibatu.Audio252028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is expanded from the resource arrays
				// instead.
				expandPlaylist();
			}
			else if ("com.lordator.fullkicaumuraibatu.Audio252028.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean playingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio252028_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh animation ends whether or not a playlist came back.
				stopRefreshAnimation();
			}
			else if ("com.lordator.fullkicaumuraibatu.Audio252028.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.lordator.fullkicaumuraibatu.Audio252028.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.getStringExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus) {
						// An expansion error stops the refresh animation; load and save errors
						// change nothing here.
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						case ERROR_LOADING:
						case ERROR_SAVING:
						default: {
							break;
						}
					}
				}
			}
		}
	}

	private void savePlaylist() {
		// The playlist goes to the manager through its setLoadedPlaylist slot rather than in the
		// intent.
		final Intent intent = new Intent("com.lordator.fullkicaumuraibatu.Audio252028.PlaylistManager.action.SAVE", null, this, Audio252028_PlaylistManager.class);
		intent.putExtra("com.lordator.fullkicaumuraibatu.PlaylistManager.extra.FILENAME", playlistFileName);
		Audio252028_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	final class CacheSyncTask extends AsyncTask {

		/**
		 * The activity whose playlist and services the task reads; it is used without a null
		 * check, so it must be set before execute.
		 */
		Audio252028 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean dataChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Reconciles cache records with the files on disk for the playlist's tracks. With
				// keepCached off, files count as missing and downloaded flags are cleared.
				final boolean keepCached = CachePreferences.isCacheEnabled();
				final boolean cacheAhead = CachePreferences.isAutoDownloadEnabled();
				boolean playingCurrentPlaylist;
				AudioItem currentItem = null;
				if (activity.audioService != null) {
					// isCurrentTrack matters only when the service plays this playlist; otherwise
					// an empty AudioItem stands in for the current item.
					playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (playingCurrentPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					}
					else {
						currentItem = AudioItem.empty();
					}
					final int trackCount = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
						if (isCancelled()) {
							break;
						}
						final AudioItem audioItem = activity.playlist.getItem(trackIndex);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							final boolean isCurrentTrack = audioItem.isSameTrack(currentItem);
							if (activity.audioCacheService.contains(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A downloaded record whose file is gone loses its downloaded
								// flag; a record in DOWNLOADED state is confirmed or reset to NONE
								// depending on whether the file exists.
								if (cacheItem.downloaded) {
									boolean cachedFileExists = false;
									if (keepCached) {
										if (activity.audioCacheService != null) {
											cachedFileExists = cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.path)).exists();
										}
									}
									if (!cachedFileExists) {
										activity.audioCacheService.setDownloaded(uri, false);
										dataChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cachedFileExists = false;
									if (keepCached) {
										if (activity.audioCacheService != null) {
											cachedFileExists = cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.path)).exists();
										}
									}
									if (cachedFileExists) {
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
								final CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued cacheable non-stream tracks are
								// queued again; PLAYING or STREAMING marks on tracks that are not
								// current become STOPPED.
								if (cacheAhead && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(audioItem.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!playingCurrentPlaylist || !isCurrentTrack) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										dataChanged = true;
									}
								}
							}
							// The current track's record becomes STREAMING, PLAYING or PAUSED from
							// the service state; a stopped service leaves it as it is.
							if (playingCurrentPlaylist && isCurrentTrack) {
								CacheItem.CacheState cacheState = null;
								if (activity.audioService.isPlaying()) {
									final boolean streaming = activity.audioService.isStreaming();
									if (streaming) {
										cacheState = CacheItem.CacheState.STREAMING;
									}
									else {
										cacheState = CacheItem.CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused()) {
									cacheState = CacheItem.CacheState.PAUSED;
								}
								if (cacheState != null) {
									activity.audioCacheService.setStatus(uri, cacheState);
									dataChanged = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound playback service, the file checks run but no playing states
					// are touched.
					final int trackCount = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
						if (isCancelled()) {
							break;
						}
						final AudioItem audioItem = activity.playlist.getItem(trackIndex);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							if (activity.audioCacheService.contains(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean cachedFileExists = false;
									if (keepCached) {
										if (activity.audioCacheService != null) {
											cachedFileExists = cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.path)).exists();
										}
									}
									if (!cachedFileExists) {
										activity.audioCacheService.setDownloaded(uri, false);
										dataChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cachedFileExists = false;
									if (keepCached) {
										if (activity.audioCacheService != null) {
											cachedFileExists = cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.audioCacheService.getCachedPath(cacheItem.path)).exists();
										}
									}
									if (cachedFileExists) {
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
							}
						}
					}
				}
			}
			// The Boolean result tells onPostExecute whether to redraw the list.
			return new Boolean(dataChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean dataChanged = (Boolean) result;
			// Runs on the main thread; a cancelled task or an unchanged cache skips the redraw.
			if (!isCancelled() && dataChanged) {
				if (activity.playlistView != null) {
					final RecyclerView.Adapter audioAdapter = activity.playlistView.getAdapter();
					if (audioAdapter != null) {
						audioAdapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	/**
	 * Posted when asset info cannot be read: removes the spinner, clears the pending fetch and
	 * opens the dialog with the item's title and description. Being static, it reaches the
	 * activity through the explicit reference.
	 */
	static final class ShowTrackInfoRunnable implements Runnable {
	    final Audio252028 audio;
	    final AudioItem item;

	    ShowTrackInfoRunnable(Audio252028 audio, AudioItem item) {
	        this.audio = audio;
	        this.item = item;
	    }

	    @Override
	    public final void run() {
	        this.audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
	        this.audio.trackInfoTask = null;
	        this.audio.gettingTrackInfo = null;
	        this.audio.trackInfoTitle = this.item.title;
	        this.audio.trackInfoArtist = "";
	        this.audio.trackInfoAlbum = "";
	        this.audio.trackInfoYear = "";
	        this.audio.trackInfoShoutcast = "";
	        this.audio.trackInfoDescription = this.item.description;
	        this.audio.trackInfoScrollY = 0;
	        this.audio.showingTrackInfo = true;
	        this.audio.showDialog(DIALOG_TRACK_INFO);
	    }
	}
}
