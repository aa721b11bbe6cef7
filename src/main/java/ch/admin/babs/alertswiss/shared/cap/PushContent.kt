/*
 * Notification text built from a push model: a title, instructions that are null when there are no
 * behaviour lines, and an icon. Equality compares all three fields.
 */
package ch.admin.babs.alertswiss.shared.cap

import java.io.Serializable

data class PushContent (
    val title: String,
    val instructions: String?,
    val icon: MeldungIcon
)  : Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PushContent

        return (title == other.title &&
                instructions == other.instructions &&
                icon == other.icon)
    }
}
