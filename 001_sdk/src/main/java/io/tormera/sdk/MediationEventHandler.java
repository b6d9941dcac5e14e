package io.tormera.sdk;

import java.util.List;

/**
 * One object that supplies AnalyticParam lists and also consumes the tracked events.
 */
public interface MediationEventHandler extends Provider<List<AnalyticParam>>, Consumer<SessionDepthAnalyticEvent> {
}
