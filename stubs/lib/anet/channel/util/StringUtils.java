// Stand-in for anet.channel.util.StringUtils (Umeng's network library): bytes as lowercase hex.
package anet.channel.util;

public class StringUtils {

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
