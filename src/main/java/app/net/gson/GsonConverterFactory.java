package app.net.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import eq.c0_2;
import eq.h_2;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import wn.e0_2;

/**
 * A converter factory which uses Gson to convert JSON request and response bodies.
 */
public final class GsonConverterFactory extends h_2.a_2 {
    /**
     * Create an instance using {@code gson} for conversion.
     */
    public static GsonConverterFactory create(Gson gson) {
        // A null Gson is rejected here, at creation, rather than on the first conversion.
        if (gson == null) throw new NullPointerException("gson == null");
        return new GsonConverterFactory(gson);
    }
    private final Gson gson;

    private GsonConverterFactory(Gson gson) {
        this.gson = gson;
    }

    /**
     * Request bodies: the adapter is looked up from the type alone, and all annotations are
     * ignored.
     */
    @Override public h_2<?, wn.c0_2> c(Type type,
                                                              Annotation[] parameterAnnotations, Annotation[] methodAnnotations, c0_2 retrofit) {
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new GsonRequestBodyConverter<>(gson, adapter);
    }

    /**
     * Response bodies: as with requests, only the type picks the adapter.
     */
    @Override public h_2<e0_2, ?> d(Type type, Annotation[] annotations, c0_2 retrofit) {
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new GsonResponseBodyConverter<>(gson, adapter);
    }
}
