package com.ralsarex.engine.spring.annotation;

import com.ralsarex.engine.spring.config.RalsaRexConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Enables the RalsaRex framework in a Spring Boot application.
 * By applying this annotation, Spring will automatically configure the AI Client (e.g., Gemini, Ollama) 
 * and inject the necessary components to manage and intercept AI Agents using the AOP-style Proxy.
 * 
 * Example:
 * <pre>
 * {@literal @EnableRalsaRex}
 * {@literal @SpringBootApplication}
 * public class MyAiApplication { ... }
 * </pre>
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(RalsaRexConfiguration.class)
public @interface EnableRalsaRex {
}
