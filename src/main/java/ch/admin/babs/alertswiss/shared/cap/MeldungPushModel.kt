package ch.admin.babs.alertswiss.shared.cap

import java.io.Serializable
import java.util.ArrayList

/**
 * Meldung model received by push
 */
data class MeldungPushModel (
    val identifier: String,
    val title: String,
    val sender: String,
    val event: String,
    val eventLocation: String,
    val contact: String?,
    val type: Int = 0,
    val isEntwarnung: Boolean = false,
    val iconType: String?,
    val behavior: ArrayList<String>,
    val onset: Long = 0,
    val sent: Long = 0,
    val expires: Long?,
    val polygons: ArrayList<String>,
    val circles: ArrayList<String>,
    val cantons: ArrayList<String>,
    val isCancel: Boolean = false,
    val references: ArrayList<String>,
    val isQuadrant: Boolean = false,
    val isSilentAlarm: Boolean = false,
    val minorUpdate: Boolean = false,
    val national: Boolean = false,
    val images: ArrayList<MeldungImage>?
): Serializable
