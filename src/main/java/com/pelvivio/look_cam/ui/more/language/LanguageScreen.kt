/*
 * Shows a full-screen language picker: a top bar with back navigation above a scrolling list built
 * from LanguageOptions.all. Each row marks itself as selected by comparing its normalized tag with
 * selectedTag, and then shows its label in bold with a trailing check icon. The screen keeps no
 * state of its own. After onLanguageSelected fires, the caller must recompose it with the new
 * selectedTag for the check mark to move.
 */
package com.pelvivio.look_cam.ui.more.language

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

@Composable
fun LanguageScreen(
    selectedTag: String,
    onNavigateUp: () -> Unit,
    onLanguageSelected: (String) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        LookCamTopBar(
            title = stringResource(R.string.global_more_language),
            onBackClick = onNavigateUp,
            navigationIconTint = LookCamComposeColors.themeBlue
        )

        LazyColumn(
            modifier = Modifier.fillMaxWidth()
        ) {
            // Each option's tag is its LazyColumn key, which keeps row identity stable across
            // recompositions. Compose requires keys to be unique, so two options with the same tag
            // would fail at runtime.
            items(LanguageOptions.all, key = { option -> option.tag }) { option ->
                // Tags are compared in normalized form so equivalent spellings match
                val isSelected = LanguageOptions.normalizeTag(option.tag) == LanguageOptions.normalizeTag(selectedTag)
                // The selectable modifier makes the whole row the tap target. With
                // Role.RadioButton, accessibility services announce the row as a radio option
                // together with its selected state.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = isSelected,
                            onClick = {
                                if (!isSelected) {
                                    // The option's raw tag is passed on, not its normalized form.
                                    onLanguageSelected(option.tag)
                                }
                            },
                            role = Role.RadioButton
                        )
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(option.labelRes),
                        color = LookCamComposeColors.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                    )
                    // The weighted spacer takes up the leftover width, which pushes the check icon
                    // to the trailing edge.
                    Spacer(modifier = Modifier.weight(1f))
                    if (isSelected) {
                        Icon(
                            painter = painterResource(R.drawable.ic_check),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = LookCamComposeColors.themeBlue
                        )
                    }
                }
                // A divider follows every row, including the last one.
                HorizontalDivider(color = LookCamComposeColors.divider, thickness = 0.5.dp)
            }
        }
    }
}
