// Stand-in for com.android.tools.r8.GeneratedOutlineSupport, the class R8 generates to hold code it
// outlined from the app: here, string concatenations.
package com.android.tools.r8;

public final class GeneratedOutlineSupport {
    public static String outline10(String a, String b) {
        return a + b;
    }

    public static String outline11(String a, String b, String c) {
        return a + b + c;
    }
}
