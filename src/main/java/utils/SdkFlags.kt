package utils

object SdkFlags {
    /** A flag that is not set is false. */
    @JvmStatic
    fun orDefault(flag: Boolean?): Boolean = flag ?: false
}
