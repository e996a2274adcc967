package com.ralsarex.api;

import com.ralsarex.common.exception.RalsaRexException;
import com.ralsarex.core.client.model.Response;

import java.util.stream.Stream;

/**
 * The intercepted call as an agent sees it; T is the result type of that call.
 */
public interface AiInvocationContext<T> {

    Object[] getArgs();

    T proceed() throws Exception;

    void setProceedResult(T result);

    void setError(Exception error);

    Response prompt(String userPrompt) throws RalsaRexException;

    Stream<Response> promptStream(String userPrompt) throws RalsaRexException;
}
