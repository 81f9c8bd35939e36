/*
 * Collects string constants in one object so code that writes and reads them uses the same
 * literal. Because each is a const val, its value is a compile-time constant inlined wherever it
 * is used.
 */
package com.pelvivio.look_cam.navigation

object NavArgs {
    const val DEVICE_ID = "deviceId"
    const val URL = "url"
    const val TITLE_TEXT = "titleText"
    const val TITLE_RES_ID = "titleResId"
    const val URL_RES_ID = "urlResId"
    const val LOG_SOURCE = "logSource"
    const val OPEN_VIDEO = "openVideo"
    const val OPEN_CLOUD_TAB = "openCloudTab"
    const val MESSAGE_PUSH_DEVICE_ID = "messagePushDeviceId"
    const val MESSAGE_PUSH_REFRESH_TOKEN = "messagePushRefreshToken"
    const val CLOUD_SERVICE_CHANGED_DEVICE_ID = "cloudServiceChangedDeviceId"

    const val MEDIA_PREVIEW_SOURCE = "mediaPreviewSource"
    const val MEDIA_PREVIEW_START_PATH = "mediaPreviewStartPath"
    const val MEDIA_PREVIEW_START_INDEX = "mediaPreviewStartIndex"
    const val MEDIA_PREVIEW_DELETED_PATHS = "mediaPreviewDeletedPaths"
    /**
     * Unlike the entries above, whose strings match their camelCase names, these two hold short
     * lowercase words and sit beside MEDIA_PREVIEW_SOURCE.
     */
    const val MEDIA_PREVIEW_SOURCE_PHOTOS = "photos"
    const val MEDIA_PREVIEW_SOURCE_MESSAGE = "message"

    const val VIEWED_THUMBNAIL_KEY = "viewedThumbnailKey"
    const val VIEWED_THUMBNAIL_KEYS = "viewedThumbnailKeys"

    const val LOCAL_MODE = "localMode"
    const val LOCAL_PATH = "localPath"
    const val DEVICE_DISPLAY_NAME = "deviceDisplayName"
    const val LOG_FILE_NAME = "logFileName"
    const val CLOUD_ENTRY = "cloudEntry"
    const val URL_LIST = "urlList"
    const val PLAYLIST_ITEM_DURATIONS_MS = "playlistItemDurationsMs"
}
