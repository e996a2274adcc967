package com.ralsarex.core.client.adapter.llamacpp;

import com.ralsarex.core.client.adapter.openai.OpenAiAdapter;

/**
 * The llama.cpp server serves the OpenAI chat-completions protocol at http://localhost:8080/v1.
 */
public class LlamaCppAdapter extends OpenAiAdapter {

    public LlamaCppAdapter() {
        super("http://localhost:8080/v1", null);
    }
}
