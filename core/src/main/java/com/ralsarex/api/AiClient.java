/*
 * Contract for a model service client: generate returns one whole answer, while streamGenerate
 * returns it as a stream of chunks, both taking per-call settings.
 */
package com.ralsarex.api;

import com.ralsarex.common.exception.RalsaRexException;
import com.ralsarex.core.client.config.AiClientConfig;
import com.ralsarex.core.client.model.PromptContext;
import com.ralsarex.core.client.model.Response;

import java.util.stream.Stream;

/**
 * A client of a language model service.
 */
public interface AiClient {

    Response generate(PromptContext context, AiClientConfig config) throws RalsaRexException;

    Stream<Response> streamGenerate(PromptContext context, AiClientConfig config) throws RalsaRexException;
}
