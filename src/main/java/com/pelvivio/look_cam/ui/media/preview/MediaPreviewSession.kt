package com.pelvivio.look_cam.ui.media.preview

import com.pelvivio.look_cam.ui.photos.PhotoItemUi

/**
 * The items a preview swipes through; [subtitlePrefixText] (e.g. the camera filter of the list it
 * came from) is shown before the "n/m" counter.
 */
data class MediaPreviewSession(
    val items: List<PreviewMediaItem>,
    val subtitlePrefixText: String,
) {
    /** The same session without the local file [path], after it was deleted. */
    fun withoutLocalPath(path: String): MediaPreviewSession =
        copy(items = items.filterNot { it.localPath == path })

    companion object {
        fun fromPhotos(items: List<PhotoItemUi>, sourceLabel: String): MediaPreviewSession =
            MediaPreviewSession(
                items = items.map(PreviewMediaItem::fromPhoto),
                subtitlePrefixText = sourceLabel,
            )
    }
}

/**
 * Hands a list from the screen that opens a preview to the preview route, which receives only a
 * start index and path.
 */
interface MediaPreviewSessionStore {
    fun open(session: MediaPreviewSession)

    fun currentSession(): MediaPreviewSession?

    fun removeLocalPath(path: String)
}

class InMemoryMediaPreviewSessionStore : MediaPreviewSessionStore {
    @Volatile
    private var session: MediaPreviewSession? = null

    override fun open(session: MediaPreviewSession) {
        this.session = session
    }

    override fun currentSession(): MediaPreviewSession? = session

    @Synchronized
    override fun removeLocalPath(path: String) {
        session = session?.withoutLocalPath(path)
    }
}
