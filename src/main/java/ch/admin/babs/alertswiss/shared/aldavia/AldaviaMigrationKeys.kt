/*
 * Pairs an old key with its migrated replacement; neither field may be null.
 */
package ch.admin.babs.alertswiss.shared.aldavia

import java.io.Serializable

data class AldaviaMigrationKeys (
    val old: String,
    val migrated: String,
): Serializable
