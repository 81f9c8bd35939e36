/*
 * Holds the download center screen state and recomputes every derived value on each read, with no
 * caching. The selected tab picks active or history tasks. On the history tab, historyFilter
 * narrows the list by status, and isEditMode decides whether rows show a checkbox and which rows
 * are checked. The selection helpers work from visibleTasks, so selected ids that the current
 * filter hides are ignored.
 */
package com.pelvivio.look_cam.ui.download

data class DownloadCenterUiState(
    val selectedTab: DownloadCenterTab = DownloadCenterTab.Active,
    val historyFilter: DownloadCenterHistoryFilter = DownloadCenterHistoryFilter.All,
    val activeTasks: List<DownloadTaskUi> = emptyList(),
    val historyTasks: List<DownloadTaskUi> = emptyList(),
    val isEditMode: Boolean = false,
    val selectedTaskIds: Set<String> = emptySet()
) {
    val activeCount: Int get() = activeTasks.size
    val historyCount: Int get() = historyTasks.size
    /**
     * These counts cover all history regardless of historyFilter.
     */
    val completedHistoryCount: Int get() = historyTasks.count { it.status == DownloadTaskStatus.Succeeded }
    val failedHistoryCount: Int get() = historyTasks.count { it.status == DownloadTaskStatus.Failed }
    val canceledHistoryCount: Int get() = historyTasks.count { it.status == DownloadTaskStatus.Canceled }
    val selectedCount: Int get() = selectedTaskIds.size

    val visibleTasks: List<DownloadTaskUi>
        get() = when (selectedTab) {
            // Active tasks are never selectable, so selection flags are cleared.
            DownloadCenterTab.Active -> activeTasks.map { task ->
                task.copy(
                    showSelection = false,
                    selected = false
                )
            }
            // With edit mode off, every row has showSelection and selected false, even when ids
            // remain in selectedTaskIds.
            DownloadCenterTab.History -> filteredHistoryTasks().map { task ->
                task.copy(
                    showSelection = isEditMode,
                    selected = isEditMode && selectedTaskIds.contains(task.taskId)
                )
            }
        }

    /**
     * The order follows visibleTasks, not the order in which ids were selected.
     */
    val selectedTasks: List<DownloadTaskUi>
        get() = visibleTasks.filter { task -> selectedTaskIds.contains(task.taskId) }

    internal val selectedSelectionMode: DownloadCenterSelectionMode
        get() = selectedTasks.selectionMode()

    val allSelectableVisibleSelected: Boolean
        get() {
            val selectableIds = visibleTasks
                .filter { task -> task.showSelection }
                .map { task -> task.taskId }
            // This is false when no row is selectable, such as on the Active tab, outside edit
            // mode or with an empty filter result.
            return selectableIds.isNotEmpty() && selectableIds.all { selectedTaskIds.contains(it) }
        }

    private fun filteredHistoryTasks(): List<DownloadTaskUi> {
        return when (historyFilter) {
            DownloadCenterHistoryFilter.All -> historyTasks
            DownloadCenterHistoryFilter.Completed -> historyTasks.filter { it.status == DownloadTaskStatus.Succeeded }
            DownloadCenterHistoryFilter.Failed -> historyTasks.filter { it.status == DownloadTaskStatus.Failed }
            DownloadCenterHistoryFilter.Canceled -> historyTasks.filter { it.status == DownloadTaskStatus.Canceled }
        }
    }
}
