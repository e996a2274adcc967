package com.ralsarex.engine.se;

import com.ralsarex.agent.annotation.AiGraphAgent;
import com.ralsarex.agent.core.AbstractGraphAgent;
import com.ralsarex.api.AiGraphBehaviorOrchestrator;
import com.ralsarex.api.AiInvocationContext;
import com.ralsarex.api.AiOperations;
import com.ralsarex.common.util.AiAnnotationUtils;
import com.ralsarex.core.engine.runtime.context.DefaultAiInvocationContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Engine-se dedicated launcher for AiGraphAgent components.
 *
 * Performs the following steps:
 * 1. Verifies class annotation @AiGraphAgent
 * 2. Instantiates the target graph agent class
 * 3. Builds the interception context
 * 4. Instantiates the orchestrator declared by the annotation and kicks off graph orchestration
 */
public class AiGraphAgentConsoleLauncher {

    private final AiOperations aiOperations;

    public AiGraphAgentConsoleLauncher(AiOperations aiOperations) {
        this.aiOperations = aiOperations;
    }

    @SuppressWarnings("unchecked")
    public <T> Object execute(Class<T> graphAgentClass, Object initialTopic) throws Exception {
        AiGraphAgent aiGraphAgent = AiAnnotationUtils.findAnnotation(graphAgentClass, AiGraphAgent.class);
        if (aiGraphAgent == null) {
            throw new IllegalArgumentException("Target class must be annotated with @AiGraphAgent or its meta-annotations.");
        }

        // 1. Initialize the target class
        T targetInstance = graphAgentClass.getDeclaredConstructor().newInstance();

        // 2. Resolve name, description, fallback, modelName
        String agentName = aiGraphAgent.value().getSimpleName();
        // A non-empty name overrides the default, which is the simple name of the orchestrator
        // class, not of the target class.
        if (!aiGraphAgent.name().isEmpty()) {
            agentName = aiGraphAgent.name();
        }
        String agentDescription = aiGraphAgent.description();
        String agentFallback = aiGraphAgent.fallback();
        String modelName = aiGraphAgent.modelName();

        // 3. Build context tracing metadata
        Object[] args = new Object[]{initialTopic};
        // No intercepted method exists here, so proceeding yields null and the method slot is
        // passed as null.
        Callable<Object> proceed = () -> null;
        AiInvocationContext<Object> aiCtx = new DefaultAiInvocationContext(
            targetInstance,
            null,
            args,
            Collections.emptyMap(),
            proceed,
            aiOperations,
            agentName,
            agentDescription,
            agentFallback,
            modelName
        );

        // 4. Instantiate the orchestrator reflectively and run the graph
        Class<? extends AiGraphBehaviorOrchestrator> agentOrchestratorClass = aiGraphAgent.value();
        // Unchecked cast: the type arguments are not verified at runtime.
        AbstractGraphAgent<?, ?, Object> agent = (AbstractGraphAgent<?, ?, Object>) agentOrchestratorClass.getDeclaredConstructor().newInstance();

        // Build nodeResources map (simple class name -> instance)
        Map<String, Object> nodeResources = new HashMap<>();
        // Nodes find the target under its class simple name, so two targets with the same simple
        // name would share one key.
        nodeResources.put(graphAgentClass.getSimpleName(), targetInstance);

        // Whatever the orchestrator returns is handed back to the caller unchanged.
        return agent.orchestrateGraph(nodeResources, aiCtx);
    }
}
