/*
 * Renders the home screen list of warnings, each as a tappable card with a divider below it. Each
 * card takes a level label from the warning's type and a content color from MeldungColors. It then
 * shows a header row with the level icon and the headline, and an indented block with the affected
 * cantons and the relative publication date. The headline and the date use that same color. The
 * caller's now is passed down unchanged, so every date is computed against the same day, and a tap
 * hands the whole MeldungOverview to the caller's callback.
 */
@file:JvmName("WarnungenOverviewContentKt")

package app.warnungen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.alerts.ui.CantonIcons
import app.alerts.ui.DateFormatter
import app.alerts.ui.MapTypeIconLoader
import ch.admin.babs.alertswiss.R
import ch.admin.babs.alertswiss.shared.cap.Canton
import ch.admin.babs.alertswiss.shared.cap.MeldungIcon
import ch.admin.babs.alertswiss.shared.cap.MeldungOverview
import java.time.LocalDate
import labels.CapTypeLabels
import theme.MeldungColors
import theme.TextStyles

// Shows a canton's coat of arms next to its name.
@Composable
fun kantonsItemView(canton: Canton) {
    Box(Modifier.background(colorResource(R.color.background)).padding(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Icon size follows the current font scale
            val iconSize = with(LocalDensity.current) { 22.sp.toDp() }
            // A null content description makes accessibility services skip the arms, leaving the
            // canton name as the readable part.
            Image(painterResource(CantonIcons.getCantonIcon(LocalContext.current, canton)), null, Modifier.size(iconSize))
            Spacer(Modifier.width(5.dp))
            Text(canton.name, style = TextStyles.cantonText())
        }
    }
}

/**
 * Shows the publication date in the given color. The text comes from DateFormatter, computed
 * against the caller's now, so all rows share one reference day.
 */
@Composable
private fun warnDateView(publicationDate: Long, now: LocalDate, color: Color) {
    Text(DateFormatter.INSTANCE.relativeDate(publicationDate, now, LocalContext.current), color = color, style = TextStyles.dateText())
}

// Lays out the affected cantons in a wrapping row.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun warnKantonOverview(cantons: List<Canton>) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each canton gets its own column: the name item, then a 10 dp spacer under it.
        for (canton in cantons) {
            Column {
                kantonsItemView(canton)
                // FlowRow only spaces items horizontally here, so this spacer also keeps the gap
                // between wrapped lines.
                Spacer(Modifier.height(10.dp))
            }
        }
    }
}

/**
 * Draws the level icon centered in a fixed 32 dp box, which the detail indent below depends on.
 */
@Composable
private fun warnLevelIconView(meldungIcon: MeldungIcon) {
    Box(Modifier.size(32.dp), contentAlignment = Alignment.Center) {
        val context = LocalContext.current
        // The same loader call with false as the map overlay callbacks use, so list and map show
        // the same icon.
        val bitmap = MapTypeIconLoader(context).loadIcon(context, meldungIcon, false)
        Image(bitmap.asImageBitmap(), "")
    }
}

@Composable
private fun warnTextTitleView(textTitle: String, titleContentColor: Color) {
    // The explicit fontSize and fontWeight take precedence over the same properties in
    // TextStyles.titleText().
    Text(textTitle, color = titleContentColor, fontSize = 18.sp, fontWeight = FontWeight.Bold, style = TextStyles.titleText())
}

// Lists the home screen warnings; tapping one opens its details.
@Composable
fun warnungenOverviewContent(homescreenMeldungen: List<MeldungOverview>, now: LocalDate, onShowWarningDetail: (MeldungOverview) -> Unit) {
    // An empty list gives an empty column with no dividers.
    Column(Modifier.fillMaxWidth()) {
        for (meldung in homescreenMeldungen) {
            // The click area covers the whole padded item but not the divider drawn after it.
            Box(Modifier.clickable { onShowWarningDetail(meldung) }) {
                warnungsItem(meldung, now)
            }
            // Divider line below each warning
            Box(Modifier.height(2.dp).fillMaxWidth().background(colorResource(R.color.onboarding_background)))
        }
    }
}

@Composable
private fun warnungsItem(meldungOverview: MeldungOverview, now: LocalDate) {
    Column(Modifier.fillMaxWidth().padding(20.dp)) {
        val level = stringResource(CapTypeLabels.titleRes(meldungOverview.type))
        // One color serves both the headline and the date of this warning.
        val color = Color(MeldungColors.contentColor(meldungOverview))
        // The header row is one accessibility heading read as "level, headline".
        Row(
            Modifier.semantics(mergeDescendants = false) {
                heading()
                // For example, a level label "Warning" and the headline "Flood" are read as
                // "Warning, Flood".
                contentDescription = level + ", " + meldungOverview.headline
            },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            warnLevelIconView(meldungOverview.icon)
            Spacer(Modifier.width(10.dp))
            warnTextTitleView(meldungOverview.headline, color)
        }
        // Details are indented to line up with the title text
        Column(Modifier.padding(start = 42.dp)) {
            // The 42 dp start padding equals the 32 dp icon box plus the 10 dp spacer, so cantons
            // and date start under the headline.
            Spacer(Modifier.height(15.dp))
            warnKantonOverview(meldungOverview.cantons)
            Spacer(Modifier.height(5.dp))
            // The same now is passed to every row, so all rows share one reference day.
            warnDateView(meldungOverview.publicationDate, now, color)
        }
    }
}
