package validation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Member;

/**
 * Thrown by AnnotationChecker when an annotation cannot be applied to the field or method it is on.
 */
public class InvalidAnnotationException extends RuntimeException {

    public InvalidAnnotationException(Annotation annotation, Member member) {
        this(annotation, member, null);
    }

    public InvalidAnnotationException(Annotation annotation, Member member, Throwable cause) {
        super(annotation + " cannot check " + member.getName(), cause);
    }
}
