// Stand-in for the YMChat chatbot SDK (chat; it would send traffic and is not served here).
package com.yellowmessenger.ymchat.models;

import java.util.Map;

public class YMEventModel {
    public final String code;
    public final Map<String, Object> data;

    public YMEventModel(String code, Map<String, Object> data) {
        this.code = code;
        this.data = data;
    }
}
