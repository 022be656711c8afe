/*
 * Two UI and device helpers: one enables or greys out a button, and the other reads the hardware
 * address of the wlan0 interface as colon-separated upper-case hex.
 */
package freewifi.emirates.support;

import android.content.Context;
import android.widget.Button;

import java.net.NetworkInterface;
import java.util.Collections;

public class functions {

    public functions(Context context) {
    }

    public void boostEnable(Button button, boolean enable) {
        button.setEnabled(enable);
        button.setAlpha(enable ? 1f : 0.5f);
    }

    public static String getMACAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only the interface named wlan0 counts, matched without regard to case; if there
                // is none, or anything throws, the method falls through and returns an empty
                // string.
                if (!networkInterface.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] mac = networkInterface.getHardwareAddress();
                if (mac == null) return "";
                StringBuilder address = new StringBuilder();
                for (byte b : mac) {
                    if (address.length() > 0) address.append(':');
                    // A Byte formatted with %02X prints as unsigned, so -1 gives FF and 10 gives
                    // 0A, and six bytes make 17 characters with their colons.
                    address.append(String.format("%02X", b));
                }
                return address.toString();
            }
        } catch (Exception e) {
        }
        return "";
    }
}
