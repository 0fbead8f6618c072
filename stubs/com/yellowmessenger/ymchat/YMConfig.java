// Stand-in for the YMChat chatbot SDK (chat; it would send traffic and is not served here).
package com.yellowmessenger.ymchat;

public class YMConfig {
    public final String botId;
    public boolean useSecureYmAuth;
    public int version;
    public String deviceToken;

    public YMConfig(String botId) {
        this.botId = botId;
    }
}
