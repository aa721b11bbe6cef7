/*
 * Holds five colour-named integer counts and a show flag, defaulting to zero and false. Two
 * instances are equal only when all six fields match.
 */
package ch.admin.babs.alertswiss.shared.cap

import java.io.Serializable

data class NationalMapContent (
    val red: Int = 0,
    val orange: Int = 0,
    val blue: Int = 0,
    val green: Int = 0,
    val gray: Int = 0,
    val show: Boolean = false
)  : Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as NationalMapContent

        return (red == other.red &&
                orange == other.orange &&
                blue == other.blue &&
                green == other.green &&
                gray == other.gray &&
                show == other.show)
    }
}
