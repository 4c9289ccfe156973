/*
 * Runs LOAD, EXPAND and SAVE intents for a static current playlist on the IntentService worker
 * thread, one at a time, and announces each result by broadcast. Each step records a
 * PlaylistStatus in a field and in a private SharedPreferences file, which the static getStatus
 * and is… helpers read so any component can follow progress. EXPAND and SAVE use the list from a
 * successful LOAD or from setCurrentPlaylist; with none they end in ERROR_EXPANDING or
 * ERROR_SAVING. CANCEL is handled in onStartCommand on the main thread, flagging the loader and
 * builder the worker checks.
 */
package com.elvenix.MaherZain;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio281065_PlaylistManager extends IntentService
{
	/**
	 * Static, so it survives each service instance; LOAD and EXPAND replace it and SAVE writes it
	 * to a file.
	 */
	private static Playlist currentPlaylist=null;
	/**
	 * Loader of the current load or save; volatile since onStartCommand and onDestroy mark it
	 * CANCELLED from the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader loader=null;
	/**
	 * Builder of the current expand, cancelled from the main thread likewise; never cleared, so
	 * its state stays for later intents on this instance.
	 */
	private volatile Playlist.PlaylistBuilder expander=null;
	/**
	 * Set by CANCEL and never reset here, so all later LOAD and EXPAND intents on this instance
	 * report cancellation.
	 */
	private volatile boolean cancelled=false;
   /**
    * Most recent status; its name goes into the STATUS extra of the ERROR and PLAYLIST_NOT_LOADED
    * broadcasts.
    */
   private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	
	public Audio281065_PlaylistManager() {
        super("Audio281065_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

	/**
	 * Returns null unless the file loads and is fresh enough. If the loader reports cancelled right
	 * after load, the status stays as the caller set it; a failed load is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
      Playlist list=null;
      this.loader=new Playlist.PlaylistLoader();
      if (this.loader!=null) {
         try {
            // Captured before loading; with the default maxAge of 86,400,000 ms, a file modified
            // two hours before has age 7,200,000 and counts as FRESH.
            long now=System.currentTimeMillis();
            this.loader.load(this, filename);
            // onHandleIntent then finds the loader cancelled and reports CANCELLED_LOADING.
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
               if (this.loader.hasFailed()) {
                  this.setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return list;
            }
            long age=now-this.loader.lastModified;
				// Because && binds tighter than ||, a maxAge of zero or below accepts any age;
				// otherwise a negative age, a modification time later than now, is stale.
				if (maxAge<=0 || age>=0 && age<=maxAge) {
               // The file is read only after it passes the age test; a stale file leaves list
               // null.
               list=this.loader.read(this);
               this.setStatus(PlaylistStatus.FRESH);
            }
				else {
					this.setStatus(PlaylistStatus.STALE);
				}
         }
			catch (FileNotFoundException fnfe) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
      }
      return list;
   }
   
   /**
    * Reads the value setStatus persisted, so it answers from any context once the service has
    * ended; UNKNOWN when none was stored. A stored string that names no PlaylistStatus constant
    * makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus getStatus(ContextWrapper cw) {
   	PlaylistStatus status=PlaylistStatus.UNKNOWN;
   	SharedPreferences store=cw.getSharedPreferences("com.elvenix.MaherZain.Audio281065.PlaylistManager", Context.MODE_PRIVATE);
   	if (store!=null && store.contains("STATUS")) {
   		status=PlaylistStatus.valueOf(store.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
   	}
   	return status;
   }

	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist=list;
	}
	
	/**
	 * Requires a non-null list and non-empty filename; bad arguments or an IOException drop
	 * through to ERROR_SAVING and an ERROR broadcast, leaving out FILENAME when it is null.
	 */
	private void savePlaylist(Playlist list, String filename) {
		if (list!=null && filename!=null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         // Replacing the field with a loader for this list lets a CANCEL during the save reach it.
         this.loader=new Playlist.PlaylistLoader(list);
         if (this.loader!=null) {
            try {
               this.loader.save(this, filename);
               this.setStatus(PlaylistStatus.SAVED);
               // Announce that the playlist was saved
               Intent completionIntent = new Intent();
               completionIntent.setAction("com.elvenix.MaherZain.Audio281065.PlaylistManager.broadcast.PLAYLIST_SAVED");
    				completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				completionIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILENAME", filename);
    				sendBroadcast(completionIntent);
    				return;
            }
			   catch (IOException ioe) {
				   ioe.printStackTrace();
			   }
         }
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
   
   /**
    * Sets the field first so broadcasts see the new value; commit is synchronous, so getStatus in
    * another component reads it once this returns.
    */
   private void setStatus(PlaylistStatus status) {
   	this.status=status;
   	SharedPreferences store=this.getSharedPreferences("com.elvenix.MaherZain.Audio281065.PlaylistManager", Context.MODE_PRIVATE);
   	if (store!=null) {
   		SharedPreferences.Editor editor=store.edit();
   		if (editor!=null) {
   			editor.putString("STATUS", status.name());
   			editor.commit();
   		}
   	}
   }

   /**
    * Puts the current status field into the STATUS extra, so status must be set before calling;
    * FILENAME and PLAYLIST_ID appear only when non-null.
    */
   private void broadcastError(String filename, String playlistId) {
	   Intent cancelledIntent = new Intent();
	   cancelledIntent.setAction("com.elvenix.MaherZain.Audio281065.PlaylistManager.broadcast.ERROR");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.STATUS", status.name());
		if (filename!=null) {
		   cancelledIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILENAME", filename);							
		}
		if (playlistId!=null) {
		   cancelledIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.PLAYLIST_ID", playlistId);							
		}
		this.sendBroadcast(cancelledIntent);
	}
   
   /**
    * These helpers look only at the persisted status, so each is true just while the last stored
    * value is one of its states.
    */
   static boolean isExpanding(ContextWrapper cw) {
   	return (getStatus(cw)==PlaylistStatus.EXPANDING);
   }

   static boolean isLoadingOrExpanding(ContextWrapper cw) {
   	PlaylistStatus status=getStatus(cw);
   	return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
   }

	static boolean isSavingOrExpanding(ContextWrapper cw) {
	   PlaylistStatus status=getStatus(cw);
	   return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
   }

	@Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public void onDestroy() {
   	// Destroying the service cancels an active load, but leaves the loader untouched while status
   	// is SAVING.
   	if (this.status!=PlaylistStatus.SAVING && this.loader!=null && (this.loader.isLoading() || this.loader.isSaving())) {
   		this.loader.state=Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
   	}
   	// A running or pending builder is cancelled; the EXPAND branch tests this after building.
   	if (this.expander!=null && (this.expander.isRunning() || this.expander.isPending())) {
   		this.expander.cancel();
   	}
       super.onDestroy();
   }

   @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
		   final String action=intent.getAction();
		   
		   if (ACTION_LOAD.equals(action)) {
				// Stored ahead of the filename check, so a null or empty filename passes through
				// LOADING before ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);
         		final String filename=intent.getStringExtra(EXTRA_FILENAME);
         		// Default maximum age is one day.
         		long maxAge=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
         		if (filename!=null && !"".equals(filename)) {
         			Playlist list=this.loadPlaylist(filename, maxAge);
                  // Any of the service flag, the loader, or a builder kept from an earlier EXPAND
                  // on this instance can mark the load cancelled.
                  if (!this.cancelled && (this.loader==null || !this.loader.isCancelled()) && (this.expander==null || !this.expander.isCancelled())) {
                  	if (list!=null) {
               			if (list!=null) {
         					   // Set the current playlist and announce that it has been loaded
         					   Intent completionIntent = new Intent();
         					   completionIntent.setAction("com.elvenix.MaherZain.Audio281065.PlaylistManager.broadcast.PLAYLIST_LOADED");
         	   				completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
         	   				// Set before broadcasting, so a receiver calling getCurrentPlaylist
         	   				// finds the loaded list.
         	   				Audio281065_PlaylistManager.currentPlaylist=list;
         	   				completionIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILENAME", filename);
         	   				this.sendBroadcast(completionIntent);
         	   			}
               		}
                  	else {
               			// The STATUS extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
               			Intent notLoadedIntent=new Intent();
         	         	notLoadedIntent.setAction("com.elvenix.MaherZain.Audio281065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         	      		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
         	      		notLoadedIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.STATUS", status.name());
               			notLoadedIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.FILENAME", filename);							
               			this.sendBroadcast(notLoadedIntent);            	   				
         			   }
                  }
                  else {
                  	// Playlist loading was cancelled
							this.setStatus(PlaylistStatus.CANCELLED_LOADING);
							this.broadcastError(filename, null);
                  }
         		}
					else {
						// Filename is null or empty
						this.setStatus(PlaylistStatus.ERROR_LOADING);
						this.broadcastError(filename, null);
					}
				}
		   
         	else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
         		// Held in a local, so a setCurrentPlaylist during the build does not change the
         		// list being expanded.
         		final Playlist list=Audio281065_PlaylistManager.currentPlaylist;
         		if (list!=null) {
         			final String playlistId=list.id;
         			// A missing resource-id extra yields 0, which getStringArray rejects with
         			// Resources.NotFoundException; it is not caught here.
         			final int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
         			final int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
         			final int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
         			final int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         			final String filename=intent.getStringExtra(EXTRA_FILENAME);
         			// "".equals(null) is false, so a null filename with the flag on still calls
         			// savePlaylist, which ends in ERROR_SAVING and an ERROR broadcast without
         			// FILENAME.
         			final boolean saveAfterExpanding=(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
         			Playlist expandedList=null;
            		// A CANCEL that arrived earlier skips the build altogether.
            		if (this.cancelled) {
            			// Playlist expanding was cancelled
						   this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						   this.broadcastError(null, list.id);
						   return;
            		}
            		else if (list!=null) {
            			Resources res=this.getResources();
            			if (res!=null) {
            				// The builder takes the current list's id and title, and the next
            				// lines copy its lastModified, url, description and image before the
            				// four arrays are handed to addTracks.
            				this.expander=new Playlist.PlaylistBuilder(list.id, list.title);
            				if (this.expander!=null) {
            				   String[] fileNames=res.getStringArray(filesResId);
            				   String[] titles=res.getStringArray(titlesResId);
									String[] descriptions=res.getStringArray(descriptionsResId);
            				   String[] trackTypes=res.getStringArray(trackTypesResId);
            				   this.expander.lastModified=list.lastModified;
            				   this.expander.url=list.url;
            				   this.expander.description=list.description;
            				   this.expander.image=list.image;
            				   expandedList=this.expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
            				}
            			}
						}
            		// Tested after building, so a cancel arriving during the build takes
            		// precedence even if a list came back.
            		if (this.expander!=null && this.expander.isCancelled()) {
            			// Playlist expanding was cancelled
						   this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						   this.broadcastError(null, playlistId);
            		}
            		else if (expandedList!=null) {
            			this.setStatus(PlaylistStatus.EXPANDED);
               		if (expandedList!=null) {
         					 Intent expandedIntent = new Intent();
         					 expandedIntent.setAction("com.elvenix.MaherZain.Audio281065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         	   				 expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
         	   				 Audio281065_PlaylistManager.currentPlaylist=expandedList;
         	   				 expandedIntent.putExtra("com.elvenix.MaherZain.PlaylistManager.extra.PLAYLIST_ID", expandedList.id);
         	   				 this.sendBroadcast(expandedIntent);
               		}
            			// Runs after PLAYLIST_EXPANDED is sent, so status then goes on to SAVING
            			// and SAVED or ERROR_SAVING.
            			if (saveAfterExpanding) {
            				this.savePlaylist(expandedList, filename);
               		}
            		}
					else {
						// Playlist expansion error
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
         		}
				else {
					// Playlist expansion error
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
         	
         	else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; a null current playlist or missing filename ends
				// in ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
         		final String filename=intent.getStringExtra(EXTRA_FILENAME);
         		this.savePlaylist(Audio281065_PlaylistManager.currentPlaylist, filename);
         	}
         	   			
	        	else if (ACTION_CANCEL.equals(action)) {

		   }

		}
   }
   
   @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled=true;
   		if (this.loader!=null) {
   			this.loader.state=Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
   		}
   		if (this.expander!=null) {
   			this.expander.cancel();
   		}
   		this.stopSelf();
		}
      return super.onStartCommand(intent, flags, startId);
	}
   
   /**
    * The broadcasts above spell the extra keys as literals equal to these constants, so a renamed
    * constant needs those literals changed too.
    */
   private static final String ACTION_LOAD = "com.elvenix.MaherZain.Audio281065.PlaylistManager.action.LOAD";
   private static final String ACTION_SAVE = "com.elvenix.MaherZain.Audio281065.PlaylistManager.action.SAVE";
   private static final String ACTION_EXPAND = "com.elvenix.MaherZain.Audio281065.PlaylistManager.action.EXPAND";
   private static final String ACTION_CANCEL = "com.elvenix.MaherZain.Audio281065.PlaylistManager.action.CANCEL";
   public static final String EXTRA_FILENAME = "com.elvenix.MaherZain.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_FILES_RES_ID = "com.elvenix.MaherZain.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.elvenix.MaherZain.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvenix.MaherZain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elvenix.MaherZain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvenix.MaherZain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.elvenix.MaherZain.PlaylistManager.extra.MAX_AGE_MILLISECS";
}
