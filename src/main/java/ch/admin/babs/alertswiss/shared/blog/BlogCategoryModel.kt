/*
 * Serializable blog category with an id that defaults to 0 and an optional name.
 */
package ch.admin.babs.alertswiss.shared.blog

import java.io.Serializable

data class BlogCategoryModel(val blogCategoryId: Int = 0, val name: String?) : Serializable
