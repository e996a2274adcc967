package com.ralsarex.core.engine.runtime.context;

import com.ralsarex.api.AiInvocationContext;
import com.ralsarex.api.AiOperations;
import com.ralsarex.common.exception.RalsaRexException;
import com.ralsarex.core.client.model.PromptContext;
import com.ralsarex.core.client.model.Response;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/**
 * The context the engines hand to an agent: the call's arguments, the original call as a callback,
 * and prompts sent with the agent's description as system prompt.
 */
public class DefaultAiInvocationContext<T> implements AiInvocationContext<T> {

    private final Object[] args;
    private final Callable<Object> proceed;
    private final AiOperations aiOperations;
    private final String agentName;
    private final String agentDescription;
    private final String agentFallback;
    private final String modelName;
    private T proceedResult;
    private Exception error;

    /**
     * target, method and attributes describe the call; the context itself needs only the others.
     */
    public DefaultAiInvocationContext(Object target, Method method, Object[] args, Map<String, Object> attributes,
            Callable<Object> proceed, AiOperations aiOperations, String agentName, String agentDescription,
            String agentFallback, String modelName) {
        this.args = args;
        this.proceed = proceed;
        this.aiOperations = aiOperations;
        this.agentName = agentName;
        this.agentDescription = agentDescription;
        this.agentFallback = agentFallback;
        this.modelName = modelName;
    }

    @Override
    public Object[] getArgs() {
        return args;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T proceed() throws Exception {
        return (T) proceed.call();
    }

    @Override
    public void setProceedResult(T result) {
        this.proceedResult = result;
    }

    @Override
    public void setError(Exception error) {
        this.error = error;
    }

    /**
     * Falls back to the agent's fallback text, when it has one, if the model call fails.
     */
    @Override
    public Response prompt(String userPrompt) throws RalsaRexException {
        try {
            return aiOperations.prompt(modelName, agentName, new PromptContext(agentDescription, userPrompt));
        } catch (RalsaRexException e) {
            if (agentFallback == null || agentFallback.isEmpty()) {
                throw e;
            }
            return new Response(agentFallback);
        }
    }

    @Override
    public Stream<Response> promptStream(String userPrompt) throws RalsaRexException {
        return aiOperations.promptStream(modelName, agentName, new PromptContext(agentDescription, userPrompt));
    }
}
