/*
 * Marks methods or types so that CDI applies the AI agent interceptor to them at runtime.
 */
package com.ralsarex.engine.quarkus;

import jakarta.interceptor.InterceptorBinding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@InterceptorBinding
@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface AiAgentInterceptorBinding {
}
