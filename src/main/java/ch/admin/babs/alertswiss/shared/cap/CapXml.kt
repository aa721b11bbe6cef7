/*
 * Serializable pair holding CAP XML text and an associated URL.
 */
package ch.admin.babs.alertswiss.shared.cap

import java.io.Serializable

data class CapXml(val xml: String, val url: String) : Serializable
