package com.ralsarex.core.client.model;

/**
 * The prompt sent to a model.
 */
public record PromptContext(String systemPrompt, String userPrompt) {
}
