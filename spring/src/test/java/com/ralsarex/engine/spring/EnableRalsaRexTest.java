/*
 * Tests the Spring integration. Each test builds a fresh context with @EnableRalsaRex from a map
 * of ralsarex.* settings, registering PlainGreeter and two graph topics. It expects the Greeter
 * bean to answer through the configured provider, with replies from the shared LlmStandIn server
 * in the form "[model] system: USER". It expects the launcher to find graphs by their given name,
 * or by the graph class's simple name when none is given. Missing or unsupported settings must
 * fail while the context is built.
 */
package com.ralsarex.engine.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralsarex.agent.annotation.AiGraphAgent;
import com.ralsarex.agent.annotation.AiNode;
import com.ralsarex.agent.annotation.AiUnitAgent;
import com.ralsarex.agent.core.AbstractGraphAgent;
import com.ralsarex.agent.core.AbstractUnitAgent;
import com.ralsarex.api.AiInvocationContext;
import com.ralsarex.engine.spring.annotation.EnableRalsaRex;
import com.ralsarex.engine.spring.launcher.AiGraphAgentSpringLauncher;
import com.ralsarex.stubs.LlmStandIn;
import com.sun.net.httpserver.HttpServer;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.BeansException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.MapPropertySource;

class EnableRalsaRexTest {

    private static HttpServer server;
    private static String url;

    @BeforeAll
    static void start() throws Exception {
        server = LlmStandIn.start(0);
        // Shared by all tests; each context points ralsarex.endpoint here.
        url = "http://localhost:" + server.getAddress().getPort() + "/v1";
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    public interface Greeter {
        String greet(String name);
    }

    public static class ShoutAgent extends AbstractUnitAgent<String, String> {
        @Override
        public String execute(AiInvocationContext<String> ctx) throws Exception {
            // The reply replaces greet's own body, so "bob" gives "[spring-model] Greet: BOB" and
            // "hello bob" is never returned.
            return ctx.prompt((String) ctx.getArgs()[0]).content();
        }
    }

    public static class PlainGreeter implements Greeter {
        @Override
        @AiUnitAgent(value = ShoutAgent.class, description = "Greet")
        public String greet(String name) {
            return "hello " + name;
        }
    }

    public static class OneStepGraph extends AbstractGraphAgent<String, String, Object> {
        @Override
        protected String startNode() {
            return "ask";
        }

        @AiNode("ask")
        public Object ask(Object input, Map<String, Object> nodeResources, AiInvocationContext<Object> ctx)
                throws Exception {
            return ctx.prompt((String) input).content();
        }
    }

    /**
     * "named" is the key passed to executeAgent, and the description shows up as "Named: " in the
     * reply.
     */
    @AiGraphAgent(value = OneStepGraph.class, name = "named", description = "Named")
    public static class NamedTopic {
    }

    /**
     * With no name, the test expects the key "OneStepGraph", the simple name of the graph class,
     * and no system text in the reply.
     */
    @AiGraphAgent(OneStepGraph.class)
    public static class UnnamedTopic {
    }

    /**
     * App only turns on the integration; the beans under test are registered one by one in
     * context().
     */
    @Configuration
    @EnableRalsaRex
    static class App {
    }

    private static AnnotationConfigApplicationContext context(Map<String, Object> properties) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // addFirst gives the map precedence over every other property source, such as system
        // properties or environment variables.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", properties));
        context.register(App.class, PlainGreeter.class, NamedTopic.class, UnnamedTopic.class);
        // Beans are created here, so bad settings throw from refresh; assertFailure relies on
        // this.
        context.refresh();
        return context;
    }

    @Test
    void proxiedBeanAnswersThroughTheProvider() {
        // try-with-resources closes each context, so no beans leak from one test into the next.
        try (var context = context(Map.of("ralsarex.provider", "openai", "ralsarex.api-key", "key",
                "ralsarex.endpoint", url, "ralsarex.default-model", "spring-model"))) {
            assertEquals("[spring-model] Greet: BOB", context.getBean(Greeter.class).greet("bob"));
        }
    }

    @Test
    void launcherRunsRegisteredGraphs() throws Exception {
        // No api-key is given; the test expects ollama to start without one, whereas openai
        // without one fails.
        try (var context = context(Map.of("ralsarex.provider", "ollama", "ralsarex.endpoint", url,
                "ralsarex.default-model", "local"))) {
            AiGraphAgentSpringLauncher launcher = context.getBean(AiGraphAgentSpringLauncher.class);
            assertEquals("[local] Named: RIVERS", launcher.executeAgent("named", "rivers"));
            assertEquals("[local] LAKES", launcher.executeAgent("OneStepGraph", "lakes"));
            assertThrows(IllegalArgumentException.class, () -> launcher.executeAgent("unknown", "seas"));
        }
    }

    @Test
    void badSettingsFailTheContext() {
        // An empty map leaves the provider unset.
        assertFailure("RalsaRex Provider must be configured", Map.of());
        assertFailure("RalsaRex API Key not found for provider 'openai'", Map.of("ralsarex.provider", "openai"));
        assertFailure("Unsupported AI provider: mistral", Map.of("ralsarex.provider", "mistral", "ralsarex.api-key", "k"));
    }

    private static void assertFailure(String message, Map<String, Object> properties) {
        BeansException e = assertThrows(BeansException.class, () -> context(properties));
        // getMostSpecificCause reaches the innermost exception, and splitting on "." or "!" keeps
        // only its first sentence. For example, "RalsaRex Provider must be configured!" followed
        // by more text compares as "RalsaRex Provider must be configured".
        assertEquals(message, e.getMostSpecificCause().getMessage().split("[.!]")[0]);
    }
}
