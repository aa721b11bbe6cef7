/*
 * Serializable summary of one blog post: lists of authors, categories and tags, optional text and
 * image fields, and a published value that defaults to 0.
 */
package ch.admin.babs.alertswiss.shared.blog

import java.io.Serializable
import java.util.ArrayList

data class BlogOverviewModel(
    val authors: ArrayList<BlogAuthorModel>,
    val blogPostId: String,
    val categories: ArrayList<BlogCategoryModel>,
    val title: String?,
    val lead: String?,
    val published: Long = 0,
    val tags: ArrayList<String>,
    val thumbnailUrl: String?,
    val lowResImageUrl: String?,
    val previewImage: String?
) : Serializable
