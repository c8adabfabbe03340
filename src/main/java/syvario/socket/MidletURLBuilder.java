package syvario.socket;

/**
 * The plain URL builder; BlackberryURLBuilder is the device-specific other one.
 */
public class MidletURLBuilder extends HttpURLBuilder {
}
