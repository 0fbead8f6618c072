/*
 * Finds an IP address string for the device. It first fetches one as plain text over HTTP on a
 * single-thread executor and waits at most five seconds for it. When that gives null, it falls
 * back to the Wi-Fi connection's address. The caller of getLocalIpAddress is blocked for the whole
 * fetch, so it should not be the main thread.
 */
package app.places;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import app.net.BackendRedirect;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class IpAddressLookup {
    // Returns the public IP if it can be fetched, else the Wi-Fi IP
    public static String getLocalIpAddress(Context context) {
        // fetchPublicIp gives null on an IO failure, a timeout or any other exception from the
        // wait; otherwise the read loop has put a newline after every line, so trim strips the
        // trailing one.
        String ip = fetchPublicIp();
        if (ip != null)
            return ip.trim();
        // getIpAddress returns the address as an int, which Formatter.formatIpAddress renders as a
        // dotted string.
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String ipString = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());

        return ipString;
    }

    private static String fetchPublicIp() {
        // The fetch runs on its own thread, but future.get below blocks the caller until it ends
        // or its timeout passes.
        ExecutorService es = Executors.newSingleThreadExecutor();
        // The task returns the whole response body with '\n' after each line, so a one-line body
        // "x" comes back as "x\n".
        Future<String> future = es.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                try {
                    URL urlAddr = new URL(BackendRedirect.rewrite("http://whatismyip.akamai.com/"));
                    HttpURLConnection urlConnection = (HttpURLConnection) urlAddr.openConnection();
                    // Connect and read each get 5000 ms, but the outer get allows 5 seconds in
                    // all, so it can give up while the request is still within its own timeouts.
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(5000);
                    try {
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        BufferedReader r = new BufferedReader(new InputStreamReader(in));
                        StringBuilder total = new StringBuilder();
                        String line;
                        while ((line = r.readLine()) != null) {
                            total.append(line).append('\n');
                        }
                        return total.toString();
                    } finally {
                        // Runs whether reading completes or throws, so the connection is released
                        // on both paths.
                        urlConnection.disconnect();
                    }
                } catch (IOException e) {
                    // Returning null here makes getLocalIpAddress use the Wi-Fi address instead.
                    Log.e("Public IP: ", e.getMessage());
                    return null;
                }
            }
        });
        String ip = null;
        try {
            // A timeout, interruption or failure inside the task is swallowed here and leaves ip
            // null.
            ip = future.get(5, TimeUnit.SECONDS);
        } catch (Exception ignored) { }
        // shutdown accepts no new tasks but does not interrupt a fetch still running after the
        // timeout; that thread ends on its own.
        es.shutdown();
        return ip;
    }
}
