package kd.scm.common.util;

public class MalFeeHandleHelper {

    /**
     * Length of the longest common substring of the two texts; 0 when either is empty.
     */
    public static int maxLenOfLCString(String a, String b) {
        if (a == null || b == null) {
            return 0;
        }
        int max = 0;
        // prev holds run lengths for the previous char of a; a fresh row per i resets non-matches
        // to 0. e.g. "abcd" and "xbcy" give 2.
        int[] prev = new int[b.length() + 1];
        for (int i = 1; i <= a.length(); i++) {
            int[] cur = new int[b.length() + 1];
            for (int j = 1; j <= b.length(); j++) {
                if (a.charAt(i - 1) == b.charAt(j - 1)) {
                    cur[j] = prev[j - 1] + 1;
                    max = Math.max(max, cur[j]);
                }
            }
            prev = cur;
        }
        return max;
    }
}
