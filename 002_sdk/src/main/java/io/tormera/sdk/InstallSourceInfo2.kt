package io.tormera.sdk

data class InstallSourceInfo2(
    val installingPackageName: String,
    val initiatingPackageName: String?,
    val packageSource: Int, // 0 if unknown
) {
    override fun toString(): String {
        val source = toStorageTypeNameOrNull(packageSource)
        return "InstallSourceInfo(installingPackageName=$installingPackageName, initiatingPackageName=$initiatingPackageName, packageSource=$source)"
    }

    override fun hashCode(): Int {
        var result = installingPackageName.hashCode()
        result = result * 31 + (initiatingPackageName?.hashCode() ?: 0)
        // An unknown packageSource (0) adds 0, so packageSourceHashCode is called only for known
        // sources.
        result = result * 31 + if (packageSource == 0) 0 else packageSourceHashCode(packageSource)
        return result
    }
}
