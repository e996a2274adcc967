package com.ralsarex.engine.se;

import com.ralsarex.api.AiClient;
import com.ralsarex.api.AiOperations;
import com.ralsarex.common.exception.AiScanException;
import com.ralsarex.common.exception.RalsaRexException;
import com.ralsarex.core.client.config.AiClientConfig;
import com.ralsarex.core.client.model.PromptContext;
import com.ralsarex.core.client.model.Response;
import com.ralsarex.core.engine.bootstrap.proxy.ProxyFactory;

import java.util.stream.Stream;

/**
 * Main facade for AI Spect without Spring dependencies.
 * Relies on proxies created by ProxyFactory and annotations.
 */
public class RalsaRex {

    private final AiOperations aiOperations;

    /**
     * Instances are only made through the builder.
     */
    private RalsaRex(AiOperations aiOperations) {
        this.aiOperations = aiOperations;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Dynamically create a proxy that implements the annotated agent interface
     * and intercepts calls using the AI Spect framework.
     *
     * @param target The implementation instance.
     * @param interfaceClass The agent interface.
     * @return Proxied instance implementing interfaceClass.
     */
    public <T> T proxy(T target, Class<T> interfaceClass) throws AiScanException {
        // Unchecked cast: it relies on ProxyFactory returning an object that implements
        // interfaceClass.
        return (T) ProxyFactory.createProxy(target, interfaceClass, aiOperations);
    }

    /**
     * The operations the builder made, for AiGraphAgentConsoleLauncher.
     */
    public AiOperations getAiOperations() {
        return aiOperations;
    }

    public static class Builder {
        private AiOperations aiOperations;

        /**
         * Configure the AI Spect framework using a pre-configured API Client.
         */
        public Builder aiClient(AiClient aiClient) {
            // Calling this again replaces the earlier operations, so the last client wins.
            this.aiOperations = new AiOperations() {
                @Override
                public AiClient getClient() { return aiClient; }

                @Override
                public Response prompt(String modelName, String agentName, PromptContext context) throws RalsaRexException {
                    AiClientConfig config = null;
                    // For a null or blank model name, a null config is passed rather than one that
                    // names an empty model.
                    if (modelName != null && !modelName.trim().isEmpty()) {
                        config = new AiClientConfig(null, null, modelName, null, null);
                    }
                    return aiClient.generate(context, config);
                }

                @Override
                public Stream<Response> promptStream(String modelName, String agentName, PromptContext context) throws RalsaRexException {
                    AiClientConfig config = null;
                    if (modelName != null && !modelName.trim().isEmpty()) {
                        config = new AiClientConfig(null, null, modelName, null, null);
                    }
                    return aiClient.streamGenerate(context, config);
                }
            };
            return this;
        }

        /**
         * Without a prior aiClient call, aiOperations stays null and is passed on as null.
         */
        public RalsaRex build() {
            return new RalsaRex(aiOperations);
        }
    }
}
