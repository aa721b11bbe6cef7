/*
 * Serializable web contact: a URL and an optional, possibly null, title.
 */
package ch.admin.babs.alertswiss.shared.cap

import java.io.Serializable

data class MeldungContactWeb(
    val url: String,
    val title: String?
) : Serializable
