/*
 * Tests WeatherConditions: getWeatherResults parses an XML reply into {temperature, pressure}, and
 * a query to an unreachable server leaves both readings as "N/A". The parse helper feeds strings
 * as UTF-8 bytes.
 */
package com.bririria.chrono;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherConditionsTest {

    private static String[] parse(String xml) {
        return WeatherConditions.getWeatherResults(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void replyGivesTemperatureThenPressure() {
        // The result order is temperature then pressure, even though pressure comes first in this
        // XML.
        assertArrayEquals(new String[] { "41.2", "24.90" },
                parse("<weatherdata code=\"0\"><pressure>24.90</pressure><temperature>41.2</temperature></weatherdata>"));
    }

    @Test
    public void errorOrIncompleteReplyGivesNull() {
        // Each of these gives null: code 1, no code attribute, no pressure, no temperature, and an
        // empty temperature element.
        assertNull(parse("<weatherdata code=\"1\"><temperature>41.2</temperature><pressure>24.90</pressure></weatherdata>"));
        assertNull(parse("<weatherdata><temperature>41.2</temperature><pressure>24.90</pressure></weatherdata>"));
        assertNull(parse("<weatherdata code=\"0\"><temperature>41.2</temperature></weatherdata>"));
        assertNull(parse("<weatherdata code=\"0\"><pressure>24.90</pressure></weatherdata>"));
        assertNull(parse("<weatherdata code=\"0\"><temperature/><pressure>24.90</pressure></weatherdata>"));
    }

    @Test
    public void unreachableServiceLeavesNoReading() throws IOException {
        int port;
        // The socket is bound to a free loopback port and closed again, so the URL points at a
        // port where nothing is expected to listen.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // URL_PROPERTY redirects WeatherConditions to that dead address.
        System.setProperty(WeatherConditions.URL_PROPERTY, "http://127.0.0.1:" + port + "/weather/api.php");

        WeatherConditions conditions = new WeatherConditions("94043", 0.0f);
        conditions.Begin();

        // Straight after Begin returns, the test expects isRunning to be false and both readings
        // to show "N/A".
        assertFalse(conditions.isRunning());
        assertEquals("N/A", conditions.getTemperatureInFAsString());
        assertEquals("N/A", conditions.getBarometricPressureAsString());
    }
}
