package com.ralsarex.api;

import java.util.Map;

/**
 * Runs a graph agent; nodeResources holds the objects its nodes work on.
 */
public interface AiGraphBehaviorOrchestrator<T> {

    Object orchestrateGraph(Map<String, Object> nodeResources, AiInvocationContext<T> ctx) throws Exception;
}
