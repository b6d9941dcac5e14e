/*
 * Persists SDK state in SharedPreferences as JSON strings, one entry per StorageKey, through the
 * generic get and put. Every read first runs migrateKeys, which moves values left under keys that
 * no StorageKey knows onto selected registered keys, so a read sees the migrated data. Most typed
 * getters fall back to an empty default when nothing valid is stored.
 */
package io.tormera.sdk

import android.content.SharedPreferences
import com.google.gson.JsonSyntaxException

internal class PreferencesStorage(
    private val preferences: SharedPreferences,
    private val logger: Logger,
) : PreferenceStore {
    /**
     * Reads the stored banner-id list, or starts an empty one, then adds or removes this id and
     * writes the whole record back.
     */
    override fun setFlag(bannerId: String, isClicked: Boolean) {
        val flagKey = StorageKey.BANNER_STORAGE_KEY

        val value = get<BannerClickUsage>(
            flagKey,
        )?.clickedOfflineBannerIdList ?: mutableListOf()

        if (isClicked) {
            value.add(bannerId)
        } else {
            value.remove(bannerId)
        }

        put(flagKey, BannerClickUsage(value))
    }

    override fun isFlagSet(type: String): Boolean {
        return containsBanner(type)
    }

    /**
     * Resets banner click state by storing an empty list rather than deleting the key.
     */
    override fun clear() {
        put(StorageKey.BANNER_STORAGE_KEY, BannerClickUsage(mutableListOf()))
    }

    override fun getSession() = get<ManifestConfig>(StorageKey.MANIFEST_STORAGE_KEY)

    /**
     * Stores a new session built from the manifest, with its ads marked as applied.
     */
    override fun startSession(manifest: ManifestDTO) {
        put(StorageKey.MANIFEST_STORAGE_KEY, SessionStore.SessionFactory.create(manifest, true))
    }

    /**
     * Replaces the stored session with one built from the given manifest but carrying the previous
     * session's ads, or null if there was no session.
     */
    override fun endSession(manifest: ManifestDTO) {
        val session = getSession()
        val sessionAds = session?.manifest?.ads
        val manifestWithAds = manifest.copy(ads = sessionAds)

        // an unknown state of an existing session counts as applied
        val adsApplied = if (session == null) false else session.adsApplied != false
        put(StorageKey.MANIFEST_STORAGE_KEY, SessionStore.SessionFactory.create(manifestWithAds, adsApplied))
    }

    /**
     * A missing or unreadable entry yields an empty usage set rather than null.
     */
    override fun getState(type: AdPickerType) = get<AdPickerUsage>(type.storageKey)
        ?: AdPickerUsage(mutableSetOf())

    override fun setState(type: AdPickerType, state: AdPickerUsage) {
        put(type.storageKey, state)
    }

    /**
     * Unlike the other getters, this returns null when no usage stat is stored.
     */
    override fun getState() = get<UsageStat>(StorageKey.USAGE_STAT_STORAGE_KEY)

    override fun setState(state: UsageStat) {
        put(StorageKey.USAGE_STAT_STORAGE_KEY, state)
    }

    override fun getUserContext(): UserContext {
        return get(StorageKey.USER_CONTEXT_STORAGE_KEY) ?: UserContext(mutableMapOf())
    }

    override fun setUserContext(userContext: UserContext) {
        put(StorageKey.USER_CONTEXT_STORAGE_KEY, userContext)
    }

    override fun getPurchase(): PurchaseStorageData {
        return get(StorageKey.PURCHASE_STORAGE_KEY) ?: PurchaseStorageData()
    }

    override fun setPurchase(purchase: PurchaseStorageData) {
        put(StorageKey.PURCHASE_STORAGE_KEY, purchase)
    }

    override fun getConfig(): AppConfig {
        return get(StorageKey.OWNED_GAME_PRODUCTS_STORAGE_KEY) ?: AppConfig(listOf())
    }

    override fun setConfig(config: AppConfig) {
        put(StorageKey.OWNED_GAME_PRODUCTS_STORAGE_KEY, config)
    }

    override fun getGeneral(): GeneralStorageData {
        return get(StorageKey.GENERAL_STORAGE_KEY) ?: GeneralStorageData()
    }

    override fun setGeneral(generalStorageData: GeneralStorageData) {
        put(StorageKey.GENERAL_STORAGE_KEY, generalStorageData)
    }

    /**
     * Runs migration before each read, then deserializes the stored string into the key's
     * storageClass. A missing entry, a non-string value (ClassCastException) or malformed JSON
     * yields null. The cast to T is unchecked, so asking for the wrong type fails only where the
     * caller uses the value.
     */
    override fun <T> get(key: StorageKey): T? {
        migrateKeys()

        val clazz = key.storageClass

        val result = try {
            preferences
                .getString(key.key, null)
                .let { serialized: String? ->
                    serialized?.let { GsonProvider.GSON.fromJson(it, clazz) }
                }
        } catch (e: ClassCastException) {
            logger.debug(
                "get - ${clazz.simpleName} get class cast exception: " + e.message,
            )
            null
        } catch (e: JsonSyntaxException) {
            logger.debug(
                "get - ${clazz.simpleName} get json syntax exception: " + e.message,
            )
            null
        }

        @Suppress("UNCHECKED_CAST")
        return result as T?
    }

    /**
     * Returns at once when every stored key belongs to a StorageKey. Otherwise each target, in
     * list order, takes the first leftover key whose value parses as the target's class. For
     * example, with leftover keys A (bad JSON) and B (valid) and no usage stat stored, A is logged
     * and skipped, and B is written to USAGE_STAT_STORAGE_KEY.
     */
    private fun migrateKeys() {
        val registeredKeys = StorageKey.values().map { it.key }

        val allKeys = preferences.all.keys.toList()
        val unregisteredKeys = allKeys.filter { it !in registeredKeys }
        if (unregisteredKeys.isEmpty()) {
            return
        }

        logger.log("doing migration for $unregisteredKeys")

        val keysToMigrate = listOf(
            StorageKey.USAGE_STAT_STORAGE_KEY,
            StorageKey.FULLSCREEN_AD_PICKER_STORAGE_KEY,
            StorageKey.BANNER_AD_PICKER_STORAGE_KEY,
            StorageKey.MANIFEST_STORAGE_KEY,
            StorageKey.COOKIE_STORAGE_KEY,
        )

        keysToMigrate.forEach { importKey ->

            // retrieve key value after every migration
            val allKeysNow = preferences.all.keys.toList()
            logger.log("migrateKeys - allKeys = $allKeysNow")

            // A target that already holds a value is never overwritten.
            if (importKey.key in allKeysNow) {
                return@forEach
            }

            // All registered keys are excluded, so only leftover keys are tried as sources.
            val unregisteredKeysNow = allKeysNow.filter { it !in registeredKeys }
            if (unregisteredKeysNow.isEmpty()) {
                // This return ends migrateKeys entirely, because no source keys remain for the
                // later targets.
                return
            }

            // only the first old key that deserializes is migrated
            for (oldKey in unregisteredKeysNow) {
                val clazz = importKey.storageClass

                val result = try {
                    preferences
                        .getString(oldKey, null)
                        .let { serialized: String? ->
                            serialized?.let { GsonProvider.GSON.fromJson(it, clazz) }
                        }
                } catch (e: ClassCastException) {
                    logger.error(
                        "migrateKeys - deserialize - $oldKey [${clazz.simpleName}] " +
                            "get class cast exception: " + e.message,
                    )
                    null
                } catch (e: JsonSyntaxException) {
                    logger.error(
                        "migrateKeys - deserialize - $oldKey [${clazz.simpleName}]  " +
                            "get json syntax exception: " + e.message,
                    )
                    null
                }

                if (result == null) {
                    continue
                }

                logger.log(
                    "migrateKeys - migratedKey $oldKey --> ${importKey}",
                )

                preferences.putJson(importKey, result)

                // Removing the source keeps later targets in the list from taking the same
                // leftover value.
                preferences.edit()
                    .remove(oldKey)
                    .apply()

                break
            }
        }
    }

    /**
     * Every setter above goes through here, and the putJson extension does the serialization and
     * the write.
     */
    override fun <T> put(key: StorageKey, value: T?) {
        preferences.putJson(key, value)
    }
}
