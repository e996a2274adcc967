package com.ralsarex.core.client.adapter.gemini;

import com.ralsarex.core.client.adapter.openai.OpenAiAdapter;

/**
 * Gemini serves the OpenAI chat-completions protocol at https://generativelanguage.googleapis.com/v1beta/openai.
 */
public class GeminiAdapter extends OpenAiAdapter {

    public GeminiAdapter() {
        super("https://generativelanguage.googleapis.com/v1beta/openai", null);
    }
}
