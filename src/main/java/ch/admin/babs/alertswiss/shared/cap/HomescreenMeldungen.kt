/*
 * Serializable home screen data: a list of MeldungOverview entries and an optional banner.
 */
package ch.admin.babs.alertswiss.shared.cap

import java.io.Serializable
import java.util.ArrayList

data class HomescreenMeldungen(
        val meldungen: ArrayList<MeldungOverview>,
        val banner: AlertswissBannerMeldung?
) : Serializable
