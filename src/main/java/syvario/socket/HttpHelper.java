package syvario.socket;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelper {

    /**
     * An unconnected HttpURLConnection to sURL with the read and connect time-outs in ms; 0 waits
     * for ever, which the comet connection needs for its pushed events.
     */
    public static HttpURLConnection open(String sURL, int iReadTimeout, int iConnectTimeout) throws IOException {
        // openConnection does not connect yet, so callers can still set the method and request
        // properties.
        HttpURLConnection hc = (HttpURLConnection) new URL(sURL).openConnection();
        hc.setReadTimeout(iReadTimeout);
        hc.setConnectTimeout(iConnectTimeout);
        return hc;
    }
}
