package com.ralsarex.agent.core;

import com.ralsarex.agent.annotation.AiNode;
import com.ralsarex.api.AiGraphBehaviorOrchestrator;
import com.ralsarex.api.AiInvocationContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of graph orchestrators. Each public {@link AiNode} method has the form
 * {@code node(Object input, Map<String, Object> nodeResources, AiInvocationContext<T> ctx)};
 * the graph starts at startNode() with the call's first argument and feeds each node's result to its next node.
 */
public abstract class AbstractGraphAgent<I, O, T> implements AiGraphBehaviorOrchestrator<T> {

    protected abstract String startNode();

    @Override
    @SuppressWarnings("unchecked")
    public O orchestrateGraph(Map<String, Object> nodeResources, AiInvocationContext<T> ctx) throws Exception {
        Map<String, Method> nodes = new HashMap<>();
        for (Method method : getClass().getMethods()) {
            AiNode node = method.getAnnotation(AiNode.class);
            if (node != null) {
                nodes.put(node.value(), method);
            }
        }

        Object[] args = ctx.getArgs();
        Object result = args != null && args.length > 0 ? args[0] : null;
        String current = startNode();
        while (!current.isEmpty()) {
            Method method = nodes.get(current);
            if (method == null) {
                throw new IllegalStateException("Unknown graph node: " + current);
            }
            try {
                result = method.invoke(this, result, nodeResources, ctx);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception cause ? cause : e;
            }
            current = method.getAnnotation(AiNode.class).next();
        }
        return (O) result;
    }
}
