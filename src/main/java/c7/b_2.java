/*
 * Handles any Collection subtype. The factory derives the element type, looks up its adapter and
 * wraps it in k_2, and it obtains a constructor for the concrete collection from the object passed
 * in. The nested adapter reads elements into a fresh collection and writes them in the
 * collection's iteration order, and null maps to a null token in both directions.
 */
package c7;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collection;

import z6.w_2;
import z6.x_2;

public final class b_2 implements x_2 {

    private final b7.c_2 a;

    public b_2(b7.c_2 constructorConstructor) {
        this.a = constructorConstructor;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public <T> w_2<T> a(z6.f_2 gson, d7.a_2<T> typeToken) {
        Type type = typeToken.e();

        Class<? super T> rawType = typeToken.c();

        // Raw types not assignable to Collection, such as a Map, get null, while ArrayList or a
        // Set pass.
        if (!Collection.class.isAssignableFrom(rawType)) {
            return null;
        }

        Type elementType = b7.b_2.j(type, rawType);

        w_2<?> elementTypeAdapter = gson.k(d7.a_2.b(elementType));

        b7.h_2<T> constructor = a.a(typeToken);

        w_2<T> result = new a_2(gson, elementType, elementTypeAdapter, constructor);

        return result;
    }

    private static final class a_2<E> extends w_2<Collection<E>> {
        private final w_2<E> a;
        private final b7.h_2<? extends Collection<E>> b;

        public a_2(z6.f_2 context, Type elementType, w_2<E> elementTypeAdapter, b7.h_2<? extends Collection<E>> collectionConstructor) {
            this.a = new k_2<E>(context, elementTypeAdapter, elementType);
            this.b = collectionConstructor;
        }

        @Override
        public Collection<E> a(e7.a_2 in) throws IOException {
            if (in.B0() == e7.b_2.NULL) {
                in.u0();
                return null;
            }

            // A new collection is requested for each read before any element is added.
            Collection<E> collection = b.a();
            in.q();
            while (in.c0()) {
                E instance = a.a(in);
                collection.add(instance);
            }
            in.P();

            return collection;
        }

        @Override
        public void c(e7.c_2 out, Collection<E> collection) throws IOException {
            if (collection == null) {
                out.Z();
                return;
            }

            out.j();
            // Output order is whatever the collection's iterator yields; for a HashSet, for
            // example, it is unspecified.
            for (E element : collection) {
                a.c(out, element);
            }
            out.q();
        }
    }
}
