/*
 * Serializable record of a blog author's name, which may be null.
 */
package ch.admin.babs.alertswiss.shared.blog

import java.io.Serializable

data class BlogAuthorModel(
    val name: String?
) : Serializable
