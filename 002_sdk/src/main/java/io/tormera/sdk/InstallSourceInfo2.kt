/*
 * Records which packages installed and initiated an app plus a numeric source code, with a
 * readable toString and a custom hashCode.
 */
package io.tormera.sdk

data class InstallSourceInfo2(
    val installingPackageName: String,
    val initiatingPackageName: String?,
    val packageSource: Int, // 0 if unknown
) {
    override fun toString(): String {
        // Replaces the raw number with the StorageType name lookup, which may be null.
        val source = StorageType.toStorageTypeNameOrNull(packageSource)
        return "InstallSourceInfo(installingPackageName=$installingPackageName, initiatingPackageName=$initiatingPackageName, packageSource=$source)"
    }

    override fun hashCode(): Int {
        var result = installingPackageName.hashCode()
        result = result * 31 + (initiatingPackageName?.hashCode() ?: 0)
        // An unknown packageSource (0) adds 0, so only known sources are hashed.
        result = result * 31 + if (packageSource == 0) 0 else packageSource.hashCode()
        return result
    }
}
