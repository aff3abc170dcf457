/*
 * Shows the current language code as a tappable chip that opens a dropdown listing every Language
 * entry by its selfName. The open flag is the only state kept here. Picking an entry closes the
 * menu and calls onSelect only for a different language. The caller owns the chosen language and
 * must pass the new value back as current for the chip to change.
 */
package com.zallavan.detect.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zallavan.detect.R
import com.zallavan.detect.data.api.Language
import com.zallavan.detect.ui.theme.Radius
import java.util.Locale

private val CODE_SIZE = 10.sp
private val CODE_TRACKING = 0.5.sp

/**
 * Compact header language switcher: a [Language.code] pill that opens a
 * dropdown to choose the display language.
 *
 * When [onDarkBackdrop] is true the chip switches to the dark-backdrop
 * treatment (round pill, top-bar colours for a dark background).
 * Defaults to the light-header treatment.
 */
@Composable
fun LangSwitcher(
    current: Language,
    onSelect: (Language) -> Unit,
    modifier: Modifier = Modifier,
    onDarkBackdrop: Boolean = false,
) {
    // remember keeps the menu flag across recompositions; dismissing the menu and clicking an item
    // both reset it to false.
    var open by remember { mutableStateOf(false) }
    // Passed as the click label so accessibility services announce what tapping the chip does.
    val a11y = stringResource(R.string.common_language)
    // RoundedCornerShape(50) means 50 percent, giving fully round ends. The same shape clips the
    // ripple and the background so their edges match.
    val shape = if (onDarkBackdrop) RoundedCornerShape(50) else RoundedCornerShape(Radius.sm)

    // The wrapper Box holds both the chip and the menu, so the dropdown is placed relative to the
    // chip.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier
                .clip(shape)
                .clickable(role = Role.DropdownList, onClickLabel = a11y) { open = true }
                .then(topBarBackground(onDarkBackdrop, shape))
                .padding(horizontal = 9.dp, vertical = 6.dp),
        ) {
            // Locale.ROOT keeps case mapping independent of the device locale, so "it" becomes
            // "IT" and not "İT" under a Turkish locale.
            Text(
                current.code.uppercase(Locale.ROOT),
                color = topBarContentColor(onDarkBackdrop),
                fontSize = CODE_SIZE,
                fontWeight = FontWeight.Bold,
                letterSpacing = CODE_TRACKING,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            modifier = Modifier.background(MaterialTheme.colorScheme.surface),
        ) {
            // Entries appear in enum declaration order, and the current one is highlighted.
            Language.entries.forEach { item ->
                val selected = item == current
                // Tapping the already selected item only closes the menu and skips a redundant
                // onSelect call.
                DropdownMenuItem(
                    text = {
                        Text(
                            item.selfName,
                            color = if (selected) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurface,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    },
                    onClick = {
                        open = false
                        if (!selected) onSelect(item)
                    },
                )
            }
        }
    }
}
