/*
 * Gathers push registration data with two separate canton lists, subscription and
 * standortSubscription; minType defaults to 0L.
 */
package ch.admin.babs.alertswiss.shared.user

import java.io.Serializable

data class PushConfiguration (
    val pushToken: String,
    val deviceId: String,
    val type: String,
    val language: String,
    val subscription: ArrayList<CantonConfiguration>,
    val standortSubscription: ArrayList<CantonConfiguration>,
    val minType: Long = 0L,
): Serializable
