/*
 * Serializable holder for the bundle list that checkForUpdates receives.
 */
package ch.admin.babs.alertswiss.shared.data

import java.io.Serializable

data class BaseData(
        val versions: ArrayList<DataBundle>
) : Serializable
