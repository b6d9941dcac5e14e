/*
 * Defines the Room schema migrations for the SDK database, one object per version step from 1 to
 * 9. Each Migration runs raw SQL against the SupportSQLiteDatabase it is given. Room applies them
 * in sequence, so a database at version 4 runs 4→5, 5→6 and so on up to 9. Most steps add columns
 * with defaults so existing rows stay valid. 6→7 and 7→8 instead rebuild a table by creating a
 * copy, moving rows, dropping the old table and renaming, because plain ALTER TABLE ADD COLUMN
 * cannot remove columns or relax constraints.
 */
package io.tormera.sdk

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

internal object StorableMigrations {

    /**
     * Existing rewards get adType 'REWARDED'. SQLite rejects adding a NOT NULL column without a
     * non-null default, so the default is required here.
     */
    val MIGRATION_1_2 = object : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                "ALTER TABLE StorableReward ADD COLUMN adType TEXT NOT NULL DEFAULT 'REWARDED'",
            )
        }
    }

    /**
     * Nullable with no default value, so rewards stored before this step have installClickSource
     * NULL.
     */
    val MIGRATION_2_3 = object : Migration(2, 3) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                "ALTER TABLE StorableReward ADD COLUMN installClickSource TEXT DEFAULT NULL",
            )
        }
    }

    /**
     * Rewards stored before this step count as already having their install opportunity tracked
     * (1) but not their install click (0).
     */
    val MIGRATION_3_4 = object : Migration(3, 4) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                "ALTER TABLE StorableReward ADD COLUMN wasInstallOpportunityTracked INTEGER NOT NULL DEFAULT 1",
            )
            database.execSQL(
                "ALTER TABLE StorableReward ADD COLUMN wasInstallClickTracked INTEGER NOT NULL DEFAULT 0",
            )
            // Analytic events stored before this step take priority MEDIUM.
            database.execSQL(
                "ALTER TABLE StorableAnalyticEvent ADD COLUMN priority TEXT NOT NULL DEFAULT 'MEDIUM'",
            )
            // Removes stored advertising events whose tracker starts with the given prefix; the
            // trailing % in LIKE matches any remaining text.
            database.execSQL(
                "DELETE FROM StorableAdvertisingEvent WHERE tracker LIKE 'https://api.prod.adservice.example/api/v1/trackers/%'",
            )
        }
    }

    /**
     * Adds the in-app purchase fields as flattened columns named by the inAppPurchase prefix plus
     * the field name. All are nullable, so ads without a purchase keep NULL in each.
     */
    val MIGRATION_4_5 = object : Migration(4, 5) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                "ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchaseprice TEXT DEFAULT NULL",
            )
            database.execSQL(
                "ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchaseiconUrl TEXT DEFAULT NULL",
            )
            database.execSQL(
                "ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchasetype TEXT DEFAULT NULL",
            )
            database.execSQL(
                "ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchasedescription TEXT DEFAULT NULL",
            )
            database.execSQL(
                "ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchaseproductId TEXT DEFAULT NULL",
            )
            database.execSQL(
                "ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchasename TEXT DEFAULT NULL",
            )
        }
    }

    /**
     * More purchase fields, all NULL for existing rows; priceMicros is INTEGER and the others are
     * TEXT.
     */
    val MIGRATION_5_6 = object : Migration(5, 6) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                "ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchasestate TEXT DEFAULT NULL",
            )
            database.execSQL(
                "ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchaseofferToken TEXT DEFAULT NULL",
            )
            database.execSQL(
                "ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchasepriceMicros INTEGER DEFAULT NULL",
            )
            database.execSQL(
                "ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchasecurrencyCode TEXT DEFAULT NULL",
            )
        }
    }

    /**
     * The table is rebuilt so that columns can be removed. inAppPurchaseprice,
     * inAppPurchaseofferToken, inAppPurchasepriceMicros and inAppPurchasecurrencyCode from the
     * last two steps are not carried over. The new offers, errorCode and errorMessage columns
     * start NULL for every copied row.
     */
    val MIGRATION_6_7 = object : Migration(6, 7) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // create the new table with the new structure
            database.execSQL(
                """
            CREATE TABLE StorableAdvertising_new (
                id TEXT PRIMARY KEY NOT NULL,
                type TEXT NOT NULL,
                contentType TEXT NOT NULL,
                duration INTEGER NOT NULL,
                campaignId TEXT,
                isOutdated INTEGER NOT NULL,
                sourcehigh TEXT,
                sourcemid TEXT,
                sourcelow TEXT,
                trackerimpression TEXT,
                trackerrewardClick TEXT,
                trackerrewardImpression TEXT,
                trackerskip TEXT,
                trackeradReward TEXT,
                trackervideoStart TEXT,
                trackervideo1stQuartile TEXT,
                trackervideoMidpoint TEXT,
                trackervideo3rdQuartile TEXT,
                trackervideoEnd TEXT,
                configcpi REAL,
                configaudioMuted INTEGER,
                configskipcountdown INTEGER,
                configskipdelay INTEGER,
                configpromptplayback INTEGER,
                configpromptdismiss INTEGER,
                auctionbidCpi REAL,
                auctionbidCpm INTEGER,
                auctionplatform TEXT,
                targetAppstoreId TEXT,
                targetAppiconUrl TEXT,
                targetAppstoreName TEXT,
                inAppPurchaseproductId TEXT DEFAULT NULL,
                inAppPurchasetype TEXT DEFAULT NULL,
                inAppPurchaseiconUrl TEXT DEFAULT NULL,
                inAppPurchasestate TEXT DEFAULT NULL,
                inAppPurchasename TEXT DEFAULT NULL,
                inAppPurchasedescription TEXT DEFAULT NULL,
                inAppPurchaseoffers TEXT DEFAULT NULL,
                inAppPurchaseerrorCode INTEGER DEFAULT NULL,
                inAppPurchaseerrorMessage TEXT DEFAULT NULL,
                assetisMissing INTEGER,
                assetcontentPath TEXT,
                assetassetPath TEXT)
        """,
            )
            // copy the kept columns into the new table
            database.execSQL(
                """
            INSERT INTO StorableAdvertising_new (
                id,
                type,
                contentType,
                duration,
                campaignId,
                isOutdated,
                sourcehigh,
                sourcemid,
                sourcelow,
                trackerimpression,
                trackerrewardClick,
                trackerrewardImpression,
                trackerskip,
                trackeradReward,
                trackervideoStart,
                trackervideo1stQuartile,
                trackervideoMidpoint,
                trackervideo3rdQuartile,
                trackervideoEnd,
                configcpi,
                configaudioMuted,
                configskipcountdown,
                configskipdelay,
                configpromptplayback,
                configpromptdismiss,
                auctionbidCpi,
                auctionbidCpm,
                auctionplatform,
                targetAppstoreId,
                targetAppiconUrl,
                targetAppstoreName,
                inAppPurchaseproductId,
                inAppPurchasetype,
                inAppPurchaseiconUrl,
                inAppPurchasestate,
                inAppPurchasename,
                inAppPurchasedescription,
                assetisMissing,
                assetcontentPath,
                assetassetPath
            )
            SELECT 
                id,
                type,
                contentType,
                duration,
                campaignId,
                isOutdated,
                sourcehigh,
                sourcemid,
                sourcelow,
                trackerimpression,
                trackerrewardClick,
                trackerrewardImpression,
                trackerskip,
                trackeradReward,
                trackervideoStart,
                trackervideo1stQuartile,
                trackervideoMidpoint,
                trackervideo3rdQuartile,
                trackervideoEnd,
                configcpi,
                configaudioMuted,
                configskipcountdown,
                configskipdelay,
                configpromptplayback,
                configpromptdismiss,
                auctionbidCpi,
                auctionbidCpm,
                auctionplatform,
                targetAppstoreId,
                targetAppiconUrl,
                targetAppstoreName,
                inAppPurchaseproductId,
                inAppPurchasetype,
                inAppPurchaseiconUrl,
                inAppPurchasestate,
                inAppPurchasename,
                inAppPurchasedescription,
                assetisMissing,
                assetcontentPath,
                assetassetPath
            FROM StorableAdvertising
        """,
            )
            // drop initial table
            database.execSQL("DROP TABLE StorableAdvertising")
            // rename new one
            database.execSQL("ALTER TABLE StorableAdvertising_new RENAME TO StorableAdvertising")
            // set product states to NOT_LOADED for existing products
            database.execSQL(
                "UPDATE StorableAdvertising SET inAppPurchasestate = 'NOT_LOADED' WHERE inAppPurchaseproductId IS NOT NULL",
            )

            // clear stored rewards
            database.execSQL("DELETE FROM StorableReward")

            // add ad flow source and segment control state columns
            database.execSQL("ALTER TABLE StorableReward ADD COLUMN adFlowSource TEXT NOT NULL DEFAULT '{\"type\":\"automatic\"}'")
            // StorableReward was emptied just above, so these defaults apply to no existing rows
            // and only shape the schema. adFlowSource defaults to a JSON object marking an
            // automatic flow. segmentControlState is NOT NULL here, and the next migration relaxes
            // that.
            database.execSQL("ALTER TABLE StorableReward ADD COLUMN segmentControlState TEXT NOT NULL DEFAULT 'NOT_NEEDED'")
        }
    }

    /**
     * Follows the same copy, drop and rename sequence as 6→7. The new column definitions carry no
     * defaults, so the defaults added to adType, adFlowSource and the install-tracking flags in
     * earlier steps are not kept, only the stored values.
     */
    val MIGRATION_7_8 = object : Migration(7, 8) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // recreate StorableReward so that segmentControlState is nullable
            database.execSQL(
                """
            CREATE TABLE StorableReward_new (
                id TEXT PRIMARY KEY NOT NULL,
                adType TEXT NOT NULL,
                claimed INTEGER NOT NULL,
                timestamp INTEGER NOT NULL,
                adFlowSource TEXT NOT NULL,
                segmentControlState TEXT,
                installClickSource TEXT,
                wasInstallOpportunityTracked INTEGER NOT NULL,
                wasInstallClickTracked INTEGER NOT NULL,
                advertising TEXT NOT NULL
            )
        """,
            )
            // Copies each column by name, so existing rows keep their values, including any
            // non-null segmentControlState.
            database.execSQL(
                """
            INSERT INTO StorableReward_new (
                id,
                adType,
                claimed,
                timestamp,
                adFlowSource,
                segmentControlState,
                installClickSource,
                wasInstallOpportunityTracked,
                wasInstallClickTracked,
                advertising
            )
            SELECT 
                id,
                adType,
                claimed,
                timestamp,
                adFlowSource,
                segmentControlState,
                installClickSource,
                wasInstallOpportunityTracked,
                wasInstallClickTracked,
                advertising
            FROM StorableReward
        """,
            )
            // The drop must follow the copy, or the rows would be lost. The rename then gives the
            // rebuilt table the StorableReward name again.
            database.execSQL("DROP TABLE StorableReward")
            database.execSQL("ALTER TABLE StorableReward_new RENAME TO StorableReward")
        }
    }

    /**
     * Advertising rows stored before this step read shouldSurface as 0, that is false.
     */
    val MIGRATION_8_9 = object : Migration(8, 9) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL(
                "ALTER TABLE StorableAdvertising ADD COLUMN shouldSurface INTEGER NOT NULL DEFAULT 0",
            )
        }
    }
}
