package com.ralsarex.agent.annotation;

import com.ralsarex.api.AiGraphBehaviorOrchestrator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a graph agent: the orchestrator in value() walks its nodes with the annotated class as resource.
 */
@Target({ ElementType.TYPE, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface AiGraphAgent {

    Class<? extends AiGraphBehaviorOrchestrator<?>> value();

    String name() default "";

    String description() default "";

    String fallback() default "";

    String modelName() default "";
}
