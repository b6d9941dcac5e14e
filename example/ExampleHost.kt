package io.tormera.example

import android.os.Looper
import io.tormera.sdk.BackendStandIn
import io.tormera.sdk.InteractionListener
import io.tormera.sdk.open.ads.AdActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs the example host under Robolectric: starts the backend stand-in, points the SDK at it, opens
 * the game activity and runs its main looper until the SDK has answered every call. Robolectric has
 * no player, so when the SDK opens its ad screen the host plays the ad to its end, as a player
 * would, and closes the screen.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        BackendStandIn.use()
        val game = Robolectric.buildActivity(ExampleGameActivity::class.java).setup()
        val end = System.currentTimeMillis() + 60_000
        while ("done" !in ExampleGameActivity.heard && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(game.get()).nextStartedActivity?.takeIf { it.component?.className == AdActivity::class.java.name }?.let { intent ->
                val screen = Robolectric.buildActivity(AdActivity::class.java, intent).setup()
                shadowOf(Looper.getMainLooper()).idle()
                (screen.get().viewModel as InteractionListener).onClick()
                screen.get().finish()
                screen.pause().stop().destroy()
            }
            Thread.sleep(20)
        }
        game.pause().stop().destroy()
        check("done" in ExampleGameActivity.heard) { "the SDK did not answer every call" }
    }
}
