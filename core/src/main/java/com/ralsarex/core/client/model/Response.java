package com.ralsarex.core.client.model;

/**
 * A model's answer, or one chunk of it when streamed.
 */
public record Response(String content) {
}
