/*
 * Serializable request for one message: its URL, and a flag that marks system tests, which
 * defaults to false.
 */
package ch.admin.babs.alertswiss.shared.models

import java.io.Serializable

public data class MeldungRequestModel(
    val url: String,
    val isSystemTest: Boolean = false,
) : Serializable
