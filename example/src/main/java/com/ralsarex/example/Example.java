/*
 * Wires an OpenAiAdapter into a RalsaRex instance and calls two agents. The unit agent proxies
 * SimpleGreeter so that greet's own result becomes the prompt, sent with the description as system
 * prompt. The graph agent is launched on the Topic class and runs TopicGraph from frame to write.
 */
package com.ralsarex.example;

import com.ralsarex.agent.annotation.AiGraphAgent;
import com.ralsarex.agent.annotation.AiNode;
import com.ralsarex.agent.annotation.AiUnitAgent;
import com.ralsarex.agent.core.AbstractGraphAgent;
import com.ralsarex.agent.core.AbstractUnitAgent;
import com.ralsarex.api.AiInvocationContext;
import com.ralsarex.core.client.adapter.openai.OpenAiAdapter;
import com.ralsarex.core.client.config.AiClientConfig;
import com.ralsarex.engine.se.AiGraphAgentConsoleLauncher;
import com.ralsarex.engine.se.RalsaRex;

import java.util.Map;

/**
 * Runs a unit agent and a graph agent against the chat-completions server whose URL is the first argument.
 */
public class Example {

    public interface Greeter {
        String greet(String name);
    }

    public static class SimpleGreeter implements Greeter {
        @Override
        @AiUnitAgent(value = PoliteAgent.class, description = "Answer politely", modelName = "polite-model")
        public String greet(String name) {
            return "hello " + name;
        }
    }

    public static class PoliteAgent extends AbstractUnitAgent<String, String> {
        @Override
        public String execute(AiInvocationContext<String> ctx) throws Exception {
            // proceed runs the real greet first, so for world the model receives hello world as
            // the user prompt.
            return ctx.prompt(ctx.proceed()).content();
        }
    }

    @AiGraphAgent(value = TopicGraph.class, description = "Write one line")
    public static class Topic {
        public String frame(Object input) {
            return "a line about " + input;
        }
    }

    /** Two nodes: the target frames the topic, then the model writes about it. */
    public static class TopicGraph extends AbstractGraphAgent<String, String, Object> {
        @Override
        protected String startNode() {
            return "frame";
        }

        @AiNode(value = "frame", next = "write")
        public Object frame(Object input, Map<String, Object> nodeResources, AiInvocationContext<Object> ctx) {
            // Reads the Topic instance from nodeResources under the key Topic; for the input
            // rivers this node returns a line about rivers.
            return ((Topic) nodeResources.get("Topic")).frame(input);
        }

        @AiNode("write")
        public Object write(Object input, Map<String, Object> nodeResources, AiInvocationContext<Object> ctx)
                throws Exception {
            // This is the last node: its empty next ends the graph, so the model's answer is the
            // graph's result.
            return ctx.prompt((String) input).content();
        }
    }

    public static void main(String[] args) throws Exception {
        RalsaRex rex = RalsaRex.builder()
                .aiClient(new OpenAiAdapter(new AiClientConfig(args[0], null, "example-model", null, null)))
                .build();

        Greeter greeter = rex.proxy(new SimpleGreeter(), Greeter.class);
        System.out.println("Unit agent:  " + greeter.greet("world"));

        AiGraphAgentConsoleLauncher launcher = new AiGraphAgentConsoleLauncher(rex.getAiOperations());
        System.out.println("Graph agent: " + launcher.execute(Topic.class, "rivers"));
    }
}
