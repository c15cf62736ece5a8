/*
 * Keeps a map from remote audio URIs to local cached files, and coordinates separate downloader,
 * saver and loader services through intents and app-private broadcasts. Commands arrive in
 * onStartCommand (download, delete, save, load) and start those worker services. Their results
 * come back through three inner receivers registered in onCreate, which update the shared cache
 * field and rebroadcast AudioCache events to the app. The saving and loading fields track the save
 * and load whose results are awaited, and a load asked for during a save waits in
 * queuedLoadFilename until the save ends. Every status change in the cache is rebroadcast and
 * passed to an optional listener, and onDestroy unregisters the receivers, starts a last save and
 * clears the cache.
 */
package com.mivorio.dev137436.app216468;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that maintains the Audio Cache
 *
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    
    /**
     * Turns the downloader's result broadcasts into cache updates and AudioCache broadcasts, but
     * only for URIs the cache already contains; broadcasts with a missing or empty FROM_URI, or an
     * unknown URI, are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The DOWNLOADED test below is its own if rather than an else-if, and the CANCELLED
            // and ERROR branches chain from it, so each action string is compared at most twice
            // before one branch runs.
            if ("com.mivorio.dev137436.app216468.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app216468.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev137436.app216468.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.mivorio.dev137436.app216468.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app216468.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev137436.app216468.extra.TO_PATH");
                    // Because the flag is set before the status, a listener fired by the status
                    // change already finds the item flagged as cached.
                    cache.setFlag(fromUri, true); // mark as cached
                    cache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);
                    // The autoplay value is the one download() put on the downloader intent,
                    // carried through so the DOWNLOADED broadcast keeps the original request's
                    // choice.
                    boolean doAutoplay = intent.getBooleanExtra("com.mivorio.dev137436.app216468.extra.AUTOPLAY", false);
                    broadcastDownloaded(fromUri, toPath, doAutoplay);
                }
            }
            else if ("com.mivorio.dev137436.app216468.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app216468.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && cache.contains(fromUri)) {
                    // A cancel only changes the status; the status listener's STATUS_CHANGE
                    // broadcast is the only notice sent for it.
                    cache.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);
                }
            }
            else if ("com.mivorio.dev137436.app216468.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app216468.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.ItemStatus.ERROR);
                    // A non-empty message travels in the FILE extra of the ERROR broadcast, the
                    // same extra that broadcastError() fills with an empty string, so a receiver
                    // can tell the two cases apart by whether FILE is empty.
                    String message = intent.getStringExtra("com.mivorio.dev137436.app216468.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) { // broadcast custom error
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev137436.app216468.AudioCache.broadcast.ERROR");
                        // Setting the package limits delivery to receivers inside this app.
                        broadcast.setPackage(AudioCacheService.this.getPackageName());
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev137436.app216468.extra.FILE", message);
                        AudioCacheService.this.sendBroadcast(broadcast);
                    }
                    else { // broadcast default error
                        broadcastError();
                    }
                }
            }
        }
    }
    
    /**
     * Kept so that onCreate registers the receiver only once and onDestroy can unregister it.
     */
    private FileDownloaderReceiver downloaderReceiver;
        
    /**
     * Handles the saver's three outcomes, only for the file whose save is awaited. Each outcome
     * clears the saving state first and then starts any load that LOAD_CACHE queued while the save
     * ran.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app216468.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app216468.extra.FILENAME");
                // Comparing with savingFilename drops results from an earlier save that a newer
                // saveCache call has superseded.
                if ((filename != null) && (filename.equals(savingFilename))) {
                    // save done, broadcast
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev137436.app216468.AudioCache.broadcast.SAVED");
                    broadcast.setPackage(AudioCacheService.this.getPackageName());
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev137436.app216468.extra.FILENAME", filename);
                    AudioCacheService.this.sendBroadcast(broadcast);
                    // The state is reset before the queued load starts, so that LOAD_CACHE
                    // commands arriving from now on go straight to loadCache instead of being
                    // queued.
                    saving = false;
                    savingFilename = "";
                    if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {
                        // start the load queued during the save
                        loadCache(queuedLoadFilename);
                        // loadCache clears the queue itself when it starts that file. This line
                        // also clears it when loadCache declines, for example when the queued file
                        // "a.dat" equals loadingFilename "a.dat" because that load is already
                        // running.
                        queuedLoadFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev137436.app216468.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app216468.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFilename = "";
                    if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {
                        // start the load queued during the save
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev137436.app216468.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app216468.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastError();
                    saving = false;
                    savingFilename = "";
                    if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {
                        // start the load queued during the save
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
        
    }
    
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Set by saveCache when it starts the saver, and cleared by any saver outcome or by onDestroy;
     * onStartCommand reads it to decide whether a load must wait.
     */
    private boolean saving;
    /**
     * Name of the file whose save result is awaited, and empty when idle. saveCache compares
     * against it so that the same file is not saved twice at once.
     */
    private String savingFilename;
    
    /**
     * Handles the loader's outcomes, only for the file whose load is awaited. A successful load
     * swaps in a whole new cache object, so the status listener has to be attached again on that
     * object.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app216468.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app216468.extra.FILENAME");
                if ((filename != null) && (filename.equals(loadingFilename))) {
                    // load done
                    loadedFilename = filename;
                    // The parceled map replaces the current cache object outright, and the items
                    // of the previous map are no longer reachable through the service.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev137436.app216468.extra.AUDIO_CACHE");
                    // A queued request for the file that has just loaded is dropped, so it does
                    // not trigger a second load of the same file.
                    if ((queuedLoadFilename != null) && (filename.equals(queuedLoadFilename))) {
                        queuedLoadFilename = "";
                    }
                    // This is the same forwarding listener that onCreate installs. Without it,
                    // status changes on the loaded map would be neither broadcast nor passed to
                    // statusListener.
                    cache.setStatusListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(String fromUri, CacheItem.ItemStatus status) {
                            broadcastStatusChange(fromUri, status);
                            if (statusListener != null) {
                                statusListener.onStatusChanged(fromUri, status);
                            }
                        }
                    });
                    // broadcast
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev137436.app216468.AudioCache.broadcast.LOADED");
                    broadcast.setPackage(AudioCacheService.this.getPackageName());
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev137436.app216468.extra.FILENAME", filename);
                    AudioCacheService.this.sendBroadcast(broadcast);
                    // The loading state is cleared only after the LOADED broadcast is sent, so
                    // loadingFilename still blocks a repeat load of this file until then.
                    loading = false;
                    loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev137436.app216468.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app216468.extra.FILENAME");
                if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev137436.app216468.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app216468.extra.FILENAME");
                if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastError();
                    loading = false;
                    loadingFilename = "";
                }
            }
        }
        
    }
    
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * Name of the file whose load result is awaited, empty when idle; the loader receiver compares
     * incoming results against it.
     */
    private String loadingFilename;
    /**
     * Last file loaded successfully. onDestroy saves back to it, and while it is empty that save
     * does nothing, because saveCache ignores empty names.
     */
    String loadedFilename = "";
    
    private final Handler handler = new Handler();
    
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service, so clients call the
        // AudioCacheStore methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        return true; // ensures onRebind gets called
    }
    
    /**
     * Holds at most one pending load. A second LOAD_CACHE during the same save overwrites it, so
     * only the latest requested file loads after the save ends.
     */
    String queuedLoadFilename = "";
    
    /**
     * Shared by the receivers and the commands. onDestroy sets it to null, which is why each
     * AudioCacheStore method checks it before delegating.
     */
    AudioCacheStore cache = new AudioCacheMap();
    
    /**
     * The caller's listener lives on the service rather than on the cache, so it survives the
     * cache being replaced by a load.
     */
    private StatusListener statusListener;
        
    @Override
    public void onCreate() {
        // If the field holds nothing, or holds the DEFAULT_CACHE instance, a fresh map is created,
        // so the service always works on a map of its own.
        if ((cache == null) || (cache == AudioCacheMap.DEFAULT_CACHE)) {
            cache = new AudioCacheMap();
        }
        // Each status change is first broadcast as STATUS_CHANGE and then passed to the external
        // listener, if one is set.
        cache.setStatusListener(new StatusListener() {
            @Override
            public final void onStatusChanged(String fromUri, CacheItem.ItemStatus status) {
                broadcastStatusChange(fromUri, status);
                if (statusListener != null) {
                    statusListener.onStatusChanged(fromUri, status);
                }
            }
        });
        
        // The null checks keep the receivers from being registered twice if onCreate runs again on
        // this instance.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app216468.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app216468.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app216468.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app216468.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(); // register receiver and save handle
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app216468.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app216468.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app216468.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(); // register receiver and save handle
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // The saving state is reset together with registration, so no stale save can block
                // saveCache or delay loads.
                saving = false;
                savingFilename = "";
            }
        }
        
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app216468.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app216468.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app216468.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(); // register receiver and save handle
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFilename = "";
            }
        }
        
    }
    
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On API 33 and above, the registerReceiver overload with a flag is used, and
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from within the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AudioCacheService.this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            AudioCacheService.this.registerReceiver(receiver, filter);
        }
    }
    
    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so that save's outcome broadcast
        // is not handled by this instance.
        if (downloaderReceiver != null) {
            AudioCacheService.this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        
        if (saverReceiver != null) {
            AudioCacheService.this.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFilename = "";
        }
        
        if (loaderReceiver != null) {
            AudioCacheService.this.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }
        
        // This save must run before the cache is set to null, because saveCache returns early when
        // cache is null and parcels the map into its intent at call time.
        saveCache(loadedFilename);
        
        if (cache != null) {
            // Detaching the listener stops later changes on the map from calling back into the
            // destroyed service.
            cache.setStatusListener(null); 
        }
        cache = null;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action and returns START_NOT_STICKY, so the system does not
        // recreate the service to redeliver a command after killing it.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev137436.app216468.AudioCache.action.START")) {
            // ignore
        }
        else if (action.equals("com.mivorio.dev137436.app216468.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app216468.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                // A missing or empty FILENAME falls back to the default cache file name, and the
                // LOAD_CACHE branch uses the same default.
                filename = "com.mivorio.dev137436.app216468_cache.dat";
            }
            saveCache(filename);
        }
        else if (action.equals("com.mivorio.dev137436.app216468.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app216468.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                filename = "com.mivorio.dev137436.app216468_cache.dat";
            }
            // A load asked for while a save runs waits for the save's outcome.
            if (saving) queuedLoadFilename = filename; else loadCache(filename);
        }
        else if (action.equals("com.mivorio.dev137436.app216468.AudioCache.action.SET_ITEM")) {
            // no action
        }
        else if (action.equals("com.mivorio.dev137436.app216468.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app216468.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app216468.extra.OVERWRITE", false);
            boolean doAutoplay = intent.getBooleanExtra("com.mivorio.dev137436.app216468.extra.AUTOPLAY", false);
            // download's boolean result is not used here; callers learn the outcome from the
            // broadcasts.
            download(fromUri, overwrite, doAutoplay);
        }
        else if (action.equals("com.mivorio.dev137436.app216468.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app216468.extra.FROM_URI");
            delete(fromUri);
        }
        return START_NOT_STICKY;
    }
    
    @Override
    public final CacheItem getItem(final String fromUri) {
        // When the cache is null, after onDestroy, each getter returns an empty value rather than
        // delegating.
        return cache != null ? cache.getItem(fromUri) : CacheItem.emptyItem();
    }

    @Override
    public final String getAudioCacheDir() {
        return cache != null ? cache.getAudioCacheDir() : "";
    }
    
    @Override
    public final void setStatusListener(StatusListener listener) {
        // The cache's own listener forwards to this field, so setting it here takes effect on both
        // the current map and any map loaded later.
        statusListener = listener;
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setProgress(String fromUri, int progress, CacheItem.ItemStatus status) {
        if (cache != null) {
            cache.setProgress(fromUri, progress, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.ItemStatus status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);            
        }
    }

    @Override
    public final void setPath(String fromUri, String path) {
        if (cache != null) {
            cache.setPath(fromUri, path);
        }
    }

    @Override
    public final void setFlag(String fromUri, boolean flag) {
        if (cache != null) {
            cache.setFlag(fromUri, flag);
        }
    }

    /**
     * Returns true when a cached file already exists (status READY plus an ALREADY_IN_CACHE
     * broadcast) or when a download was handed to the downloader. Returns false for a null cache,
     * an empty URI, or when NetworkUtils reports no network.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean doAutoplay) {
        if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0)) {
            return false;
        }
        
        // An item flagged as cached whose file is missing falls through to a new download, and
        // overwrite skips this check entirely.
        if (!overwrite && cache.isCached(fromUri)) {
            String path = cache.getFilePath(fromUri);
            File cachedFile = new File(path);
            if (cachedFile.exists()) { // already exists             
                cache.setStatus(fromUri, CacheItem.ItemStatus.READY);
                broadcastAlreadyInCache(fromUri, path, doAutoplay);
                return true;
            }
        }

        if (NetworkUtils.isAvailable()) {
            // QUEUED is set before the downloader starts. DOWNLOADING, DOWNLOADED or ERROR follow
            // later through FileDownloaderReceiver.
            cache.setStatus(fromUri, CacheItem.ItemStatus.QUEUED); // queued for download request
            
            // make sure the cache directory exists
            File dir = new File(cache.getAudioCacheDir());
            // The mkdirs result is not checked, because it is also false when the directory
            // already exists.
            dir.mkdirs();
            
            // The allocated path is stored on the item, and TO_PATH is then read back through
            // getFilePath, the same call the cached-file check above uses.
            String path = cache.allocatePath(fromUri);
            cache.setPath(fromUri, path);
            Intent download = new Intent(AudioCacheService.this, FileDownloader.class);
            download.putExtra("com.mivorio.dev137436.app216468.extra.FROM_URI", fromUri);
            download.putExtra("com.mivorio.dev137436.app216468.extra.TO_PATH", cache.getFilePath(fromUri));
            download.putExtra("com.mivorio.dev137436.app216468.extra.ACCEPT_HEADER", "audio/*");
            download.putExtra("com.mivorio.dev137436.app216468.extra.AUTOPLAY", doAutoplay);
            download.putExtra("com.mivorio.dev137436.app216468.extra.OVERWRITE", false);
            ArrayList<String> refusedTypes = new ArrayList<String>();
            refusedTypes.add("text/html");
            download.putStringArrayListExtra("com.mivorio.dev137436.app216468.extra.UNACCEPTABLE_MIME_TYPES", refusedTypes);
            AudioCacheService.this.startService(download);
            return true;
        }
        
        return false;
    }
    
    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, which marks the default error for
     * receivers.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev137436.app216468.AudioCache.broadcast.ERROR");
        broadcast.setPackage(getPackageName());
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev137436.app216468.extra.FILE", "");
        AudioCacheService.this.sendBroadcast(broadcast);
    }

    /**
     * The status goes out as its enum name string, so a receiver rebuilds it with valueOf on the
     * same enum.
     */
    final void broadcastStatusChange(String fromUri, CacheItem.ItemStatus status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev137436.app216468.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.setPackage(getPackageName());
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev137436.app216468.extra.STATUS", status.name());
        broadcast.putExtra("com.mivorio.dev137436.app216468.extra.FILE", fromUri);
        AudioCacheService.this.sendBroadcast(broadcast);
    }

    @Override
    public final boolean contains(String fromUri) {
        return cache != null ? cache.contains(fromUri) : false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cache != null ? cache.isCached(fromUri) : false;
    }

    @Override
    public final CacheItem.ItemStatus getStatus(String fromUri) {
        return cache != null ? cache.getStatus(fromUri) : CacheItem.ItemStatus.NONE;
    }

    @Override
    public final String getFilePath(String fromUri) {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    @Override
    public final String getFileName(String fromUri) {
        return cache != null ? cache.getFileName(fromUri) : "";
    }

    @Override
    public final String allocatePath(String fromUri) {
        return cache != null ? cache.allocatePath(fromUri) : "";
    }
    
    /**
     * Parcels the whole map into the saver intent at call time, so later changes are not part of
     * that save. A save to a different name may start while another save runs. savingFilename then
     * moves to the newer name, and the older save's result is ignored by the saver receiver.
     */
    final void saveCache(String filename) {
        if ((filename != null) && (filename.length() > 0) && (cache != null)) { // supply filename or will not start
            if (!filename.equals(savingFilename)) { // don't start a second save of the same file
                Intent save = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // The cast holds because every value this class assigns to cache is an
                // AudioCacheMap: the initializer, onCreate and the parceled result of a load.
                save.putExtra("com.mivorio.dev137436.app216468.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                save.putExtra("com.mivorio.dev137436.app216468.extra.FILENAME", filename);
                saving = true;
                savingFilename = filename;
                startService(save);
            }
        }
    }

    /**
     * Starts the loader for a file unless that same file is already loading. It does not check
     * saving itself; onStartCommand queues loads during a save before calling it.
     */
    final void loadCache(String filename) {
        if ((filename != null) && (filename.length() > 0) && (cache != null)) { // supply filename or will not start
            if (!filename.equals(loadingFilename)) { // don't start a second load of the same file
                Intent load = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                load.putExtra("com.mivorio.dev137436.app216468.extra.FILENAME", filename);
                loading = true;
                loadingFilename = filename;
                startService(load);
                // Starting the queued file consumes the queue entry, so the saver receiver does
                // not start it a second time.
                if ((queuedLoadFilename != null) && (filename.equals(queuedLoadFilename))) {
                    queuedLoadFilename = "";
                }
            }
        }
    }
    
    /**
     * Returns false for a null cache, an empty URI, no network, or an item not flagged as cached.
     * Otherwise it returns true, even when the path is empty and nothing changes. When the file is
     * missing, the flag is cleared at once, and when the file exists, deletion finishes later in
     * the callback.
     */
    public final boolean delete(final String fromUri) {
        if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0)) {
            return false;
        }
        if (NetworkUtils.isAvailable()) {
            if (cache.isCached(fromUri)) {
                final String filePath = cache.getFilePath(fromUri);
                if ((filePath != null) && (filePath.length() > 0)) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        DeleteFileTask delete = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                            @Override
                            public final void onDeleteComplete(boolean deleted) {
                                // This runs when the delete task finishes, not during this call,
                                // so the service may be destroyed by then: the service's own
                                // setters skip a cleared cache.
                                if (deleted) {
                                    // These calls go through the service's guarded setters rather
                                    // than cache directly, which is what makes the callback
                                    // tolerate a cleared cache.
                                    setFlag(fromUri, false);
                                    setStatus(fromUri, CacheItem.ItemStatus.READY);
                                    broadcastDeleted(fromUri, filePath);
                                }
                                else {
                                    // The message is built from a string resource formatted with
                                    // the file path, and the two-argument broadcastError sends it
                                    // with the URI in FILE.
                                    String errorMessage = AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath);
                                    broadcastError(fromUri, errorMessage);
                                }
                            }
                        });
                        delete.execute(filePath);
                        return true;
                    }
                    else {
                        cache.setFlag(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.ItemStatus.READY);
                        return true;
                    }
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Relays a DOWNLOADING event with the source URI and the target path, limited to this app's
     * package.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        // broadcast
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev137436.app216468.AudioCache.broadcast.DOWNLOADING");
        broadcast.setPackage(getPackageName());
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev137436.app216468.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev137436.app216468.extra.TO_PATH", toPath);
        AudioCacheService.this.sendBroadcast(broadcast);
    }
    
    /**
     * Relays a finished download, keeping the autoplay choice from the original request.
     */
    final void broadcastDownloaded(String fromUri, String toPath, boolean doAutoplay) {
        // broadcast
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev137436.app216468.AudioCache.broadcast.DOWNLOADED");
        broadcast.setPackage(getPackageName());
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev137436.app216468.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev137436.app216468.extra.TO_PATH", toPath);
        broadcast.putExtra("com.mivorio.dev137436.app216468.extra.AUTOPLAY", doAutoplay);
        AudioCacheService.this.sendBroadcast(broadcast);
    }
    
    /**
     * Sent instead of starting a download when an existing cached file is reused. It carries the
     * same extras as DOWNLOADED, so receivers can handle both alike.
     */
    final void broadcastAlreadyInCache(String fromUri, String toPath, boolean doAutoplay) {
        // broadcast
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev137436.app216468.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.setPackage(getPackageName());
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev137436.app216468.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev137436.app216468.extra.TO_PATH", toPath);
        broadcast.putExtra("com.mivorio.dev137436.app216468.extra.AUTOPLAY", doAutoplay);
        AudioCacheService.this.sendBroadcast(broadcast);
    }
    
    /**
     * Sent only from the delete callback after the file was actually removed.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        // broadcast
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev137436.app216468.AudioCache.broadcast.DELETED");
        broadcast.setPackage(getPackageName());
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev137436.app216468.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev137436.app216468.extra.TO_PATH", toPath);
        AudioCacheService.this.sendBroadcast(broadcast);
    }
    
    /**
     * Unlike the no-argument form, FILE here holds the URI, and the message travels in
     * ERROR_MESSAGE.
     */
    final void broadcastError(String file, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev137436.app216468.AudioCache.broadcast.ERROR");
        broadcast.setPackage(getPackageName());
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev137436.app216468.extra.FILE", file);
        broadcast.putExtra("com.mivorio.dev137436.app216468.extra.ERROR_MESSAGE", errorMessage);
        AudioCacheService.this.sendBroadcast(broadcast);
    }
    
    /**
     * Used for both saver and loader cancellations, so FILENAME names the cache file rather than
     * an audio URI.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev137436.app216468.AudioCache.broadcast.CANCELLED");
        broadcast.setPackage(getPackageName());
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev137436.app216468.extra.FILENAME", filename);
        AudioCacheService.this.sendBroadcast(broadcast);
    }

}
