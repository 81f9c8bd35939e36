/*
 * Plain JUnit tests of the download center's rules: visibleTasks, the counts and the selection
 * flags on DownloadCenterUiState. They also cover selectionMode on a task list, the status
 * capabilities and the round trip of a task through toRecord and toTask. Each test builds its
 * cases by copying a state made from a fixed four-task history.
 */
package com.pelvivio.look_cam.ui.download

import com.pelvivio.look_cam.common.ui.UiText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The download center's status, filter and selection rules, on DownloadCenterUiState as the screen reads it. */
class DownloadCenterRulesTest {

    /**
     * Tasks differ only in id, status, source and local path; all are 0 of 100 bytes on one
     * device.
     */
    private fun task(id: String, status: DownloadTaskStatus, source: DownloadSourceType = DownloadSourceType.Sd, path: String? = null) =
        DownloadTaskUi(
            taskId = id, sourceType = source, deviceId = "CAM", deviceDisplayName = "Cam", displayName = "$id.mp4",
            status = status, downloadedBytes = 0L, totalBytes = 100L, localPath = path, createdAt = 1L, updatedAt = 1L,
        )

    /**
     * One task per outcome, with failures split between SD and cloud sources so selection modes
     * can tell them apart.
     */
    private val history = listOf(
        task("ok", DownloadTaskStatus.Succeeded, path = "/v/ok.mp4"),
        task("sdFail", DownloadTaskStatus.Failed),
        task("cloudFail", DownloadTaskStatus.Failed, DownloadSourceType.Cloud),
        task("stop", DownloadTaskStatus.Canceled),
    )

    @Test
    fun historyFilterShowsOnlyItsStatusAndSelectionOnlyInEditMode() {
        val state = DownloadCenterUiState(
            selectedTab = DownloadCenterTab.History,
            activeTasks = listOf(task("run", DownloadTaskStatus.Running)),
            historyTasks = history,
        )
        // The default history filter shows every history task in list order and never the active
        // "run" task.
        assertEquals(listOf("ok", "sdFail", "cloudFail", "stop"), state.visibleTasks.map { it.taskId })
        assertEquals(listOf("sdFail", "cloudFail"), state.copy(historyFilter = DownloadCenterHistoryFilter.Failed).visibleTasks.map { it.taskId })
        assertEquals(listOf("ok"), state.copy(historyFilter = DownloadCenterHistoryFilter.Completed).visibleTasks.map { it.taskId })
        assertEquals(listOf("stop"), state.copy(historyFilter = DownloadCenterHistoryFilter.Canceled).visibleTasks.map { it.taskId })
        // The counts are all four tasks, one completed, two failed and one canceled.
        assertEquals(listOf(4, 1, 2, 1), listOf(state.historyCount, state.completedHistoryCount, state.failedHistoryCount, state.canceledHistoryCount))
        // Outside edit mode stored ids select nothing; the Active tab never shows selection.
        assertFalse(state.copy(selectedTaskIds = setOf("ok")).visibleTasks.any { it.selected || it.showSelection })
        val editing = state.copy(isEditMode = true, selectedTaskIds = setOf("ok"))
        // In edit mode a stored id marks its task selected.
        assertTrue(editing.visibleTasks.first { it.taskId == "ok" }.selected)
        assertFalse(editing.copy(selectedTab = DownloadCenterTab.Active).visibleTasks.any { it.showSelection })
        // Selecting all four history ids makes every selectable visible task selected.
        assertTrue(editing.copy(selectedTaskIds = history.map { it.taskId }.toSet()).allSelectableVisibleSelected)
    }

    @Test
    fun selectionModeOffersOnlyActionsEverySelectedTaskAllows() {
        // mode keeps history order whatever order the ids come in; no ids give an empty list.
        fun mode(vararg ids: String) = history.filter { it.taskId in ids }.selectionMode()
        assertEquals(DownloadCenterSelectionMode.None, mode())
        assertEquals(DownloadCenterSelectionMode.SucceededLocal, mode("ok"))
        // Only a failed cloud download can be retried; a failed SD download can only be deleted.
        assertEquals(DownloadCenterSelectionMode.Failed, mode("cloudFail"))
        assertEquals(DownloadCenterSelectionMode.MixedDeleteOnly, mode("sdFail"))
        assertEquals(DownloadCenterSelectionMode.Canceled, mode("stop"))
        // A succeeded and a canceled task share only delete, so the mode falls back to
        // MixedDeleteOnly.
        assertEquals(DownloadCenterSelectionMode.MixedDeleteOnly, mode("ok", "stop"))
        assertTrue(DownloadTaskStatus.Running.supportsCancel() && !DownloadTaskStatus.Running.supportsDelete())
    }

    @Test
    fun recordKeepsLiteralFailureTextOnlyAndDropsUnknownStatuses() {
        val failed = DownloadTask(
            taskId = "t", sourceType = DownloadSourceType.Cloud, deviceId = "CAM", deviceDisplayName = "Cam",
            displayName = "a.mp4", status = DownloadTaskStatus.Failed, errorMessage = UiText.Dynamic("disk full"),
            createdAt = 5L, updatedAt = 6L,
        )
        // With a literal message the record converts back to an equal task.
        assertEquals(failed, failed.toRecord().toTask())
        val resourceMessage = failed.copy(errorMessage = UiText.Resource(1)).toRecord().toTask()
        // A resource message is not kept in the record and comes back as null.
        assertEquals(null, resourceMessage?.errorMessage)
        // A status string the enum does not know makes toTask return null instead of a task.
        assertEquals(null, failed.toRecord().copy(status = "Paused").toTask())
    }
}
