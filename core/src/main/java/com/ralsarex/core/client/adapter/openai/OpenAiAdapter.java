/*
 * Sends chat-completion requests over HTTP and turns the JSON replies into Response objects. Both
 * public methods go through send, which merges the call's config with the constructor defaults
 * field by field, builds the JSON body and posts it to the endpoint plus /chat/completions.
 * Transport failures and non-2xx statuses become RalsaRexException. generate reads the first
 * choice's message content from the whole body, while streamGenerate reads event lines and yields
 * each first choice's delta content. One HttpClient and the shared ObjectMapper serve every call
 * of an instance.
 */
package com.ralsarex.core.client.adapter.openai;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ralsarex.api.AiClient;
import com.ralsarex.common.exception.RalsaRexException;
import com.ralsarex.core.client.config.AiClientConfig;
import com.ralsarex.core.client.model.PromptContext;
import com.ralsarex.core.client.model.Response;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Client of the OpenAI chat-completions protocol, which the other providers serve too.
 */
public class OpenAiAdapter implements AiClient {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final String providerUrl;
    private final AiClientConfig defaults;

    public OpenAiAdapter() {
        this(null);
    }

    /**
     * @param defaults settings used where a call's config leaves a field null
     */
    public OpenAiAdapter(AiClientConfig defaults) {
        this("https://api.openai.com/v1", defaults);
    }

    protected OpenAiAdapter(String providerUrl, AiClientConfig defaults) {
        this.providerUrl = providerUrl;
        // An all-null config in place of null lets send read the defaults' fields without null
        // checks; the endpoint then comes from providerUrl.
        this.defaults = defaults != null ? defaults : new AiClientConfig(null, null, null, null, null);
    }

    @Override
    public Response generate(PromptContext context, AiClientConfig config) throws RalsaRexException {
        HttpResponse<String> response = send(context, config, false, HttpResponse.BodyHandlers.ofString());
        // path never yields null: a missing field gives a missing node, which asText("") turns
        // into an empty string, so a reply without content gives an empty Response.
        return new Response(read(response.body()).path("choices").path(0).path("message").path("content").asText(""));
    }

    @Override
    public Stream<Response> streamGenerate(PromptContext context, AiClientConfig config) throws RalsaRexException {
        // Only lines starting with data: carry events; the five-character prefix is cut, the
        // [DONE] marker ends the stream, and other lines such as blank separators are dropped.
        return send(context, config, true, HttpResponse.BodyHandlers.ofLines()).body()
                .filter(line -> line.startsWith("data:"))
                .map(line -> line.substring(5).trim())
                .takeWhile(data -> !data.equals("[DONE]"))
                .map(data -> {
                    try {
                        return new Response(
                                read(data).path("choices").path(0).path("delta").path("content").asText(""));
                    } catch (RalsaRexException e) {
                        // The mapping lambda cannot throw the checked exception, so a bad chunk
                        // surfaces as an IllegalStateException while the stream is consumed.
                        throw new IllegalStateException(e.getMessage(), e);
                    }
                });
    }

    private <B> HttpResponse<B> send(PromptContext context, AiClientConfig config, boolean stream,
            HttpResponse.BodyHandler<B> handler) throws RalsaRexException {
        // A null config means only the defaults apply; otherwise each field falls back on its own.
        // For example, config (null, null, other, null, null) over defaults (url, key, gpt-test,
        // 0.2, 100) sends model other with the default endpoint, key, temperature and max_tokens.
        AiClientConfig call = config != null ? config : defaults;
        String endpoint = pick(call.endpoint(), pick(defaults.endpoint(), providerUrl));
        String apiKey = pick(call.apiKey(), defaults.apiKey());

        ObjectNode body = MAPPER.createObjectNode();
        body.put("model", pick(call.modelName(), defaults.modelName()));
        // The system message is added only when it is non-empty, and it comes before the user
        // message.
        if (context.systemPrompt() != null && !context.systemPrompt().isEmpty()) {
            body.withArray("messages").addObject().put("role", "system").put("content", context.systemPrompt());
        }
        body.withArray("messages").addObject().put("role", "user").put("content", context.userPrompt());
        Double temperature = pick(call.temperature(), defaults.temperature());
        if (temperature != null) {
            body.put("temperature", temperature);
        }
        Integer maxTokens = pick(call.maxTokens(), defaults.maxTokens());
        if (maxTokens != null) {
            body.put("max_tokens", maxTokens);
        }
        if (stream) {
            body.put("stream", true);
        }

        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(endpoint + "/chat/completions"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        if (apiKey != null && !apiKey.isEmpty()) {
            request.header("Authorization", "Bearer " + apiKey);
        }
        HttpResponse<B> response;
        try {
            response = httpClient.send(request.build(), handler);
        } catch (IOException | InterruptedException e) {
            throw new RalsaRexException("Model call to " + endpoint + " failed", e);
        }
        // Integer division keeps only the status class: 204 gives 2 and passes, while 404 gives 4
        // and throws.
        if (response.statusCode() / 100 != 2) {
            // A streamed body is a Stream of lines, so it is joined before it goes into the
            // message.
            String text = response.body() instanceof Stream<?> lines
                    ? lines.map(String::valueOf).collect(Collectors.joining("\n")) : String.valueOf(response.body());
            throw new RalsaRexException("Model call failed with HTTP " + response.statusCode() + ": " + text);
        }
        return response;
    }

    private static <V> V pick(V value, V fallback) {
        return value != null ? value : fallback;
    }

    private static JsonNode read(String json) throws RalsaRexException {
        try {
            return MAPPER.readTree(json);
        } catch (JsonProcessingException e) {
            throw new RalsaRexException("Unreadable model response: " + json, e);
        }
    }
}
