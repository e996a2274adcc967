/*
 * Tests the RalsaRex engine against a local HTTP server from LlmStandIn. That server answers each
 * chat request with "[model] ", then the system text and ": " if there is any, then the user text
 * in upper case, and every expected string below follows that format. The server and the RalsaRex
 * instance are built once and shared by all tests. The first test proxies PlainService, whose
 * methods bind ModelAgent in each execute phase, and the second checks that a bad agent
 * declaration is refused. The third runs graph agents through AiGraphAgentConsoleLauncher, found
 * by a direct or a meta annotation.
 */
package com.ralsarex.engine.se;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralsarex.agent.annotation.AiGraphAgent;
import com.ralsarex.agent.annotation.AiNode;
import com.ralsarex.agent.annotation.AiUnitAgent;
import com.ralsarex.agent.core.AbstractGraphAgent;
import com.ralsarex.agent.core.AbstractUnitAgent;
import com.ralsarex.agent.enumeration.AiExecutePhase;
import com.ralsarex.api.AiInvocationContext;
import com.ralsarex.common.exception.AiScanException;
import com.ralsarex.core.client.adapter.openai.OpenAiAdapter;
import com.ralsarex.core.client.config.AiClientConfig;
import com.ralsarex.stubs.LlmStandIn;
import com.sun.net.httpserver.HttpServer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RalsaRexTest {

    private static HttpServer server;
    private static RalsaRex rex;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, and the URL is built from the port actually
        // bound.
        server = LlmStandIn.start(0);
        String url = "http://localhost:" + server.getAddress().getPort() + "/v1";
        // "base" is the model the expected replies show when an annotation names none, as in
        // "[base] HI".
        rex = RalsaRex.builder().aiClient(new OpenAiAdapter(new AiClientConfig(url, null, "base", null, null))).build();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    public interface Service {
        String around(String text);

        String before(String text);

        String after(String text);

        String failing(String text);
    }

    /** Prompts the model in every phase; "skip" is not processed. */
    public static class ModelAgent extends AbstractUnitAgent<String, String> {
        /**
         * Static and never reset, so the test can read it after before() has returned; preExecute
         * is void and has no other way to report the reply.
         */
        static String seenBefore;

        @Override
        public boolean shouldProcess(Object[] args) {
            // args[0] is the first method argument. For "skip" the test expects the target to run
            // untouched ("plain skip") and, in failing, its exception to reach the caller.
            return !"skip".equals(args[0]);
        }

        @Override
        public void preExecute(AiInvocationContext<String> ctx) throws Exception {
            seenBefore = ctx.prompt((String) ctx.getArgs()[0]).content();
        }

        @Override
        public String postExecute(AiInvocationContext<String> ctx, String result) throws Exception {
            // In the AFTER phase, result is the target's return value: "plain hi" becomes "[base]
            // PLAIN HI".
            return ctx.prompt(result).content();
        }

        @Override
        public String onException(AiInvocationContext<String> ctx, Exception e) throws Exception {
            // The message "broken hi" of the target's exception becomes "[base] BROKEN HI", which
            // is returned in place of the throw.
            return ctx.prompt(e.getMessage()).content();
        }

        @Override
        public String execute(AiInvocationContext<String> ctx) throws Exception {
            return ctx.prompt((String) ctx.getArgs()[0]).content();
        }
    }

    public static class PlainService implements Service {
        /**
         * The description is sent as the system text and modelName replaces "base", so "hi" gives
         * "[model-x] Sys: HI".
         */
        @Override
        @AiUnitAgent(value = ModelAgent.class, description = "Sys", modelName = "model-x")
        public String around(String text) {
            return "plain " + text;
        }

        /**
         * In the BEFORE phase the caller still gets "plain hi"; the model reply only lands in
         * seenBefore.
         */
        @Override
        @AiUnitAgent(value = ModelAgent.class, executePhase = AiExecutePhase.BEFORE)
        public String before(String text) {
            return "plain " + text;
        }

        @Override
        @AiUnitAgent(value = ModelAgent.class, executePhase = AiExecutePhase.AFTER)
        public String after(String text) {
            return "plain " + text;
        }

        @Override
        @AiUnitAgent(value = ModelAgent.class, executePhase = AiExecutePhase.EXCEPTION)
        public String failing(String text) {
            throw new IllegalStateException("broken " + text);
        }
    }

    @Test
    void proxyRunsUnitAgentsAtEachPhase() throws Exception {
        Service service = rex.proxy(new PlainService(), Service.class);
        assertEquals("[model-x] Sys: HI", service.around("hi"));
        assertEquals("plain skip", service.around("skip"));
        assertEquals("plain hi", service.before("hi"));
        assertEquals("[base] HI", ModelAgent.seenBefore);
        assertEquals("[base] PLAIN HI", service.after("hi"));
        assertEquals("[base] BROKEN HI", service.failing("hi"));
        assertThrows(IllegalStateException.class, () -> service.failing("skip"));
    }

    /**
     * Abstract, so it cannot be instantiated; the test expects the scan to reject it.
     */
    public abstract static class AbstractAgent extends AbstractUnitAgent<String, String> {
    }

    /**
     * extra is not part of Service, yet the test expects its annotation to be scanned and refused.
     */
    public static class BadService extends PlainService {
        @AiUnitAgent(AbstractAgent.class)
        public String extra(String text) {
            return text;
        }
    }

    @Test
    void proxyRefusesBadDeclarations() {
        AiScanException e = assertThrows(AiScanException.class, () -> rex.proxy(new BadService(), Service.class));
        // The test expects a two-line message and checks only the line count and two fragments,
        // not the exact text.
        assertEquals(2, e.getMessage().split("\n").length);
        assertTrue(e.getMessage().contains("AbstractAgent") && e.getMessage().contains("not declared"));
    }

    /** Asks the model, then adds the target's mark. */
    public static class TwoStepGraph extends AbstractGraphAgent<String, String, Object> {
        @Override
        protected String startNode() {
            return "ask";
        }

        /**
         * next chains ask to mark; mark names no next, and the test expects its output as the
         * final result.
         */
        @AiNode(value = "ask", next = "mark")
        public Object ask(Object input, Map<String, Object> nodeResources, AiInvocationContext<Object> ctx)
                throws Exception {
            return ctx.prompt((String) input).content();
        }

        @AiNode("mark")
        public Object mark(Object input, Map<String, Object> nodeResources, AiInvocationContext<Object> ctx) {
            // The test expects the "Topic" key when the graph is launched for Topic and not for
            // MetaTopic, giving "!" and "?".
            return input + (nodeResources.containsKey("Topic") ? "!" : "?");
        }
    }

    @AiGraphAgent(value = TwoStepGraph.class, description = "Graph")
    public static class Topic {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @AiGraphAgent(TwoStepGraph.class)
    public @interface TwoStepAgent {
    }

    @TwoStepAgent
    public static class MetaTopic {
    }

    @Test
    void launcherRunsGraphAgents() throws Exception {
        // The launcher shares rex's client, so replies carry the "base" model.
        AiGraphAgentConsoleLauncher launcher = new AiGraphAgentConsoleLauncher(rex.getAiOperations());
        assertEquals("[base] Graph: RIVERS!", launcher.execute(Topic.class, "rivers"));
        assertEquals("[base] RIVERS?", launcher.execute(MetaTopic.class, "rivers"));
        // String carries no @AiGraphAgent, directly or through a meta annotation.
        assertThrows(IllegalArgumentException.class, () -> launcher.execute(String.class, "rivers"));
    }
}
