/*
 * Converts between array values and a token stream. The factory c accepts only array types, looks
 * up an adapter for the component type, and wraps it in k_2 together with the component class.
 * Reading collects elements into a list before building the array, since the length is not known
 * in advance. Writing emits each element in index order, and a null value maps to a null token in
 * both directions.
 */
package c7;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import z6.w_2;
import z6.x_2;

public final class a_2<E> extends w_2<Object> {
    public static final x_2 c = new x_2() {
        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public <T> w_2<T> a(z6.f_2 gson, d7.a_2<T> typeToken) {
            Type type = typeToken.e();
            
            // Any other type, such as a List or a plain class, gets null from this factory.
            if (!(type instanceof GenericArrayType || (type instanceof Class && ((Class<?>) type).isArray()))) {
                return null;
            }
            
            Type componentType = b7.b_2.i(type);
            w_2<?> componentTypeAdapter = gson.k(d7.a_2.b(componentType));
            
            w_2 arrayAdapter = new a_2(gson, componentTypeAdapter, b7.b_2.m(componentType));
            
            return arrayAdapter;
        }
    };
    
    private final Class<E> a;
    private final w_2<E> b;
    
    public a_2(z6.f_2 context, w_2<E> componentTypeAdapter, Class<E> componentType) {
        this.b = new k_2<E>(context, componentTypeAdapter, componentType);
        this.a = componentType;
    }
    
    @Override
    public Object a(e7.a_2 in) throws IOException {
        if (in.B0() == e7.b_2.NULL) {
            in.u0();
            return null;
        }
        
        List<E> list = new ArrayList<E>();
        
        in.q();
        while (in.c0()) {
            E instance = b.a(in);
            list.add(instance);
        }
        in.P();
        
        // Array.newInstance with the component class makes a real typed array, even for
        // primitives, where Array.set unboxes each value; three elements read give an array of
        // length 3.
        Object array = Array.newInstance(a, list.size());
        for (int i = 0; i < list.size(); i++) {
            Array.set(array, i, list.get(i));
        }
        
        return array;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void c(e7.c_2 out, Object array) throws IOException {
        if (array == null) {
            out.Z();
            return;

        } else {
            out.j();
            
            int length = Array.getLength(array);
            for (int i = 0; i < length; i++) {
                E instance = (E) Array.get(array, i);
                b.c(out, instance);
            }
        }
        
        out.q();
    }
}
