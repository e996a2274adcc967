/*
 * Runs the agent annotations inside a Weld container that holds only the interceptor, the
 * AiOperations producer and two beans, against a server started by LlmStandIn. It covers an AROUND
 * agent, an AFTER agent, a method without an agent, and a class-level graph agent. The expected
 * strings put the model name in brackets, then the description when there is one, then the prompt
 * in capitals.
 */
package com.ralsarex.engine.quarkus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralsarex.agent.annotation.AiGraphAgent;
import com.ralsarex.agent.annotation.AiNode;
import com.ralsarex.agent.annotation.AiUnitAgent;
import com.ralsarex.agent.core.AbstractGraphAgent;
import com.ralsarex.agent.core.AbstractUnitAgent;
import com.ralsarex.agent.enumeration.AiExecutePhase;
import com.ralsarex.api.AiInvocationContext;
import com.ralsarex.api.AiOperations;
import com.ralsarex.core.client.adapter.openai.OpenAiAdapter;
import com.ralsarex.core.client.config.AiClientConfig;
import com.ralsarex.engine.se.RalsaRex;
import com.ralsarex.stubs.LlmStandIn;
import com.sun.net.httpserver.HttpServer;

import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.inject.Produces;

import java.util.Map;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.jupiter.api.Test;

class AiAgentCdiInterceptorTest {

  private static String url;

  public static class Operations {
    @Produces
    AiOperations aiOperations() {
      // url is static and read only when the container asks for AiOperations, so the test must set
      // it before Weld is initialized.
      return RalsaRex.builder()
          .aiClient(new OpenAiAdapter(new AiClientConfig(url, null, "cdi-model", null, null)))
          .build()
          .getAiOperations();
    }
  }

  public static class ShoutAgent extends AbstractUnitAgent<String, String> {
    @Override
    public String execute(AiInvocationContext<String> ctx) throws Exception {
      // As an AROUND handler it never calls proceed, so the prompt is the raw argument hi, not the
      // method's own result.
      return ctx.prompt((String) ctx.getArgs()[0]).content();
    }

    @Override
    public String postExecute(AiInvocationContext<String> ctx, String result) throws Exception {
      // As an AFTER handler it prompts with the method's result, plain hi, which is why after
      // expects PLAIN HI.
      return ctx.prompt(result).content();
    }
  }

  @Dependent
  @AiAgentInterceptorBinding
  public static class AgentBean {
    @AiUnitAgent(value = ShoutAgent.class, description = "Cdi")
    public String around(String text) {
      return "plain " + text;
    }

    /**
     * No description is set, so the AFTER expectation has no prefix before the text.
     */
    @AiUnitAgent(value = ShoutAgent.class, executePhase = AiExecutePhase.AFTER)
    public String after(String text) {
      return "plain " + text;
    }

    /**
     * Nothing is declared here, so the assertion expects the method's own result unchanged.
     */
    public String untouched(String text) {
      return "plain " + text;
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

  @Dependent
  @AiAgentInterceptorBinding
  @AiGraphAgent(value = OneStepGraph.class, description = "Graph")
  public static class GraphBean {
    public String run(String topic) {
      return "plain " + topic;
    }
  }

  @Test
  void interceptorRunsAgentsInsideTheContainer() throws Exception {
    HttpServer server = LlmStandIn.start(0);
    url = "http://localhost:" + server.getAddress().getPort() + "/v1";
    try (WeldContainer container = new Weld().disableDiscovery()
        .addBeanClasses(AiAgentCdiInterceptor.class, Operations.class, AgentBean.class, GraphBean.class)
        .initialize()) {
      AgentBean agents = container.select(AgentBean.class).get();
      assertEquals("[cdi-model] Cdi: HI", agents.around("hi"));
      assertEquals("[cdi-model] PLAIN HI", agents.after("hi"));
      assertEquals("plain hi", agents.untouched("hi"));
      // The graph's single node prompts with the call's argument, so run's own body is bypassed
      // and rivers comes back as RIVERS.
      assertEquals("[cdi-model] Graph: RIVERS", container.select(GraphBean.class).get().run("rivers"));
    } finally {
      server.stop(0);
    }
  }
}
