package com.ralsarex.agent.annotation;

import com.ralsarex.agent.enumeration.AiExecutePhase;
import com.ralsarex.api.AiUnitAgentHandler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runs the given handler around the annotated method, or around every method of the annotated type.
 */
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(AiUnitAgents.class)
public @interface AiUnitAgent {

    Class<? extends AiUnitAgentHandler<?, ?>> value();

    String description() default "";

    String fallback() default "";

    String modelName() default "";

    AiExecutePhase executePhase() default AiExecutePhase.AROUND;
}
