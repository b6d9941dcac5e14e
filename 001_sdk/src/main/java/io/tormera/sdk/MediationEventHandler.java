package io.tormera.sdk;

import java.util.List;

/**
 * One object that supplies AnalyticParam lists and also consumes AnalyticEvents.
 */
public interface MediationEventHandler extends Provider<List<? extends AnalyticParam>>, Consumer<AnalyticEvent> {
}
