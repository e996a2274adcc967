/*
 * Wraps a target in a JDK proxy of one interface so that its AiUnitAgent handlers run around each
 * call. createProxy first checks every declaration and gathers all problems into one
 * AiScanException, so nothing is proxied when any declaration is bad. At call time the invocation
 * handler finds the target's method with the same signature and takes its agents, or else the
 * class's agents. It then chains them so the first declared agent runs outermost and the real call
 * innermost. runAgent builds a new handler and context for each agent on each call and dispatches
 * on the declared phase.
 */
package com.ralsarex.core.engine.bootstrap.proxy;

import com.ralsarex.agent.annotation.AiUnitAgent;
import com.ralsarex.api.AiInvocationContext;
import com.ralsarex.api.AiOperations;
import com.ralsarex.api.AiUnitAgentHandler;
import com.ralsarex.common.exception.AiScanException;
import com.ralsarex.core.engine.runtime.context.DefaultAiInvocationContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Builds JDK proxies that run the unit agents declared on a target around its calls.
 */
public final class ProxyFactory {

    private ProxyFactory() {
    }

    /**
     * Scans the target's class, then proxies it through interfaceClass.
     *
     * @throws AiScanException listing every bad declaration, one per line
     */
    public static Object createProxy(Object target, Class<?> interfaceClass, AiOperations aiOperations)
            throws AiScanException {
        Class<?> targetClass = target.getClass();
        List<String> errors = new ArrayList<>();
        // Class-level agents are checked too, because they apply to methods that carry no agent of
        // their own.
        checkHandlers(targetClass.getName(), targetClass.getAnnotationsByType(AiUnitAgent.class), errors);
        for (Method method : targetClass.getMethods()) {
            AiUnitAgent[] agents = method.getAnnotationsByType(AiUnitAgent.class);
            if (agents.length == 0) {
                continue;
            }
            String where = targetClass.getName() + "." + method.getName();
            checkHandlers(where, agents, errors);
            try {
                // The proxy exposes only interfaceClass, so an annotated method that the interface
                // does not declare could never be reached through it.
                interfaceClass.getMethod(method.getName(), method.getParameterTypes());
            } catch (NoSuchMethodException e) {
                errors.add(where + ": annotated method is not declared by " + interfaceClass.getName());
            }
        }
        if (!errors.isEmpty()) {
            throw new AiScanException(String.join("\n", errors));
        }

        return Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class<?>[] { interfaceClass },
                (proxy, method, args) -> {
                    // The lookup runs on the target's class, so the annotations on the
                    // implementation count, not those on the interface method.
                    Method targetMethod = targetClass.getMethod(method.getName(), method.getParameterTypes());
                    // The JDK passes null args for a no-argument method; an empty array keeps
                    // getArgs and shouldProcess free of null.
                    Object[] callArgs = args == null ? new Object[0] : args;
                    AiUnitAgent[] agents = targetMethod.getAnnotationsByType(AiUnitAgent.class);
                    if (agents.length == 0) {
                        // Method agents replace the class agents rather than adding to them.
                        agents = targetClass.getAnnotationsByType(AiUnitAgent.class);
                    }
                    // Each agent wraps the next one; the last wraps the call on the target.
                    Callable<Object> call = () -> {
                        try {
                            return method.invoke(target, callArgs);
                        } catch (InvocationTargetException e) {
                            throw e.getCause() instanceof Exception cause ? cause : e;
                        }
                    };
                    // Building from the last agent backwards makes agents[0] outermost: with
                    // agents A and B, A runs first, proceeds into B, and B proceeds into the
                    // target.
                    for (int i = agents.length - 1; i >= 0; i--) {
                        AiUnitAgent agent = agents[i];
                        // The copy gives each lambda the chain as it is now, not the call variable
                        // that is reassigned on the next iteration.
                        Callable<Object> next = call;
                        call = () -> runAgent(agent, target, targetMethod, callArgs, next, aiOperations);
                    }
                    return call.call();
                });
    }

    private static void checkHandlers(String where, AiUnitAgent[] agents, List<String> errors) {
        for (AiUnitAgent agent : agents) {
            try {
                // Building one instance now proves the handler can be made later, since runAgent
                // creates it the same way on each call.
                agent.value().getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | RuntimeException e) {
                errors.add(where + ": handler " + agent.value().getName()
                        + " cannot be built with a no-argument constructor");
            }
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object runAgent(AiUnitAgent aiUnitAgent, Object target, Method method, Object[] args,
            Callable<Object> next, AiOperations aiOperations) throws Exception {
        AiUnitAgentHandler<Object, Object> agent =
                (AiUnitAgentHandler<Object, Object>) aiUnitAgent.value().getDeclaredConstructor().newInstance();
        // A handler that declines still lets the rest of the chain run, including the target call.
        if (!agent.shouldProcess(args)) {
            return next.call();
        }
        AiInvocationContext<Object> ctx = new DefaultAiInvocationContext(target, method, args,
                Collections.emptyMap(), next, aiOperations, aiUnitAgent.value().getSimpleName(),
                aiUnitAgent.description(), aiUnitAgent.fallback(), aiUnitAgent.modelName());
        switch (aiUnitAgent.executePhase()) {
            case BEFORE:
                agent.preExecute(ctx);
                return next.call();
            case AFTER:
                Object result = next.call();
                ctx.setProceedResult(result);
                return agent.postExecute(ctx, result);
            case EXCEPTION:
                try {
                    return next.call();
                } catch (Exception e) {
                    ctx.setError(e);
                    return agent.onException(ctx, e);
                }
            default:
                return agent.execute(ctx);
        }
    }
}
