/*
 * Runs playlist work in the background: loading a playlist file, expanding the current playlist
 * from string-array resources, and saving it to a file. Each request arrives as an intent handled
 * on the worker thread, and each result goes out as a local broadcast carrying the filename,
 * playlist id or status name. The current playlist is kept in a static field, so a later expand or
 * save acts on whatever the last load or expand produced. Every status change is also written to
 * shared preferences, which lets other components query progress through the static status
 * helpers. Cancel requests are handled in onStartCommand by setting flags that the worker checks
 * after each step.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio370334_PlaylistManager extends IntentService {
	/**
	 * getPrefix only returns a literal, so calling it here during class initialization works even
	 * though it is declared further down.
	 */
	private static final String ACTION_PREFIX = getPrefix();
	private static final String PREFS_NAME = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370334.PlaylistManager";
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; 
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String INTENT_PREFIX = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio" + ".";
	public static final String EXTRA_MAX_AGE_MILLISECS = INTENT_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = INTENT_PREFIX + "PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = INTENT_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = INTENT_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = INTENT_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = INTENT_PREFIX + "PlaylistManager.extra.STATUS";
	
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Zero is below the positive threshold in loadPlaylistFile, so with this value a playlist file
	 * of any age is accepted.
	 */
	public static final long DEFAULT_MAX_AGE = 0L;
	
	/**
	 * Static, so it outlives a single service instance while the process lives; load and expand
	 * write it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These are volatile because onStartCommand and onDestroy write them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Audio370334_PlaylistManager() {
		super("Audio370334_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader running while the status is SAVING is not marked cancelled, so a save in
		// progress is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.hasPendingExpand() || expander.isExpanding())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio370334_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(Audio370334_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio370334_PlaylistManager.DEFAULT_MAX_AGE);
        return intent;
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 86400000 ms default (24 hours) applies only when the extra is missing;
				// createLoadIntent always supplies DEFAULT_MAX_AGE.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); 

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);
					// Cancellation is checked first, so a cancel wins even if a playlist was
					// loaded; an expander left over from an earlier expand request also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(resultIntent);
					} else if (playlist != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean save = false;
				String filename = null;
				
				// The static field is read once into a local, so the rest of this branch works on
				// one playlist object throughout.
				Playlist playlist = currentPlaylist;

				if (playlist != null) {
					String playlistId = playlist.id;
					// Any missing id defaults to 0, so the caller must supply all four resource
					// ids for the string arrays below.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expander takes its resource ids from the current playlist,
								// while the arrays just read through the intent's ids are the
								// content passed to expand.
								expander.filesResId = playlist.filesResId;
								expander.descriptionsResId = playlist.descriptionsResId;
								expander.titlesResId = playlist.titlesResId;
								expander.trackTypesResId = playlist.trackTypesResId;
								expanded = expander.expand(files, titles, descriptions, 
										trackTypes).build();
							}
						}
					}
					// This is checked before the success path, so a cancel that arrives during
					// expand discards the result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (expanded != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the static one before the broadcast,
							// so a receiver that calls getCurrentPlaylist sees it.
							currentPlaylist = expanded;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
						if (save) {
							// The save sets its own statuses, so a failed save leaves ERROR_SAVING
							// rather than EXPANDED.
							savePlaylist(expanded, filename);
						}
						return;
					}
					// Reached when resources were unavailable or expand returned null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} 
				// Reached when no playlist has been loaded or expanded yet.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The current playlist and filename are checked inside savePlaylist, which reports
				// ERROR_SAVING if either is missing.
				savePlaylist(currentPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Makes two calls on a new loader: load with the filename, then a check for cancel, failure
	 * and age against loader.loadedAtMillis, and only then load without a filename to build the
	 * playlist. Example: now 10000, loadedAtMillis 4000 gives age 6000; with a maximum age of 5000
	 * the status becomes STALE and null is returned. A negative age, meaning a timestamp later
	 * than now, is treated as stale as well. On cancel or failure it returns null without changing
	 * the status.
	 */
	private Playlist loadPlaylistFile(String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can cancel it from the main thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is captured before loading, so time spent in load does not count toward
				// the playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				} else {
					final long playlistAge = now - loader.loadedAtMillis;

					// A non-positive maximum age accepts a playlist file of any age
					if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				
				playlist = loader.load(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Replaces the loader field with one wrapping the playlist, and reports either
	 * BROADCAST_PLAYLIST_SAVED or an error broadcast with ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		boolean error = false;
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent resultIntent = new Intent();
				resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(resultIntent);
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
			// The error is handled after the try block, so only an IOException from save leads to
			// an error broadcast.
			if (error) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The broadcast carries the current status name, which tells receivers why the request failed,
	 * for example CANCELLED_LOADING versus ERROR_LOADING.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(resultIntent);
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while
	 * earlier work is still running. The cancel intent is still passed to super and queued, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Within this class the flag is only ever set, never cleared.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			} 
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	public static String getPrefix() {
		return "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370334.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio370334_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus contextStatus = getStatus(context);
		return contextStatus == PlaylistStatus.LOADING || contextStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus contextStatus = getStatus(context);
		return contextStatus == PlaylistStatus.SAVING || contextStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the status that setStatus last persisted and returns UNKNOWN when none is stored.
	 * valueOf would throw on a string that is not an enum name, but setStatus only ever writes
	 * enum names.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			s = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	/**
	 * The field and the preference are updated together. commit writes synchronously, so a
	 * getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
}
