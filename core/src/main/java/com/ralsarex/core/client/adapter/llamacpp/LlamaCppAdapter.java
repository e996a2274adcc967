package com.ralsarex.core.client.adapter.llamacpp;

import com.ralsarex.core.client.adapter.openai.OpenAiAdapter;
import com.ralsarex.core.client.config.AiClientConfig;

/**
 * The llama.cpp server serves the OpenAI chat-completions protocol at http://localhost:8080/v1.
 */
public class LlamaCppAdapter extends OpenAiAdapter {

    public LlamaCppAdapter() {
        this(null);
    }

    public LlamaCppAdapter(AiClientConfig defaults) {
        super("http://localhost:8080/v1", defaults);
    }
}
