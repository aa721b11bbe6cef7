package ch.ubique.libs.net.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to check fields for size. It is valid for Strings, Arrays, Collections, or numeric values. The default values are the maximum ranges.
 * The single exact value is only checked when neither exacts nor min or max are set.
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Size {
    double min() default -Double.MAX_VALUE;

    double max() default Double.MAX_VALUE;

    long[] exacts() default {};

    // A field must equal this value only when exacts, min and max are all left unset.
    long exact() default -1;
}
