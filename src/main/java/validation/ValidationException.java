package validation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Member;

/**
 * Thrown by AnnotationChecker when a field or method breaks the rule of its annotation.
 */
public class ValidationException extends RuntimeException {

    public ValidationException(Annotation annotation, Member member) {
        this(annotation, member, null);
    }

    public ValidationException(Annotation annotation, Member member, Throwable cause) {
        super(member.getName() + " fails " + annotation, cause);
    }
}
