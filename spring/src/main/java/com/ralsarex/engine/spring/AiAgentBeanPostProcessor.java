/*
 * Spring post-processor that runs after each bean is initialized and replaces the bean with a
 * proxy when its class carries @AiUnitAgent or @AiUnitAgents, or any public method carries
 * @AiNode, @AiUnitAgent or @AiUnitAgents. ProxyFactory builds the proxy from the bean, the bean's
 * first interface and the AiOperations resolved from the provider at that moment. If the bean has
 * no interfaces, or proxy creation throws AiScanException, an error is logged and the bean is kept
 * as it is.
 */
package com.ralsarex.engine.spring;

import com.ralsarex.agent.annotation.AiNode;
import com.ralsarex.agent.annotation.AiUnitAgent;
import com.ralsarex.agent.annotation.AiUnitAgents;
import com.ralsarex.api.AiOperations;
import com.ralsarex.common.exception.AiScanException;
import com.ralsarex.core.engine.bootstrap.proxy.ProxyFactory;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.lang.NonNull;

public class AiAgentBeanPostProcessor implements BeanPostProcessor {

    private static final Logger log = LoggerFactory.getLogger(AiAgentBeanPostProcessor.class);

    /**
     * This is a provider, not the AiOperations itself, so the AiOperations bean is looked up only
     * when a proxy is built, not when this post-processor is created early in startup.
     */
    private final ObjectProvider<AiOperations> aiOperationsProvider;

    public AiAgentBeanPostProcessor(ObjectProvider<AiOperations> aiOperationsProvider) {
        this.aiOperationsProvider = aiOperationsProvider;
    }

    @Override
    public Object postProcessAfterInitialization(@NonNull Object bean, @NonNull String beanName) {
        boolean requiresProxy = false;

        // إذا كان الـ Class نفسه يحتوي على @AiUnitAgent أو @AiUnitAgents، نحتاج إلى proxy
        if (AnnotationUtils.findAnnotation(bean.getClass(), AiUnitAgent.class) != null
                || AnnotationUtils.findAnnotation(bean.getClass(), AiUnitAgents.class) != null) {
            requiresProxy = true;
        } else {
            // getMethods lists only public methods, inherited ones included, so annotations on
            // private or protected methods never cause proxying.
            for (Method method : bean.getClass().getMethods()) {
                if (method == null)
                    continue;
                // نبحث عن @AiNode أو @AiUnitAgent أو @AiUnitAgents على أي ميثود
                if (AnnotationUtils.findAnnotation(method, AiNode.class) != null
                        || AnnotationUtils.findAnnotation(method, AiUnitAgent.class) != null
                        || AnnotationUtils.findAnnotation(method, AiUnitAgents.class) != null) {
                    requiresProxy = true;
                    break;
                }
            }
        }

        if (requiresProxy) {
            // getInterfaces lists only interfaces declared directly on the bean's own class, in
            // the order of its implements clause, so that order decides which interface is used at
            // index 0.
            Class<?>[] interfaces = bean.getClass().getInterfaces();
            if (interfaces.length > 0) {
                try {
                    // Proxy the bean through its first interface
                    return ProxyFactory.createProxy(bean,
                            interfaces[0],
                            aiOperationsProvider.getObject());
                } catch (AiScanException e) {
                    log.error("RalsaRex: Failed to create AI proxy for bean '{}' due to scan errors:\n{}", beanName,
                            e.getMessage());
                    return bean;
                }

            } else {
                // After this log the method falls through and returns the original bean, so the
                // agent annotations on it have no effect.
                log.error(
                        "RalsaRex: Bean '{}' requires proxy but has no interfaces. CGLIB is not supported in this simplified version.",
                        beanName);
            }
        }

        return bean;
    }
}
