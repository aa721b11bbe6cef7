/*
 * Builds the Compose text style for each kind of text on these screens. Most styles take their
 * colour from the app's colour resources through colorResource, so every getter must be called
 * from composable code. Sizes run from 12 sp for canton tags to 18 sp for titles.
 */
package theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import ch.admin.babs.alertswiss.R

/** Text styles of the Compose parts of the warning and meeting-point screens. */
object TextStyles {
    @Composable
    fun titleText() = TextStyle(fontSize = 18.sp, color = colorResource(R.color.title_text_color))

    @Composable
    fun bodyText() = TextStyle(fontSize = 16.sp, color = colorResource(R.color.title_text_color))

    @Composable
    fun cantonText() = TextStyle(fontSize = 14.sp, color = colorResource(R.color.title_text_color))

    /**
     * No colour is set, unlike most styles here, so the colour comes from wherever this style is
     * merged or applied.
     */
    @Composable
    fun dateText() = TextStyle(fontSize = 14.sp)

    @Composable
    fun errorTitle() = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold, color = colorResource(R.color.text_color_alarm))

    @Composable
    fun errorMessage() = TextStyle(fontSize = 14.sp, color = colorResource(R.color.title_text_color))

    @Composable
    fun imageTitle() = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold, color = colorResource(R.color.title_text_color))

    @Composable
    fun imageDescription() = TextStyle(fontSize = 14.sp, color = colorResource(R.color.title_text_color))

    /**
     * Like dateText, this style leaves the colour unspecified.
     */
    @Composable
    fun addressText() = TextStyle(fontSize = 16.sp)

    /**
     * Links are told apart from body text of the same size by the info colour and the underline.
     */
    @Composable
    fun linkText() = TextStyle(fontSize = 16.sp, color = colorResource(R.color.main_color_info), textDecoration = TextDecoration.Underline)

    /**
     * A fixed black that does not change with the colour resources.
     */
    @Composable
    fun cantonTagText() = TextStyle(fontSize = 12.sp, color = Color.Black)
}
