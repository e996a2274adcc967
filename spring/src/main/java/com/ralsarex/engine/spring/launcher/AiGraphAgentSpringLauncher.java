/*
 * Spring listener that waits for its own application context to finish refreshing, then collects
 * every bean annotated with @AiGraphAgent into a map keyed by agent name. It then scans the
 * classpath and warns about annotated classes that never became beans. executeAgent looks a bean
 * up in that map, builds an invocation context from the annotation's description, fallback and
 * model name, creates a fresh orchestrator from the annotation's value class and passes it the
 * bean as its only node resource. Agents can be found only after the refresh event has filled the
 * map.
 */
package com.ralsarex.engine.spring.launcher;

import com.ralsarex.agent.annotation.AiGraphAgent;
import com.ralsarex.agent.core.AbstractGraphAgent;
import com.ralsarex.api.AiGraphBehaviorOrchestrator;
import com.ralsarex.api.AiInvocationContext;
import com.ralsarex.api.AiOperations;
import com.ralsarex.core.engine.runtime.context.DefaultAiInvocationContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.lang.NonNull;
import org.springframework.util.ClassUtils;

/**
 * A Spring Bean that registers @AiGraphAgent annotated beans and executes them
 * through their orchestrator.
 */
public class AiGraphAgentSpringLauncher implements ApplicationContextAware, ApplicationListener<ContextRefreshedEvent> {

    private static final Logger log = LoggerFactory.getLogger(AiGraphAgentSpringLauncher.class);

    private ApplicationContext applicationContext;
    private final AiOperations aiOperations;
    
    // Cache of registered agent beans by their graph name
    private final Map<String, Object> registeredAgents = new HashMap<>();

    public AiGraphAgentSpringLauncher(AiOperations aiOperations) {
        this.aiOperations = aiOperations;
    }

    @Override
    public void setApplicationContext(@NonNull ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void onApplicationEvent(@NonNull ContextRefreshedEvent event) {
        // Only react to refresh events of our own application context
        if (event.getApplicationContext() == applicationContext) {
            // A second refresh repeats both steps, but put overwrites the same keys, so the map
            // gains no duplicates.
            scanAndRegisterAgents();
            checkOrphanAgents();
        }
    }

    private void scanAndRegisterAgents() {
        Map<String, Object> beansWithAnnotation = applicationContext.getBeansWithAnnotation(AiGraphAgent.class);
        for (Map.Entry<String, Object> entry : beansWithAnnotation.entrySet()) {
            Object bean = entry.getValue();
            AiGraphAgent aiGraphAgent = AnnotatedElementUtils.findMergedAnnotation(bean.getClass(), AiGraphAgent.class);
            if (aiGraphAgent != null) {
                // The name falls back to the orchestrator class's simple name, so
                // @AiGraphAgent(value = ResearchGraph.class) with an empty name registers as
                // "ResearchGraph". If two beans resolve to the same name, only the one put last is
                // kept.
                String agentName = aiGraphAgent.name().isEmpty() 
                    ? aiGraphAgent.value().getSimpleName() 
                    : aiGraphAgent.name();
                registeredAgents.put(agentName, bean);
            }
        }
    }

    private void checkOrphanAgents() {
        // The false argument drops Spring's default component filters, so only classes carrying
        // @AiGraphAgent are candidates.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(AiGraphAgent.class));
        // Only classes in packages under com are scanned, so annotated classes elsewhere are never
        // checked.
        String basePackage = "com";
        scanner.findCandidateComponents(basePackage).forEach(beanDef -> {
            try {
                String className = beanDef.getBeanClassName();
                if (className != null) {
                    Class<?> clazz = ClassUtils.forName(className, applicationContext.getClassLoader());
                    // isAssignableFrom also matches registered beans whose class is a subclass of
                    // the scanned class, so a subclass bean counts as registering its annotated
                    // parent.
                    boolean foundInContext = registeredAgents.values().stream()
                            .anyMatch(bean -> clazz.isAssignableFrom(bean.getClass()));
                    
                    if (!foundInContext && !clazz.isInterface()) {
                        log.warn("RalsaRex: Found @AiGraphAgent on class [{}], but it is not registered as a Spring Bean. Are you missing @Service or @Component?", clazz.getName());
                    }
                }
            } catch (ClassNotFoundException ignored) {}
        });
    }

    /**
     * Executes a graph agent using its orchestrator.
     *
     * @param agentName Name of the AI Graph agent
     * @param initialTopic Input data to start the graph
     * @return Result from the graph execution
     * @throws Exception Propagates exceptions from execution
     */
    @SuppressWarnings("unchecked")
	public Object executeAgent(String agentName, String initialTopic) throws Exception {
        // Lookup uses the registered agent name, not the Spring bean name. An unknown name, or a
        // call made before the refresh event, throws IllegalArgumentException.
        Object bean = registeredAgents.get(agentName);
        if (bean == null) {
            throw new IllegalArgumentException("Agent not found: " + agentName);
        }

        AiGraphAgent aiGraphAgent = AnnotatedElementUtils.findMergedAnnotation(bean.getClass(), AiGraphAgent.class);
        if (aiGraphAgent == null) {
            throw new IllegalStateException("Bean missing @AiGraphAgent annotation");
        }

        // Default metadata for Orchestrator execution
        String agentDescription = aiGraphAgent.description();
        String agentFallback = aiGraphAgent.fallback();
        String modelName = aiGraphAgent.modelName();

        // Prepare context
        Object[] args = new Object[] { initialTopic };
        // No Method is passed, so proceed has nothing to invoke and just returns null.
        Callable<Object> proceed = () -> null;

        AiInvocationContext<Object> aiCtx = new DefaultAiInvocationContext<>(
                bean,
                null, // Method is not passed for direct orchestration
                args,
                Collections.<String, Object>emptyMap(),
                proceed,
                aiOperations,
                agentName,
                agentDescription,
                agentFallback,
                modelName);

        Class<? extends AiGraphBehaviorOrchestrator<?>> agentOrchestratorClass = aiGraphAgent.value();
        // A new orchestrator is created on every call through its no-argument constructor, so no
        // orchestrator state carries between executions. The cast throws ClassCastException if the
        // value class does not extend AbstractGraphAgent, and reflection errors reach the caller.
        @SuppressWarnings("rawtypes") AbstractGraphAgent<?,?,Object> agent = (AbstractGraphAgent) agentOrchestratorClass.getDeclaredConstructor().newInstance();

        // Register the agent bean itself as the node resource
        Map<String, Object> nodeResources = new HashMap<>();
        // The key is the simple name of the bean's runtime class, which for a subclassed or
        // proxied bean is that runtime class, not the annotated one.
        nodeResources.put(bean.getClass().getSimpleName(), bean);

        return agent.orchestrateGraph(nodeResources, aiCtx);
    }
}
