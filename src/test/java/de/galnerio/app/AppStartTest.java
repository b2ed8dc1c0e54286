/*
 * Checks that launching the app brings up the bridge with NativePlayer answering. It also pins the
 * device-id rules. deviceId should return the host machine's network MAC when one is readable, or
 * an address derived from ANDROID_ID when none is. The private helpers normalizeMac and
 * androidIdMac are reached by reflection and tested with fixed inputs.
 */
package de.galnerio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;

public class AppStartTest extends AppHost {

    @Test
    public void launcherStartsTheBridgeWithNativePlayerAnswering() {
        assertNotNull(main.getBridge().getPlugin("NativePlayer"));
        // call() returns Capacitor's reply envelope, whose success flag marks a resolved call.
        JSONObject answer = call("deviceId", "{}");
        System.out.println("App started; NativePlayer answered deviceId: " + answer);
        assertTrue(answer.optBoolean("success"));
    }

    @Test
    public void deviceIdIsTheMachinesMacOrTheAndroidIdFallback() throws Exception {
        // Gives the ANDROID_ID fallback a known value for the case where no usable MAC is found.
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        String mac = null;
        // The test runs on the JVM host, so this reads the host's own /sys files. eth0 is read
        // before wlan0, and the first well-formed address wins, as long as it is neither all zeros
        // nor 02:00:00:00:00:00.
        for (String iface : new String[]{"eth0", "wlan0"}) {
            Path file = Path.of("/sys/class/net/" + iface + "/address");
            String hex = Files.exists(file) ? Files.readString(file).trim().toUpperCase() : "";
            if (mac == null && hex.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}")
                    && !hex.equals("00:00:00:00:00:00") && !hex.equals("02:00:00:00:00:00")) mac = hex;
        }
        JSONObject data = call("deviceId", "{}").getJSONObject("data");
        if (mac != null) {
            assertEquals(mac, data.getString("id"));
            assertEquals("mac", data.getString("source"));
        } else {
            // From "0123456789abcdef" the fallback takes the last 12 hex digits, upper-cases them
            // and joins them in pairs with colons.
            assertEquals("45:67:89:AB:CD:EF", data.getString("id"));
            assertEquals("android_id", data.getString("source"));
        }
    }

    @Test
    public void macRulesAndAndroidIdFallback() throws Exception {
        // normalizeMac is a private static method, so it is invoked with a null receiver.
        Method normalize = NativePlayerPlugin.class.getDeclaredMethod("normalizeMac", String.class);
        normalize.setAccessible(true);
        // Dashes become colons, hex is upper-cased and the trailing newline is trimmed.
        assertEquals("AA:BB:CC:DD:EE:0F", normalize.invoke(null, "aa-bb-cc-dd-ee-0f\n"));
        assertEquals(null, normalize.invoke(null, "00:00:00:00:00:00"));
        assertEquals(null, normalize.invoke(null, "02:00:00:00:00:00"));
        assertEquals(null, normalize.invoke(null, "aa:bb:cc:dd:ee"));

        Object plugin = main.getBridge().getPlugin("NativePlayer").getInstance();
        Method fallback = NativePlayerPlugin.class.getDeclaredMethod("androidIdMac");
        fallback.setAccessible(true);
        // Each pair is an ANDROID_ID value and the expected address. Only the first, a valid
        // 16-digit hex value, gives a MAC. The listed 16-digit value, a short value, a value with
        // a non-hex digit and null all give an empty string.
        String[][] cases = {{"0123456789abcdef", "45:67:89:AB:CD:EF"}, {"9774d56d682e549c", ""},
                {"abcdef", ""}, {"0123456789abcdeg", ""}, {null, ""}};
        for (String[] c : cases) {
            Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, c[0]);
            // String.valueOf keeps the message readable for the null case.
            assertEquals(String.valueOf(c[0]), c[1], fallback.invoke(plugin));
        }
    }
}
