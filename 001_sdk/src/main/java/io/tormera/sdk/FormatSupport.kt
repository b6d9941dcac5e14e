package io.tormera.sdk

import android.media.MediaCodecList

/**
 * The media formats this device can decode, as MIME types, sent with the manifest request so the
 * backend can pick playable creatives.
 */
internal class FormatSupport {
    enum class MediaType(val prefix: String) { VIDEO("video/"), AUDIO("audio/") }

    fun supportedFormats(type: MediaType): List<String> =
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .filter { !it.isEncoder }
            .flatMap { it.supportedTypes.toList() }
            .filter { it.startsWith(type.prefix) }
            .distinct()
}
