/*
 * A Startable store of Reward objects whose reads and writes deliver results through a
 * Continuation, following the Kotlin convention of returning either the result or a suspension
 * marker. Reads return every reward, or those selected by the isClaimed boolean. Writes add or
 * remove rewards, either one at a time or as a list.
 */
package io.tormera.sdk;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PendingItemStore extends Startable {

    @Nullable
    Object loadAll(@NotNull Continuation<? super List<Reward>> cont);

    @Nullable
    Object loadFiltered(boolean isClaimed, @NotNull Continuation<? super List<Reward>> cont);

    @Nullable
    Object insert(@NotNull Reward rewardOffer, @NotNull Continuation<? super Unit> cont);

    /**
     * insertAll and deleteAll take whole lists, while insert and delete each take one reward.
     */
    @Nullable
    Object insertAll(@NotNull List<Reward> rewardOffers, @NotNull Continuation<? super Unit> cont);

    @Nullable
    Object delete(@NotNull Reward rewardOffer, @NotNull Continuation<? super Unit> cont);

    @Nullable
    Object deleteAll(@NotNull List<Reward> rewardOffers, @NotNull Continuation<? super Unit> cont);
}
