/*
 * Serializable record of file path, md5 string and error flag defaulting false.
 */
package ch.admin.babs.alertswiss.shared.data

import java.io.Serializable

data class DownloadedData(
        val filePath: String,
        val md5Data: String,
        val hasDownloadError: Boolean = false) : Serializable
