/*
 * Provides static int helpers that Java can call, plus a shared IntConstants instance whose
 * properties forward to ConstantValues.instance.
 */
package app.constants

object IntUtils {

    @JvmField
    val constants = IntConstants()

    @JvmStatic
    fun identity(value: Int): Int {
        return value
    }

    @JvmStatic
    fun areEqual(one: Int, two: Int): Boolean {
        return one == two
    }

    /**
     * Each getter reads ConstantValues.instance on every access. Nothing is cached here, so each
     * value is whatever that instance returns at the time of the call.
     */
    class IntConstants {
        val constantA: Int get() = ConstantValues.instance.constantA
        val constantB: Int get() = ConstantValues.instance.constantB
        val constantC: Int get() = ConstantValues.instance.constantC
        val constantD: Int get() = ConstantValues.instance.constantD
        val constantE: Int get() = ConstantValues.instance.constantE
        val constantF: Int get() = ConstantValues.instance.constantF
        val constantG: Int get() = ConstantValues.instance.constantG
        val constantH: Int get() = ConstantValues.instance.constantH
        val constantI: Int get() = ConstantValues.instance.constantI
        val constantJ: Int get() = ConstantValues.instance.constantJ
        val constantK: Int get() = ConstantValues.instance.constantK
        val constantL: Int get() = ConstantValues.instance.constantL
    }

}
