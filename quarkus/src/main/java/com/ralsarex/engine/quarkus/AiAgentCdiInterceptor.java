/*
 * Runs AI agent behavior around CDI-intercepted calls, driven by agent annotations. It looks for a
 * unit agent annotation on the method or a class, and a graph agent annotation on a class. If
 * neither is found, the call proceeds unchanged. Otherwise it packs the annotation metadata and
 * the original invocation into an invocation context and builds a fresh agent. The unit agent's
 * execute phase, or the graph agent's orchestration, then decides whether and when the intercepted
 * method runs.
 */
package com.ralsarex.engine.quarkus;

import com.ralsarex.agent.annotation.AiGraphAgent;
import com.ralsarex.agent.annotation.AiUnitAgent;
import com.ralsarex.agent.core.AbstractGraphAgent;
import com.ralsarex.agent.core.AbstractUnitAgent;
import com.ralsarex.agent.enumeration.AiExecutePhase;
import com.ralsarex.api.AiGraphBehaviorOrchestrator;
import com.ralsarex.api.AiOperations;
import com.ralsarex.api.AiUnitAgentHandler;
import com.ralsarex.core.engine.runtime.context.DefaultAiInvocationContext;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.interceptor.AroundInvoke;
import jakarta.interceptor.Interceptor;
import jakarta.interceptor.InvocationContext;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@AiAgentInterceptorBinding
@Interceptor
@Priority(Interceptor.Priority.APPLICATION)
public class AiAgentCdiInterceptor {

  @Inject
  AiOperations aiOperations;

  @AroundInvoke
  public Object intercept(InvocationContext context) throws Exception {
    Method method = context.getMethod();

    // ─── Unit Agent ──────────────────────────────────────────────────────────────────────
    AiUnitAgent aiUnitAgent = method.getAnnotation(AiUnitAgent.class);
    // A method-level annotation wins; the declaring class is checked next, then the runtime target
    // class, which can be a subclass carrying its own annotation.
    if (aiUnitAgent == null) {
      aiUnitAgent = method.getDeclaringClass().getAnnotation(AiUnitAgent.class);
      if (aiUnitAgent == null && context.getTarget() != null) {
        aiUnitAgent = context.getTarget().getClass().getAnnotation(AiUnitAgent.class);
      }
    }

    // ─── Graph Agent ─────────────────────────────────────────────────────────────────────────
    AiGraphAgent[] aiGraphAgents = method.getDeclaringClass().getAnnotationsByType(AiGraphAgent.class);
    if (aiGraphAgents.length == 0 && context.getTarget() != null) {
      aiGraphAgents = context.getTarget().getClass().getAnnotationsByType(AiGraphAgent.class);
    }
    // Only the first of several repeated graph annotations is used.
    AiGraphAgent aiGraphAgent = aiGraphAgents.length > 0 ? aiGraphAgents[0] : null;

    if (aiUnitAgent == null && aiGraphAgent == null) {
      return context.proceed();
    }

    String agentName;
    String agentDescription = "";
    String agentFallback = "";
    String modelName = "";

    // When both kinds are present, the unit agent takes precedence and the graph annotation is
    // ignored.
    if (aiUnitAgent != null) {
      agentName = aiUnitAgent.value().getSimpleName();
      agentDescription = aiUnitAgent.description();
      agentFallback = aiUnitAgent.fallback();
      modelName = aiUnitAgent.modelName();
    } else if (aiGraphAgent != null) {
      agentName = aiGraphAgent.value().getSimpleName();
      agentDescription = aiGraphAgent.description();
      agentFallback = aiGraphAgent.fallback();
      modelName = aiGraphAgent.modelName();
    } else {
      agentName = method.getName();
    }

    // Passing context::proceed lets the agent run the original method itself; no extra attributes
    // are supplied.
    DefaultAiInvocationContext aiContext = new DefaultAiInvocationContext(
        context.getTarget(),
        method,
        context.getParameters(),
        Collections.emptyMap(),
        context::proceed,
        aiOperations,
        agentName,
        agentDescription,
        agentFallback,
        modelName);

    if (aiUnitAgent != null) {
      Class<? extends AiUnitAgentHandler<?, ?>> agentClass = aiUnitAgent.value();
      @SuppressWarnings("unchecked")
      AbstractUnitAgent<Object, Object> agent = (AbstractUnitAgent<Object, Object>) agentClass.getDeclaredConstructor().newInstance();

      // If the agent declines these parameters, control falls through to the plain proceed at the
      // end.
      if (agent.shouldProcess(context.getParameters())) {
        AiExecutePhase phase = aiUnitAgent.executePhase();

        switch (phase) {
          case BEFORE:
            agent.preExecute(aiContext);
            return context.proceed();
          case AFTER:
            Object res = context.proceed();
            aiContext.setProceedResult(res);
            return agent.postExecute(aiContext, res);
          // Only exceptions thrown by the original method reach onException, and its return value
          // replaces the failed result.
          case EXCEPTION:
            try {
              return context.proceed();
            } catch (Exception e) {
              aiContext.setError(e);
              return agent.onException(aiContext, e);
            }
          // Any other phase hands control entirely to execute, which decides through the context
          // whether the original method runs.
          default:
            return agent.execute(aiContext);
        }
      }
    } else if (aiGraphAgent != null) {
      // Execute Graph
      Class<? extends AiGraphBehaviorOrchestrator> agentClass = aiGraphAgent.value();
      AbstractGraphAgent<?, ?, Object> agent = (AbstractGraphAgent<?, ?, Object>) agentClass.getDeclaredConstructor().newInstance();
      Map<String, Object> nodeResources = new HashMap<>();
      if (context.getTarget() != null) {
        // The target is exposed to graph nodes under its simple class name, so a bean of class
        // OrderService is keyed as "OrderService".
        nodeResources.put(context.getTarget().getClass().getSimpleName(), context.getTarget());
      }
      return agent.orchestrateGraph(nodeResources, aiContext);
    }

    return context.proceed();
  }
}
