/*
 * Background service that loads, expands and saves one shared playlist, handling LOAD, EXPAND and
 * SAVE intents one at a time on the IntentService worker thread. CANCEL is caught in
 * onStartCommand on the main thread, so it can flag a job that is already running; the volatile
 * fields carry those flags across threads. Each step records a PlaylistStatus both in a field and
 * in private shared preferences. The static getStatus, isLoading, isExpanding and isSaving read
 * those preferences from any component. Results go out as broadcasts, and a loaded or expanded
 * playlist becomes the static currentPlaylist.
 */
package com.mivorio.dev137436.app216468;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio23744_PlaylistManager extends IntentService {
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The storage and expander of the current job are kept in fields so onStartCommand and
	 * onDestroy can cancel them while the worker uses them.
	 */
	private volatile Playlist.Storage playlistStorage;
	private volatile Playlist.Expander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Shared across the process; it is replaced only after a successful load or expand, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Radio23744_PlaylistManager() {
		super("Radio23744_PlaylistManager");
	}

	/**
	 * Gets the currently loaded Playlist for static read-access.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the file into a new Storage and builds a Playlist only when the read finished without
	 * cancel or failure and the data is young enough. Otherwise it returns null. The status
	 * becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING, or stays unchanged if the read was
	 * cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistStorage = new Playlist.Storage();

		if (playlistStorage != null) {
			try {
				// The time is taken before reading, so a slow read does not add to the age.
				long now = System.currentTimeMillis();
				playlistStorage.read(this, filename);

				if (!playlistStorage.isCancelled() && playlistStorage.state != Playlist.Storage.State.FAILED) {
					long age = now - playlistStorage.timestamp;

					// A max age of zero or less turns off the age check, and a timestamp in the
					// future gives a negative age that counts as stale. For example, with one day
					// (86,400,000 ms) and a file two hours old, an age of 7,200,000 is FRESH.
					if (maxAgeMillis <= 0l || (age >= 0l && age <= maxAgeMillis)) {
						playlist = new Playlist(playlistStorage, this);
						setStatus(PlaylistStatus.FRESH);									
					} else
						setStatus(PlaylistStatus.STALE);
				}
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
	 * Reads the status persisted by setStatus, so it works from any component without a service
	 * instance. No stored value gives UNKNOWN, and Enum.valueOf throws IllegalArgumentException on
	 * text that is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev137436.app216468.Radio23744.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			String statusValue = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

			status = PlaylistStatus.valueOf(statusValue);
		}

		return status;
	}
	
	/**
	 * Sets the currently loaded Playlist.
	 * @param pl the playlist to use
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * Writes the playlist to a private app file and broadcasts PLAYLIST_SAVED. A null playlist, a
	 * null or empty filename, or an I/O failure ends in ERROR_SAVING and an error broadcast; the
	 * success path returns early to skip that.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistStorage = new Playlist.Storage(pl);

			try {
				if (playlistStorage != null) {
					playlistStorage.state = Playlist.Storage.State.WRITING;

					DataOutputStream out = null;

					try {
						out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
						playlistStorage.write(out);

						playlistStorage.state = Playlist.Storage.State.FINISHED;
					} catch (IOException e) {
						// The storage is marked FAILED before the exception is rethrown to the
						// outer catch, which leads to the error status.
						playlistStorage.state = Playlist.Storage.State.FAILED;

						throw e;
					} finally {
						// Flush and close run even when writing threw, and close runs even if
						// flush throws.
						if (out != null) {
							try {
								out.flush();
							} finally {
								out.close();
							}
						}
					}

					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev137436.app216468.Radio23744.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev137436.app216468.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				}

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the static readers in other components see the new status as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app216468.Radio23744.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * The status extra is always set; the filename and playlist id are added only when they are
	 * not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app216468.Radio23744.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app216468.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			intent.putExtra("com.mivorio.dev137436.app216468.PlaylistManager.extra.FILENAME", filename);

		if (playlistId != null)
			intent.putExtra("com.mivorio.dev137436.app216468.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like isLoading, this treats EXPANDING as busy, so both report true during an expand.
	 */
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save is left to finish. Otherwise, storage that is still reading or writing is marked
		// CANCELLED, and a pending or running expander is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStorage != null) {
				boolean reading = playlistStorage.state == Playlist.Storage.State.READING;
				boolean writing = playlistStorage.state == Playlist.Storage.State.WRITING;
				
				if (reading || writing)
					playlistStorage.state = Playlist.Storage.State.CANCELLED;
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.state == Playlist.Expander.State.PENDING ||
				playlistExpander.state == Playlist.Expander.State.RUNNING)
				playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		String action = intent.getAction();

		if ("com.mivorio.dev137436.app216468.Radio23744.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra("com.mivorio.dev137436.app216468.PlaylistManager.extra.FILENAME");
			// The default maximum age is one day.
			long maxAgeMillis = intent.getLongExtra("com.mivorio.dev137436.app216468.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

			if (filename != null && !"".equals(filename)) {
				Playlist pl = loadPlaylist(filename, maxAgeMillis);

				// A cancel flagged by onStartCommand, on the storage or on the expander turns any
				// result into CANCELLED_LOADING.
				if (!cancelled && 
					(playlistStorage == null || !playlistStorage.isCancelled()) &&
					(playlistExpander == null || !playlistExpander.isCancelled())
				) {
					if (pl != null) {
						if (pl != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev137436.app216468.Radio23744.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							loadedIntent.putExtra("com.mivorio.dev137436.app216468.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadedIntent);									
						}
					} else {
						// NOT_LOADED carries the status that loadPlaylist left, such as NOT_FOUND
						// or STALE, so receivers can tell why.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.mivorio.dev137436.app216468.Radio23744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.mivorio.dev137436.app216468.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.mivorio.dev137436.app216468.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else {
				// A missing or empty filename fails at once without touching storage.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if ("com.mivorio.dev137436.app216468.Radio23744.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist pl = currentPlaylist;
			
			if (pl != null) {
				String playlistId = pl.id;

				int filesResId = intent.getIntExtra("com.mivorio.dev137436.app216468.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app216468.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app216468.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app216468.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				String filename = intent.getStringExtra("com.mivorio.dev137436.app216468.PlaylistManager.extra.FILENAME");
				// An empty filename turns off saving after expansion, whatever the flag says.
				boolean saveToFilename = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev137436.app216468.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist expandedPl = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
				} else if (pl != null) {
					Resources res = getResources();

					if (res != null) {
						// The expander starts from the current playlist's id and name and copies
						// its title, link, description and image URL. It then adds items from the
						// four string-array resources named by the intent.
						playlistExpander = new Playlist.Expander(pl.id, pl.name);

						if (playlistExpander != null) {
							String[] filesStringResArray = res.getStringArray(filesResId);
							String[] titlesStringResArray = res.getStringArray(titlesResId);
							String[] descStringResArray = res.getStringArray(descriptionsResId);
							String[] trackTypesStringResArray = res.getStringArray(trackTypesResId);

							playlistExpander.title = pl.title;
							playlistExpander.link = pl.link;
							playlistExpander.description = pl.description;
							playlistExpander.imageUrl = pl.imageUrl;

							expandedPl = playlistExpander.addItems(filesStringResArray, titlesStringResArray, descStringResArray, trackTypesStringResArray)
									.build();
						}
					}
				}
						
				// This is checked after building, so a cancel that arrived during expansion wins
				// over a built playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPl != null) {
					setStatus(PlaylistStatus.EXPANDED);

					if (expandedPl != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.mivorio.dev137436.app216468.Radio23744.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPl;
						expandedIntent.putExtra("com.mivorio.dev137436.app216468.PlaylistManager.extra.PLAYLIST_ID", expandedPl.id);
						sendBroadcast(expandedIntent);									
					}

					// Saving runs after the EXPANDED broadcast and after currentPlaylist is
					// replaced.
					if (saveToFilename) {
						savePlaylist(expandedPl, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.mivorio.dev137436.app216468.Radio23744.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever playlist is current; when there is none, savePlaylist reports
			// ERROR_SAVING.
			Playlist pl = currentPlaylist;
			
			String filename = intent.getStringExtra("com.mivorio.dev137436.app216468.PlaylistManager.extra.FILENAME");
			savePlaylist(pl, filename);
		} else if ("com.mivorio.dev137436.app216468.Radio23744.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here because this runs on the main thread at once, while
		// onHandleIntent would only see it after the running job. The intent still goes to the
		// superclass and is queued, and onHandleIntent ignores it there.
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev137436.app216468.Radio23744.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (playlistStorage != null)
					playlistStorage.state = Playlist.Storage.State.CANCELLED;

				if (playlistExpander != null)
					playlistExpander.cancel();

				stopSelf();
			}
		}
	 	return super.onStartCommand(intent, flags, startId);
	}	
}
