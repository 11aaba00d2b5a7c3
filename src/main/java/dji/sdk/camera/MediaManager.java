/*
 * Keeps one camera's list of media files, pulled from the camera album, and tracks how current
 * that list is through a state machine. The machine's states are mapped to FileListState and
 * pushed to registered listeners. refreshFileList picks a full fetch when the state is RESET and
 * an incremental fetch when it is INCOMPLETE. Fetch results are written to mediaFileList under the
 * write lock before a message moves the machine on, and deletions remove the confirmed indexes
 * from the same list. Cache-key events reset the list or mark it incomplete, and playback calls go
 * to a player chosen once from the camera type. destroy tears everything down and must be the last
 * call, because it nulls the state machine and the listener list.
 */
package dji.sdk.camera;

import android.graphics.Bitmap;
import android.os.Environment;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import dji.common.error.DJICameraError;
import dji.common.error.DJIError;
import dji.common.product.Model;
import dji.common.util.CommonCallbacks;
import dji.internal.callback.SDKCallbackDispatcher;
import dji.internal.camera.Fc220PlaybackPlayer;
import dji.internal.camera.Mp4PlaybackPlayer;
import dji.internal.camera.PictureDownloadQueue;
import dji.internal.camera.PlaybackPlayer;
import dji.internal.camera.TauPlaybackPlayer;
import dji.internal.fsm.MediaManagerBaseState;
import dji.internal.fsm.MediaManagerStateMachine;
import dji.log.DJILog;
import dji.logic.album.manager.AlbumCallbacks;
import dji.logic.album.manager.AlbumManager;
import dji.logic.album.manager.AlbumManagerFactory;
import dji.logic.album.manager.litchis.DJIFileType;
import dji.logic.album.model.DJIAlbumDirInfo;
import dji.logic.album.model.DJIAlbumFile;
import dji.logic.album.model.DJIAlbumFileInfo;
import dji.logic.album.model.DJIAlbumPullErrorType;
import dji.midware.callback.DataCallback;
import dji.midware.data.config.P3.Ccode;
import dji.midware.data.config.P3.ProductType;
import dji.midware.data.manager.P3.ServiceManager;
import dji.midware.data.model.P3.DataCameraDeleteFile;
import dji.midware.data.model.P3.DataCameraGetPushStateInfo;
import dji.midware.data.model.P3.DataOsdGetPushConfig;
import dji.midware.data.model.P3.DataOsdSetConfig;
import dji.midware.link.DJILinkType;
import dji.midware.link.LinkManager;
import dji.midware.util.CameraIdUtil;
import dji.sdk.sdkmanager.DJISDKManager;
import dji.sdksharedlib.DJISDKCache;
import dji.sdksharedlib.extension.KeyHelper;
import dji.sdksharedlib.extension.KeyListenerHelper;
import dji.sdksharedlib.keycatalog.DJISDKCacheKey;
import dji.sdksharedlib.listener.DJIParamAccessListener;
import dji.sdksharedlib.store.DJISDKCacheParamValue;
import dji.tools.sm.IState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Implements DJIParamAccessListener so that onValueChange receives the camera and model cache keys
 * the constructor registers.
 */
public class MediaManager implements DJIParamAccessListener {
    private final static String STATE_MACHINE_NAME = "MediaManager";
    /**
     * Uses the runtime class's simple name, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * The file list state. See {@link FileListState} for more details.
     */
    public enum FileListState {
        UP_TO_DATE,
        INCOMPLETE,
        RESET,
        DELETING,
        SYNCING,
        UNKNOWN
    }

    /**
     * Callback to watch the file list state changes. See {@link #addUpdateFileListStateListener(FileListStateListener)}
     */
    public interface FileListStateListener {
        /**
         * Return the new file list state.
         *
         * @param state File list state
         */
        void onFileListStateChange(FileListState state);
    }

    /**
     * Callback to watch video playback state changes. See {@link #addMediaUpdatedVideoPlaybackStateListener(VideoPlaybackStateListener)}
     */
    public interface VideoPlaybackStateListener {
        void onUpdate(VideoPlaybackState videoPlaybackState);
    }

    /**
     * Immutable value: the two "set" methods return a new instance with the other fields copied.
     * The public constructor leaves cachedPercentage and cachedPosition at 0, while Builder
     * defaults cachedPercentage to 100.
     */
    public static class VideoPlaybackState {
        private MediaFile playingMediaFile;
        private MediaFile.VideoPlaybackStatus playbackStatus;
        private float playingPosition;
        private int cachedPercentage;
        private int cachedPosition;

        private VideoPlaybackState(Builder builder) {
            playingMediaFile = builder.mediaFile;
            playbackStatus = builder.status;
            playingPosition = builder.position;
            cachedPercentage = builder.cachedPercentage;
            cachedPosition = builder.cachedPosition;
        }

        public VideoPlaybackState(MediaFile mediaFile, MediaFile.VideoPlaybackStatus state, float pos) {
            playingMediaFile = mediaFile;
            playbackStatus = state;
            playingPosition = pos;
        }


        private VideoPlaybackState(MediaFile mediaFile, MediaFile.VideoPlaybackStatus state, float pos, int cachedPercentage, int cachedPos) {
            playingMediaFile = mediaFile;
            playbackStatus = state;
            playingPosition = pos;
            this.cachedPercentage = cachedPercentage;
            this.cachedPosition = cachedPos;
        }


        public int getCachedPercentage() {
            return cachedPercentage;
        }

        public int getCachedPosition() {
            return cachedPosition;
        }

        public MediaFile.VideoPlaybackStatus getPlaybackStatus() {
            return playbackStatus;
        }

        public MediaFile getPlayingMediaFile() {
            return playingMediaFile;
        }

        public float getPlayingPosition() {
            return playingPosition;
        }

        /**
         * Returns a copy with only the percentage replaced; the receiver is left unchanged.
         */
        public VideoPlaybackState setCachedPercentage(int percentage) {
            return new VideoPlaybackState(playingMediaFile, playbackStatus, playingPosition, percentage, cachedPosition);
        }

        /**
         * The int playing position is widened to the float field. For example, setPositions(12,
         * 30) yields playingPosition 12.0 and cachedPosition 30.
         */
        public VideoPlaybackState setPositions(int playingPos, int cachedPos) {
            return new VideoPlaybackState(playingMediaFile, playbackStatus, playingPos, cachedPercentage, cachedPos);
        }

        public static final class Builder {
            private MediaFile mediaFile;
            private MediaFile.VideoPlaybackStatus status;
            private float position;
            private int cachedPercentage;
            private int cachedPosition;

            /**
             * Defaults used when a field is never set: status UNKNOWN, position 0,
             * cachedPercentage 100 and cachedPosition 0. mediaFile stays null.
             */
            public Builder() {
                status = MediaFile.VideoPlaybackStatus.UNKNOWN;
                position = 0;
                cachedPercentage = 100;
                cachedPosition = 0;
            }

            public VideoPlaybackState build() {
                return new VideoPlaybackState(this);
            }

            public Builder cachedPercentage(int val) {
                cachedPercentage = val;
                return this;
            }

            public Builder cachedPosition(int val) {
                cachedPosition = val;
                return this;
            }

            public int getCachedPercentage() {
                return cachedPercentage;
            }

            public int getCachedPosition() {
                return cachedPosition;
            }

            public MediaFile getMediaFile() {
                return mediaFile;
            }

            public float getPosition() {
                return position;
            }

            public MediaFile.VideoPlaybackStatus getStatus() {
                return status;
            }

            public Builder mediaFile(MediaFile val) {
                mediaFile = val;
                return this;
            }

            public Builder position(float val) {
                position = val;
                return this;
            }

            public Builder status(MediaFile.VideoPlaybackStatus val) {
                status = val;
                return this;
            }
        }
    }

    private String[] status = new String[]{
            "over"
    };
    private PlaybackPlayer player;
    /**
     * Guards writes to mediaFileList and the rebuild of fileListSnapshot. destroy holds it across
     * the whole teardown.
     */
    private ReentrantReadWriteLock lock;
    private AlbumManager albumManager;
    /**
     * Copy-on-write list, so a loop over it walks a fixed copy. The delete handler relies on this
     * when it removes entries from inside such a loop.
     */
    private List<MediaFile> mediaFileList;
    private FileListState fileListState;
    /**
     * One shared list that getFileListSnapshot clears and refills on each call.
     */
    private List<MediaFile> fileListSnapshot;
    private FetchMediaTaskScheduler scheduler;
    private int cameraIndex = 0;
    /**
     * Replaced on each successful delete by the camera command's fail list. A null value means
     * every requested file was deleted.
     */
    private List<Integer> deleteFailedIndexList = new CopyOnWriteArrayList<>();
    /**
     * Cleared at the start of each delete result and handed to the caller's callback as-is, so the
     * next delete result empties it.
     */
    private List<MediaFile> deleteFailedMediaFileList = new CopyOnWriteArrayList<>();


    private MediaManagerStateMachine stateMachine;

    /**
     * Plain ArrayList that destroy sets to null. Adding or removing a listener after destroy
     * therefore throws NullPointerException.
     */
    private ArrayList<FileListStateListener> fileListStateListener;
    private MediaManagerStateMachine.Callback stateCallback;

    /**
     * Returns true unconditionally, so the guards in deleteFiles and refreshFileList never return
     * early.
     */
    private boolean checkLevel1IsValid() {
        return true;
    }

    public MediaManager(int cameraIndex) {
        this.cameraIndex = cameraIndex;
        // The player is chosen only here. If the cache has no playback-supported value yet, player
        // stays null for this instance's lifetime and every playback call reports
        // COMMON_UNSUPPORTED.
        if (isVideoPlaybackSupported()) {
            player = getMediaPlayer(DataCameraGetPushStateInfo.getInstance().getCameraType(getCameraIdInProtocolByIndex()));
        }
        if (albumManager == null) {
            // The album manager stores files under external storage in /DJI/<package name>/.
            albumManager = AlbumManagerFactory.create(DJISDKManager.getInstance().getContext(), ProductType.litchiS, Environment.getExternalStorageDirectory().toString() + "/DJI/" + DJISDKManager.getInstance().getContext().getPackageName() + "/");
        }

        if (scheduler == null) {
            scheduler = new FetchMediaTaskScheduler();
            scheduler.init();
        }
        // Registers this camera's album manager with the shared download queue. removeCamera in
        // destroy undoes this.
        PictureDownloadQueue.getInstance().addCamera(this.cameraIndex, albumManager);


        lock = new ReentrantReadWriteLock();
        mediaFileList = new CopyOnWriteArrayList<>();
        // Starts in RESET, so the first refreshFileList performs a full fetch.
        fileListState = FileListState.RESET;
        fileListSnapshot = new ArrayList<>();

        fileListStateListener = new ArrayList<>();
        // Maps each machine state to a FileListState and notifies only when the mapped value
        // differs from the stored one. Each listener gets its own dispatched Runnable, which reads
        // fileListState when it runs, not when it was queued.
        stateCallback = new MediaManagerStateMachine.Callback() {
            @Override
            public void onStateChange(IState s) {
                FileListState state = mapState((MediaManagerBaseState) s);
                if (state != fileListState) {
                    fileListState = state;
                    if (fileListStateListener != null) {
                        for (final FileListStateListener cb : fileListStateListener) {
                            DJILog.d(TAG, "push state: " + String.valueOf(fileListState));
                            SDKCallbackDispatcher.dispatch(new Runnable() {
                                @Override
                                public void run() {
                                    cb.onFileListStateChange(fileListState);
                                }
                            });

                        }
                    }
                }

            }
        };
        // The state machine is given this instance.
        stateMachine = new MediaManagerStateMachine(STATE_MACHINE_NAME, this);

        stateMachine.addCallback(stateCallback);
        // The callback is added before start, so every state change from start onward reaches it.
        stateMachine.start();

        // Only these five camera keys plus ModelName drive onValueChange. Any other key falls
        // through its branches untouched.
        KeyListenerHelper.addCameraKeyListeners(this, cameraIndex,
                new String[]{"SDCardIsFormatting",
                        "SDCardIsInserted",
                        "IsShootingPhoto",
                        "IsStoringPhoto",
                        "IsRecording"});
        KeyListenerHelper.addKeyListener(this, "ModelName");
    }

    /**
     * Full reload. onStart sends the machine into refresh, onSuccess replaces the whole list, and
     * onFailure reverts the machine to RESET. Progress and rate updates are ignored. The
     * completion callback gets null on success or the mapped pull error.
     */
    private void fetchAllFileList(@Nullable final CommonCallbacks.CompletionCallback completionCallback) {

        albumManager.getCameraAlbum(getCameraIdInProtocolByIndex()).fetchFileList(new AlbumCallbacks.PullListener<DJIAlbumDirInfo>() {
            @Override
            public void onStart() {
                DJILog.d(TAG, "fetch file list onStart and send message");
                DJILog.d(TAG, "current state: " + String.valueOf(fileListState));
                stateMachine.sendMessage(MediaManagerStateMachine.MSG_START_REFRESH_FILE_LIST);

            }

            @Override
            public void onSuccess(DJIAlbumDirInfo fileDirInfoList) {
                DJILog.d(TAG, "fetch file list onSuccess and send message");
                lock.writeLock().lock();
                try {
                    // Clearing and refilling happen under one hold of the write lock, so
                    // getFileListSnapshot never copies a half-built list.
                    mediaFileList.clear();
                    for (int i = 0; i < fileDirInfoList.fileInfos.size(); i++) {
                        mediaFileList.add(new MediaFile(fileDirInfoList.fileInfos.get(i), cameraIndex));
                    }
                } finally {
                    lock.writeLock().unlock();
                }
                // Sent only after the list is complete and the lock is released, and before the
                // caller's callback is dispatched.
                stateMachine.sendMessage(MediaManagerStateMachine.MSG_FETCHING_FILES_SUCCESSFULLY);
                DJILog.d(TAG, "fileDirInfoList" + fileDirInfoList.fileInfos.size(), false, true);
                SDKCallbackDispatcher.dispatchResult(completionCallback, null);

            }

            @Override
            public void onFailure(DJIAlbumPullErrorType pullErrorType) {
                stateMachine.sendMessage(MediaManagerStateMachine.MSG_REVERT_TO_RESET);
                SDKCallbackDispatcher.dispatchResult(completionCallback, DJICameraError.getDJIError(pullErrorType));
            }

            @Override
            public void onProgress(long first, long second) {

            }

            @Override
            public void onRateUpdate(long first, long second, long third) {

            }
        });
    }


    /**
     * Appends files fetched from startIndex onward to the existing list. On failure the machine
     * goes to INCOMPLETE rather than RESET, so the entries already held are kept and the next
     * refresh retries from the same point.
     */
    private void fetchFileListIncrementally(int startIndex, @Nullable final CommonCallbacks.CompletionCallback callback) {
        albumManager.getCameraAlbum(getCameraIdInProtocolByIndex()).fetchFileListFrom(new AlbumCallbacks.PullListener<DJIAlbumDirInfo>() {
            @Override
            public void onStart() {
                DJILog.d(TAG, "fetchFileListIncrementally onStart and send message");
                DJILog.d(TAG, "current state: " + String.valueOf(fileListState));
                stateMachine.sendMessage(MediaManagerStateMachine.MSG_START_REFRESH_FILE_LIST);

            }

            @Override
            public void onSuccess(DJIAlbumDirInfo fileDirInfoList) {
                DJILog.d(TAG, "fetchFileListIncrementally onSuccess and send message");
                lock.writeLock().lock();
                try {
                    for (int i = 0; i < fileDirInfoList.fileInfos.size(); i++) {
                        mediaFileList.add(new MediaFile(fileDirInfoList.fileInfos.get(i), cameraIndex));
                    }
                } finally {
                    lock.writeLock().unlock();
                }
                stateMachine.sendMessage(MediaManagerStateMachine.MSG_FETCHING_FILES_SUCCESSFULLY);
                DJILog.d(TAG, "fileDirInfoList" + fileDirInfoList.fileInfos.size(), false, true);
                SDKCallbackDispatcher.dispatchResult(callback, null);
            }

            @Override
            public void onFailure(DJIAlbumPullErrorType djiAlbumPullErrorType) {
                stateMachine.sendMessage(MediaManagerStateMachine.MSG_UPDATE_TO_INCOMPLETE);
                SDKCallbackDispatcher.dispatchResult(callback, DJICameraError.getDJIError(djiAlbumPullErrorType));
            }

            @Override
            public void onProgress(long first, long second) {

            }

            @Override
            public void onRateUpdate(long first, long second, long third) {

            }
        }, startIndex);

    }

    /**
     * Converts the SDK camera index into the id the camera protocol and the album use.
     */
    private int getCameraIdInProtocolByIndex() {
        return CameraIdUtil.getProtocolId(cameraIndex);
    }

    /**
     * Three camera-type groups map to three player kinds. Any other type yields null, which makes
     * every playback method report COMMON_UNSUPPORTED.
     */
    private PlaybackPlayer getMediaPlayer(DataCameraGetPushStateInfo.CameraType cameraType) {
        PlaybackPlayer mediaPlayer;
        switch (cameraType) {
            case DJICameraTypeFC6510:
            case DJICameraTypeFC6520:
            case DJICameraTypeFC6310:
                DJILog.d(TAG, "return mp4 player");
                mediaPlayer = new Mp4PlaybackPlayer(getCameraIdInProtocolByIndex());
                break;
            case DJICameraTypeFC220:
            case DJICameraTypeFC220S:
            case DJICameraTypeFC1102:
                mediaPlayer = new Fc220PlaybackPlayer(getCameraIdInProtocolByIndex());
                break;
            case DJICameraTypeTau336:
            case DJICameraTypeTau640:
            case DJICameraTypeGD600:
                mediaPlayer = new TauPlaybackPlayer(getCameraIdInProtocolByIndex());
                break;
            default:
                mediaPlayer = null;
                break;
        }
        return mediaPlayer;
    }

    /**
     * Builds the album-side descriptor needed to request a preview. The file type is looked up
     * from the media type's numeric value.
     */
    private DJIAlbumFileInfo mediaInfoParseAlbumFile(MediaFile mediaFile) {
        DJIAlbumFileInfo info = new DJIAlbumFileInfo();
        info.createTime = mediaFile.getTimeCreated();
        info.createTimeOrg = mediaFile.timeCreatedOrg;
        info.fileType = DJIFileType.find(mediaFile.getMediaType().value());
        info.index = mediaFile.getIndex();
        info.length = mediaFile.getFileSize();
        info.subIndex = mediaFile.getSubIndex();
        return info;
    }

    /**
     * The transfer body is handed to the shared queue as a Runnable for this camera. Inside it,
     * startDownloading and finishDownloading bracket the album request, and finishDownloading runs
     * on both success and failure so the queue is released either way.
     */
    private void downloadTimelapsePreviewImage(final DJIAlbumFileInfo djiAlbumFileInfo, final DownloadListener<Bitmap> downloadListener) {
        PictureDownloadQueue.getInstance().enterDownloading(cameraIndex, () -> {
            final PictureDownloadQueue ptDownQueue = PictureDownloadQueue.getInstance();
            ptDownQueue.startDownloading();
            albumManager.getCameraAlbum(getCameraIdInProtocolByIndex()).downloadPreviewImage(djiAlbumFileInfo, new AlbumCallbacks.PullListener<DJIAlbumFile>() {
                @Override
                public void onStart() {
                    SDKCallbackDispatcher.dispatchDownloadStart(downloadListener);
                }

                @Override
                public void onSuccess(DJIAlbumFile djiAlbumFile) {
                    SDKCallbackDispatcher.dispatchDownloadSuccess(downloadListener, djiAlbumFile.image);
                    // the temporary file is not needed once the image is delivered
                    if (!TextUtils.isEmpty(djiAlbumFile.path)) {
                        File file = new File(djiAlbumFile.path);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    ptDownQueue.finishDownloading();
                }

                @Override
                public void onFailure(DJIAlbumPullErrorType djiAlbumPullErrorType) {
                    SDKCallbackDispatcher.dispatchDownloadFailure(downloadListener, DJICameraError.getDJIError(djiAlbumPullErrorType));
                    ptDownQueue.finishDownloading();
                }

                @Override
                public void onProgress(long first, long second) {
                    // Progress and rate figures are passed to the listener unchanged.
                    SDKCallbackDispatcher.dispatchDownloadProgress(downloadListener, first, second);
                }

                @Override
                public void onRateUpdate(long first, long second, long third) {
                    SDKCallbackDispatcher.dispatchDownloadRateUpdate(downloadListener, first, second, third);
                }
            });
        });
    }


    /**
     * Silently does nothing when no player was created.
     */
    public void addMediaUpdatedVideoPlaybackStateListener(VideoPlaybackStateListener listener) {
        if (player != null) {
            player.addPlaybackStateListener(listener);
        }
    }

    /**
     * Adding the same listener twice keeps one entry, so it is notified once per change.
     */
    public void addUpdateFileListStateListener(FileListStateListener listener) {
        DJILog.d(TAG, "addUpdateFileListStateListener");
        if (!fileListStateListener.contains(listener)) {
            this.fileListStateListener.add(listener);
        }

    }

    /**
     * Returns null when fetching may proceed. An UNKNOWN list state is reported as NOT_CONNECTED,
     * the same as a dropped link. After that check, a missing SD card is reported.
     */
    public DJIError checkCanFetchFiles() {
        if (!ServiceManager.getInstance().isConnected()
                || fileListState == FileListState.UNKNOWN) {
            return DJICameraError.NOT_CONNECTED;
        }
        if (!DataCameraGetPushStateInfo.getInstance().getSDCardInsertState(getCameraIdInProtocolByIndex())) {
            return DJICameraError.SD_CARD_NOT_INSERTED;
        }
        return null;
    }

    /**
     * Checks run in a fixed order: connection and SD card, then empty input, then validity of
     * every file, then a busy state. One invalid file rejects the whole request. Files become
     * invalid when resetFileList clears the list.
     */
    public void deleteFiles(final List<MediaFile> files, final CommonCallbacks.CompletionCallbackWithTwoParam<List<MediaFile>, DJICameraError> callbackWithTwoParam) {
        if (!checkLevel1IsValid()) {
            return;
        }

        DJIError errorCheck = checkCanFetchFiles();
        if (errorCheck != null) {
            SDKCallbackDispatcher.dispatchFailure(callbackWithTwoParam, errorCheck);
            return;
        }
        if (files == null || files.size() == 0) {
            SDKCallbackDispatcher.dispatchFailure(callbackWithTwoParam, DJIError.COMMON_PARAM_ILLEGAL);
            return;
        }

        // A fresh list is passed on, so the removeAll in excecuteDeleteRequest never alters the
        // caller's list.
        final List<MediaFile> validFiles = new ArrayList<>();
        for (MediaFile currentFile : files) {
            if (!currentFile.isValid()) {
                SDKCallbackDispatcher.dispatchFailure(callbackWithTwoParam, DJIError.COMMON_PARAM_ILLEGAL);
                return;
            } else {
                validFiles.add(currentFile);
            }
        }

        //busy
        if (fileListState == FileListState.DELETING
                || fileListState == FileListState.SYNCING) {
            SDKCallbackDispatcher.dispatchFailure(callbackWithTwoParam, DJIError.COMMON_SYSTEM_BUSY);
            return;
        }

        // UNKNOWN was already rejected by checkCanFetchFiles, so after this test only UP_TO_DATE
        // and INCOMPLETE remain.
        if (fileListState == FileListState.RESET) {
            SDKCallbackDispatcher.dispatchFailure(callbackWithTwoParam, DJICameraError.MEDIA_FILE_RESET);
            return;
        } else if (fileListState == FileListState.UP_TO_DATE
                || fileListState == FileListState.INCOMPLETE) {
            // The state before deletion is passed along so it can be restored once every file is
            // deleted.
            excecuteDeleteRequest(validFiles, fileListState, callbackWithTwoParam);
        }
    }

    /**
     * 摧毁Media管理模块 释放
     */
    public void destroy() {
        // Key listeners are removed before stateMachine is nulled, so no cache event can reach
        // onValueChange and send a message to a null machine.
        if (player != null) {
            player.destroy();
        }
        if (scheduler != null) {
            scheduler.destroy();
        }
        KeyListenerHelper.removeListener(this);

        lock.writeLock().lock();
        // Passes false because the write lock is already held here. It sends the revert message
        // only if the state was neither RESET nor UNKNOWN, and the UNKNOWN message follows it.
        resetFileList(false, false);
        stateMachine.sendMessage(MediaManagerStateMachine.MSG_UPDATE_TO_UNKNOWN);
        stateMachine.removeCallback(stateCallback);
        stateMachine.quiteNowDecorator();
        stateMachine = null;

        fileListStateListener.clear();
        fileListStateListener = null;
        PictureDownloadQueue.getInstance().removeCamera(cameraIndex);
        lock.writeLock().unlock();
    }

    /**
     * Moves the machine to DELETING and sends all file indexes in one camera command. On success,
     * entries whose index matches a deleted file are dropped from mediaFileList. The machine
     * returns to originalState when nothing failed and otherwise receives DELETE_FILES_FAILED.
     */
    public void excecuteDeleteRequest(final List<MediaFile> files,
                                      final FileListState originalState,
                                      final CommonCallbacks.CompletionCallbackWithTwoParam<List<MediaFile>, DJICameraError> callbackWithTwoParam) {
        stateMachine.sendMessage(MediaManagerStateMachine.MSG_DELETING_FILES);
        final ArrayList<Integer> filesIndexes = new ArrayList<>();
        for (MediaFile currentFile : files) {
            filesIndexes.add(currentFile.getIndex());
        }

        DataCameraDeleteFile.getInstance()
                .setIndexs(filesIndexes)
                .setNum(filesIndexes.size())
                .setReceiverId(getCameraIdInProtocolByIndex(), DataCameraDeleteFile.class)
                .start(new DataCallback() {
                    @Override
                    public void onSuccess(Object model) {
                        // Read from the shared command instance right after the reply. Its entries
                        // are used below as positions within files, not as media indexes.
                        deleteFailedIndexList = DataCameraDeleteFile.getInstance().getFailNum();

                        DJICameraError error = null;
                        lock.writeLock().lock();
                        try {
                            if (deleteFailedIndexList == null) {
                                deleteFailedMediaFileList.clear();
                                for (MediaFile file : files) {
                                    for (MediaFile mediaFile : mediaFileList) {
                                        if (file.getIndex() == mediaFile.getIndex()) {
                                            mediaFileList.remove(mediaFile);
                                        }
                                    }
                                }
                            } else {
                                error = DJICameraError.COULD_NOT_DELETE_ALL_FILES;
                                deleteFailedMediaFileList.clear();
                                // For example, if files holds media indexes 10, 11 and 12 and the
                                // fail list is [1], the file with index 11 is reported as failed.
                                // Only indexes 10 and 12 are removed from mediaFileList.
                                for (Integer index : deleteFailedIndexList) {
                                    deleteFailedMediaFileList.add(files.get(index));
                                }
                                // Removing the failed files from the request list leaves only the
                                // confirmed deletions for the loop that follows.
                                files.removeAll(deleteFailedMediaFileList);
                                for (MediaFile file : files) {
                                    for (MediaFile mediaFile : mediaFileList) {
                                        if (file.getIndex() == mediaFile.getIndex()) {
                                            mediaFileList.remove(mediaFile);
                                        }
                                    }
                                }
                            }
                        } finally {
                            lock.writeLock().unlock();
                        }


                        if (deleteFailedMediaFileList.size() == 0) {
                            // 如果最早的状态是Incomplete
                            if (originalState == FileListState.INCOMPLETE) {
                                stateMachine.sendMessage(MediaManagerStateMachine.MSG_UPDATE_TO_INCOMPLETE);
                            }
                            //如果最早的状态是UpToDate
                            if (originalState == FileListState.UP_TO_DATE) {
                                stateMachine.sendMessage(MediaManagerStateMachine.MSG_UPDATE_TO_UP_TO_DATE);
                            }
                        } else {
                            stateMachine.sendMessage(MediaManagerStateMachine.MSG_DELETE_FILES_FAILED);
                        }
                        // The failed-file list is sent even on partial success, together with
                        // COULD_NOT_DELETE_ALL_FILES whenever the camera returned a fail list.
                        SDKCallbackDispatcher.dispatchSuccess(callbackWithTwoParam, deleteFailedMediaFileList, error);

                    }

                    @Override
                    public void onFailure(Ccode code) {
                        // A transport failure removes nothing from mediaFileList and reports the
                        // command's error code.
                        stateMachine.sendMessage(MediaManagerStateMachine.MSG_DELETE_FILES_FAILED);
                        SDKCallbackDispatcher.dispatchFailure(callbackWithTwoParam, DJICameraError.getDJIError(code));
                    }
                });
    }

    /**
     * Leaves album download mode, releases the download queue and restores the link settings
     * through resetHdConfig(true). It does nothing when no album manager exists.
     */
    public void exitMediaDownloading() {
        if (albumManager != null) {
            albumManager.exitDownloadMode();
            final PictureDownloadQueue ptDownQueue = PictureDownloadQueue.getInstance();
            ptDownQueue.finishDownloading();
            resetHdConfig(true);
        }
    }

    public void fetchTimelapsePreviewImage(@NonNull MediaFile mediaFile, DownloadListener<Bitmap> downloadListener) {
        // The @NonNull annotation is not enforced. A null file or listener makes the call return
        // without any callback.
        if (mediaFile != null && downloadListener != null) {

            if (!ServiceManager.getInstance().isConnected()) {
                SDKCallbackDispatcher.dispatchDownloadFailure(downloadListener, DJICameraError.NOT_CONNECTED);
            } else {
                downloadTimelapsePreviewImage(mediaInfoParseAlbumFile(mediaFile), downloadListener);
            }
        }
    }


    /**
     * Each file is cloned under the write lock. The same list object is cleared and refilled on
     * every call, so a result from an earlier call changes as well.
     */
    public List<MediaFile> getFileListSnapshot() {
        // The write lock is released on both the normal path and the caught path, and any
        // Throwable from clone is swallowed.
        lock.writeLock().lock();
        try {
            fileListSnapshot.clear();
            for (MediaFile mediaFile : mediaFileList) {
                fileListSnapshot.add(mediaFile.clone());
            }
        } catch (Throwable e) {
            // a failed copy still returns what was collected so far
            lock.writeLock().unlock();
            return fileListSnapshot;
        }
        lock.writeLock().unlock();
        return fileListSnapshot;
    }

    public FileListState getFileListState() {
        return fileListState;
    }

    public FetchMediaTaskScheduler getScheduler() {
        return scheduler;
    }

    public boolean isVideoPlaybackSupported() {
        // Reads the cached camera key and returns false when no value is cached yet.
        DJISDKCacheKey cacheKey = KeyHelper.getCameraKey(cameraIndex, "isVideoPlaybackSupported");
        DJISDKCacheParamValue value = DJISDKCache.getInstance().getAvailableValue(cacheKey);

        if (value != null) {
            return (boolean) value.getData();
        }

        return false;
    }

    /**
     * The position is forwarded to the player unchanged. Without a player the callback gets
     * COMMON_UNSUPPORTED.
     */
    public void moveToPosition(@FloatRange(from = 0) float position, @Nullable CommonCallbacks.CompletionCallback completionCallback) {
        if (player == null) {
            SDKCallbackDispatcher.dispatchResult(completionCallback, DJICameraError.COMMON_UNSUPPORTED);
        } else {
            player.moveToPosition(position, completionCallback);
        }
    }

    @Override
    public void onValueChange(DJISDKCacheKey key, DJISDKCacheParamValue oldValue, DJISDKCacheParamValue newValue) {
        // Only a true value (formatting started) resets the list; false is ignored.
        if (key.getParamKey().equals("SDCardIsFormatting")) {
            if (newValue != null && newValue.getData() != null && (boolean) newValue.getData()) {
                DJILog.d(TAG, "onValueChange 1");
                resetFileList(true, false);
            }
        } else if (key.getParamKey().equals("SDCardIsInserted")) {
            // Only a false value (card removed) resets the list.
            if (newValue != null
                    && newValue.getData() != null
                    && !(boolean) newValue.getData()) {
                DJILog.d(TAG, "onValueChange 2");
                resetFileList(true, false);
            }
        } else if (key.getParamKey().equals("IsShootingPhoto")
                || key.getParamKey().equals("IsStoringPhoto")
                || key.getParamKey().equals("IsRecording")) {
            // A shot, a photo being stored or a recording starting means new files may exist, so
            // an up-to-date list is downgraded to INCOMPLETE.
            if (newValue != null && newValue.getData() != null && (boolean) newValue.getData()) {
                DJILog.d(TAG, "onValueChange 3");
                updateFileListStateToNotComplete();

            }
        } else if (key.getParamKey().equals("ModelName")) {
            // A missing model, the handheld model constant or either unknown-model constant puts
            // the list into UNKNOWN. checkCanFetchFiles then reports NOT_CONNECTED.
            if (newValue == null
                    || newValue.getData() == null
                    || newValue.getData() == Model.OSMO_MOBILE
                    || newValue.getData() == Model.UNKNOWN_AIRCRAFT
                    || newValue.getData() == Model.UNKNOWN_HANDHELD) {
                DJILog.d(TAG, "onValueChange 5");
                stateMachine.sendMessage(MediaManagerStateMachine.MSG_UPDATE_TO_UNKNOWN);
            } else {
                DJILog.d(TAG, "onValueChange 4 model: " + newValue.getData());
                // The second argument forces the revert message even from RESET or UNKNOWN, so a
                // supported model appearing after UNKNOWN still sends the machine back to RESET.
                resetFileList(true, true);
            }
        }
    }

    public void pause(@Nullable CommonCallbacks.CompletionCallback completionCallback) {

        // Each playback control follows this pattern: no player means COMMON_UNSUPPORTED,
        // otherwise the call and its callback go to the player.
        if (player == null) {
            SDKCallbackDispatcher.dispatchResult(completionCallback, DJICameraError.COMMON_UNSUPPORTED);
        } else {
            player.pause(completionCallback);
        }
    }

    /**
     * 播放某个视频
     *
     * @param mediaFile          播放哪个视频（i.e.mediaFile）
     */
    public void playVideoMediaFile(@NonNull MediaFile mediaFile, @Nullable CommonCallbacks.CompletionCallback completionCallback) {
        if (player == null) {
            SDKCallbackDispatcher.dispatchResult(completionCallback, DJICameraError.COMMON_UNSUPPORTED);
        } else {
            // A null file, or one the player reports it cannot play, yields COMMON_PARAM_ILLEGAL
            // without calling play.
            if (mediaFile != null && player.canPlay(mediaFile))
                player.play(mediaFile, completionCallback);
            else {
                SDKCallbackDispatcher.dispatchResult(completionCallback, DJIError.COMMON_PARAM_ILLEGAL);
            }
        }
    }

    /**
     * Refresh the media file list on the camera.
     *
     * @param completionCallback To receive the error when error occurs.
     */
    public void refreshFileList(@Nullable CommonCallbacks.CompletionCallback completionCallback) {
        if (!checkLevel1IsValid()) {
            return;
        }

        DJIError errorCheck = checkCanFetchFiles();
        if (errorCheck != null) {
            SDKCallbackDispatcher.dispatchResult(completionCallback, errorCheck);
            return;
        }

        // The branch is chosen by the current state. UP_TO_DATE succeeds at once, INCOMPLETE
        // fetches incrementally, RESET fetches everything, and SYNCING or DELETING report busy.
        // UNKNOWN was already caught by checkCanFetchFiles.
        if (fileListState == FileListState.UP_TO_DATE) {
            SDKCallbackDispatcher.dispatchResult(completionCallback, null);
        } else if (fileListState == FileListState.INCOMPLETE) {
            if (mediaFileList.size() > 0) {
                // Resumes one past the index of the list's last entry. For example, a last index
                // of 57 fetches from 58, and an empty list fetches from 1.
                fetchFileListIncrementally(mediaFileList.get(mediaFileList.size() - 1).getIndex() + 1, completionCallback);
            } else {
                fetchFileListIncrementally(1, completionCallback);
            }
        } else if (fileListState == FileListState.RESET) {
            fetchAllFileList(completionCallback);
        } else {
            SDKCallbackDispatcher.dispatchResult(completionCallback, DJIError.COMMON_SYSTEM_BUSY);
        }
    }

    public void removeFileListStateCallback(FileListStateListener listener) {
        // The contains test only skips the removal when the listener is absent. A listener that
        // was never added is ignored.
        if (fileListStateListener.contains(listener)) {
            fileListStateListener.remove(listener);
        }
    }

    public void removeMediaUpdatedVideoPlaybackStateListener(VideoPlaybackStateListener listener) {
        if (player != null) {
            player.removePlaybackStateListener(listener);
        }
    }

    public void resume(@Nullable CommonCallbacks.CompletionCallback completionCallback) {
        if (player == null) {
            SDKCallbackDispatcher.dispatchResult(completionCallback, DJICameraError.COMMON_UNSUPPORTED);
        } else {
            player.resume(completionCallback);
        }
    }

    public void stop(@Nullable CommonCallbacks.CompletionCallback completionCallback) {
        if (player == null) {
            SDKCallbackDispatcher.dispatchResult(completionCallback, DJICameraError.COMMON_UNSUPPORTED);
        } else {
            player.stop(completionCallback);
        }
    }

    /**
     * currentMcs and currentIsAuto hold values read before resetHdConfig changes them. The two
     * needReset flags are set only when a set command succeeds, and resetHdConfig(true) reads
     * them.
     */
    private int currentMcs = 0;
    private boolean currentIsAuto = false;
    private boolean needResetIsAuto = false;
    private boolean needResetMcs = false;

    /**
     * Matching is by state name string, so a state renamed in the machine falls to UNKNOWN.
     */
    private FileListState mapState(MediaManagerBaseState state) {
        DJILog.d(TAG, "map state: " + state.getName());
        FileListState stateMapped;
        switch (state.getName()) {
            case "StateUpToDate":
                stateMapped = FileListState.UP_TO_DATE;
                break;
            case "StateIncomplete":
                stateMapped = FileListState.INCOMPLETE;
                break;
            case "StateReset":
                stateMapped = FileListState.RESET;
                break;
            case "StateSyncing":
                stateMapped = FileListState.SYNCING;
                break;
            case "StateDeleting":
                stateMapped = FileListState.DELETING;
                break;
            default:
                stateMapped = FileListState.UNKNOWN;
                break;
        }
        return stateMapped;
    }

    /**
     * resetFileList and reset state to RESET
     * @param fileSnapshotLockAcquired whether the write lock is taken here
     * @param fromGettingModelMsg reset even when the state is RESET or UNKNOWN
     */
    private boolean resetFileList(boolean fileSnapshotLockAcquired, boolean fromGettingModelMsg) {
        if (fileSnapshotLockAcquired) {
            lock.writeLock().lock();
        }

        boolean readyToReset = fileListState != FileListState.RESET
                && fileListState != FileListState.UNKNOWN || fromGettingModelMsg;

        try {
            if (readyToReset) {
                if (mediaFileList != null && !mediaFileList.isEmpty()) {
                    for (MediaFile file : mediaFileList) {
                        file.setValid(false);
                    }

                    mediaFileList.clear();
                }
                stateMachine.sendMessage(MediaManagerStateMachine.MSG_REVERT_TO_RESET);
            }
        } finally {
            if (fileSnapshotLockAcquired) {
                lock.writeLock().unlock();
            }
        }
        return readyToReset;
    }

    /**
     * With true, it restores at most one setting: the auto flag if that was changed, otherwise the
     * MCS value. With false, it records the current config and turns auto off, or, if auto is
     * already off, sets MCS to 2 on an ADB link and 4 on any other link, unless it already holds
     * that value.
     */
    private void resetHdConfig(boolean isReset) {
        if (isReset) {
            if (needResetIsAuto) {
                setIsAuto(currentIsAuto);
            } else if (needResetMcs) {
                setMcs(currentMcs);
            }

        } else {
            currentIsAuto = DataOsdGetPushConfig.getInstance().getIsAuto();
            if (currentIsAuto) {
                setIsAuto(false);

            } else {
                currentMcs = DataOsdGetPushConfig.getInstance().getMcs();
                if (LinkManager.getInstance().getLinkType() == DJILinkType.ADB) {
                    if (this.currentMcs != 2) {
                        setMcs(2);
                    }
                } else {
                    if (this.currentMcs != 4) {
                        setMcs(4);
                    }
                }
            }
        }

    }

    /**
     * The parameter is the auto value sent to the link. When auto was turned off successfully, the
     * MCS step follows using the same link-type rule as resetHdConfig. Failures are ignored and
     * leave needResetIsAuto unchanged.
     */
    private void setIsAuto(final boolean isReset) {
        DataOsdSetConfig.getInstance().setIsAuto(isReset).start(new DataCallback() {
            @Override
            public void onSuccess(Object model) {
                needResetIsAuto = true;
                if (!isReset) {
                    if (LinkManager.getInstance().getLinkType() == DJILinkType.ADB) {
                        if (currentMcs != 2) {
                            setMcs(2);
                        }
                    } else {
                        if (currentMcs != 4) {
                            setMcs(4);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Ccode ccode) {

            }
        });
    }

    /**
     * needResetMcs becomes true only on success, so a failed set is never reverted later.
     */
    private void setMcs(int mcs) {
        DataOsdSetConfig.getInstance().setMcs(mcs).start(new DataCallback() {
            @Override
            public void onSuccess(Object model) {
                needResetMcs = true;
            }

            @Override
            public void onFailure(Ccode ccode) {

            }
        });
    }


    /**
     * Only UP_TO_DATE and INCOMPLETE send the INCOMPLETE message. RESET, UNKNOWN, SYNCING and
     * DELETING are left as they are so an ongoing fetch or delete is not disturbed. Returns true
     * when a message was sent.
     */
    private boolean updateFileListStateToNotComplete() {
        lock.writeLock().lock();
        try {
            boolean fileStateChanged = false;
            // 在以下这几种情况下，无须改变状态
            if (fileListState == FileListState.RESET
                    || fileListState == FileListState.UNKNOWN
                    || fileListState == FileListState.SYNCING
                    || fileListState == FileListState.DELETING) {
                // 别的反映 不干
            } else if (fileListState == FileListState.INCOMPLETE
                    || fileListState == FileListState.UP_TO_DATE) {
                stateMachine.sendMessage(MediaManagerStateMachine.MSG_UPDATE_TO_INCOMPLETE);
                fileStateChanged = true;
            } else {
                fileStateChanged = true;
            }

            return fileStateChanged;
        } finally {
            lock.writeLock().unlock();
        }
    }
}
