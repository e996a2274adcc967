package com.ralsarex.api;

/**
 * A unit agent; the engines call the method of the annotation's execute phase.
 */
public interface AiUnitAgentHandler<I, O> {

    boolean shouldProcess(Object[] args);

    void preExecute(AiInvocationContext<O> ctx) throws Exception;

    O postExecute(AiInvocationContext<O> ctx, O result) throws Exception;

    O onException(AiInvocationContext<O> ctx, Exception e) throws Exception;

    O execute(AiInvocationContext<O> ctx) throws Exception;
}
