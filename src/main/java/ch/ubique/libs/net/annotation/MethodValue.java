package ch.ubique.libs.net.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to check fields. You can define a method which return a specific value.
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodValue {
    String method();

    // void.class means a no-argument method is called on the field value itself.
    Class<?> clazz() default void.class;

    String returns();
}
