/*
 * Holds ten arrays of URLs, one per ad or video event, each mapped by Room's ColumnInfo to its own
 * column name. Kotlin arrays compare by identity, so the data class defaults would not compare
 * these fields by content. equals, hashCode and toString are written by hand to work on array
 * contents, so two trackers holding the same URLs in the same order count as equal. All three
 * overrides must cover the same ten fields; a field added to the constructor but left out of
 * equals or hashCode would break that agreement.
 */
package io.tormera.sdk

import androidx.room.ColumnInfo

internal data class StorableAdTracker(
        @ColumnInfo(name = "impression")
        @JvmField val impressionUrls: Array<String>,
        @ColumnInfo(name = "rewardClick")
        @JvmField val rewardClickUrls: Array<String>,
        @ColumnInfo(name = "rewardImpression")
        @JvmField val rewardImpressionUrls: Array<String>,
        @ColumnInfo(name = "skip")
        @JvmField val skipUrls: Array<String>,
        @ColumnInfo(name = "adReward")
        @JvmField val adRewardUrls: Array<String>,
        @ColumnInfo(name = "videoStart")
        @JvmField val videoStartUrls: Array<String>,
        @ColumnInfo(name = "video1stQuartile")
        @JvmField val video1stQuartileUrls: Array<String>,
        @ColumnInfo(name = "videoMidpoint")
        @JvmField val videoMidpointUrls: Array<String>,
        @ColumnInfo(name = "video3rdQuartile")
        @JvmField val video3rdQuartileUrls: Array<String>,
        @ColumnInfo(name = "videoEnd")
        @JvmField val videoEndUrls: Array<String>
) {
    override fun equals(other: Any?): Boolean {
        // The same instance is equal without comparing any arrays.
        if (this === other) return true
        if (other !is StorableAdTracker) return false

        // Checks fields in constructor order and stops at the first mismatch; element order
        // counts, so [a, b] and [b, a] differ.
        if (!impressionUrls.contentEquals(other.impressionUrls)) return false
        if (!rewardClickUrls.contentEquals(other.rewardClickUrls)) return false
        if (!rewardImpressionUrls.contentEquals(other.rewardImpressionUrls)) return false
        if (!skipUrls.contentEquals(other.skipUrls)) return false
        if (!adRewardUrls.contentEquals(other.adRewardUrls)) return false
        if (!videoStartUrls.contentEquals(other.videoStartUrls)) return false
        if (!video1stQuartileUrls.contentEquals(other.video1stQuartileUrls)) return false
        if (!videoMidpointUrls.contentEquals(other.videoMidpointUrls)) return false
        if (!video3rdQuartileUrls.contentEquals(other.video3rdQuartileUrls)) return false
        if (!videoEndUrls.contentEquals(other.videoEndUrls)) return false

        return true
    }

    /**
     * Folds each array's content hash with the usual multiply-by-31 step: content hashes h1 and h2
     * give 31 * h1 + h2 after two fields. Trackers that equals treats as equal therefore get equal
     * hashes.
     */
    override fun hashCode(): Int {
        var result = impressionUrls.contentHashCode()
        result = 31 * result + rewardClickUrls.contentHashCode()
        result = 31 * result + rewardImpressionUrls.contentHashCode()
        result = 31 * result + skipUrls.contentHashCode()
        result = 31 * result + adRewardUrls.contentHashCode()
        result = 31 * result + videoStartUrls.contentHashCode()
        result = 31 * result + video1stQuartileUrls.contentHashCode()
        result = 31 * result + videoMidpointUrls.contentHashCode()
        result = 31 * result + video3rdQuartileUrls.contentHashCode()
        result = 31 * result + videoEndUrls.contentHashCode()
        return result
    }

    /**
     * Labels each array with its column name rather than its property name and prints the array
     * contents in brackets.
     */
    override fun toString() = "StorableAdTracker(" +
            "impression=${impressionUrls.contentToString()}, " +
            "rewardClick=${rewardClickUrls.contentToString()}, " +
            "rewardImpression=${rewardImpressionUrls.contentToString()}," +
            " skip=${skipUrls.contentToString()}, " +
            "adReward=${adRewardUrls.contentToString()}, " +
            "videoStart=${videoStartUrls.contentToString()}, " +
            "video1stQuartile=${video1stQuartileUrls.contentToString()}," +
            " videoMidpoint=${videoMidpointUrls.contentToString()}, " +
            "video3rdQuartile=${video3rdQuartileUrls.contentToString()}, " +
            "videoEnd=${videoEndUrls.contentToString()})"
}
