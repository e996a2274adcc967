package com.ralsarex.core.client.config;

/**
 * Settings of a model call; a null field leaves the client's default in place.
 */
public record AiClientConfig(String endpoint, String apiKey, String modelName, Double temperature, Integer maxTokens) {
}
