/*
 * Renders a meeting point's detail in Compose from a state that is either empty or loaded. The
 * title line always shows, using the loaded ort or, failing that, the passed location name.
 * Everything below the title waits for MeldungDetailState.Success. The canton tag comes from
 * looking up the detail's cantonId through the CapManager. Each link row appears only when its URL
 * is non-empty and reports that URL through onUrlClicked. The @file:JvmName annotation fixes the
 * class name that Java callers see.
 */
@file:JvmName("NotfalltreffpunkteDetailScreenKt")

package app.meetingpoint

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.alerts.ui.CantonIcons
import app.data.CapManagerProvider
import app.state.MeldungDetailState
import ch.admin.babs.alertswiss.R
import ch.admin.babs.alertswiss.model.Notfalltreffpunkt
import theme.Colors
import theme.TextStyles

/**
 * Detail of a meeting point: icon, "title + ort", then, once the detail is loaded, the canton tag,
 * the selectable address and the canton and BABS links.
 */
@Composable
fun NotfalltreffpunkteDetailScreen(
    notfalltreffpunktOrt: String,
    notfalltreffpunktDetailState: State<MeldungDetailState<Notfalltreffpunkt>>,
    onUrlClicked: (String) -> Unit,
) {
    val context = LocalContext.current
    // remember keeps the CapManager lookup to the first composition instead of repeating it on
    // every recomposition.
    val capManager = remember { CapManagerProvider.getCapManager(context) }
    // Any state other than Success, such as Empty, gives null here, which hides the detail part.
    val ntp = (notfalltreffpunktDetailState.value as? MeldungDetailState.Success)?.meldungDetail
    Row(Modifier.fillMaxWidth().padding(20.dp)) {
        Image(painterResource(R.drawable.ic_notfalltreffpunkt), null, Modifier.size(24.dp))
        Spacer(Modifier.width(10.dp))
        Column {
            // Falls back to the passed location name while no detail with a location is loaded.
            Text(context.getString(R.string.notfalltreffpunkt_title) + " " + (ntp?.ort ?: notfalltreffpunktOrt), style = TextStyles.titleText())
            // Returning from the Column lambda ends its content after the title while no detail is
            // loaded. The Row and the icon still show.
            if (ntp == null) return@Column
            Spacer(Modifier.height(10.dp))
            // An unknown cantonId yields null and skips the tag, leaving only the spacers around
            // it.
            capManager.cantonFromIdentifier(ntp.cantonId)?.let { canton -> CantonTag(canton.identifier, canton.name) }
            Spacer(Modifier.height(15.dp))
            // SelectionContainer lets the user select and copy the address text.
            SelectionContainer {
                Text(ntp.address, style = TextStyles.addressText().copy(color = Colors.addressTextColor))
            }
            // Both null and "" hide the link, so a click never passes an empty URL.
            if (!ntp.linkkanton.isNullOrEmpty()) {
                Spacer(Modifier.height(15.dp))
                Text(stringResource(R.string.notfalltreffpunkt_link_kanton), Modifier.clickable { onUrlClicked(ntp.linkkanton) }, style = TextStyles.linkText())
            }
            if (!ntp.linkbabs.isNullOrEmpty()) {
                Spacer(Modifier.height(10.dp))
                Text(stringResource(R.string.notfalltreffpunkt_link_babs), Modifier.clickable { onUrlClicked(ntp.linkbabs) }, style = TextStyles.linkText())
            }
        }
    }
}

/** A canton's coat of arms and name on a tag background. */
@Composable
fun CantonTag(canton: String, cantonName: String) {
    Surface(color = Colors.cantonTagBackground) {
        Row(Modifier.padding(3.dp), verticalAlignment = Alignment.CenterVertically) {
            // canton is the identifier used to look up the coat-of-arms drawable; cantonName is
            // only the displayed text.
            Image(painterResource(CantonIcons.getCantonIconId(LocalContext.current, canton)), null, Modifier.size(20.dp))
            Spacer(Modifier.width(5.dp))
            Text(cantonName, style = TextStyles.cantonTagText())
        }
    }
}
