/*
 * Invoking reports a MEDIA_PLAYER_ERROR ShowError to the view model, so 5 seconds gives "Player
 * unresponsive: 5s".
 */
package io.tormera.sdk

internal class PlayerUnresponsiveError(
    private val reporter: TormeraAdViewModel,
    private val seconds: Int
) {

    suspend operator fun invoke() {
        reporter.onError(
            ShowError(
                type = ShowError.Type.MEDIA_PLAYER_ERROR,
                message = "Player unresponsive: ${seconds}s"
            )
        )
    }
}
