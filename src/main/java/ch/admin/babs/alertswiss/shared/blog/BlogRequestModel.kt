/*
 * Serializable wrapper holding the list of blog post summaries.
 */
package ch.admin.babs.alertswiss.shared.blog

import java.io.Serializable
import java.util.ArrayList

data class BlogRequestModel(
    val blogPosts: ArrayList<BlogOverviewModel>
) : Serializable
