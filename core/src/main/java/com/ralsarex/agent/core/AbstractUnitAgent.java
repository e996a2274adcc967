/*
 * Default handler whose phases all pass the call through: shouldProcess accepts every call,
 * postExecute returns the result unchanged, onException rethrows, and execute just proceeds.
 */
package com.ralsarex.agent.core;

import com.ralsarex.api.AiInvocationContext;
import com.ralsarex.api.AiUnitAgentHandler;

/**
 * Base of unit agents: every phase passes the call through until a subclass overrides it.
 */
public abstract class AbstractUnitAgent<I, O> implements AiUnitAgentHandler<I, O> {

    @Override
    public boolean shouldProcess(Object[] args) {
        return true;
    }

    @Override
    public void preExecute(AiInvocationContext<O> ctx) throws Exception {
    }

    @Override
    public O postExecute(AiInvocationContext<O> ctx, O result) throws Exception {
        return result;
    }

    @Override
    public O onException(AiInvocationContext<O> ctx, Exception e) throws Exception {
        // Rethrowing keeps an EXCEPTION-phase agent transparent, so the caller sees the same
        // exception it would see without the agent.
        throw e;
    }

    @Override
    public O execute(AiInvocationContext<O> ctx) throws Exception {
        return ctx.proceed();
    }
}
