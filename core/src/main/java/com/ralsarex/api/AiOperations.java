package com.ralsarex.api;

import com.ralsarex.common.exception.RalsaRexException;
import com.ralsarex.core.client.model.PromptContext;
import com.ralsarex.core.client.model.Response;

import java.util.stream.Stream;

/**
 * What an engine offers its agents: a configured client and prompts on behalf of an agent.
 */
public interface AiOperations {

    AiClient getClient();

    Response prompt(String modelName, String agentName, PromptContext context) throws RalsaRexException;

    Stream<Response> promptStream(String modelName, String agentName, PromptContext context) throws RalsaRexException;
}
