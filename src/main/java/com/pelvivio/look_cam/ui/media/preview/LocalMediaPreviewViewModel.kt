package com.pelvivio.look_cam.ui.media.preview

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvivio.look_cam.base.mvvm.BaseViewModel

/** The preview's items; null until a session was handed over. */
data class LocalMediaPreviewUiState(val session: MediaPreviewSession? = null)

/**
 * Keeps the preview's session for its navigation entry. The items are also written to the entry's
 * handle as [MediaPreviewItemSnapshot]s, so a preview restored after the process died shows the
 * same list although the session store is empty then.
 */
class LocalMediaPreviewViewModel(
    private val entryHandle: SavedStateHandle,
    sessionSnapshot: MediaPreviewSession?,
) : BaseViewModel<LocalMediaPreviewUiState>(
    LocalMediaPreviewUiState(restore(entryHandle) ?: sessionSnapshot),
) {
    init {
        uiState.value.session?.let(::save)
    }

    fun removeLocalPath(path: String) {
        val session = uiState.value.session?.withoutLocalPath(path) ?: return
        save(session)
        setState { copy(session = session) }
    }

    private fun save(session: MediaPreviewSession) {
        entryHandle[KEY_ITEMS] = ArrayList(session.items.map(MediaPreviewItemSnapshot::fromItem))
        entryHandle[KEY_SUBTITLE_PREFIX] = session.subtitlePrefixText
    }

    class Factory(
        private val entryHandle: SavedStateHandle,
        private val sessionSnapshot: MediaPreviewSession?,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            LocalMediaPreviewViewModel(entryHandle, sessionSnapshot) as T
    }

    private companion object {
        const val KEY_ITEMS = "mediaPreviewItems"
        const val KEY_SUBTITLE_PREFIX = "mediaPreviewSubtitlePrefix"

        fun restore(handle: SavedStateHandle): MediaPreviewSession? {
            val items = handle.get<ArrayList<MediaPreviewItemSnapshot>>(KEY_ITEMS) ?: return null
            return MediaPreviewSession(
                items = items.map(MediaPreviewItemSnapshot::toItem),
                subtitlePrefixText = handle.get<String>(KEY_SUBTITLE_PREFIX).orEmpty(),
            )
        }
    }
}
