/*
 * Serializable BaseData entry: bundle key, version defaulting to zero, md5 string.
 */
package ch.admin.babs.alertswiss.shared.data

import java.io.Serializable

data class DataBundle(
        val bundle: String,
        val bundleVersion: Int = 0,
        val md5: String
) : Serializable
