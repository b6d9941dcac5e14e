/*
 * Persists SDK state in SharedPreferences, one StorageKey per object, with typed getters that fall
 * back to empty defaults when nothing decodes. Writes go through PreferenceWriter, and reads
 * decode JSON strings with the shared Gson instance into each key's declared type. Every read
 * first migrates values stored under keys that StorageKey does not declare, moving each one into a
 * still-missing target key whose type it decodes to.
 */
package io.tormera.sdk

import android.content.SharedPreferences
import com.google.gson.JsonSyntaxException

internal class PrefsStorage(val preferences: SharedPreferences, private val logger: Logger) :
    PreferenceStore {

    /**
     * This runs before any read, so the entry is dropped rather than being seen as an unknown key
     * by the migration in get.
     */
    init {
        if (preferences.all.containsKey("BannerStorage")) {
            preferences.edit()
                .remove("BannerStorage")
                .apply()
        }
    }

    override fun getGeneralStorageData(): BannerState =
        get(StorageKey.GENERAL_STORAGE_KEY) ?: BannerState()

    override fun getManifestStorageData(): StoredManifest? =
        get(StorageKey.MANIFEST_STORAGE_KEY)

    override fun getOwnedGameProducts(): AppConfig =
        get(StorageKey.OWNED_GAME_PRODUCTS_STORAGE_KEY) ?: AppConfig(listOf())

    override fun getPurchaseStorageData(): PurchaseStorageData =
        get(StorageKey.PURCHASE_STORAGE_KEY) ?: PurchaseStorageData()

    override fun setGeneralStorageData(generalStorageData: BannerState) =
        put(StorageKey.GENERAL_STORAGE_KEY, generalStorageData)

    override fun setUsage(type: UsageType, usage: Usage) =
        put(type.storeKey, usage)

    override fun setManifestEnabled(manifest: ManifestDTO) =
        put(StorageKey.MANIFEST_STORAGE_KEY, SessionFactory.create(manifest, true))

    /**
     * Replacing the manifest keeps the previously stored ads; when nothing is stored yet, ads
     * becomes null.
     */
    override fun setManifest(manifest: ManifestDTO) {
        val value = getManifestStorageData()
        val manifestWithAds = manifest.copy(ads = value?.manifest?.ads)
        // True when a stored manifest exists and its adsApplied is true or null; for example, the
        // very first save passes false.
        val invalidated = value != null && value.adsApplied != false
        put(StorageKey.MANIFEST_STORAGE_KEY, SessionFactory.create(manifestWithAds, invalidated))
    }

    override fun setOwnedGameProducts(ownedGameProducts: AppConfig) =
        put(StorageKey.OWNED_GAME_PRODUCTS_STORAGE_KEY, ownedGameProducts)

    override fun setPurchaseStorageData(purchaseStorageData: PurchaseStorageData) =
        put(StorageKey.PURCHASE_STORAGE_KEY, purchaseStorageData)

    override fun setUsageStat(usageStat: UsageStat) =
        put(StorageKey.USAGE_STAT_STORAGE_KEY, usageStat)

    override fun setUserContext(userContext: UserContext) =
        put(StorageKey.USER_CONTEXT_STORAGE_KEY, userContext)

    override fun getUsage(type: UsageType): Usage =
        get(type.storeKey) ?: Usage(mutableSetOf())

    override fun getUsageStat(): UsageStat? =
        get(StorageKey.USAGE_STAT_STORAGE_KEY)

    override fun getUserContext(): UserContext =
        get(StorageKey.USER_CONTEXT_STORAGE_KEY) ?: UserContext(mutableMapOf())

    override fun <T> put(key: StorageKey, value: T?) {
        PreferenceWriter.write(preferences, key, value)
    }

    override fun <T> get(key: StorageKey): T? {
        // Keys present in the preferences but declared by no StorageKey; this check repeats on
        // every get call.
        val allKeys = preferences.all.keys.toList()
        val oldKeys = (allKeys - StorageKey.values().map { it.key })
        if (oldKeys.isNotEmpty()) {
            logger.log("doing migration for $oldKeys")
            // Moves data stored under unknown keys to the first of these keys that is still missing
            val migrationKeys = listOf(StorageKey.USAGE_STAT_STORAGE_KEY,
                StorageKey.FULLSCREEN_AD_PICKER_STORAGE_KEY,
                StorageKey.BANNER_AD_PICKER_STORAGE_KEY,
                StorageKey.MANIFEST_STORAGE_KEY,
                StorageKey.COOKIE_STORAGE_KEY
            )
            // Targets are tried in this order, so an old value that decodes as several types lands
            // in the earliest missing one.
            for (key in migrationKeys) {
                val currentKeys = preferences.all.keys.toList()
                "migrateKeys - allKeys = $currentKeys"
                when {
                    currentKeys.contains(key.key) -> {}
                    else -> {
                        // Candidates are all current keys not declared in StorageKey.
                        val keysToMigrateData = (currentKeys - StorageKey.values().map { it.key })
                        // No unknown keys remain, so the remaining targets are skipped.
                        if (keysToMigrateData.isEmpty()) break
                        for (oldKey in keysToMigrateData) {
                            val dest = (key.type)
                            // getString throws ClassCastException when the old value is not a
                            // String; that error and malformed JSON both skip this candidate.
                            val mappedObj: Any? = try {
                                val data: String? = dest.simpleName.let {
                                    preferences.getString(oldKey, null)
                                }
                                SdkContainer.gson.fromJson(data, dest as Class<Any>)
                            } catch (e: ClassCastException) {
                                logger.logError("migrateKeys - deserialize - $oldKey [${dest.simpleName}] get class cast exception: ${e.message}")
                                null
                            } catch (e: JsonSyntaxException) {
                                logger.logError("migrateKeys - deserialize - $oldKey [${dest.simpleName}]  get json syntax exception: ${e.message}")
                                null
                            }
                            // Gson decodes a null string to null, so only real data is moved; the
                            // old key is then removed, and each target is filled by at most one
                            // value.
                            if (mappedObj != null) {
                                val wantedKey = key
                                wantedKey.toString()
                                put(wantedKey, mappedObj)
                                preferences.edit().remove(oldKey).apply()
                                break
                            }
                        }
                    }
                }
            }
        }
        val src = key.type
        // A non-String value or malformed JSON gives null instead of throwing, which lets the
        // getters above substitute their defaults.
        val result: T? = try {
            val data: String? = key.key.let { preferences.getString(it, null) }
            SdkContainer.gson.fromJson(data, src as Class<T>)
        } catch (e: ClassCastException) {
            src.simpleName
            e.message
            null
        } catch (e: JsonSyntaxException) {
            src.simpleName
            e.message
            null
        }
        return result
    }

}
