/*
 * Lists the Room migrations that take the SDK database from schema version 1 to 10, one step per
 * version, in ascending order. Each step runs raw SQL on the SupportSQLiteDatabase that Room
 * passes in. Most steps add columns with ALTER TABLE ADD COLUMN. Steps that remove columns or
 * change constraints build a _new table, copy the kept columns by name, drop the old table and
 * rename the copy. Several steps also delete rows, so an upgrade past 6→7 or 9→10 discards stored
 * rewards, and 9→10 also discards advertising events and ads without a product id.
 */
package io.tormera.sdk

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

// Room schema migrations of the SDK database, from version 1 up to version 10
object DatabaseMigrations {
    /**
     * Exposed as a plain static field for Java callers. Room builds an upgrade path by chaining
     * steps whose end version equals the next start version, so the nine entries must cover every
     * pair from 1→2 through 9→10 without a gap. For example, a database at version 1 runs all nine
     * in order, and one at version 8 runs only the last two.
     */
    @JvmField
    val ALL = arrayOf(
        object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Every existing reward receives 'REWARDED' as its adType. SQLite refuses to add a
                // NOT NULL column to a table without a non-null default, which is why the DEFAULT
                // clause is present.
                database.execSQL("ALTER TABLE StorableReward ADD COLUMN adType TEXT NOT NULL DEFAULT 'REWARDED'")
            }
        },
        object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The column is nullable with a NULL default, so every existing reward starts with
                // no install click source.
                database.execSQL("ALTER TABLE StorableReward ADD COLUMN installClickSource TEXT DEFAULT NULL")
            }
        },
        object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing rewards are recorded as having had their install opportunity tracked
                // (1) but not their install click (0). The flags are stored as INTEGER 1 and 0.
                database.execSQL("ALTER TABLE StorableReward ADD COLUMN wasInstallOpportunityTracked INTEGER NOT NULL DEFAULT 1")
                database.execSQL("ALTER TABLE StorableReward ADD COLUMN wasInstallClickTracked INTEGER NOT NULL DEFAULT 0")

                // Every existing analytic event is assigned the priority 'MEDIUM'.
                database.execSQL("ALTER TABLE StorableAnalyticEvent ADD COLUMN priority TEXT NOT NULL DEFAULT 'MEDIUM'")

                // Removes stored advertising events whose tracker starts with the fixed prefix in
                // the pattern. The trailing % matches any suffix, and events with any other
                // tracker are kept.
                database.execSQL("DELETE FROM StorableAdvertisingEvent WHERE tracker LIKE 'https://api.prod.sdk.example/api/v1/trackers/%'")
            }
        },
        object : Migration(4, 5) {
            // Adds six nullable in-app purchase columns, each NULL for existing rows. Each name is
            // the inAppPurchase prefix joined to a field name with no separator, for example
            // inAppPurchaseprice. Later rebuild steps copy columns by exactly these spellings.
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchaseprice TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchaseiconUrl TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchasetype TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchasedescription TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchaseproductId TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchasename TEXT DEFAULT NULL")
            }
        },
        object : Migration(5,6) {
            // Adds four more nullable in-app purchase columns, all NULL for existing rows.
            // inAppPurchasepriceMicros is INTEGER and the other three are TEXT.
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchasestate TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchaseofferToken TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchasepriceMicros INTEGER DEFAULT NULL")
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchasecurrencyCode TEXT DEFAULT NULL")
            }
        },
        object : Migration(6,7) {
            // Rebuilds StorableAdvertising to remove inAppPurchaseprice, inAppPurchaseofferToken,
            // inAppPurchasepriceMicros and inAppPurchasecurrencyCode, and to add
            // inAppPurchaseoffers, inAppPurchaseerrorCode and inAppPurchaseerrorMessage. It then
            // empties StorableReward and adds two NOT NULL columns to it.
            override fun migrate(database: SupportSQLiteDatabase) {
                // Create new StorableAdvertising table with updated schema
                database.execSQL("""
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
                """)

                // Copy data from old table to new table
                database.execSQL("""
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
                """)

                // Drop old table and rename new table
                database.execSQL("DROP TABLE StorableAdvertising")
                // The drop must come first, since the name StorableAdvertising is still taken
                // until then. The copy above selected only columns that exist at version 6, so
                // inAppPurchaseoffers, inAppPurchaseerrorCode and inAppPurchaseerrorMessage are
                // NULL in every copied row. The four price and offer token columns are lost with
                // the old table.
                database.execSQL("ALTER TABLE StorableAdvertising_new RENAME TO StorableAdvertising")

                // Runs after the rename so that it targets the rebuilt table. Every ad with a
                // product id has its purchase state set to 'NOT_LOADED', whatever the old row
                // held. Ads without a product id keep a NULL state.
                database.execSQL("UPDATE StorableAdvertising SET inAppPurchasestate = 'NOT_LOADED' WHERE inAppPurchaseproductId IS NOT NULL")

                // Deletes every stored reward before the two columns below are added, so no reward
                // from before version 7 reaches the new schema.
                database.execSQL("DELETE FROM StorableReward")
                // The default is a single-quoted SQL literal that holds a small JSON object with a
                // type field. The escaped quotes are Kotlin escapes, so SQLite receives plain
                // double quotes. A non-null default is required because the column is NOT NULL.
                database.execSQL("ALTER TABLE StorableReward ADD COLUMN adFlowSource TEXT NOT NULL DEFAULT '{\"type\":\"automatic\"}'")
                // Declared NOT NULL with default 'NOT_NEEDED' at this step; the 7→8 rebuild later
                // makes the column nullable.
                database.execSQL("ALTER TABLE StorableReward ADD COLUMN segmentControlState TEXT NOT NULL DEFAULT 'NOT_NEEDED'")
            }
        },
        object : Migration(7,8) {
            // Rebuilds StorableReward and copies the ten listed columns, keeping every row. The
            // new definition drops the DEFAULT clauses that the ALTER TABLE ADD COLUMN steps
            // attached, and it removes the NOT NULL constraint from segmentControlState. Any old
            // column not listed here is discarded.
            override fun migrate(database: SupportSQLiteDatabase) {
                // adFlowSource stays NOT NULL but loses its default, so every later insert must
                // supply a value for it.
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
        """.trimIndent()
                )

                // The INSERT and SELECT lists name the same columns in the same order, and that
                // order is what pairs each old value with its target column.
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
        """.trimIndent()
                )

                // The old table is dropped only after the copy has run. The rename then gives the
                // copy the table name used by every other statement.
                database.execSQL("DROP TABLE StorableReward")
                database.execSQL("ALTER TABLE StorableReward_new RENAME TO StorableReward")
            }
        },
        object: Migration(8,9) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Every existing advertising row gets shouldSurface 0.
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN shouldSurface INTEGER NOT NULL DEFAULT 0")
            }
        },
        object : Migration(9, 10) {
            // This step empties StorableAdvertisingEvent and StorableReward (dropped, then created
            // again) and keeps only advertising rows with a product id. Tracker and target app
            // columns come back empty.
            override fun migrate(database: SupportSQLiteDatabase) {
                // 1. Add htmlOverlay columns to StorableAdvertising
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN htmlOverlayUrl TEXT")
                // The htmlOverlay columns have no DEFAULT clause, so they are NULL in every
                // existing row. They must exist before the rebuild below, which selects them by
                // name.
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN htmlOverlayisMissing INTEGER")
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN htmlOverlaycontentPath TEXT")
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN htmlOverlayassetPath TEXT")

                // 2. Add new IAP columns
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchasewebShopUrl TEXT DEFAULT NULL")
                // These five columns are also added before the rebuild so that the copy can select
                // them. Each holds NULL in every existing row.
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchasegameProductId TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchaseexternalId TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchaseproductName TEXT DEFAULT NULL")
                database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN inAppPurchaseproductDescription TEXT DEFAULT NULL")

                // 3. Drop advertising event table
                database.execSQL("DROP TABLE IF EXISTS StorableAdvertisingEvent")

                // 4. Clean up records without IAP product data
                database.execSQL("DELETE FROM StorableAdvertising WHERE inAppPurchaseproductId IS NULL")

                // 5. Drop tracker, target app and obsolete IAP columns
                // SQLite doesn't support DROP COLUMN directly, so we need to recreate the table
                database.execSQL("""
                    CREATE TABLE StorableAdvertising_new (
                        id TEXT PRIMARY KEY NOT NULL,
                        type TEXT NOT NULL,
                        contentType TEXT NOT NULL,
                        duration INTEGER NOT NULL,
                        campaignId TEXT,
                        isOutdated INTEGER NOT NULL,
                        shouldSurface INTEGER NOT NULL DEFAULT 0,
                        sourcehigh TEXT,
                        sourcemid TEXT,
                        sourcelow TEXT,
                        configcpi REAL,
                        configaudioMuted INTEGER,
                        configskipcountdown INTEGER,
                        configskipdelay INTEGER,
                        configpromptplayback INTEGER,
                        configpromptdismiss INTEGER,
                        auctionbidCpi REAL,
                        auctionbidCpm INTEGER,
                        auctionplatform TEXT,
                        inAppPurchaseproductId TEXT DEFAULT NULL,
                        inAppPurchasetype TEXT DEFAULT NULL,
                        inAppPurchaseiconUrl TEXT DEFAULT NULL,
                        inAppPurchasestate TEXT DEFAULT NULL,
                        inAppPurchasename TEXT DEFAULT NULL,
                        inAppPurchasedescription TEXT DEFAULT NULL,
                        inAppPurchaseoffers TEXT DEFAULT NULL,
                        inAppPurchaseerrorCode INTEGER DEFAULT NULL,
                        inAppPurchaseerrorMessage TEXT DEFAULT NULL,
                        inAppPurchasewebShopUrl TEXT DEFAULT NULL,
                        inAppPurchasegameProductId TEXT DEFAULT NULL,
                        inAppPurchaseexternalId TEXT DEFAULT NULL,
                        inAppPurchaseproductName TEXT DEFAULT NULL,
                        inAppPurchaseproductDescription TEXT DEFAULT NULL,
                        assetisMissing INTEGER,
                        assetcontentPath TEXT,
                        assetassetPath TEXT,
                        htmlOverlayUrl TEXT,
                        htmlOverlayisMissing INTEGER,
                        htmlOverlaycontentPath TEXT,
                        htmlOverlayassetPath TEXT)
                """)

                // Copies only rows that survived the product id filter above, so every rebuilt row
                // has a non-null inAppPurchaseproductId. The ten tracker columns and the three
                // target app columns are left out of the new definition and are dropped with the
                // old table.
                database.execSQL("""
                    INSERT INTO StorableAdvertising_new (
                        id,
                        type,
                        contentType,
                        duration,
                        campaignId,
                        isOutdated,
                        shouldSurface,
                        sourcehigh,
                        sourcemid,
                        sourcelow,
                        configcpi,
                        configaudioMuted,
                        configskipcountdown,
                        configskipdelay,
                        configpromptplayback,
                        configpromptdismiss,
                        auctionbidCpi,
                        auctionbidCpm,
                        auctionplatform,
                        inAppPurchaseproductId,
                        inAppPurchasetype,
                        inAppPurchaseiconUrl,
                        inAppPurchasestate,
                        inAppPurchasename,
                        inAppPurchasedescription,
                        inAppPurchaseoffers,
                        inAppPurchaseerrorCode,
                        inAppPurchaseerrorMessage,
                        inAppPurchasewebShopUrl,
                        inAppPurchasegameProductId,
                        inAppPurchaseexternalId,
                        inAppPurchaseproductName,
                        inAppPurchaseproductDescription,
                        assetisMissing,
                        assetcontentPath,
                        assetassetPath,
                        htmlOverlayUrl,
                        htmlOverlayisMissing,
                        htmlOverlaycontentPath,
                        htmlOverlayassetPath
                    )
                    SELECT
                        id,
                        type,
                        contentType,
                        duration,
                        campaignId,
                        isOutdated,
                        shouldSurface,
                        sourcehigh,
                        sourcemid,
                        sourcelow,
                        configcpi,
                        configaudioMuted,
                        configskipcountdown,
                        configskipdelay,
                        configpromptplayback,
                        configpromptdismiss,
                        auctionbidCpi,
                        auctionbidCpm,
                        auctionplatform,
                        inAppPurchaseproductId,
                        inAppPurchasetype,
                        inAppPurchaseiconUrl,
                        inAppPurchasestate,
                        inAppPurchasename,
                        inAppPurchasedescription,
                        inAppPurchaseoffers,
                        inAppPurchaseerrorCode,
                        inAppPurchaseerrorMessage,
                        inAppPurchasewebShopUrl,
                        inAppPurchasegameProductId,
                        inAppPurchaseexternalId,
                        inAppPurchaseproductName,
                        inAppPurchaseproductDescription,
                        assetisMissing,
                        assetcontentPath,
                        assetassetPath,
                        htmlOverlayUrl,
                        htmlOverlayisMissing,
                        htmlOverlaycontentPath,
                        htmlOverlayassetPath
                    FROM StorableAdvertising
                """)

                // The drop follows the copy. The rename after it must run before the ALTER TABLE
                // statements further down, which address the table by its final name.
                database.execSQL("DROP TABLE StorableAdvertising")
                database.execSQL("ALTER TABLE StorableAdvertising_new RENAME TO StorableAdvertising")

                // 6. Drop StorableReward table
                database.execSQL("DROP TABLE IF EXISTS StorableReward")

                // 7. Trackers, target apps, advertising events and rewards are still stored at
                // version 10, so their columns and tables are created again, without data.
                for (column in listOf(
                    "trackerimpression", "trackerrewardClick", "trackerrewardImpression", "trackerskip",
                    "trackeradReward", "trackervideoStart", "trackervideo1stQuartile", "trackervideoMidpoint",
                    "trackervideo3rdQuartile", "trackervideoEnd", "targetAppstoreId", "targetAppiconUrl",
                    "targetAppstoreName"
                )) {
                    // Each re-added column is nullable TEXT with no default and is appended after
                    // the htmlOverlay columns. All thirteen are therefore NULL for every kept row,
                    // and their position differs from the 6→7 layout.
                    database.execSQL("ALTER TABLE StorableAdvertising ADD COLUMN $column TEXT")
                }
                // StorableAdvertisingEvent was dropped in step 3, so IF NOT EXISTS always creates
                // it here, and it starts empty. Every column is NOT NULL and id is the primary
                // key; the backticks only quote identifiers.
                database.execSQL("CREATE TABLE IF NOT EXISTS `StorableAdvertisingEvent` (`id` TEXT NOT NULL, `adId` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `eventType` TEXT NOT NULL, `tracker` TEXT NOT NULL, `payload` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `cookieId` TEXT NOT NULL, PRIMARY KEY(`id`))")
                // The reward table is recreated with the same columns and nullability as the 7→8
                // rebuild, so its shape matches version 8 while holding no rows.
                database.execSQL("CREATE TABLE IF NOT EXISTS `StorableReward` (`id` TEXT NOT NULL, `adType` TEXT NOT NULL, `claimed` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `adFlowSource` TEXT NOT NULL, `segmentControlState` TEXT, `installClickSource` TEXT, `wasInstallOpportunityTracked` INTEGER NOT NULL, `wasInstallClickTracked` INTEGER NOT NULL, `advertising` TEXT NOT NULL, PRIMARY KEY(`id`))")
            }
        }
    )
}
