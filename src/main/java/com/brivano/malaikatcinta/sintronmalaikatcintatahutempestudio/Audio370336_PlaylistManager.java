/*
 * Loads, expands and saves playlists on an IntentService worker thread, and reports each outcome
 * as a local broadcast. Progress is recorded through setStatus, which writes the status both to a
 * field and to SharedPreferences, so the static helpers can read it from any component that has a
 * Context. The static currentPlaylist is filled by a load or an expand, and it is the input for a
 * later expand or save. Cancel intents are handled on the main thread in onStartCommand, which
 * sets flags that the worker checks between steps.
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

public class Audio370336_PlaylistManager extends IntentService {
	/**
	 * Name of the SharedPreferences file that holds the status; getPrefix also builds a key prefix
	 * from it.
	 */
	private static final String PREFS_NAME = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370336.PlaylistManager";
	
	private static final String PREFS_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370336.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370336.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370336.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370336.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370336.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370336.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370336.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370336.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Shared by every instance of the service: written after a successful load or expand, and read
	 * by expand, save and the static accessors.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Holds the last value passed to setStatus; the broadcasts send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent and read by the worker thread, so it is volatile.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Kept in fields so that a cancel or onDestroy can reach the loader or expander that is
	 * currently running.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private LocalBroadcastManager broadcaster;
	
	public static String getPrefix() {
		return PREFS_NAME + ".";
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a saved playlist of any age, because
	 * maxAgeMillisecs <= 0 skips the freshness test. An intent without this extra falls back to
	 * 86400000 ms (one day) instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio370336_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
	}
	
	/**
	 * Reads the persisted status and returns UNKNOWN when no status has been stored. Only
	 * setStatus writes this key, so the stored string is always an enum constant name that valueOf
	 * accepts.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus pstatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null  &&  prefs.contains(PREFS_STATUS))
			pstatus = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		return pstatus;
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist value) { currentPlaylist = value; }
	
	/**
	 * These checks read preferences rather than the status field, so they need no running service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus pstatus = getStatus(context);
		return pstatus == PlaylistStatus.LOADING || pstatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus pstatus = getStatus(context);
		return pstatus == PlaylistStatus.SAVING || pstatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	public Audio370336_PlaylistManager() {
		super("Audio370336_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// The loader is cancelled by setting its state directly, while the expander is
					// cancelled through its own method.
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is missing.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loadPlaylist returns and wins over any
					// playlist it produced. The error broadcast carries CANCELLED_LOADING and the
					// filename.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached when loading returned null without a cancel. EXTRA_STATUS then
						// carries the status loadPlaylist left, such as NOT_FOUND, STALE or
						// ERROR_LOADING, or LOADING if the loader reported failure.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename is an error before any file access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = currentPlaylist;
				if (pl != null) {
					String playlistId = pl.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename with the flag set still
					// calls savePlaylist, which rejects it and broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					// Handles a cancel that arrived before expansion started.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else
					if (pl != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The intent's resource ids only choose which arrays are read
								// here. The expander's own id fields are copied from the current
								// playlist.
								expander.filesResId = pl.filesResId;
								expander.titlesResId = pl.titlesResId;
								expander.descriptionsResId = pl.descriptionsResId;
								expander.trackTypesResId = pl.trackTypesResId;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Handles a cancel that came in while expand was running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expanding, because
						// currentPlaylist is replaced only below.
						AudioService.onPlaylistExpanded(pl);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs in the same worker call, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist exists to expand, so the error broadcast carries neither
					// a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else
			if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself. Setting it here also covers a null
				// playlist or filename, which then goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist pl = currentPlaylist;
				savePlaylist(pl, filename);
			} else
			if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so destroying the service does not
		// mark an ongoing save as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (expander != null  &&  (expander.isExpanding() || expander.hasPendingExpand()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * The only success path returns early after the SAVED broadcast. A null playlist, a null or
	 * empty filename, or an IOException all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null  &&  filename != null  &&  !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null)
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Loading takes two calls. load(this, filename) reads the file and sets loadedAtMillis, and
	 * load(this) builds the Playlist only when the age check passes. For example, with maxAge
	 * 86400000 and an age of 90000000 ms, the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try {
				// The start time is taken before reading, so the measured age does not include the
				// time the load itself took.
				long loadStart = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;
				long playlistAge = loadStart - loader.loadedAtMillis;
				// A negative age, meaning a save time later than loadStart, counts as stale unless
				// maxAge is 0 or less.
				if (maxAgeMillisecs <= 0  ||  (playlistAge >= 0  &&  playlistAge <= maxAgeMillisecs)) {
					playlist = loader.load(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else
					setStatus(PlaylistStatus.STALE);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to yield NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}
	
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, value.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// usually follows, and a receiver calling getStatus reads the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Every error broadcast carries the current status name, and a receiver tells the kind of
	 * failure apart by that value, not by the action.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
}
