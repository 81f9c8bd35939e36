package com.pelvivio.look_cam.navigation

import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModelStore
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.NavEntryDecorator
import androidx.navigation3.runtime.rememberDecoratedNavEntries
import androidx.savedstate.serialization.decodeFromSavedState
import androidx.savedstate.serialization.encodeToSavedState
import kotlinx.serialization.builtins.ListSerializer

/**
 * The navigation state of the host: the selected tab, one back stack per tab (each starting with the
 * tab's root route), a SavedStateHandle per route entry and per tab graph, and a ViewModelStore per
 * route entry. Entries are told apart by their entry token.
 *
 * The tab, the stacks and the handles are written by [saveHandlesState] and read back by passing
 * that Bundle to the constructor, so a recreated activity shows the same screens with the same
 * handles. The view model stores are not saved: view models are rebuilt from their handles.
 */
class LookCamNavigationState(savedState: Bundle? = null) {

    var selectedTopLevel: LookCamTopLevelTab by mutableStateOf(START_TAB)

    /** Screens hide the bar through UiEvents; the host shows it only while this is true. */
    var isBottomBarVisible: Boolean by mutableStateOf(true)

    val backStacks: Map<LookCamTopLevelTab, SnapshotStateList<LookCamRoute>> =
        LookCamTopLevelTab.entries.associateWith { tab -> mutableStateListOf(rootRouteOf(tab)) }

    private val entryHandles = mutableMapOf<String, SavedStateHandle>()
    private val graphHandles = mutableMapOf<LookCamTopLevelTab, SavedStateHandle>()
    private val viewModelStores = mutableMapOf<String, ViewModelStore>()

    init {
        if (savedState != null) {
            restore(savedState)
        }
    }

    /** The top of the selected tab's stack. */
    fun currentRoute(): LookCamRoute = backStacks.getValue(selectedTopLevel).last()

    /** The handle of one route entry, made on first use. */
    fun entryHandle(route: LookCamRoute): SavedStateHandle =
        entryHandles.getOrPut(route.entryToken) { SavedStateHandle() }

    /**
     * The handle of the entry just below route in its tab's stack, through which a screen hands a
     * result back to the screen that opened it; null when route is a root or not on the stack.
     */
    fun previousEntryHandle(route: LookCamRoute): SavedStateHandle? {
        val stack = backStacks.getValue(route.topLevelTab)
        val index = stack.indexOfLast { it.entryToken == route.entryToken }
        if (index <= 0) return null
        return entryHandle(stack[index - 1])
    }

    /** Drops a route entry's handle and clears its view models, once the entry has left its stack. */
    fun removeEntryHandle(route: LookCamRoute) {
        entryHandles.remove(route.entryToken)
        viewModelStores.remove(route.entryToken)?.clear()
    }

    /** The handle shared by every screen of one tab. */
    fun graphHandle(tab: LookCamTopLevelTab): SavedStateHandle =
        graphHandles.getOrPut(tab) { SavedStateHandle() }

    /** The view model store of one route entry; it lives until [removeEntryHandle] or [clearViewModelStores]. */
    fun routeViewModelStore(route: LookCamRoute): ViewModelStore =
        viewModelStores.getOrPut(route.entryToken) { ViewModelStore() }

    /** Clears every route's view models, when the activity that owns this state is finished. */
    fun clearViewModelStores() {
        viewModelStores.values.forEach(ViewModelStore::clear)
        viewModelStores.clear()
    }

    fun saveHandlesState(): Bundle = Bundle().apply {
        putString(KEY_SELECTED_TAB, selectedTopLevel.name)
        putBundle(KEY_BACK_STACKS, Bundle().apply {
            backStacks.forEach { (tab, stack) ->
                putBundle(tab.name, encodeToSavedState(routeListSerializer, stack.toList()))
            }
        })
        putBundle(KEY_ENTRY_HANDLES, Bundle().apply {
            entryHandles.forEach { (token, handle) -> putBundle(token, handle.savedStateProvider().saveState()) }
        })
        putBundle(KEY_GRAPH_HANDLES, Bundle().apply {
            graphHandles.forEach { (tab, handle) -> putBundle(tab.name, handle.savedStateProvider().saveState()) }
        })
    }

    /**
     * Wraps every entry in a saveable-state scope of its own. NavDisplay reports an entry as popped
     * whenever it leaves the display, which a tab switch does too; its saved state is dropped only
     * when the route is on no stack any more, so each tab comes back as it was left.
     */
    @Composable
    fun toDecoratedEntries(
        entryProvider: (LookCamRoute) -> NavEntry<LookCamRoute>,
    ): List<NavEntry<LookCamRoute>> {
        val saveableStateHolder = rememberSaveableStateHolder()
        val saveableStateDecorator = remember(saveableStateHolder) {
            NavEntryDecorator<LookCamRoute>(
                onPop = { contentKey ->
                    val stillStacked = backStacks.values.any { stack ->
                        stack.any { route -> LookCamEntryKey1(route) == contentKey }
                    }
                    if (!stillStacked) {
                        saveableStateHolder.removeState(contentKey)
                    }
                },
                decorate = { entry ->
                    saveableStateHolder.SaveableStateProvider(entry.contentKey) { entry.Content() }
                },
            )
        }
        return rememberDecoratedNavEntries(
            backStack = backStacks.getValue(selectedTopLevel),
            entryDecorators = listOf(saveableStateDecorator),
            entryProvider = entryProvider,
        )
    }

    private fun restore(savedState: Bundle) {
        savedState.getString(KEY_SELECTED_TAB)?.let { name ->
            selectedTopLevel = LookCamTopLevelTab.valueOf(name)
        }
        savedState.getBundle(KEY_BACK_STACKS)?.let { stacks ->
            backStacks.forEach { (tab, stack) ->
                val saved = stacks.getBundle(tab.name) ?: return@forEach
                val routes = decodeFromSavedState(routeListSerializer, saved)
                if (routes.isNotEmpty()) {
                    stack.clear()
                    stack.addAll(routes)
                }
            }
        }
        savedState.getBundle(KEY_ENTRY_HANDLES)?.let { handles ->
            handles.keySet().forEach { token ->
                entryHandles[token] = SavedStateHandle.createHandle(handles.getBundle(token), null)
            }
        }
        savedState.getBundle(KEY_GRAPH_HANDLES)?.let { handles ->
            handles.keySet().forEach { name ->
                graphHandles[LookCamTopLevelTab.valueOf(name)] =
                    SavedStateHandle.createHandle(handles.getBundle(name), null)
            }
        }
    }

    companion object {
        /** The tab the app opens on and that back returns to before leaving. */
        val START_TAB: LookCamTopLevelTab = LookCamTopLevelTab.Device

        private const val KEY_SELECTED_TAB = "selectedTopLevel"
        private const val KEY_BACK_STACKS = "backStacks"
        private const val KEY_ENTRY_HANDLES = "entryHandles"
        private const val KEY_GRAPH_HANDLES = "graphHandles"

        private val routeListSerializer = ListSerializer(LookCamRoute.serializer())

        private fun rootRouteOf(tab: LookCamTopLevelTab): LookCamTopLevelRoute = when (tab) {
            LookCamTopLevelTab.Device -> DeviceHomeRoute()
            LookCamTopLevelTab.Photos -> PhotosHomeRoute()
            LookCamTopLevelTab.Videos -> VideosHomeRoute()
            LookCamTopLevelTab.Message -> MessageHomeRoute()
            LookCamTopLevelTab.More -> MoreHomeRoute()
        }
    }
}
