package io.tormera.sdk

internal class MarkAndDispatchLambda(
    private val tasks: List<Reward>,
    private val taskManager: OnlineStoreClickHandler
) {

    suspend fun run() {
        // An empty list does nothing, and each task is saved one at a time.
        for (task in tasks) {
            // Set before insert so the saved row records the tracked click.
            task.wasInstallClickTracked = true
            taskManager.repository.pendingItemStore.insert(task)
        }
    }
}
