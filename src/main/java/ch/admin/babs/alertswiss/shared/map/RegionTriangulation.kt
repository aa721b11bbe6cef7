/*
 * Serializable record for one region's triangulation; its three Ints default to zero, isActive to
 * false.
 */
package ch.admin.babs.alertswiss.shared.map

import java.io.Serializable

data class RegionTriangulation(
        val v: ArrayList<Int>,
        val i: ArrayList<Int>,
        val region: String,
        val l: Int = 0,
        val cX: Int = 0,
        val cY: Int = 0,
        val isActive: Boolean = false
) : Serializable
