/*
 * Serializable banner with required title and text and an optional URL.
 */
package ch.admin.babs.alertswiss.shared.cap

import java.io.Serializable

data class AlertswissBannerMeldung(
    val title: String,
    val text: String,
    val url: String?
) : Serializable
