// Stand-in for the YMChat chatbot SDK (chat; it would send traffic and is not served here).
// No bot screen is opened and nothing is sent: whether the bot was started and the events sent
// to it are kept for a test to read.
package com.yellowmessenger.ymchat;

import android.content.Context;

import com.yellowmessenger.ymchat.models.YMEventModel;

import java.util.ArrayList;
import java.util.List;

public class YMChat {
    private static final YMChat INSTANCE = new YMChat();

    public YMConfig config;
    public boolean started;
    public final List<YMEventModel> sentEvents = new ArrayList<>();

    public static YMChat getInstance() {
        return INSTANCE;
    }

    public void startChatbot(Context context) {
        started = true;
    }

    public void sendEventToBot(YMEventModel event) {
        sentEvents.add(event);
    }
}
