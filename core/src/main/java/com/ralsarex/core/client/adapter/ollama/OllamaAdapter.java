package com.ralsarex.core.client.adapter.ollama;

import com.ralsarex.core.client.adapter.openai.OpenAiAdapter;

/**
 * Ollama serves the OpenAI chat-completions protocol at http://localhost:11434/v1.
 */
public class OllamaAdapter extends OpenAiAdapter {

    public OllamaAdapter() {
        super("http://localhost:11434/v1", null);
    }
}
