/*
 * Tests OpenAiAdapter against an HTTP server started by LlmStandIn, and tests the fallback of
 * DefaultAiInvocationContext. A port that is opened and then closed again gives a URL where
 * nothing listens, which makes calls fail at the transport level. The assertions expect replies of
 * the form [model] system prompt: USER PROMPT IN CAPITALS.
 */
package com.ralsarex.core.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralsarex.api.AiOperations;
import com.ralsarex.common.exception.RalsaRexException;
import com.ralsarex.core.client.adapter.openai.OpenAiAdapter;
import com.ralsarex.core.client.config.AiClientConfig;
import com.ralsarex.core.client.model.PromptContext;
import com.ralsarex.core.client.model.Response;
import com.ralsarex.core.engine.runtime.context.DefaultAiInvocationContext;
import com.ralsarex.stubs.LlmStandIn;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ModelCallTest {

    private static final PromptContext PROMPT = new PromptContext("You are terse", "hello there world");

    private static HttpServer server;
    private static String url;
    private static String closedUrl;

    @BeforeAll
    static void start() throws Exception {
        server = LlmStandIn.start(0);
        url = "http://localhost:" + server.getAddress().getPort() + "/v1";
        // Port 0 lets the system pick a free port; closing the socket at once leaves closedUrl
        // pointing at a port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedUrl = "http://localhost:" + socket.getLocalPort() + "/v1";
        }
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static OpenAiAdapter client(String endpoint) {
        // These values become the adapter's defaults, so a call with a null config uses all of
        // them.
        return new OpenAiAdapter(new AiClientConfig(endpoint, "key", "gpt-test", 0.2, 100));
    }

    @Test
    void generateAndStreamReturnTheComputedReply() throws Exception {
        assertEquals("[gpt-test] You are terse: HELLO THERE WORLD", client(url).generate(PROMPT, null).content());

        // Only the model is overridden here, so the endpoint and key still come from the defaults
        // and the reply names other.
        List<String> chunks = client(url).streamGenerate(PROMPT, new AiClientConfig(null, null, "other", null, null))
                .map(Response::content).toList();
        // More than one chunk shows that the reply really arrived as a stream before it was
        // joined.
        assertTrue(chunks.size() > 1);
        assertEquals("[other] You are terse: HELLO THERE WORLD", String.join("", chunks));
    }

    @Test
    void httpErrorsAndClosedPortsThrow() {
        // The query leaves the path at /v1, which the stand-in answers with 404.
        OpenAiAdapter wrongPath = client(url + "?path=");
        assertTrue(assertThrows(RalsaRexException.class, () -> wrongPath.generate(PROMPT, null))
                .getMessage().contains("404"));
        assertTrue(assertThrows(RalsaRexException.class, () -> wrongPath.streamGenerate(PROMPT, null))
                .getMessage().contains("404"));
        // Nothing listens at closedUrl, so send wraps the resulting IOException as
        // RalsaRexException.
        assertThrows(RalsaRexException.class, () -> client(closedUrl).generate(PROMPT, null));
    }

    @Test
    void promptFallsBackOnlyWhenTheAgentHasAFallback() throws Exception {
        // Operations whose every prompt goes to a closed port.
        AiOperations operations = (AiOperations) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { AiOperations.class },
                (proxy, method, args) -> client(closedUrl).generate((PromptContext) args[2], null));
        assertEquals("offline", context(operations, "offline").prompt("hi").content());
        assertThrows(RalsaRexException.class, () -> context(operations, "").prompt("hi"));
    }

    private static DefaultAiInvocationContext<Object> context(AiOperations operations, String fallback) {
        // An empty modelName and a proceed that returns null are enough, since prompt uses only
        // the operations, name, description and fallback.
        return new DefaultAiInvocationContext<>(null, null, new Object[0], Map.of(), () -> null, operations,
                "Agent", "desc", fallback, "");
    }
}
