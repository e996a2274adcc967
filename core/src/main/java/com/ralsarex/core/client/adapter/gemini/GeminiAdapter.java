package com.ralsarex.core.client.adapter.gemini;

import com.ralsarex.core.client.adapter.openai.OpenAiAdapter;
import com.ralsarex.core.client.config.AiClientConfig;

/**
 * Gemini serves the OpenAI chat-completions protocol at https://generativelanguage.googleapis.com/v1beta/openai.
 */
public class GeminiAdapter extends OpenAiAdapter {

    public GeminiAdapter() {
        this(null);
    }

    public GeminiAdapter(AiClientConfig defaults) {
        super("https://generativelanguage.googleapis.com/v1beta/openai", defaults);
    }
}
