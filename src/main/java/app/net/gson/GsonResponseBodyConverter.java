package app.net.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.m_2;

import eq.h_2;

import java.io.IOException;

import wn.e0_2;

final class GsonResponseBodyConverter<T> implements h_2<e0_2, T> {
    private final Gson gson;
    private final TypeAdapter<T> adapter;

    GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override public T a(e0_2 value) throws IOException {
        // The response body is closed in the finally block whether reading succeeds or throws.
        qi.a_2 jsonReader = gson.o(value.a());
        try {
            T result = adapter.read(jsonReader);
            // Trailing content after the first JSON value is an error, not silently ignored.
            if (jsonReader.E0() != qi.b_2.END_DOCUMENT) {
                throw new m_2("JSON document was not fully consumed.");
            }
            return result;
        } finally {
            value.close();
        }
    }
}
