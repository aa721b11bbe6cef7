/*
 * Pairs an icon name with a fallback name as a small serializable value held by MeldungDetail.
 */
package ch.admin.babs.alertswiss.shared.cap

import java.io.Serializable

data class MeldungIcon(
    val iconName: String,
    val fallbackName: String
) : Serializable
