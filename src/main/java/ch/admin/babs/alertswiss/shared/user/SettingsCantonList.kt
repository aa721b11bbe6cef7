/*
 * Holds Favorite entries in two lists, favorites and notFavorites.
 */
package ch.admin.babs.alertswiss.shared.user

import java.io.Serializable

data class SettingsCantonList (
    val favorites: ArrayList<Favorite>,
    val notFavorites: ArrayList<Favorite>,
): Serializable
