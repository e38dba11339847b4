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

/**
 * An {@link IntentService} that loads, expands and saves {@link Playlist} objects off the
 * main thread. The current playlist is kept in memory, the status of the last operation is
 * stored in the shared preferences, and results are reported through local broadcasts.
 */
public class Audio370332_PlaylistManager extends IntentService {
    /**
     * Static so the playlist outlives this service instance, which stops itself once its queue
     * drains; getCurrentPlaylist reads it afterwards.
     */
    private static Playlist currentPlaylist;
    private static final String PREFS_KEY="com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370332.PlaylistManager";
    private static final String PREFS_STATUS_KEY="STATUS";

    public static final String ACTION_PREFIX="com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370332.PlaylistManager.";
    public static final String ACTION_LOAD=ACTION_PREFIX+"action.LOAD";
    public static final String ACTION_EXPAND=ACTION_PREFIX+"action.EXPAND";
    public static final String ACTION_SAVE=ACTION_PREFIX+"action.SAVE";
    public static final String ACTION_CANCEL=ACTION_PREFIX+"action.CANCEL";

    public static final String EXTRA_PREFIX="com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.";
    /** Filesystem name of a playlist file to use with {@link #ACTION_LOAD} or {@link #ACTION_SAVE} */
    public static final String EXTRA_FILENAME=EXTRA_PREFIX+"FILENAME";
    /** Resource ID of a string array resource containing the track files for use with {@link #ACTION_EXPAND} */
    public static final String EXTRA_FILES_RES_ID=EXTRA_PREFIX+"FILES_RES_ID";
    /** Resource ID of a string array resource containing song titles for use with {@link #ACTION_EXPAND} */
    public static final String EXTRA_TITLES_RES_ID=EXTRA_PREFIX+"TITLES_RES_ID";
    /** Resource ID of a string array resource containing song descriptions for use with {@link #ACTION_EXPAND} */
    public static final String EXTRA_DESCRIPTIONS_RES_ID=EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    /** Resource ID of a string array resource containing the types of audio for use with {@link #ACTION_EXPAND} */
    public static final String EXTRA_TRACK_TYPES_RES_ID=EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    /** When loading a playlist, this indicates the maximum age of the playlist in milliseconds */
    public static final String EXTRA_MAX_AGE_MILLISECS=EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING=EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    
    public static final String BROADCAST_PREFIX=ACTION_PREFIX+"broadcast.";
    /** {@code Intent} sent as broadcast when the playlist has been loaded */ 
    public static final String ACTION_PLAYLIST_LOADED=BROADCAST_PREFIX+"PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED=BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED=BROADCAST_PREFIX+"PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED=BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR=BROADCAST_PREFIX+"ERROR";

    public static final String EXTRA_STATUS=EXTRA_PREFIX+"STATUS";
    public static final String EXTRA_PLAYLIST_ID=EXTRA_PREFIX+"PLAYLIST_ID";
    
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL in onStartCommand and never reset here, so later requests to this
     * instance also see it.
     */
    private volatile boolean cancelled;

    /**
     * Constructs a new instance.
     */
    public Audio370332_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio370332_PlaylistManager");
    }

    /**
     * Returns the {@code Intent} that can be used to load a playlist.
     * @param context the {@code Context} with which to build the {@code Intent}
     * @param filename for loading, a playlist filesystem filename
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent=new Intent(ACTION_LOAD,null,context,Audio370332_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,filename);
        // A max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale or the loader is still busy; the
     * status is set in each case except the busy one.
     */
    private Playlist loadPlaylist(String filename,long maxAge) {
		playlistFile=new Playlist.PlaylistLoader();
		Playlist playlist=null;

		if(playlistFile!=null) {
		    try {
		        // Taken before the load, so time spent reading the file does not add to the age.
		        long now=System.currentTimeMillis();
		        playlistFile.load(this,filename);
		        // If the loader is still busy nothing is built, and the status keeps its previous
		        // value.
		        if(!playlistFile.isLoading()&&!playlistFile.isSaving()) {
			        long age=now-playlistFile.loadedAtMillis;
			        // A negative age means the stored load time is in the future and counts as
			        // stale. With maxAge 86400000 and age 90000000 the playlist is STALE; with
			        // maxAge 0 it is always built.
			        if(maxAge>0 && (age<0||age>maxAge)) {
			            setStatus(PlaylistStatus.STALE);
			        }
			        else {
	                    playlist=playlistFile.load(this);
	                    setStatus(PlaylistStatus.FRESH); 
	                    // Now cache the playlist
	                    AudioService.onPlaylistLoaded(playlist);
			        }
		        }
		    }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
		    catch (IOException e) {
		        e.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_LOADING);
		    }
		}
		return(playlist);
	}

    /**
     * Gets the status of the last loading or saving of any known playlist. 
     * @param context the {@code Context} that is used by the {@code #getSharedPreferences()} call
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status=PlaylistStatus.UNKNOWN;
        SharedPreferences settings=context.getSharedPreferences(PREFS_KEY,MODE_PRIVATE);
        if(settings!=null && settings.contains(PREFS_STATUS_KEY)) {
            status=PlaylistStatus.valueOf(settings.getString(PREFS_STATUS_KEY,PlaylistStatus.UNKNOWN.name()));
        }
        return(status);
    }

    /**
     * Returns the prefix shared by the actions and broadcasts of this service. 
     */
    public static String getActionPrefix() {
        return(ACTION_PREFIX);
    }

    /**
     * Sets the current playlist without changing the stored status.
     * @param playlist the playlist to set as current
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist=playlist;
    }

    /**
     * Saves the given playlist and broadcasts the result.
     * @param filename the name of the playlist filesystem file to write
     */
    private void savePlaylist(Playlist playlist,String filename) {
        if(playlist!=null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile=new Playlist.PlaylistLoader(playlist);
            try {
                if(playlistFile!=null) {
                    playlistFile.save(this,filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent=new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME,filename);
                    localBroadcastManager.sendBroadcast(intent);
                }
                // Returning here skips the shared error path below, which is reached only by
                // rejected input or an IOException.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }
    
    /**
     * Updates the field before the preferences because broadcastError reads the field, so callers
     * must set the status before broadcasting. commit() writes synchronously, so readStatus sees
     * the value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status=status;
        SharedPreferences settings=this.getSharedPreferences(PREFS_KEY,MODE_PRIVATE);
        if(settings!=null) {
            android.content.SharedPreferences.Editor editor=settings.edit();
            if(editor!=null) {
                editor.putString(PREFS_STATUS_KEY,status.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename,String playlistId) {
        Intent intent=new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,status.name());
        if(filename!=null) intent.putExtra(EXTRA_FILENAME,filename);
        if(playlistId!=null) intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the current playlist that is held in memory. This may be {@code null}
     * if no playlist has yet been loaded.
     * @return the current in-memory {@code Playlist}
     */
    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    /**
     * Determines if the last set status indicates expansion is in progress. 
     */
    static boolean isExpanding(ContextWrapper context) {
        return(readStatus(context)==PlaylistStatus.EXPANDING);
    }
    
    /**
     * Determines if the last set status indicates that loading or expanding is in progress. 
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status=readStatus(context);
        return(status==PlaylistStatus.LOADING||status==PlaylistStatus.EXPANDING);
    }

    /**
     * Determines if the last set status indicates that saving or expanding is in progress. 
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status=readStatus(context);
        return(status==PlaylistStatus.SAVING||status==PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager=LocalBroadcastManager.getInstance(this);        
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, so a save in progress is not marked cancelled.
        if(status!=PlaylistStatus.SAVING && playlistFile!=null) {
            if(playlistFile.isLoading()||playlistFile.isSaving()) {
                playlistFile.state=Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if(playlistExpander!=null) {
            if(playlistExpander.isExpanding() || playlistExpander.hasPendingExpand()){
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent!=null) {
            String action=intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename=intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAge=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);
                if(filename!=null && !"".equals(filename)) {
                    Playlist playlist=loadPlaylist(filename,maxAge);
                    // A loader still busy after load() returns is treated as cancelled.
                    if(cancelled || (playlistFile!=null&&playlistFile.isLoading()) || playlistExpander!=null&&playlistExpander.isCancelled()) {
                        // Cancelled while we were loading
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                    else if(playlist!=null){
                        if(playlist!=null) {
                            Intent broadcast=new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);                            
                            // set static field to preserve the playlist
                            currentPlaylist=playlist;
                            // Provide a little extra information for those handlers that may be interested
                            broadcast.putExtra(EXTRA_FILENAME,filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        Intent broadcast=new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);                            
                        // Provide a little extra information for those handlers that may be interested
                        broadcast.putExtra(EXTRA_STATUS,status.name());
                        broadcast.putExtra(EXTRA_FILENAME,filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the in-memory playlist, so a load must have
                // succeeded first or this ends as ERROR_EXPANDING.
                Playlist playlist=currentPlaylist;
                if(playlist!=null) {
                    Playlist newPlaylist=null;
                    String playlistId=playlist.id;
                    // A missing extra yields resource ID 0.
                    int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename=intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding=!"".equals(filename)&&intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if(playlist!=null) {
                        Resources resources=this.getResources();
                        if(resources!=null) {
                            playlistExpander=new Playlist.PlaylistExpander(playlist.id,playlist.title);
                            if(playlistExpander!=null) {
                                String[] files=resources.getStringArray(filesResId);
                                String[] titles=resources.getStringArray(titlesResId);
                                String[] descriptions=resources.getStringArray(descriptionsResId);
                                String[] types=resources.getStringArray(typesResId);
                                // The expander takes its resource IDs from the current playlist,
                                // not from the intent extras read above.
                                playlistExpander.filesResId=playlist.filesResId;
                                playlistExpander.titlesResId=playlist.titlesResId;
                                playlistExpander.descriptionsResId=playlist.descriptionsResId;
                                playlistExpander.trackTypesResId=playlist.trackTypesResId;
                                newPlaylist=playlistExpander.expand(files,titles,descriptions,types).build();
                            }
                        }
                    }
                    // Also reached with a null expander when getResources() returned null;
                    // newPlaylist is then null and this ends as ERROR_EXPANDING.
                    if(playlistExpander==null || !playlistExpander.isCancelled()) {
                        if(newPlaylist!=null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if(newPlaylist!=null) {
                                Intent broadcast=new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);                            
                                // Override to be the expanded playlist
                                currentPlaylist=newPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID,newPlaylist.id);
                                localBroadcastManager.sendBroadcast(broadcast);
                            }
                            if(saveAfterExpanding&&newPlaylist!=null) {
                                // The save runs after the status is already EXPANDED and the
                                // expansion intent has gone out, so a failed save leaves
                                // ERROR_SAVING as the stored status.
                                savePlaylist(newPlaylist,filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null,playlistId);
                        }
                    }
                    else {
                        // cancelled while we were expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist=currentPlaylist;
                String filename=intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if(ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {
        if(intent!=null) {
            String action=intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled=true;
                if(playlistFile!=null) {
                    playlistFile.state=Playlist.PlaylistLoader.State.CANCELLED;
                }
                if(playlistExpander!=null) {
                    playlistExpander.cancel();
                }
                // Stops the service once the queue drains. The cancel intent is still passed on to
                // super, so it also reaches onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }    
}
