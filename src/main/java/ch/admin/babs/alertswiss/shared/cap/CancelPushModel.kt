/*
 * Serializable value holding a list of push identifiers to cancel.
 */
package ch.admin.babs.alertswiss.shared.cap

import java.io.Serializable
import java.util.ArrayList

data class CancelPushModel(val identifiersToCancel: ArrayList<String>) : Serializable
