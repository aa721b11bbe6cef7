/*
 * Walks an object graph by reflection and checks the annotation rules on each object it reaches.
 * Iterables, map values and object arrays are walked element by element. Any other object has its
 * non-static fields checked, its fields marked for creation filled in and each field value walked
 * in turn. Its methods marked ValidationMethod are called last. A broken rule throws
 * ValidationException, while an annotation that cannot apply to its field or method throws
 * InvalidAnnotationException.
 */
package ch.ubique.libs.net.annotation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import validation.ValidationException;
import validation.InvalidAnnotationException;

/**
 * Utility component to use annotation to check fields in a POJO
 */
public class AnnotationChecker {
    /**
     * Uses an identity set, so two distinct objects that are equal by equals() are still each
     * walked. A null root throws IllegalArgumentException; nested nulls never reach that check
     * because every recursive call skips them.
     */
    public static void checkAnnotations(final Object object) {
        checkAnnotations(object, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    /**
     * visited holds every object walked so far, so an object reached again (a back-reference to a
     * parent, or one shared by two fields) is checked once and a cycle ends.
     */
    private static void checkAnnotations(final Object object, final Set<Object> visited) {
        if (object == null) {
            throw new IllegalArgumentException("'object' is null");
        }
        // Set.add returns false for an object already present, which ends the walk at that point.
        if (!visited.add(object)) {
            return;
        }
        // Classes whose package name starts with "java", which also matches javax packages, are
        // skipped below without any field check.
        final Class<?> entityClass = object.getClass();

        // For a collection only its items are walked, not the collection object's own fields.
        if (object instanceof Iterable) {
            // handling collection type
            for (Object item : (Iterable<?>) object) {
                if (item != null)
                    checkAnnotations(item, visited);
            }
        } else if (object instanceof Map) {
            // Only values are walked; map keys are never checked.
            Map<?, ?> map = (Map<?, ?>) object;
            for (Object item : map.values()) {
                if (item != null)
                    checkAnnotations(item, visited);
            }
        } else if (entityClass.getPackage() != null && entityClass.getPackage().getName().startsWith("java")) {
            // ignore all fields of basic types java.lang.* and java.util.*

        } else if (entityClass.isPrimitive() || (entityClass.isArray() && !(object instanceof Object[]))) {
            // ignore primitive types and arrays of primitive types
        } else if (entityClass.isArray()) {
            // arrays of Objects
            for (Object element : (Object[]) object) {
                if (element != null)
                    checkAnnotations(element, visited);
            }
        } else {
            // Field annotations are handled before field.get reads the value for recursion, so an
            // instance created for CreateInstanceWhenNull is walked too. getDeclaredFields covers
            // only this class, so fields inherited from a superclass are not checked.
            try {
                // now look for methods and fields to check the annotations

                for (Field field : entityClass.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        // Lets get and set reach private and protected fields.
                        field.setAccessible(true);

                        for (Annotation a : field.getAnnotations()) {
                            if (a instanceof NotNull) {
                                checkNotNullAnnotation(object, field, (NotNull) a);
                            } else if (a instanceof NotEmpty) {
                                checkNotEmptyAnnotation(object, field, (NotEmpty) a);
                            } else if (a instanceof Size) {
                                checkSizeAnnotation(object, field, (Size) a);
                            } else if (a instanceof MethodValue) {
                                checkMethodValueAnnotation(object, field, (MethodValue) a);

                            } else if (a instanceof CreateInstanceWhenNull) {
                                handleCreateInstanceWhenNullAnnotation(object, field, (CreateInstanceWhenNull) a);
                            }

                        }

                        // entering sub nodes...
                        final Object subObject = field.get(object);
                        if (subObject != null) {
                            checkAnnotations(subObject, visited);
                        }
                    }
                    // else try next field...
                }
            } catch (IllegalAccessException e) {
                // Checked reflection failures are rethrown as unchecked RuntimeException,
                // including the NoSuchMethodException that checkSizeAnnotation declares for
                // reading the Size defaults; an IllegalArgumentException is wrapped the same way.
                throw new RuntimeException(e);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }

            // now check just the methods
            for (Method method : entityClass.getDeclaredMethods()) {
                if (!Modifier.isStatic(method.getModifiers())) {
                    for (Annotation a : method.getAnnotations()) {
                        if (a instanceof ValidationMethod) {
                            // in case that the method is private
                            method.setAccessible(true);
                            checkValidationMethodAnnotation(object, method, (ValidationMethod) a);
                        }
                    }
                }
            }
        }
    }

    /**
     * Works in two modes. With clazz set, a static method of that class whose parameter is the
     * field's declared type is called with the field's value. With the default void.class, a
     * public no-argument method is looked up on the value's runtime class. The result is then
     * compared with returns(), parsed to match the method's return type.
     */
    private static void checkMethodValueAnnotation(final Object object, final Field field, final MethodValue methodValue) throws IllegalAccessException {
        Object objectField = field.get(object);

        if (objectField == null) {
            throw new ValidationException(methodValue, field, new NullPointerException());
        }

        Object returnValue;
        Class<?> returnType;

        try {
            if (!methodValue.clazz().equals(void.class)) {
                // static
                // clazz() implements the method
                Method method = methodValue.clazz().getDeclaredMethod(methodValue.method(), field.getType());
                method.setAccessible(true);

                returnValue = method.invoke(null, objectField);
                returnType = method.getReturnType();
            } else {
                // non static
                Method method = objectField.getClass().getMethod(methodValue.method());
                returnValue = method.invoke(objectField);
                returnType = method.getReturnType();
            }

            Object checkValue;
            // Only int, long, byte, String, char and boolean return types are accepted; any other,
            // such as double or a boxed Integer, makes the annotation invalid. A returns() that
            // does not parse, such as "abc" for an int, throws NumberFormatException. That is an
            // IllegalArgumentException, so it ends up as InvalidAnnotationException below.
            if (returnType.equals(int.class)) {
                checkValue = Integer.parseInt(methodValue.returns());
            } else if (returnType.equals(long.class)) {
                checkValue = Long.parseLong(methodValue.returns());
            } else if (returnType.equals(byte.class)) {
                checkValue = Byte.parseByte(methodValue.returns());
            } else if (returnType.equals(String.class)) {
                checkValue = methodValue.returns();
            } else if (returnType.equals(char.class)) {
                if (methodValue.returns().length() != 1)
                    throw new InvalidAnnotationException(methodValue, field, new IllegalArgumentException());

                checkValue = methodValue.returns().charAt(0);

            } else if (returnType.equals(boolean.class)) {
                if (methodValue.returns().equalsIgnoreCase("true")) {
                    checkValue = true;
                } else if (methodValue.returns().equalsIgnoreCase("false")) {
                    checkValue = false;
                } else
                    throw new InvalidAnnotationException(methodValue, field, new IllegalArgumentException());
            } else
                throw new InvalidAnnotationException(methodValue, field);

            // Both sides are boxed, so returns "3" against an int method returning 3 compares
            // Integer 3 with Integer 3 and passes.
            if (!checkValue.equals(returnValue))
                throw new ValidationException(methodValue, field);

        } catch (IllegalArgumentException e) {
            throw new InvalidAnnotationException(methodValue, field, e);
        } catch (NoSuchMethodException e) {
            throw new InvalidAnnotationException(methodValue, field, e);
        } catch (InvocationTargetException e) {
            throw new InvalidAnnotationException(methodValue, field, e);
        }
    }

    private static void checkNotEmptyAnnotation(final Object object, final Field field, final NotEmpty notEmpty) throws IllegalAccessException {

        // A primitive field can never be empty, so annotating one is an invalid annotation.
        if (field.getType().isPrimitive())
            throw new InvalidAnnotationException(notEmpty, field);

        Object objectField = field.get(object);

        if (objectField == null) {
            throw new ValidationException(notEmpty, field, new NullPointerException());
        }

        try {

            // arrays?
            if (field.getType().isArray()) {
                if (Array.getLength(objectField) == 0)
                    throw new ValidationException(notEmpty, field);
            } else {
                // for String and Collection <length>
                Object length = null;
                try {
                    // The methods are looked up on the field's declared type, not on the value's
                    // class, and must be public. A field declared as Object that holds a String
                    // finds neither method and goes unchecked.
                    length = field.getType().getMethod("length").invoke(objectField);
                } catch (NoSuchMethodException e) {
                    try {
                        length = field.getType().getMethod("size").invoke(objectField);
                    } catch (NoSuchMethodException e2) {
                    }
                }

                if (length == null) {
                    // neither length() nor size() available: nothing to check
                } else if (length instanceof Integer) {
                    // Covers String.length() and Collection.size(); a length of 0 fails.
                    if ((Integer) length <= 0)
                        throw new ValidationException(notEmpty, field);
                } else if (length instanceof Long) {
                    if ((Long) length <= 0)
                        throw new ValidationException(notEmpty, field);
                } else
                    throw new InvalidAnnotationException(notEmpty, field);

            }
        } catch (IllegalAccessException e) {
            throw new InvalidAnnotationException(notEmpty, field, e);
        } catch (InvocationTargetException e) {
            throw new InvalidAnnotationException(notEmpty, field, e);
        }

    }

    private static void checkNotNullAnnotation(final Object object, final Field field, final NotNull notNull) throws IllegalAccessException {

        if (field.getType().isPrimitive())
            throw new InvalidAnnotationException(notNull, field);

        Object objectField = field.get(object);

        if (objectField == null) {
            throw new ValidationException(notNull, field, new NullPointerException());

        } else if (field.getType().isArray() && !field.getType().getComponentType().isPrimitive()) {
            // For a String[][] holding {{"a"}, {null}}, the inner null is found by recursion and
            // fails. Arrays whose elements are primitives are never scanned for nulls.
            checkNotNullAnnotation_recurseArray((Object[]) objectField, field, notNull);
        }
    }

    private static void checkNotNullAnnotation_recurseArray(final Object[] objectField, final Field field, final NotNull notNull) {
        for (Object element : objectField) {
            if (element == null) {
                throw new ValidationException(notNull, field, new NullPointerException());

            } else if (element.getClass().isArray() && !element.getClass().getComponentType().isPrimitive()) {
                // Uses each element's runtime class, so an Object[] field holding a nested
                // String[] is scanned too.
                checkNotNullAnnotation_recurseArray((Object[]) element, field, notNull);
            }
        }
    }

    /**
     * Reads one number to compare. Numeric primitive fields give their own value, arrays their
     * length, and other objects the int or long result of a public length() or size() on the
     * declared type. Unlike checkNotEmptyAnnotation, finding neither method makes the annotation
     * invalid here. short, char and boolean fields are rejected as well.
     */
    private static void checkSizeAnnotation(final Object object, final Field field, final Size size) throws IllegalAccessException, NoSuchMethodException {

        long value;
        // float and double values keep their fraction for the min/max checks
        double rangeValue;

        if (byte.class.equals(field.getType())) {
            value = field.getByte(object);
            rangeValue = value;
        } else if (int.class.equals(field.getType())) {
            value = field.getInt(object);
            rangeValue = value;
        } else if (long.class.equals(field.getType())) {
            value = field.getLong(object);
            rangeValue = value;
        } else if (float.class.equals(field.getType())) {
            rangeValue = field.getFloat(object);
            // The cast truncates toward zero, so 2.7 becomes 2 and -2.7 becomes -2; min and max
            // see 2.7, while exacts and exact see 2.
            value = (long) rangeValue;

        } else if (double.class.equals(field.getType())) {
            rangeValue = field.getDouble(object);
            value = (long) rangeValue;
        } else {

            if (field.getType().isPrimitive()) {
                throw new InvalidAnnotationException(size, field);
            }

            Object objectField = field.get(object);

            if (objectField == null) {
                throw new ValidationException(size, field, new NullPointerException("field's value is null"));
            }

            try {
                Object result;

                // arrays?
                if (field.getType().isArray()) {
                    value = Array.getLength(objectField);
                } else {
                    // for String and Collection<length>

                    try {
                        result = field.getType().getMethod("length").invoke(objectField);
                    } catch (NoSuchMethodException e) {
                        try {
                            result = field.getType().getMethod("size").invoke(objectField);
                        } catch (NoSuchMethodException e2) {
                            throw new InvalidAnnotationException(size, field, new NoSuchMethodException("neither length() nor size()"));
                        }
                    }

                    if (result == null) {
                        throw new InvalidAnnotationException(size, field);

                    } else if (result instanceof Integer) {
                        value = (Integer) result;
                    } else {
                        if (result instanceof Long) {
                            value = (Long) result;
                        } else
                            throw new InvalidAnnotationException(size, field);
                    }

                }
            } catch (IllegalAccessException e) {
                throw new InvalidAnnotationException(size, field, e);
            } catch (InvocationTargetException e) {
                throw new InvalidAnnotationException(size, field, e);
            }
            rangeValue = value;
        }

        // min and max are inclusive bounds: with min 2.5, a value of 2.5 passes and 2.4 fails.
        if (size.min() > rangeValue)
            throw new ValidationException(size, field);
        if (size.max() < rangeValue)
            throw new ValidationException(size, field);
        // exacts is matched against the truncated value, so a double of 2.7 with exacts {1, 2}
        // passes.
        if (size.exacts().length > 0) {
            if (!contains(size.exacts(), value)) {
                throw new ValidationException(size, field);
            }
        }

        // the single exact value is only checked when no other condition is set
        if (size.exacts().length == 0 && //

                size.min() == (Double) Size.class.getMethod("min").getDefaultValue() && //
                size.max() == (Double) Size.class.getMethod("max").getDefaultValue() && //
                size.exact() != value)
            throw new ValidationException(size, field);

    }

    /**
     * The method is invoked with no arguments, so one that takes parameters raises
     * IllegalArgumentException. A void or non-boolean method returns something other than Boolean;
     * both cases make the annotation invalid. An exception thrown inside the method arrives
     * wrapped in InvocationTargetException and is also reported as invalid, while a plain false
     * fails validation.
     */
    private static void checkValidationMethodAnnotation(final Object object, final Method method, final ValidationMethod validationMethod) {
        try {
            Object returnValue = method.invoke(object);

            if (!(returnValue instanceof Boolean)) {
                throw new InvalidAnnotationException(validationMethod, method);
            } else if (!(Boolean) returnValue) {
                throw new ValidationException(validationMethod, method);
            }

        } catch (IllegalArgumentException e) {
            throw new InvalidAnnotationException(validationMethod, method, e);
        } catch (IllegalAccessException e) {
            throw new InvalidAnnotationException(validationMethod, method, e);
        } catch (InvocationTargetException e) {
            throw new InvalidAnnotationException(validationMethod, method, e);
        }
    }

    /**
     * Linear scan that returns false for an empty list; the caller only uses it when exacts is
     * non-empty.
     */
    private static boolean contains(final long[] list, final long val) {
        for (long x : list) {
            if (x == val)
                return true;
        }
        return false;
    }

    /**
     * A null field gets a zero-length array of its component type, or an object from the type's
     * no-argument constructor, private ones included. A type without such a constructor, such as
     * an interface, raises NoSuchMethodException, and an abstract class raises
     * InstantiationException. Both become InvalidAnnotationException. A non-null object array has
     * its null slots filled the same way.
     */
    private static void handleCreateInstanceWhenNullAnnotation(final Object object, final Field field, final CreateInstanceWhenNull instAnno) {
        if (field.getType().isPrimitive()) {
            throw new InvalidAnnotationException(instAnno, field);
        }

        try {
            Object fieldValue = field.get(object);

            if (fieldValue == null) {
                if (field.getType().isArray()) {
                    field.set(object, Array.newInstance(field.getType().getComponentType(), 0));
                } else {
                    Constructor<?> smartInstance = field.getType().getDeclaredConstructor();
                    smartInstance.setAccessible(true);

                    field.set(object, smartInstance.newInstance());
                }
            } else if (field.getType().isArray()) {
                // and recursion

                if (!field.getType().getComponentType().isPrimitive()) {
                    handleCreateInstanceWhenNullAnnotation_instantiateArray((Object[]) field.get(object));
                }
            }
        } catch (IllegalAccessException e) {
            throw new InvalidAnnotationException(instAnno, field, e);
        } catch (NoSuchMethodException e) {
            throw new InvalidAnnotationException(instAnno, field, e);
        } catch (IllegalArgumentException e) {
            throw new InvalidAnnotationException(instAnno, field, e);
        } catch (InstantiationException e) {
            throw new InvalidAnnotationException(instAnno, field, e);
        } catch (InvocationTargetException e) {
            throw new InvalidAnnotationException(instAnno, field, e);
        }
    }

    /**
     * Uses the array's runtime component type. Foo[][] {null, {null}} gets a new Foo[0] in its
     * first slot and a new Foo in the inner array's null slot. Non-null inner arrays are filled
     * recursively, and a newly created empty array has nothing to fill.
     */
    private static void handleCreateInstanceWhenNullAnnotation_instantiateArray(final Object[] array) throws IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException {
        Class<?> arrayType = array.getClass().getComponentType();

        if (arrayType.isPrimitive()) {
            return;
        }

        for (int i = 0; i < array.length; ++i) {
            if (array[i] == null) {
                if (arrayType.isArray()) {
                    array[i] = Array.newInstance(arrayType.getComponentType(), 0);
                } else {
                    Constructor<?> smartInstance = arrayType.getDeclaredConstructor();
                    smartInstance.setAccessible(true);

                    array[i] = smartInstance.newInstance();
                }
            } else if (arrayType.isArray()) {
                // and recursion
                if (!arrayType.getComponentType().isPrimitive()) {
                    handleCreateInstanceWhenNullAnnotation_instantiateArray((Object[]) array[i]);
                }
            }
        }
    }
}
