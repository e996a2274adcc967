/*
 * Spring configuration that reads the ralsarex.* properties, picks one of four AI client adapters
 * by provider name and exposes it as an AiOperations bean. It also registers the post-processor
 * that proxies annotated agent beans and the launcher that runs graph agents. Properties are
 * validated once, when the bean is created at context startup, so a missing provider or key fails
 * the whole context rather than the first prompt.
 */
package com.ralsarex.engine.spring.config;

import com.ralsarex.api.AiClient;
import com.ralsarex.api.AiOperations;
import com.ralsarex.common.exception.RalsaRexException;
import com.ralsarex.core.client.adapter.gemini.GeminiAdapter;
import com.ralsarex.core.client.adapter.llamacpp.LlamaCppAdapter;
import com.ralsarex.core.client.adapter.ollama.OllamaAdapter;
import com.ralsarex.core.client.adapter.openai.OpenAiAdapter;
import com.ralsarex.core.client.config.AiClientConfig;
import com.ralsarex.core.client.model.PromptContext;
import com.ralsarex.core.client.model.Response;
import com.ralsarex.engine.spring.AiAgentBeanPostProcessor;
import com.ralsarex.engine.spring.launcher.AiGraphAgentSpringLauncher;

import java.util.stream.Stream;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * Auto-configuration for the RalsaRex Framework.
 */
@Configuration
public class RalsaRexConfiguration {

    @Bean
    public AiOperations aiOperations(Environment env) {
        String provider = env.getProperty("ralsarex.provider");
        // The provider is compared without regard to case further down, so "Gemini" and "GEMINI"
        // both select the Gemini adapter.
        if (provider == null || provider.trim().isEmpty()) {
            throw new IllegalArgumentException(
                    "RalsaRex Provider must be configured. Please set 'ralsarex.provider' in application.properties or environment variables.");
        }

        String modelName = env.getProperty("ralsarex.default-model");
        String endpoint = env.getProperty("ralsarex.endpoint");

        String apiKey = env.getProperty("ralsarex.api-key");
        // A blank ralsarex.api-key falls back to GEMINI_API_KEY or OPENAI_API_KEY, and only for
        // those two providers.
        if (apiKey == null || apiKey.trim().isEmpty()) {
            if ("gemini".equalsIgnoreCase(provider)) {
                apiKey = System.getenv("GEMINI_API_KEY");
            } else if ("openai".equalsIgnoreCase(provider)) {
                apiKey = System.getenv("OPENAI_API_KEY");
            }
        }

        // Only ollama and llamacpp may run without an API key. This check runs before the provider
        // switch, so an unknown provider such as "foo" with no key fails here with the key
        // message, not the unsupported-provider one.
        boolean isLocalProvider = "ollama".equalsIgnoreCase(provider) || "llamacpp".equalsIgnoreCase(provider);
        if ((apiKey == null || apiKey.trim().isEmpty()) && !isLocalProvider) {
            throw new IllegalArgumentException("RalsaRex API Key not found for provider '" + provider +
                    "'! Please configure 'ralsarex.api-key'.");
        }

        // Configure Advanced Parameters
        final AiClientConfig defaultConfig = new AiClientConfig(
                endpoint,
                apiKey,
                modelName,
                null,
                null);

        // Initialize the Client
        final var aiClient = switch (provider.toLowerCase()) {
            case "openai" -> new OpenAiAdapter();
            case "ollama" -> new OllamaAdapter();
            case "llamacpp" -> new LlamaCppAdapter();
            case "gemini" -> new GeminiAdapter();
            default -> throw new IllegalArgumentException("Unsupported AI provider: " + provider);
        };

        // Return the functional AiOperations API
        return new AiOperations() {
            @Override
            public AiClient getClient() {
                // One adapter instance is shared by every caller for the life of the context.
                return aiClient;
            }

            @Override
            public Response prompt(String overrideModel, String agentName, PromptContext ctx) throws RalsaRexException {
                // Each call starts from the startup config, whose temperature and max tokens are
                // null. A non-blank overrideModel replaces only the model name and keeps endpoint
                // and key, so an override of "x" gives (endpoint, key, "x", null, null). A null or
                // blank override keeps the ralsarex.default-model value, which may itself be null.
                AiClientConfig config = defaultConfig;
                if (overrideModel != null && !overrideModel.trim().isEmpty()) {
                    config = new AiClientConfig(defaultConfig.endpoint(), defaultConfig.apiKey(), overrideModel,
                            defaultConfig.temperature(), defaultConfig.maxTokens());
                }
                return aiClient.generate(ctx, config);
            }

            @Override
            public Stream<Response> promptStream(String overrideModel, String agentName, PromptContext ctx)
                    throws RalsaRexException {
                // The per-call config is built exactly as in prompt before the call goes to the
                // adapter's streaming method.
                AiClientConfig config = defaultConfig;
                if (overrideModel != null && !overrideModel.trim().isEmpty()) {
                    config = new AiClientConfig(defaultConfig.endpoint(), defaultConfig.apiKey(), overrideModel,
                            defaultConfig.temperature(), defaultConfig.maxTokens());
                }
                return aiClient.streamGenerate(ctx, config);
            }
        };
    }

    /**
     * The method is static so Spring can create this post-processor without first building this
     * configuration class, and the ObjectProvider parameter keeps AiOperations from being resolved
     * at that early point.
     */
    @Bean
    public static AiAgentBeanPostProcessor aiAgentBeanPostProcessor(ObjectProvider<AiOperations> aiOperationsProvider) {
        return new AiAgentBeanPostProcessor(aiOperationsProvider);
    }

    /**
     * Registers the launcher, so that it hears the refresh event and registers the graph agent beans.
     */
    @Bean
    public AiGraphAgentSpringLauncher aiGraphAgentSpringLauncher(AiOperations aiOperations) {
        // The launcher gets the already built AiOperations and passes it into every graph
        // execution context it creates.
        return new AiGraphAgentSpringLauncher(aiOperations);
    }

}
