package com.ralsarex.common.util;

import java.lang.annotation.Annotation;
import java.util.HashSet;
import java.util.Set;

/**
 * Annotation lookup that also follows meta-annotations.
 */
public final class AiAnnotationUtils {

    private AiAnnotationUtils() {
    }

    /**
     * The annotation on the class, else the first found on its annotations' annotations; null when absent.
     */
    public static <A extends Annotation> A findAnnotation(Class<?> type, Class<A> annotationType) {
        return find(type, annotationType, new HashSet<>());
    }

    private static <A extends Annotation> A find(Class<?> type, Class<A> annotationType, Set<Class<?>> visited) {
        A direct = type.getAnnotation(annotationType);
        if (direct != null) {
            return direct;
        }
        for (Annotation annotation : type.getAnnotations()) {
            if (visited.add(annotation.annotationType())) {
                A found = find(annotation.annotationType(), annotationType, visited);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
