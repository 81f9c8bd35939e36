/*
 * Drives tab-based navigation over a shared LookCamNavigationState, where each top-level tab owns
 * a mutable back stack. Each route removed from a stack in this class has its entry handle
 * released, and the routes it pushes have one requested, so handles follow stack contents.
 * Top-level routes reset their tab's stack to a single root, while other routes push onto the tab
 * they name. Back pops within the current tab first and then falls back to the start tab.
 */
package com.pelvivio.look_cam.navigation

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle

class LookCamNavigator(
    internal val state: LookCamNavigationState
) {
    val currentTopLevelTab: LookCamTopLevelTab
        get() = state.selectedTopLevel

    val currentRoute: LookCamRoute
        get() = state.currentRoute()

    /**
     * replaceExisting trims the chosen tab's stack down to its first route after switching tabs;
     * replaceAllHistory trims every tab's stack.
     */
    fun selectTopLevel(tab: LookCamTopLevelTab, replaceExisting: Boolean = false, replaceAllHistory: Boolean = false) {
        state.selectedTopLevel = tab
        // Pruning pops from the end, so [A, B, C] becomes [A]; handles for C and then B are
        // released, and the root keeps its handle.
        if (replaceExisting || replaceAllHistory) {
            (if (replaceAllHistory) LookCamTopLevelTab.entries else listOf(tab)).forEach(::pruneStackToRoot)
        }
    }

    /**
     * A non-top-level route is pushed onto its own route.topLevelTab, not the tab currently shown,
     * and that tab becomes selected.
     */
    fun navigate(route: LookCamRoute) {
        if (route is LookCamTopLevelRoute) {
            openTopLevelRoute(route)
            return
        }

        val targetTab = route.topLevelTab
        state.selectedTopLevel = targetTab
        state.backStacks.getValue(targetTab).add(route)
        state.entryHandle(route)
    }

    fun navigateUp(): Boolean {
        return goBack()
    }

    /**
     * Returns true when the back action was consumed. [A, B] pops B; [A] on another tab switches
     * to START_TAB and leaves that stack as it is; [A] on START_TAB returns false.
     */
    fun goBack(): Boolean {
        val currentTab = state.selectedTopLevel
        val currentStack = state.backStacks.getValue(currentTab)
        if (currentStack.size > 1) {
            state.removeEntryHandle(currentStack.removeAt(currentStack.lastIndex))
            return true
        }
        if (currentTab != LookCamNavigationState.START_TAB) {
            state.selectedTopLevel = LookCamNavigationState.START_TAB
            return true
        }
        return false
    }

    fun graphHandle(tab: LookCamTopLevelTab): SavedStateHandle {
        return state.graphHandle(tab)
    }

    fun saveHandlesState(): Bundle {
        return state.saveHandlesState()
    }

    private fun openTopLevelRoute(route: LookCamTopLevelRoute) {
        val targetStack = state.backStacks.getValue(route.topLevelTab)
        // The old root is read before it is overwritten, so its handle can be released below when
        // a non-top-level route with a different entryToken held that slot.
        val existingRoute = targetStack.firstOrNull()
        if (targetStack.isEmpty()) {
            targetStack.add(route)
        } else {
            targetStack[0] = route
            while (targetStack.size > 1) {
                state.removeEntryHandle(targetStack.removeAt(targetStack.lastIndex))
            }
        }
        if (
            existingRoute != null &&
            existingRoute.entryToken != route.entryToken &&
            existingRoute !is LookCamTopLevelRoute
        ) {
            state.removeEntryHandle(existingRoute)
        }
        state.entryHandle(route)
        state.selectedTopLevel = route.topLevelTab
    }

    private fun pruneStackToRoot(tab: LookCamTopLevelTab) {
        val stack = state.backStacks.getValue(tab)
        while (stack.size > 1) {
            val removedRoute = stack.removeAt(stack.lastIndex)
            state.removeEntryHandle(removedRoute)
        }
    }
}
