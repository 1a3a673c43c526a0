/*
 * Checks for four dot-separated decimal numbers, each 0 to 255.
 */
package im.sum.utils;

import java.util.regex.Pattern;

/**
 * Dotted-quad IPv4 addresses.
 */
public class Ipv4validator {

    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    public static boolean validate_ipv4addr(String address) {
        return address != null && IPV4.matcher(address).matches();
    }
}
