package io.tormera.sdk

/**
 * Installation source of the app.
 *
 * @param installingPackageName Package name of the installer.
 * @param initiatingPackageName Package name of the app that initiated the installation, if known.
 * @param packageSource Category of the installation source.
 */
internal class InstallSourceInfo(
    val installingPackageName: String,
    val initiatingPackageName: String?,
    val packageSource: Int,
) {
    /**
     * packageSource is printed through sourceNameOrDefault rather than as the raw Int.
     */
    override fun toString(): String {
        return "InstallSourceInfo(" +
                "installingPackageName=$installingPackageName, " +
                "initiatingPackageName=$initiatingPackageName, " +
                "packageSource=${ItemSources.sourceNameOrDefault(packageSource)})"
    }

    /**
     * Uses the same three fields as equals, so equal instances always hash equally.
     */
    override fun hashCode(): Int {
        var result = installingPackageName.hashCode()
        result = 31 * result + (initiatingPackageName?.hashCode() ?: 0)
        // A packageSource of 0 contributes 0; equal sources give equal hashes either way.
        result = 31 * result + (if (packageSource == 0) 0 else InstallSourceUtils.hashOf(packageSource))
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InstallSourceInfo) return false
        if (installingPackageName != other.installingPackageName) return false
        if (initiatingPackageName != other.initiatingPackageName) return false
        if (packageSource != other.packageSource) return false
        return true
    }
}
