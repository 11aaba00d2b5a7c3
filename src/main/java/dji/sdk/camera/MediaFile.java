/*
 * Wraps one media file on a camera's storage and fetches its full data, thumbnail, preview and
 * sub-file list over the product link. Instances come either from a camera-reported
 * DJIAlbumFileInfo, whose fields are copied and mapped to SDK enums, or from Builder, which clone
 * and the sub-file lists also use. Each public fetch first checks the connection, then branches on
 * MediaType and on isHandled, and hands a Runnable to MediaDownloadManager.runTask for this camera
 * index. Each task registers the file name as downloading, calls one pull method of that camera's
 * album manager, reports through SDKCallbackDispatcher and then unregisters the name. Results are
 * stored in the fields thumbnail, preview, the two cache paths and downloadedSize, which the
 * getters return.
 */
package dji.sdk.camera;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import dji.common.camera.SettingsDefinitions;
import dji.common.error.DJICameraError;
import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;
import dji.internal.callback.SDKCallbackDispatcher;
import dji.internal.camera.MediaDownloadManager;
import dji.internal.util.FileUtils;
import dji.logic.album.manager.AlbumCacheManager;
import dji.logic.album.manager.litchis.DJIFileType;
import dji.logic.album.model.DJIAlbumFile;
import dji.logic.album.model.DJIAlbumFileInfo;
import dji.logic.album.model.DJIAlbumPullErrorType;
import dji.midware.callback.DataCallback;
import dji.midware.component.DJIComponentManager;
import dji.midware.data.config.P3.Ccode;
import dji.midware.data.manager.P3.ServiceManager;
import dji.midware.data.model.P3.DataCameraGetPushStateInfo;
import dji.midware.data.model.P3.DataCameraGetSpecialFileParams;
import dji.midware.util.CameraIndexUtil;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaFile implements Serializable{

    private final String TAG = getClass().getSimpleName();
    /**
     * Raw creation stamp as the camera reports it, kept beside timeCreated;
     * mediaInfoParseAlbumFile sends it back as createTimeOrg, and the three sub-file probes pass
     * this raw value to Builder.timeCreated unchanged.
     */
    protected long timeCreatedOrg;
    private static final long serialVersionUID = 1L;
    /**
     * Album record this object was made from; null for Builder instances unless set, in which case
     * the thumbnail fetches build one from the fields and store it here.
     */
    private DJIAlbumFileInfo albumFileInfo;
    private MediaType mediaType;
    private int index;
    /**
     * Position inside a group such as a panorama or shallow-focus set; a value above 0 adds a
     * two-digit suffix to the generated name.
     */
    private int subIndex;
    /**
     * Shot count of an aircraft panorama group; fetchSubFileDataList uses it as the first
     * sub-index to probe.
     */
    private int groupNum;
    private long fileSize;
    /**
     * Creation time in epoch milliseconds, read by getDateCreated; for sub-files built in
     * getSubMediaInfo it is parseTime of the raw stamp.
     */
    private long timeCreated;
    private float durationInSeconds;
    /**
     * Filled by getSubMediaInfo and passed to its callback as is; a walk that starts at sub-index
     * 0 clears it first. Copy-on-write, so a holder iterating the list sees a fixed snapshot while
     * later adds go to a new array.
     */
    private List<MediaFile> subMediaFileList = new CopyOnWriteArrayList<>();
    private SettingsDefinitions.VideoFrameRate frameRate;
    private SettingsDefinitions.VideoResolution resolution;
    /**
     * Set true by the record constructor and by Builder unless overridden; only setValid changes
     * it afterwards.
     */
    private boolean valid;
    private int cameraIndex = 0;
    /**
     * Set by handleThumbnailFetch when a thumbnail pull succeeds, cleared by resetThumbnail.
     */
    private Bitmap thumbnail;
    /**
     * Set by handlePreviewImageFetch when a preview pull succeeds, cleared by resetPreview.
     */
    private Bitmap preview;
    /**
     * Either generated from index, subIndex and type or given to Builder; it is also the key each
     * download task adds to and removes from MediaDownloadManager's downloading list.
     */
    String fileName;
    private SettingsDefinitions.Orientation videoOrientation;
    /**
     * Byte count from the latest progress or rate callback of a full-data download; it keeps the
     * last value after the download ends.
     */
    long downloadedSize;
    private String customInformation;

    /**
     * Set only by fetchThumbnailWithPath; null until such a fetch succeeds.
     */
    private String thumbnailCachePath;
    /**
     * Set only by fetchPreviewImageWithPath; null until such a fetch succeeds.
     */
    private String previewImageCachePath;
    /**
     * First sub-index probed for a shallow-focus set by checkBokehAvailableSubindex.
     */
    private static final int SIZE_BOKEH_GROUP = 15;

    /**
     * Copies every Builder field; when no file name was given it derives one, so a Builder without
     * a name must set mediaType or generateFileName fails on the null type.
     */
    private MediaFile(Builder builder) {
        cameraIndex = builder.cameraIndex;
        fileSize = builder.fileSize;
        durationInSeconds = builder.durationInSeconds;
        frameRate = builder.frameRate;
        resolution = builder.resolution;
        albumFileInfo = builder.albumFileInfo;
        index = builder.index;
        subIndex = builder.subIndex;
        groupNum = builder.groupNum;
        mediaType = builder.mediaType;
        timeCreated = builder.timeCreated;
        timeCreatedOrg = builder.timeCreatedOrg;
        videoOrientation = builder.videoOrientation;
        valid = builder.valid;
        thumbnail = builder.thumbnail;
        preview = builder.previewImage;
        downloadedSize = builder.downloadedSize;
        customInformation = builder.customInformation;
        thumbnailCachePath = builder.thumbnailCachePath;
        previewImageCachePath = builder.previewImageCachePath;
        // An empty string counts as no name, the same as null.
        if (TextUtils.isEmpty(builder.fileName)) {
            generateFileName();
        } else {
            fileName = builder.fileName;
        }
    }

    /*
     * ============= Methods  =============
     * */
    public MediaFile(DJIAlbumFileInfo albumFileInfo, int cameraIndex) {
        // Copies the camera's record field by field; the record itself is kept by reference, so
        // later writes to its subIndex, as fetchThumbnail makes for aircraft panoramas, change it
        // for every holder.
        this.cameraIndex = cameraIndex;
        this.albumFileInfo = albumFileInfo;
        timeCreated = albumFileInfo.createTime;
        timeCreatedOrg = albumFileInfo.createTimeOrg;
        // MediaType and DJIFileType share numeric codes; a code with no MediaType constant becomes
        // UNKNOWN.
        mediaType = MediaType.find(albumFileInfo.fileType.value());
        index = albumFileInfo.index;
        fileSize = albumFileInfo.length;
        frameRate = SettingsDefinitions.VideoFrameRate.find(albumFileInfo.frameRate);
        groupNum = albumFileInfo.groupNum;
        durationInSeconds = albumFileInfo.duration;
        subIndex = albumFileInfo.subIndex;
        // Only these four video sizes map to SDK resolutions; any other size value becomes
        // UNKNOWN.
        switch (albumFileInfo.resolution) {
            case Size_1280_720p:
                resolution = SettingsDefinitions.VideoResolution.RESOLUTION_1280x720;
                break;
            case Size_1920_1080p:
                resolution = SettingsDefinitions.VideoResolution.RESOLUTION_1920x1080;
                break;
            case Size_3840_2160p:
                resolution = SettingsDefinitions.VideoResolution.RESOLUTION_3840x2160;
                break;
            case Size_4096_2160p:
                resolution = SettingsDefinitions.VideoResolution.RESOLUTION_4096x2160;
                break;
            default:
                resolution = SettingsDefinitions.VideoResolution.UNKNOWN;
                break;
        }

        // Only MOV and MP4 use the record's rotation: 0 and 1 pick the first two Orientation
        // constants by declaration order, anything above 1 gives UNKNOWN, and every other type is
        // reported as LANDSCAPE.
        if (mediaType == MediaType.MOV || mediaType == MediaType.MP4) {
            if (albumFileInfo.rotation > 1) {
                videoOrientation = SettingsDefinitions.Orientation.UNKNOWN;
            } else {
                videoOrientation = SettingsDefinitions.Orientation.values()[albumFileInfo.rotation];
            }
        } else {
            videoOrientation = SettingsDefinitions.Orientation.LANDSCAPE;
        }
        // The name is always generated here, never taken from the record, and the file starts out
        // valid.
        generateFileName();
        valid = true;
    }

    /**
     * Currently does nothing.
     */
    public void fetchCustomInformation(@NonNull final CommonCallbacks.CompletionCallback callback) {
    }

    /**
     * Fetch the file data from remote.
     *
     * @param destDir   The directory to store the file data.
     * @param destFileName The name of the file without extension.
     * @param callback     The listener for completion.
     */
    public void fetchFileData(@NonNull final File destDir, @Nullable final String destFileName, @NonNull final DownloadListener<String> callback) {
        // The @NonNull annotation is not enforced at runtime, so a null listener makes the call
        // return without doing anything.
        if (callback == null) {
            return;
        }
        // Fails with NOT_CONNECTED before touching the file system when no link to the product is
        // up.
        if (!ServiceManager.getInstance().isConnected()) {
            SDKCallbackDispatcher.invokeDownloadFailure(callback, DJICameraError.NOT_CONNECTED);
            return;
        }
        // mkdirs creates every missing level of the destination path; if that fails the call ends
        // with COMMON_EXECUTION_FAILED.
        if (!destDir.exists() && !destDir.mkdirs()) {
            SDKCallbackDispatcher.invokeDownloadFailure(callback, DJIError.COMMON_EXECUTION_FAILED);
            return;
        }

        // A fresh record built from the current fields, so the download does not change the stored
        // albumFileInfo.
        DJIAlbumFileInfo mediaFile = mediaInfoParseAlbumFile();
        // Each download is written first under the manager's cache directory, named by the record,
        // and moved into place on success.
        String cachePath = MediaDownloadManager.getCachePath();
        // Panorama and shallow-focus files are saved with .jpg appended to the full name: with no
        // destFileName a file named DJI_0012.panorama gives DJI_0012.panorama.jpg, and
        // destFileName trip gives trip.panorama.jpg.
        String jpgFileName = TextUtils.isEmpty(destFileName) ? getFileName() + ".jpg" : destFileName + getExt() + ".jpg";
        // Other types keep their own extension, so destFileName trip for a MOV gives trip.mov; an
        // empty destFileName keeps the generated name.
        String fileName = TextUtils.isEmpty(destFileName) ? getFileName() : destFileName + getExt();
        // Four paths: handheld panorama, aircraft panorama, shallow-focus set, and every other
        // type.
        if (getMediaType() == MediaType.PANORAMA) {
            if (isHandled()) {
                // Handheld panoramas go into a folder per index, padded to four digits: index 12
                // gives destDir/pano_0012.
                String albumPath = destDir.getPath() + File.separator + "pano_" + String.format("%04d", mediaFile.index);
                downloadOnePanoMediaData(mediaFile, cachePath + mediaFile.getPanoCacheName(), albumPath, jpgFileName, callback);
            } else {
                // Aircraft panoramas go into a folder whose name the record derives.
                String albumPath = destDir.getPath() + File.separator + mediaFile.getAircraftPanoDirName();
                downloadOneAirCraftPanoMediaData(mediaFile, cachePath + mediaFile.getAircraftPanoCacheName(), albumPath, jpgFileName, callback);
            }
        } else if (getMediaType() == MediaType.SHALLOW_FOCUS) {
            // Shallow-focus sets also get their own folder, named by the record.
            String albumPath = destDir.getPath() + File.separator + mediaFile.getBokehDirName();
            downloadOneBokehMediaData(mediaFile, cachePath + mediaFile.getBokehCacheName(), albumPath, jpgFileName, callback);
        } else {
            // Plain files are placed straight into destDir with no subfolder.
            downloadOneMediaData(mediaFile, cachePath + mediaFile.getFileCacheName(), destDir.getPath(), fileName, callback);
        }
    }

    /**
     * Pulls the preview bitmap into preview and then clears the album cache; the branching matches
     * fetchPreviewImageWithPath, which passes true instead and keeps the cached file and its path.
     */
    public void fetchPreview(@NonNull final CommonCallbacks.CompletionCallback callback) {
        if (callback == null) {
            return;
        }
        if (!ServiceManager.getInstance().isConnected()) {
            // Reports NOT_CONNECTED through the completion callback and starts no task.
            SDKCallbackDispatcher.invokeResult(callback, DJICameraError.NOT_CONNECTED);
            return;
        }
        DJIAlbumFileInfo mediaFile = mediaInfoParseAlbumFile();
        if (getMediaType() == MediaType.PANORAMA) {
            if (isHandled()) {
                downloadOnePanoPreviewImage(mediaFile, callback, false);
            } else {
                downloadAircraftPanoPreviewImage(mediaFile, callback, false);
            }
        } else if (getMediaType() == MediaType.SHALLOW_FOCUS) {
            downloadOneBokehPreviewImage(mediaFile, callback, false);
        } else {
            downloadOnePreviewImage(mediaFile, callback, false);
        }
    }

    /**
     * Same as fetchPreview but passes returnCachePath true, so previewImageCachePath is set and
     * the album cache is left in place.
     */
    public void fetchPreviewImageWithPath(@NonNull final CommonCallbacks.CompletionCallback callback) {
        if (callback == null) {
            return;
        }
        if (!ServiceManager.getInstance().isConnected()) {
            SDKCallbackDispatcher.invokeResult(callback, DJICameraError.NOT_CONNECTED);
            return;
        }
        DJIAlbumFileInfo mediaFile = mediaInfoParseAlbumFile();
        if (getMediaType() == MediaType.PANORAMA) {
            if (isHandled()) {
                downloadOnePanoPreviewImage(mediaFile, callback, true);
            } else {
                downloadAircraftPanoPreviewImage(mediaFile, callback, true);
            }
        } else if (getMediaType() == MediaType.SHALLOW_FOCUS) {
            downloadOneBokehPreviewImage(mediaFile, callback, true);
        } else {
            downloadOnePreviewImage(mediaFile, callback, true);
        }
    }

    /**
     * Fetch the sub file data of a remote file.
     */
    public void fetchSubFileDataList(@NonNull final CommonCallbacks.CompletionCallbackWith<List<MediaFile>> callback) {
        // A null listener returns at once, since the annotation is not enforced at runtime.
        if (callback == null) {
            return;
        }
        if (!ServiceManager.getInstance().isConnected()) {
            SDKCallbackDispatcher.invokeFailure(callback, DJICameraError.NOT_CONNECTED);
            return;
        }
        // Sub-files are looked up only while the pushed camera state reports an inserted SD card.
        if (!DataCameraGetPushStateInfo.getInstance().getSDCardInsertState()) {
            SDKCallbackDispatcher.invokeFailure(callback, DJICameraError.SD_CARD_NOT_INSERTED);
            return;
        }
        // Only panoramas and shallow-focus sets have sub-files; any other type fails with
        // MEDIA_INVALID_REQUEST_TYPE.
        if (getMediaType() != MediaType.PANORAMA && getMediaType() != MediaType.SHALLOW_FOCUS) {
            SDKCallbackDispatcher.invokeFailure(callback, DJICameraError.MEDIA_INVALID_REQUEST_TYPE);
            return;
        }

        if (getMediaType() == MediaType.PANORAMA) {
            if (isHandled()) {
                // Handheld cameras whose pushed state version is 4 or higher are asked for each
                // sub-file in turn starting at 0; older ones are probed downward from 8.
                if (DataCameraGetPushStateInfo.getInstance().getVerstion() >= 4) {
                    getSubMediaInfo(callback, getIndex(), 0);
                } else {
                    checkPanoramaAvailableSubindex(8, callback);
                }
            } else {
                // Aircraft panoramas are probed starting at the group's own shot count.
                checkAircraftPanoramaAvailableSubindex(getGroupNum(), callback);
            }
        } else {
            // Shallow-focus sets are probed downward starting at SIZE_BOKEH_GROUP.
            checkBokehAvailableSubindex(SIZE_BOKEH_GROUP, callback);
        }
    }

    /**
     * Pulls the thumbnail bitmap into thumbnail and then clears the album cache;
     * fetchThumbnailWithPath runs the same branches with returnCachePath true.
     */
    public void fetchThumbnail(@Nullable final CommonCallbacks.CompletionCallback callback) {
        if (callback == null) {
            return;
        }
        if (!ServiceManager.getInstance().isConnected()) {
            SDKCallbackDispatcher.invokeResult(callback, DJICameraError.NOT_CONNECTED);
            return;
        }
        // Builder-made instances may have no record; one is built from the fields and kept, so
        // later fetches reuse it.
        if (albumFileInfo == null) {
            albumFileInfo = mediaInfoParseAlbumFile();
        }
        if (getMediaType() == MediaType.PANORAMA) {
            if (isHandled()) {
                downloadOnePanoThumbnail(albumFileInfo, callback, false);
            } else {
                // Aircraft panoramas fetch the thumbnail of sub-file 1; this write goes to the
                // stored record itself and stays in place afterwards.
                albumFileInfo.subIndex = 1;
                downloadOneThumbnail(albumFileInfo, callback, false);
            }
        } else if (getMediaType() == MediaType.SHALLOW_FOCUS) {
            downloadBokehThumbnail(albumFileInfo, callback, false);
        } else {
            downloadOneThumbnail(albumFileInfo, callback, false);
        }

    }

    /**
     * Like fetchThumbnail but passes returnCachePath true, so thumbnailCachePath is recorded and
     * the album cache is not cleared.
     */
    public void fetchThumbnailWithPath(@NonNull final CommonCallbacks.CompletionCallback callback) {
        if (callback == null) {
            return;
        }
        if (!ServiceManager.getInstance().isConnected()) {
            SDKCallbackDispatcher.invokeResult(callback, DJICameraError.NOT_CONNECTED);
            return;
        }
        // Builds and stores a record from the fields when none exists yet, as fetchThumbnail does.
        if (albumFileInfo == null) {
            albumFileInfo = mediaInfoParseAlbumFile();
        }
        if (getMediaType() == MediaType.PANORAMA) {
            if (isHandled()) {
                downloadOnePanoThumbnail(albumFileInfo, callback, true);
            } else {
                albumFileInfo.subIndex = 1;
                downloadOneThumbnail(albumFileInfo, callback, true);
            }
        } else if (getMediaType() == MediaType.SHALLOW_FOCUS) {
            downloadBokehThumbnail(albumFileInfo, callback, true);
        } else {
            downloadOneThumbnail(albumFileInfo, callback, true);
        }
    }

    public String getCustomInformation() {
        return customInformation;
    }

    /**
     * @return String date formatted: "yyyy-MM-dd kk:mm:ss"
     */
    public String getDateCreated() {
        // In android.text.format.DateFormat, kk is the hour field counted 1 to 24, so midnight
        // prints as 24; timeCreated is read as epoch milliseconds and shown in the device's time
        // zone.
        CharSequence charSequence = android.text.format.DateFormat.format("yyyy-MM-dd kk:mm:ss", timeCreated);
        return charSequence.toString();
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    /**
     * @return duration of the file(seconds)
     */
    public float getDurationInSeconds() {
        return durationInSeconds;
    }

    /**
     * Lowercased enum name with a leading dot: MOV gives .mov and RAW_DNG gives .raw_dng;
     * fetchFileData uses it to build target names.
     */
    String getExt() {
        return "." + mediaType.toString().toLowerCase(Locale.ENGLISH);
    }

    /**
     * @return The name of the file.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @return The size of the file.
     */
    public long getFileSize() {
        return fileSize;
    }

    /**
     * @return The frame rate for video.
     */
    public SettingsDefinitions.VideoFrameRate getFrameRate() {
        return frameRate;
    }

    public int getGroupNum() {
        return groupNum;
    }

    /**
     * @return The index of the file.
     */
    public int getIndex() {
        return index;
    }

    /**
     * Returns the stored record, which may be null for Builder instances until a thumbnail fetch
     * fills it.
     */
    public DJIAlbumFileInfo getInnerFileInfo() {
        return albumFileInfo;
    }

    /**
     * @return The file type.
     */
    public MediaType getMediaType() {
        return mediaType;
    }

    /**
     * Get preview of the media file.
     *
     * @return If preview does not exit, <code>null</code> will be returned.
     */
    public Bitmap getPreview() {
        return preview;
    }

    /**
     * Null until fetchPreviewImageWithPath succeeds; fetchPreview leaves it unchanged.
     */
    public String getPreviewImageCachePath() {
        return previewImageCachePath;
    }

    /**
     * @return The resolution of the video.
     */
    public SettingsDefinitions.VideoResolution getResolution() {
        return resolution;
    }

    /**
     * @return The sub index of the file if it is a sub file.
     */
    public int getSubIndex() {
        return subIndex;
    }

    /**
     * Get thumbnail of the media file.
     *
     * @return If thumbnail does not exit, <code>null</code> will be returned.
     */
    public Bitmap getThumbnail() {
        return thumbnail;
    }

    /**
     * Null until fetchThumbnailWithPath succeeds; fetchThumbnail leaves it unchanged.
     */
    public String getThumbnailCachePath() {
        return thumbnailCachePath;
    }

    /**
     * @return Creation time for the file.
     */
    public long getTimeCreated() {
        return timeCreated;
    }

    /**
     * @return The orientation of the video; LANDSCAPE for files that are not videos.
     */
    public SettingsDefinitions.Orientation getVideoOrientation() {
        return videoOrientation;
    }

    /**
     * @return The validation of the file.
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Reset the preview of the media file to null.
     *
     * @param callback The listener for completion.
     */
    public void resetPreview(@Nullable final CommonCallbacks.CompletionCallback callback) {
        // Only drops the bitmap reference; previewImageCachePath is left as it was.
        preview = null;
    }

    /**
     * Reset the thumbnail of the media file to null.
     *
     * @param callback The listener for completion.
     */
    public void resetThumbnail(@Nullable final CommonCallbacks.CompletionCallback callback) {
        // Only drops the bitmap reference; thumbnailCachePath is left as it was.
        thumbnail = null;
    }

    public void setCustomInformation(String customInformation) {
        this.customInformation = customInformation;
    }

    /**
     * @param valid The validation of the file.
     */
    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void stopFetchingFileData(@Nullable final CommonCallbacks.CompletionCallback callback) {
        // Stops whatever pull the album manager for this camera is running, selecting the camera
        // by its protocol id first.
        MediaDownloadManager.getInstance().getAlbumManager(cameraIndex).setCameraId(getCameraIdInProtocolByIndex()).stopPull();
        // Empties the manager's whole downloading list, not just this file's entry.
        MediaDownloadManager.getInstance().clearDownloadingFiles();
    }

    /**
     * Counts aircraft panorama shots by pulling a thumbnail for a record whose subIndex is the
     * probe value and, on failure, trying again one lower. The first success reports sub-files 1
     * through subIndex, so success at 5 gives five entries numbered 1 to 5; failing all the way
     * down to 1 reports MEDIA_NO_SUBMEDIA_FILES.
     */
    private void checkAircraftPanoramaAvailableSubindex(final int subIndex,
                                                        final CommonCallbacks.CompletionCallbackWith<List<MediaFile>> callback) {
        final DJIAlbumFileInfo panoFile = mediaInfoParseAlbumFile();
        // Each probe gets a fresh record copy, so the stored albumFileInfo is not changed.
        panoFile.subIndex = subIndex;
        downloadOneThumbnail(panoFile, new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError djiError) {
                if (djiError == null) {
                    List<MediaFile> list = new ArrayList<>();
                    for (int i = 1; i <= subIndex; i++) {
                        // Entries carry only index, sub-index, type, the raw stamp as time and
                        // camera index; their size stays 0 and their names are generated, such as
                        // DJI_0012_03.panorama.
                        list.add(new Builder()
                                .index(index)
                                .subIndex(i)
                                .mediaType(MediaType.PANORAMA)
                                .timeCreated(timeCreatedOrg)
                                .cameraIndex(cameraIndex)
                                .build());
                    }
                    SDKCallbackDispatcher.invokeSuccess(callback, list);
                } else {
                    if (subIndex > 1) {
                        // downloadOneThumbnail leaves subIndex as it is, so this equals subIndex
                        // minus one.
                        int nextSubIndex = panoFile.subIndex - 1;
                        checkAircraftPanoramaAvailableSubindex(nextSubIndex, callback);
                    } else {
                        SDKCallbackDispatcher.invokeFailure(callback, DJICameraError.MEDIA_NO_SUBMEDIA_FILES);
                    }
                }
            }
        }, false);
    }

    /**
     * The same downward probe for shallow-focus sets, using the bokeh thumbnail pull and going
     * down as far as 0 before reporting MEDIA_NO_SUBMEDIA_FILES.
     */
    private void checkBokehAvailableSubindex(final int subIndex,
                                             final CommonCallbacks.CompletionCallbackWith<List<MediaFile>> callback) {
        final DJIAlbumFileInfo panoFile = mediaInfoParseAlbumFile();
        panoFile.subIndex = subIndex;
        downloadBokehThumbnail(panoFile, new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError djiError) {
                if (djiError == null) {
                    List<MediaFile> list = new ArrayList<>();
                    // The list includes sub-index 0, so success at 15 gives 16 entries numbered 0
                    // to 15.
                    for (int i = 0; i <= subIndex; i++) {
                        list.add(new Builder()
                                .index(index)
                                .subIndex(i)
                                .mediaType(MediaType.SHALLOW_FOCUS)
                                .timeCreated(timeCreatedOrg)
                                .cameraIndex(cameraIndex)
                                .build());
                    }
                    SDKCallbackDispatcher.invokeSuccess(callback, list);
                } else {
                    if (subIndex > 0) {
                        int nextSubIndex = subIndex - 1;
                        checkBokehAvailableSubindex(nextSubIndex, callback);
                    } else {
                        SDKCallbackDispatcher.invokeFailure(callback, DJICameraError.MEDIA_NO_SUBMEDIA_FILES);
                    }
                }
            }
        }, false);
    }

    /**
     * The downward probe for handheld panoramas on cameras below state version 4, using the
     * panorama thumbnail pull and ending at 1.
     */
    private void checkPanoramaAvailableSubindex(final int subIndex,
                                                final CommonCallbacks.CompletionCallbackWith<List<MediaFile>> callback) {
        final DJIAlbumFileInfo panoFile = mediaInfoParseAlbumFile();
        panoFile.subIndex = subIndex;
        downloadOnePanoThumbnail(panoFile, new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError djiError) {
                if (djiError == null) {
                    List<MediaFile> list = new ArrayList<>();
                    // Success at probe value n gives n entries numbered 1 to n, each built with
                    // only index, sub-index, type, raw time and camera index.
                    for (int i = 1; i <= subIndex; i++) {
                        list.add(new Builder()
                                .index(index)
                                .subIndex(i)
                                .mediaType(MediaType.PANORAMA)
                                .timeCreated(timeCreatedOrg)
                                .cameraIndex(cameraIndex)
                                .build());
                    }
                    SDKCallbackDispatcher.invokeSuccess(callback, list);
                } else {
                    if (subIndex > 1) {
                        int nextSubIndex = subIndex - 1;
                        checkPanoramaAvailableSubindex(nextSubIndex, callback);
                    } else if (subIndex == 1) {
                        SDKCallbackDispatcher.invokeFailure(callback, DJICameraError.MEDIA_NO_SUBMEDIA_FILES);
                    }
                }
            }
        }, false);
    }

    /**
     * Clone MediaFile.
     */
    @Override public MediaFile clone() {
        // Copies every field through Builder, fileName included, so the copy keeps the same name
        // rather than a generated one; the record and both bitmaps are shared by reference, and
        // the copy's subMediaFileList starts empty.
        return new Builder().cameraIndex(cameraIndex).fileSize(fileSize)
                .durationInSeconds(durationInSeconds).frameRate(frameRate).resolution(resolution)
                .albumFileInfo(albumFileInfo).index(index).subIndex(subIndex).groupNum(groupNum)
                .mediaType(mediaType).timeCreated(timeCreated).timeCreatedOrg(timeCreatedOrg)
                .orientation(videoOrientation).valid(valid).thumbnail(thumbnail)
                .previewImage(preview).downloadedSize(downloadedSize)
                .customInformation(customInformation).thumbnailCachePath(thumbnailCachePath)
                .previewImageCachePath(previewImageCachePath).fileName(fileName)
                .build();
    }

    /**
     * Pulls the preview of sub-file 1 of an aircraft panorama with the generic pullPreview;
     * progress, rate and start events are ignored.
     */
    private void downloadAircraftPanoPreviewImage(final DJIAlbumFileInfo panoFile, final CommonCallbacks.CompletionCallback callback, final boolean returnCachePath) {
        MediaDownloadManager.getInstance().runTask(this.cameraIndex, new Runnable() {
            @Override
            public void run() {
                // The name stays registered as downloading for the whole pull and is removed in
                // both completion callbacks.
                MediaDownloadManager.getInstance().addDownloadingFile(fileName);
                // The subIndex write goes to the record passed in, which the callers build fresh
                // from the fields.
                panoFile.subIndex = 1;
                MediaDownloadManager.getInstance().getAlbumManager(cameraIndex).setCameraId(getCameraIdInProtocolByIndex()).pullPreview(panoFile, new dji.logic.album.manager.AlbumPullManager.PullListener<DJIAlbumFile>() {
                    public void onFailure(DJIAlbumPullErrorType djiAlbumPullErrorType) {
                        // Pull errors are mapped to camera errors and reported through the
                        // completion callback.
                        SDKCallbackDispatcher.invokeResult(callback, DJICameraError.getDJIError(djiAlbumPullErrorType));
                        MediaDownloadManager.getInstance().removeDownloadingFile(fileName);
                    }

                    public void onProgress(long l, long l1) {
                    }

                    public void onRateUpdate(long l, long l1, long l2) {
                    }

                    public void onStart() {
                    }

                    public void onSuccess(DJIAlbumFile djiAlbumFile) {
                        // handlePreviewImageFetch stores the bitmap and reports success before the
                        // name is unregistered.
                        MediaFile.this.handlePreviewImageFetch(djiAlbumFile, returnCachePath, callback);
                        MediaDownloadManager.getInstance().removeDownloadingFile(fileName);
                    }
                });
            }
        });
    }

    /**
     * Pulls a shallow-focus thumbnail through pullBokehThumbnail and hands the result to
     * handleThumbnailFetch.
     */
    private void downloadBokehThumbnail(final DJIAlbumFileInfo panoFile,
                                        final CommonCallbacks.CompletionCallback callback,
                                        final boolean returnCachePath) {
        MediaDownloadManager.getInstance().runTask(this.cameraIndex, new Runnable() {
            @Override
            public void run() {
                // Sets subIndex to 1 on the passed record before the name is registered and the
                // pull starts.
                panoFile.subIndex = 1;
                MediaDownloadManager.getInstance().addDownloadingFile(fileName);
                MediaDownloadManager.getInstance().getAlbumManager(cameraIndex).setCameraId(getCameraIdInProtocolByIndex()).pullBokehThumbnail(panoFile, new dji.logic.album.manager.AlbumPullManager.PullListener<DJIAlbumFile>() {
                    @Override public void onFailure(DJIAlbumPullErrorType djiAlbumPullErrorType) {
                        // Failures go to the same completion callback that
                        // checkBokehAvailableSubindex uses to decide whether to try a lower
                        // sub-index.
                        SDKCallbackDispatcher.invokeResult(callback, DJICameraError.getDJIError(djiAlbumPullErrorType));
                        MediaDownloadManager.getInstance().removeDownloadingFile(fileName);
                    }

                    @Override public void onProgress(long l, long l1) {

                    }

                    @Override public void onRateUpdate(long l, long l1, long l2) {

                    }

                    @Override public void onStart() {

                    }

                    @Override public void onSuccess(DJIAlbumFile djiAlbumFile) {
                        MediaFile.this.handleThumbnailFetch(djiAlbumFile, returnCachePath, callback);
                        MediaDownloadManager.getInstance().removeDownloadingFile(fileName);
                    }
                });
            }
        });
    }

    /**
     * Downloads an aircraft panorama into the cache and moves it into albumPath under the .jpg
     * name. The fileName parameter shadows the field, so MediaFile.this.fileName is the
     * downloading key and the bare fileName is the target name.
     */
    private void downloadOneAirCraftPanoMediaData(final DJIAlbumFileInfo mediaFile, final String cachePath,
                                                  final String albumPath, final String fileName,
                                                  final DownloadListener<String> callback) {
        MediaDownloadManager.getInstance().runTask(this.cameraIndex, new Runnable() {
            @Override
            public void run() {
                MediaDownloadManager.getInstance().addDownloadingFile(MediaFile.this.fileName);
                MediaDownloadManager.getInstance().getAlbumManager(cameraIndex).setCameraId(getCameraIdInProtocolByIndex()).pullAircraftPanoFile(mediaFile, new dji.logic.album.manager.AlbumPullManager.PullListener<DJIAlbumFile>() {
                    public void onFailure(DJIAlbumPullErrorType djiAlbumPullErrorType) {
                        // Failures are reported through the download listener's failure path, not
                        // a completion callback.
                        SDKCallbackDispatcher.invokeDownloadFailure(callback, DJICameraError.getDJIError(djiAlbumPullErrorType));
                        MediaDownloadManager.getInstance().removeDownloadingFile(MediaFile.this.fileName);
                    }

                    public void onProgress(long downloadSize, long totalSize) {
                        // Progress is copied into downloadedSize before it is forwarded, so
                        // getDownloadedSize follows the transfer.
                        downloadedSize = downloadSize;
                        SDKCallbackDispatcher.invokeDownloadProgress(callback, downloadSize, totalSize);
                    }

                    public void onRateUpdate(long downloadSize, long totalSize, long timeInMilliseconds) {
                        downloadedSize = downloadSize;
                        SDKCallbackDispatcher.invokeDownloadRateUpdate(callback, downloadSize, totalSize, timeInMilliseconds);
                    }

                    // The listener's start event is forwarded only when the pull reports that it
                    // has started.
                    public void onStart() {
                        SDKCallbackDispatcher.invokeDownloadStart(callback);
                    }

                    public void onSuccess(DJIAlbumFile djiAlbumFile) {
                        // mkdir creates only this last level; its parent, destDir, was created by
                        // fetchFileData.
                        File albumDir = new File(albumPath);
                        if (!albumDir.exists()) {
                            albumDir.mkdir();
                        }
                        // After the move the album cache is cleared and the cache path is deleted,
                        // leaving nothing of this download in the cache directory.
                        File fileCache = new File(cachePath);
                        FileUtils.moveFile(fileCache, new File(albumDir, fileName));
                        AlbumCacheManager.getInstance().clearCache();
                        fileCache.delete();
                        // Success reports the folder path, not the full path of the saved file.
                        SDKCallbackDispatcher.invokeDownloadSuccess(callback, albumPath);
                        MediaDownloadManager.getInstance().removeDownloadingFile(MediaFile.this.fileName);
                    }
                });
            }
        });
    }

    /**
     * The same download flow for a shallow-focus set through pullBokehFile; here the target name
     * is destFileName, so the bare fileName used when unregistering is the field.
     */
    private void downloadOneBokehMediaData(final DJIAlbumFileInfo mediaFile, final String cachePath,
            final String albumPath, final String destFileName,
            final DownloadListener<String> callback) {
        MediaDownloadManager.getInstance().runTask(this.cameraIndex, new Runnable() {
            @Override
            public void run() {
                MediaDownloadManager.getInstance().addDownloadingFile(MediaFile.this.fileName);
                MediaDownloadManager.getInstance().getAlbumManager(cameraIndex).setCameraId(getCameraIdInProtocolByIndex())
                        .pullBokehFile(mediaFile, new dji.logic.album.manager.AlbumPullManager.PullListener<DJIAlbumFile>() {
                            public void onFailure(DJIAlbumPullErrorType djiAlbumPullErrorType) {
                                SDKCallbackDispatcher.invokeDownloadFailure(callback, DJICameraError.getDJIError(djiAlbumPullErrorType));
                                MediaDownloadManager.getInstance().removeDownloadingFile(MediaFile.this.fileName);
                            }

                            public void onProgress(long downloadSize, long totalSize) {
                                // Mirrors progress into downloadedSize as the other full-data
                                // downloads do.
                                downloadedSize = downloadSize;
                                SDKCallbackDispatcher.invokeDownloadProgress(callback, downloadSize, totalSize);
                            }

                            public void onRateUpdate(long downloadSize, long totalSize, long timeInMilliseconds) {
                                downloadedSize = downloadSize;
                                SDKCallbackDispatcher.invokeDownloadRateUpdate(callback, downloadSize, totalSize, timeInMilliseconds);
                            }

                            public void onStart() {
                                SDKCallbackDispatcher.invokeDownloadStart(callback);
                            }

                            public void onSuccess(DJIAlbumFile djiAlbumFile) {
                                File albumDir = new File(albumPath);
                                if (!albumDir.exists()) {
                                    albumDir.mkdir();
                                }
                                File fileCache = new File(cachePath);
                                // The file is saved inside the bokeh folder under the .jpg name
                                // chosen in fetchFileData.
                                FileUtils.moveFile(fileCache, new File(albumDir, destFileName));
                                AlbumCacheManager.getInstance().clearCache();
                                fileCache.delete();
                                // As with the other full-data downloads, the folder path is what
                                // the listener receives.
                                SDKCallbackDispatcher.invokeDownloadSuccess(callback, albumPath);
                                MediaDownloadManager.getInstance().removeDownloadingFile(fileName);
                            }
                        });
            }
        });
    }

    /**
     * Pulls a shallow-focus preview through pullBokehPreview, resetting the record's subIndex to 0
     * first.
     */
    private void downloadOneBokehPreviewImage(final DJIAlbumFileInfo panoFile, final CommonCallbacks.CompletionCallback callback, final boolean returnCachePath) {
        MediaDownloadManager.getInstance().runTask(this.cameraIndex, new Runnable() {
            public void run() {
                MediaDownloadManager.getInstance().addDownloadingFile(fileName);
                panoFile.subIndex = 0;
                MediaDownloadManager.getInstance().getAlbumManager(cameraIndex).setCameraId(getCameraIdInProtocolByIndex()).pullBokehPreview(panoFile, new dji.logic.album.manager.AlbumPullManager.PullListener<DJIAlbumFile>() {
                    public void onFailure(DJIAlbumPullErrorType djiAlbumPullErrorType) {
                        SDKCallbackDispatcher.invokeResult(callback, DJICameraError.getDJIError(djiAlbumPullErrorType));
                        MediaDownloadManager.getInstance().removeDownloadingFile(fileName);
                    }

                    public void onProgress(long downloadSize, long totalSize) {
                    }

                    public void onRateUpdate(long downloadSize, long totalSize, long timeInMilliseconds) {
                    }

                    public void onStart() {
                    }

                    public void onSuccess(DJIAlbumFile djiAlbumFile) {
                        // The stored preview and, when requested, the cache path come from this
                        // pull's result.
                        MediaFile.this.handlePreviewImageFetch(djiAlbumFile, returnCachePath, callback);
                        MediaDownloadManager.getInstance().removeDownloadingFile(fileName);
                    }
                });
            }
        });

    }

    /**
     * Downloads any single file that is neither a panorama nor a shallow-focus set; albumPath is
     * destDir itself, and the fileName parameter shadows the field as in the aircraft variant.
     */
    private void downloadOneMediaData(final DJIAlbumFileInfo mediaFile, final String cachePath, final String albumPath, final String fileName, final DownloadListener<String> callback) {
        MediaDownloadManager.getInstance().runTask(this.cameraIndex, new Runnable() {
            @Override
            public void run() {
                MediaDownloadManager.getInstance().addDownloadingFile(MediaFile.this.fileName);
                MediaDownloadManager.getInstance().getAlbumManager(cameraIndex).setCameraId(getCameraIdInProtocolByIndex()).pullFile(mediaFile, new dji.logic.album.manager.AlbumPullManager.PullListener<DJIAlbumFile>() {
                    public void onFailure(DJIAlbumPullErrorType djiAlbumPullErrorType) {
                        SDKCallbackDispatcher.invokeDownloadFailure(callback, DJICameraError.getDJIError(djiAlbumPullErrorType));
                        MediaDownloadManager.getInstance().removeDownloadingFile(MediaFile.this.fileName);
                    }

                    public void onProgress(long downloadSize, long totalSize) {
                        // Keeps downloadedSize in step with the bytes the pull has reported so
                        // far.
                        downloadedSize = downloadSize;
                        SDKCallbackDispatcher.invokeDownloadProgress(callback, downloadSize, totalSize);
                    }

                    public void onRateUpdate(long downloadSize, long totalSize, long timeInMilliseconds) {
                        downloadedSize = downloadSize;
                        SDKCallbackDispatcher.invokeDownloadRateUpdate(callback, downloadSize, totalSize, timeInMilliseconds);
                    }

                    public void onStart() {
                        SDKCallbackDispatcher.invokeDownloadStart(callback);
                    }

                    public void onSuccess(DJIAlbumFile djiAlbumFile) {
                        File albumDir = new File(albumPath);
                        if (!albumDir.exists()) {
                            albumDir.mkdir();
                        }
                        File fileCache = new File(cachePath);
                        // The target keeps the type's own extension, since fetchFileData passes
                        // the name without .jpg here.
                        FileUtils.moveFile(fileCache, new File(albumDir, fileName));
                        AlbumCacheManager.getInstance().clearCache();
                        fileCache.delete();
                        SDKCallbackDispatcher.invokeDownloadSuccess(callback, albumPath);
                        MediaDownloadManager.getInstance().removeDownloadingFile(MediaFile.this.fileName);
                    }
                });
            }
        });
    }

    /**
     * Downloads a handheld panorama through pullPanoFile into the cache, then moves it into the
     * pano_ folder under the .jpg name.
     */
    private void downloadOnePanoMediaData(final DJIAlbumFileInfo mediaFile, final String cachePath, final String albumPath, final String fileName, final DownloadListener<String> callback) {
        MediaDownloadManager.getInstance().runTask(this.cameraIndex, new Runnable() {
            @Override
            public void run() {
                MediaDownloadManager.getInstance().addDownloadingFile(MediaFile.this.fileName);
                MediaDownloadManager.getInstance().getAlbumManager(cameraIndex).setCameraId(getCameraIdInProtocolByIndex()).pullPanoFile(mediaFile, new dji.logic.album.manager.AlbumPullManager.PullListener<DJIAlbumFile>() {
                    public void onFailure(DJIAlbumPullErrorType djiAlbumPullErrorType) {
                        SDKCallbackDispatcher.invokeDownloadFailure(callback, DJICameraError.getDJIError(djiAlbumPullErrorType));
                        MediaDownloadManager.getInstance().removeDownloadingFile(MediaFile.this.fileName);
                    }

                    public void onProgress(long downloadSize, long totalSize) {
                        // Mirrors progress into downloadedSize before forwarding it to the
                        // listener.
                        downloadedSize = downloadSize;
                        SDKCallbackDispatcher.invokeDownloadProgress(callback, downloadSize, totalSize);
                    }

                    public void onRateUpdate(long downloadSize, long totalSize, long timeInMilliseconds) {
                        downloadedSize = downloadSize;
                        SDKCallbackDispatcher.invokeDownloadRateUpdate(callback, downloadSize, totalSize, timeInMilliseconds);
                    }

                    public void onStart() {
                        SDKCallbackDispatcher.invokeDownloadStart(callback);
                    }

                    public void onSuccess(DJIAlbumFile djiAlbumFile) {
                        File albumDir = new File(albumPath);
                        if (!albumDir.exists()) {
                            albumDir.mkdir();
                        }
                        File fileCache = new File(cachePath);
                        // The move targets the per-index pano_ folder built in fetchFileData.
                        FileUtils.moveFile(fileCache, new File(albumDir, fileName));
                        AlbumCacheManager.getInstance().clearCache();
                        fileCache.delete();
                        SDKCallbackDispatcher.invokeDownloadSuccess(callback, albumPath);
                        MediaDownloadManager.getInstance().removeDownloadingFile(MediaFile.this.fileName);
                    }
                });
            }
        });
    }

    /**
     * Pulls a handheld panorama preview through pullPanoPreview after setting the record's
     * subIndex to 1.
     */
    private void downloadOnePanoPreviewImage(final DJIAlbumFileInfo panoFile, final CommonCallbacks.CompletionCallback callback, final boolean returnCachePath) {
        MediaDownloadManager.getInstance().runTask(this.cameraIndex, new Runnable() {
            public void run() {
                MediaDownloadManager.getInstance().addDownloadingFile(fileName);
                panoFile.subIndex = 1;
                MediaDownloadManager.getInstance().getAlbumManager(cameraIndex).setCameraId(getCameraIdInProtocolByIndex()).pullPanoPreview(panoFile, new dji.logic.album.manager.AlbumPullManager.PullListener<DJIAlbumFile>() {
                    public void onFailure(DJIAlbumPullErrorType djiAlbumPullErrorType) {
                        SDKCallbackDispatcher.invokeResult(callback, DJICameraError.getDJIError(djiAlbumPullErrorType));
                        MediaDownloadManager.getInstance().removeDownloadingFile(fileName);
                    }

                    public void onProgress(long downloadSize, long totalSize) {
                    }

                    public void onRateUpdate(long downloadSize, long totalSize, long timeInMilliseconds) {
                    }

                    public void onStart() {
                    }

                    public void onSuccess(DJIAlbumFile djiAlbumFile) {
                        // Stores the preview and reports success before the downloading name is
                        // removed.
                        MediaFile.this.handlePreviewImageFetch(djiAlbumFile, returnCachePath, callback);
                        MediaDownloadManager.getInstance().removeDownloadingFile(fileName);
                    }
                });
            }
        });


    }

    /**
     * Pulls a handheld panorama thumbnail through pullPanoThumbnail after setting the record's
     * subIndex to 1; the probes in checkPanoramaAvailableSubindex use this as their test.
     */
    private void downloadOnePanoThumbnail(final DJIAlbumFileInfo panoFile, final CommonCallbacks.CompletionCallback callback, final boolean returnCachePath) {
        MediaDownloadManager.getInstance().runTask(this.cameraIndex, new Runnable() {
            @Override
            public void run() {
                MediaDownloadManager.getInstance().addDownloadingFile(fileName);
                panoFile.subIndex = 1;
                MediaDownloadManager.getInstance().getAlbumManager(cameraIndex).setCameraId(getCameraIdInProtocolByIndex()).pullPanoThumbnail(panoFile, new dji.logic.album.manager.AlbumPullManager.PullListener<DJIAlbumFile>() {
                    @Override
                    public void onFailure(DJIAlbumPullErrorType djiAlbumPullErrorType) {
                        SDKCallbackDispatcher.invokeResult(callback, DJICameraError.getDJIError(djiAlbumPullErrorType));
                        MediaDownloadManager.getInstance().removeDownloadingFile(fileName);
                    }

                    @Override
                    public void onProgress(long downloadSize, long totalSize) {
                    }

                    @Override
                    public void onRateUpdate(long downloadSize, long totalSize, long timeInMilliseconds) {
                    }

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(DJIAlbumFile djiAlbumFile) {
                        // handleThumbnailFetch stores the bitmap and chooses between keeping the
                        // cache path and clearing the cache.
                        MediaFile.this.handleThumbnailFetch(djiAlbumFile, returnCachePath, callback);
                        MediaDownloadManager.getInstance().removeDownloadingFile(fileName);
                    }
                });
            }
        });
    }

    /**
     * Pulls a preview with the record as given, without changing its subIndex.
     */
    private void downloadOnePreviewImage(final DJIAlbumFileInfo mediaFile, final CommonCallbacks.CompletionCallback callback, final boolean returnCachePath) {
        MediaDownloadManager.getInstance().runTask(this.cameraIndex, new Runnable() {
            @Override
            public void run() {
                MediaDownloadManager.getInstance().addDownloadingFile(MediaFile.this.fileName);
                MediaDownloadManager.getInstance().getAlbumManager(cameraIndex).setCameraId(getCameraIdInProtocolByIndex()).pullPreview(mediaFile, new dji.logic.album.manager.AlbumPullManager.PullListener<DJIAlbumFile>() {
                    public void onFailure(DJIAlbumPullErrorType djiAlbumPullErrorType) {
                        SDKCallbackDispatcher.invokeResult(callback, DJICameraError.getDJIError(djiAlbumPullErrorType));
                        // No parameter shadows the field here, so fileName is the same key added
                        // above.
                        MediaDownloadManager.getInstance().removeDownloadingFile(fileName);
                    }

                    public void onProgress(long downloadSize, long totalSize) {
                    }

                    public void onRateUpdate(long downloadSize, long totalSize, long timeInMilliseconds) {
                    }

                    public void onStart() {
                    }

                    public void onSuccess(DJIAlbumFile djiAlbumFile) {
                        MediaFile.this.handlePreviewImageFetch(djiAlbumFile, returnCachePath, callback);
                        MediaDownloadManager.getInstance().removeDownloadingFile(fileName);
                    }
                });
            }
        });


    }

    /**
     * Pulls a thumbnail with the record as given and keeps its subIndex, which the aircraft
     * panorama path and probes set beforehand.
     */
    private void downloadOneThumbnail(final DJIAlbumFileInfo mediaFile, final CommonCallbacks.CompletionCallback callback, final boolean returnCachePath) {
        MediaDownloadManager.getInstance().runTask(this.cameraIndex, new Runnable() {
            @Override
            public void run() {
                MediaDownloadManager.getInstance().addDownloadingFile(MediaFile.this.fileName);
                MediaDownloadManager.getInstance().getAlbumManager(cameraIndex).setCameraId(getCameraIdInProtocolByIndex()).pullThumbnail(mediaFile, new dji.logic.album.manager.AlbumPullManager.PullListener<DJIAlbumFile>() {
                    public void onFailure(DJIAlbumPullErrorType djiAlbumPullErrorType) {
                        SDKCallbackDispatcher.invokeResult(callback, DJICameraError.getDJIError(djiAlbumPullErrorType));
                        // Errors reach the completion callback, which for the aircraft probe
                        // triggers the next lower try.
                        MediaDownloadManager.getInstance().removeDownloadingFile(fileName);
                    }

                    public void onProgress(long downloadSize, long totalSize) {
                    }

                    public void onRateUpdate(long downloadSize, long totalSize, long timeInMilliseconds) {
                    }

                    public void onStart() {
                    }

                    public void onSuccess(DJIAlbumFile djiAlbumFile) {
                        MediaFile.this.handleThumbnailFetch(djiAlbumFile, returnCachePath, callback);
                        MediaDownloadManager.getInstance().removeDownloadingFile(fileName);
                    }
                });
            }
        });


    }

    private String filterFileName(String str) {
        String strNoSpecial = str.replaceAll("[^a-zA-Z0-9]", "");
        return strNoSpecial.replaceAll("\\s+", "_");
    }

    /**
     * Builds DJI_, a four-digit index, a two-digit sub-index when it is above 0, and the
     * lowercased type name. The index wraps at 999: 1234 gives 235, so a JPEG sub-file 3 is named
     * DJI_0235_03.jpeg, and index 999 gives DJI_0000.
     */
    private void generateFileName() {
        int tempIndex = index % 999;
        if (subIndex > 0) {
            fileName = "DJI_" + String.format("%04d", tempIndex) + "_" + String.format("%02d", subIndex) + "." + mediaType.toString().toLowerCase(Locale.ENGLISH);
        } else {
            fileName = "DJI_" + String.format("%04d", tempIndex) + "." + mediaType.toString().toLowerCase(Locale.ENGLISH);
        }
    }

    /**
     * Converts the SDK camera index into the id the protocol expects; every album manager call
     * sets it before pulling.
     */
    private int getCameraIdInProtocolByIndex() {
        return CameraIndexUtil.toProtocolCameraId(cameraIndex);
    }

    /**
     * Walks sub-files one request at a time through the shared DataCameraGetSpecialFileParams:
     * index with sub-index 0, then 1, 2 and so on, until the reply's sub-image count equals the
     * sub-index just asked for. Sub-index 0 is requested but not listed, so a count of 3 means
     * four requests and three entries.
     */
    private void getSubMediaInfo(final CommonCallbacks.CompletionCallbackWith<List<MediaFile>> callback, final int index, final int subIndex) {
        final DataCameraGetSpecialFileParams specialFileDataCallBack = DataCameraGetSpecialFileParams.getInstance();
        specialFileDataCallBack.setIndex(index);
        specialFileDataCallBack.setSubindex(subIndex);
        // Only the first request of a walk clears the list; later recursive calls append to it.
        if (subIndex == 0) {
            this.subMediaFileList.clear();
        }
        specialFileDataCallBack.start(new DataCallback() {
            public void onFailure(Ccode ccode) {
                // Any failed request ends the walk with the mapped error, and the entries
                // collected so far are not delivered.
                SDKCallbackDispatcher.invokeFailure(callback, DJICameraError.getDJIError(ccode));
            }

            public void onSuccess(Object obj) {
                // Size and raw time come from the reply; the raw stamp is also decoded with
                // parseTime into milliseconds.
                MediaFile subMedia = new Builder()
                        .index(index)
                        .subIndex(subIndex)
                        .mediaType(MediaType.PANORAMA)
                        .fileSize(specialFileDataCallBack.getFileSize())
                        .timeCreatedOrg(specialFileDataCallBack.getOrgCreateTimestamp())
                        .timeCreated(parseTime(specialFileDataCallBack.getOrgCreateTimestamp()))
                        .cameraIndex(cameraIndex)
                        .build();
                if (subIndex != 0) {
                    MediaFile.this.subMediaFileList.add(subMedia);
                }
                // Hands over the field list itself, not a copy, so a later walk starting at 0
                // clears what the caller holds.
                if (subIndex == specialFileDataCallBack.getSubImageNum()) {
                    SDKCallbackDispatcher.invokeSuccess(callback, MediaFile.this.subMediaFileList);
                } else {
                    // The next request is sent from inside the reply callback, so requests within
                    // one walk never overlap.
                    MediaFile.this.getSubMediaInfo(callback, index, subIndex + 1);
                }
            }
        });
    }

    /**
     * Stores the pulled bitmap; with returnCachePath the cached file stays and its path is kept,
     * otherwise the whole album cache is cleared. A null error then signals success to the caller.
     */
    final void handlePreviewImageFetch(DJIAlbumFile albumFile, boolean returnCachePath, CommonCallbacks.CompletionCallback mCallback) {
        preview = albumFile.bitmap;
        if (returnCachePath) {
            previewImageCachePath = albumFile.cachePath;
        } else {
            AlbumCacheManager.getInstance().clearCache();
        }

        SDKCallbackDispatcher.invokeResult(mCallback, null);
    }

    /**
     * The thumbnail counterpart of handlePreviewImageFetch: store the bitmap, keep the path or
     * clear the cache, then report success with a null error.
     */
    final void handleThumbnailFetch(DJIAlbumFile albumFile, boolean returnCachePath, CommonCallbacks.CompletionCallback mCallback) {
        thumbnail = albumFile.bitmap;
        if (returnCachePath) {
            thumbnailCachePath = albumFile.cachePath;
        } else {
            AlbumCacheManager.getInstance().clearCache();
        }

        SDKCallbackDispatcher.invokeResult(mCallback, null);
    }

    /**
     * True only for the OSMO and OSMOMobile platform types; those take the pano_ pulls and folder
     * naming, and every other platform takes the aircraft ones.
     */
    private boolean isHandled() {
        return DJIComponentManager.getInstance().getPlatformType() == DJIComponentManager.PlatformType.OSMO
                || DJIComponentManager.getInstance().getPlatformType() == DJIComponentManager.PlatformType.OSMOMobile;
    }

    /**
     * Builds a new record from the current fields so pulls can change its subIndex freely; frame
     * rate, resolution, duration and rotation are not carried over.
     */
    private DJIAlbumFileInfo mediaInfoParseAlbumFile() {
        DJIAlbumFileInfo mediaFile = new DJIAlbumFileInfo();
        mediaFile.createTime = getTimeCreated();
        mediaFile.createTimeOrg = timeCreatedOrg;
        // Maps back to DJIFileType through the shared numeric type code.
        mediaFile.fileType = DJIFileType.find(getMediaType().value());
        mediaFile.index = getIndex();
        mediaFile.length = getFileSize();
        mediaFile.subIndex = getSubIndex();
        mediaFile.groupNum = groupNum;
        return mediaFile;
    }

    /**
     * Decodes a packed stamp: bits 25 and up are years since 1980, then 4 bits of month, 5 of day,
     * 5 of hour, 6 of minute and the low 5 bits of seconds. A year field of 40, month 6, day 15,
     * hour 10, minute 30 and second 20 gives the text 2020-6-15 10:30:20.
     */
    public static long parseTime(long timeStamp) {
        int year = (int) ((timeStamp >> 25) + 1980);
        int month = (int) ((timeStamp >> 21) & 0xf);
        int day = (int) ((timeStamp >> 16) & 0x1f);
        int hour = (int) ((timeStamp >> 11) & 0x1f);
        int minute = (int) ((timeStamp >> 5) & 0x3f);
        int second = (int) (timeStamp & 0x1f);

        String dateString =
                year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second;

        // SimpleDateFormat is lenient by default, so single-digit fields parse and out-of-range
        // ones such as month 0 roll over instead of failing; the text is read in the device's
        // default time zone.
        DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // Stays 0 when parsing throws, so callers get the epoch instead of an exception.
        long createdTime = 0;
        try {
            createdTime = format1.parse(dateString).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return createdTime;
    }
    /*
    * ============= Inner Interfaces =============
    * */

    /**
     * Callback for new coming media file from camera
     */
    public interface Callback {
        /**
         * Callback with new coming media file
         *
         * @param mediaFile
         */
        void onNewFile(@NonNull MediaFile mediaFile);
    }

    /*
    * ============= Inner Classes =============
    * */

    /**
     * This enumeration defines the different types supported by the camera.
     */
    public enum MediaType {
        /**
         * The numbers are the type codes shared with DJIFileType; declaration order differs from
         * code order, with TIFF 5 declared after SHALLOW_FOCUS 6, so ordinal() does not equal the
         * code.
         */
        JPEG(0), RAW_DNG(1), MOV(2), MP4(3), PANORAMA(4), SHALLOW_FOCUS(6), TIFF(5), UNKNOWN(100);

        private int data;

        MediaType(int data) {
            this.data = data;
        }

        private boolean _equals(int b) {
            return this.data == b;
        }

        /**
         * Linear scan of values() by code; an unmatched code such as 7 gives UNKNOWN, whose own
         * code is 100.
         */
        public static MediaType find(int b) {
            MediaType instance = UNKNOWN;
            for (int i = 0; i < MediaType.values().length; i++) {
                if (MediaType.values()[i]._equals(b)) {
                    instance = MediaType.values()[i];
                    break;
                }
            }
            return instance;
        }

        /**
         * The code mediaInfoParseAlbumFile passes to DJIFileType.find.
         */
        public int value() {
            return data;
        }
    }

    /**
     * Playback status of a video.
     */
    public enum VideoPlaybackStatus {
        /**
         * video stopped
         */
        STOPPED, /**
         * video is playing
         */
        PLAYING, /**
         * video is paused
         */
        PAUSED, /**
         * status unknown
         */
        UNKNOWN
    }

    /**
     * A Builder that creates a {@code MediaFile}.
     */
    public static final class Builder {

        /**
         * Defaults: camera 0, size and duration 0, frame rate and resolution UNKNOWN, valid true;
         * the record, type and orientation stay null unless set.
         */
        private int cameraIndex = 0;
        private long fileSize = 0;
        private float durationInSeconds = 0;
        private SettingsDefinitions.VideoFrameRate frameRate = SettingsDefinitions.VideoFrameRate.UNKNOWN;
        private SettingsDefinitions.VideoResolution resolution = SettingsDefinitions.VideoResolution.UNKNOWN;
        private DJIAlbumFileInfo albumFileInfo;
        private int index;
        private int subIndex;
        private int groupNum;
        /**
         * Must be set unless fileName is, because build generates the name from it.
         */
        private MediaFile.MediaType mediaType;
        private long timeCreated;
        protected long timeCreatedOrg;
        private SettingsDefinitions.Orientation videoOrientation;
        private boolean valid = true;
        private Bitmap thumbnail;
        private Bitmap previewImage;
        private long downloadedSize;
        private String customInformation;
        private String thumbnailCachePath;
        private String previewImageCachePath;
        /**
         * Null or empty means build generates the name from index, subIndex and mediaType.
         */
        private String fileName;

        /**
         * Sets the album file info.
         *
         * @param albumFileInfo The {@code DJIAlbumFileInfo}
         * @return This builder.
         */
        public Builder albumFileInfo(DJIAlbumFileInfo albumFileInfo) {
            // Kept by reference; clone passes the original's record, so both objects share it.
            this.albumFileInfo = albumFileInfo;
            return this;
        }

        /**
         * Creates a {@code MediaFile}.
         *
         * @return The {@code MediaFile} built.
         */
        public MediaFile build() {
            // Name generation happens inside the private constructor, after all other fields are
            // copied.
            return new MediaFile(this);
        }

        /**
         * @param cameraIndex
         * @return This builder.
         */
        public Builder cameraIndex(int cameraIndex) {
            this.cameraIndex = cameraIndex;
            return this;
        }

        /**
         * @param customInformation
         * @return This builder.
         */
        public Builder customInformation(String customInformation) {
            this.customInformation = customInformation;
            return this;
        }

        /**
         * @param downloadedSize
         * @return This builder.
         */
        public Builder downloadedSize(long downloadedSize) {
            this.downloadedSize = downloadedSize;
            return this;
        }

        /**
         * @param durationInSeconds
         * @return This builder.
         */
        public Builder durationInSeconds(float durationInSeconds) {
            this.durationInSeconds = durationInSeconds;
            return this;
        }

        /**
         * @param fileName
         * @return This builder.
         */
        public Builder fileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        /**
         * @param fileSize
         * @return This builder.
         */
        public Builder fileSize(long fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        /**
         * @param frameRate
         * @return This builder.
         */
        public Builder frameRate(SettingsDefinitions.VideoFrameRate frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public Builder groupNum(int groupNum) {
            this.groupNum = groupNum;
            return this;
        }

        /**
         * @param index
         * @return This builder.
         */
        public Builder index(int index) {
            this.index = index;
            return this;
        }

        /**
         * @param mediaType
         * @return This builder.
         */
        public Builder mediaType(MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        /**
         * @param orientation
         * @return This builder.
         */
        public Builder orientation(SettingsDefinitions.Orientation orientation) {
            this.videoOrientation = orientation;
            return this;
        }

        /**
         * @param bitmap
         * @return This builder.
         */
        public Builder previewImage(Bitmap bitmap) {
            this.previewImage = bitmap;
            return this;
        }

        public Builder previewImageCachePath(String previewImageCachePath) {
            this.previewImageCachePath = previewImageCachePath;
            return this;
        }

        /**
         * @param resolution
         * @return This builder.
         */
        public Builder resolution(SettingsDefinitions.VideoResolution resolution) {
            this.resolution = resolution;
            return this;
        }

        /**
         * @param subIndex
         * @return This builder.
         */
        public Builder subIndex(int subIndex) {
            // A value above 0 adds the two-digit suffix to a generated name.
            this.subIndex = subIndex;
            return this;
        }

        /**
         * @param bitmap
         * @return This builder.
         */
        public Builder thumbnail(Bitmap bitmap) {
            this.thumbnail = bitmap;
            return this;
        }

        public Builder thumbnailCachePath(String thumbnailCachePath) {
            this.thumbnailCachePath = thumbnailCachePath;
            return this;
        }

        /**
         * @param timeCreated
         * @return This builder.
         */
        public Builder timeCreated(long timeCreated) {
            // The sub-file probes pass the raw camera stamp here, while getSubMediaInfo passes it
            // decoded to milliseconds.
            this.timeCreated = timeCreated;
            return this;
        }

        public Builder timeCreatedOrg(long timeCreatedOrg) {
            // Stored on the built file and sent back as createTimeOrg when a record is rebuilt
            // from its fields.
            this.timeCreatedOrg = timeCreatedOrg;
            return this;
        }

        /**
         * @param valid
         * @return This builder.
         */
        public Builder valid(boolean valid) {
            this.valid = valid;
            return this;
        }
    }

}
