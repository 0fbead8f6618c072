package app.net.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import eq.h_2;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import lo.e_2;

import wn.c0_2;
import wn.x_2;

/**
 * A converter which uses Gson to write a JSON request body.
 */
final class GsonRequestBodyConverter<T> implements h_2<T, c0_2> {
    /**
     * The charset in this media type must stay in step with UTF_8, which the writer encodes with.
     */
    private static final x_2 MEDIA_TYPE = x_2.e("application/json; charset=UTF-8");
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final Gson gson;
    private final TypeAdapter<T> adapter;

    GsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override public c0_2 a(T value) throws IOException {
        e_2 buffer = new e_2();
        OutputStreamWriter writer = new OutputStreamWriter(buffer.y0(), UTF_8);
        qi.c_2 jsonWriter = gson.newJsonWriter(writer);
        adapter.write(jsonWriter, value);
        // Closing the JSON writer flushes the stream writer into the buffer; reading the buffer
        // before this would give a truncated body.
        jsonWriter.close();
        return c0_2.d(MEDIA_TYPE, buffer.C0());
    }
}
