/*
 * Defines a font identified by a resource id together with its weight, style, variation settings
 * and loading strategy, with value equality over all five. hashCode combines the same five fields,
 * so equal instances always hash alike. toString leaves out the variation settings, so two unequal
 * fonts can print the same text.
 */
package app.font

/**
 * A [Font] backed by a resource id.
 */
class ResourceFont(
    val resId: Int,
    override val weight: FontWeight,
    override val style: FontStyle,
    internal val variationSettings: FontVariation.Settings,
    loadingStrategy: FontLoadingStrategy,
) : Font {

    override val loadingStrategy: FontLoadingStrategy = loadingStrategy

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ResourceFont) return false

        if (resId != other.resId) return false
        if (weight != other.weight) return false
        if (style != other.style) return false
        if (variationSettings != other.variationSettings) return false
        if (loadingStrategy != other.loadingStrategy) return false
        return true
    }

    /**
     * Standard 31-multiplier hash starting from resId. The field order differs from equals, which
     * does not matter because only equality of the final value counts.
     */
    override fun hashCode(): Int {
        var result = resId
        result = 31 * result + weight.hashCode()
        result = 31 * result + style.hashCode()
        result = 31 * result + loadingStrategy.hashCode()
        result = 31 * result + variationSettings.hashCode()
        return result
    }

    /**
     * Returns the string representation of a font
     */
    override fun toString(): String {
        return "ResourceFont(resId=$resId, weight=$weight, " +
                "style=$style, loadingStrategy=$loadingStrategy)"
    }
}
