/*
 * Maps a platform server number from 1 to 6 to a passport host name, and any other number gets the
 * host of case 1.
 */
package com.norlavex.socialization.components;

public class AGSSystem {

    public static String getDefaultPassortPolicy(int platformServer) {
        // The switch has no default, so 0, negative numbers and out-of-range numbers such as 7
        // keep this initial value.
        String res = "cnpassport.vendor.example";
        switch (platformServer) {
            case 1:
                res = "cnpassport.vendor.example";
                break;
            case 2:
                res = "twpassport.vendor.example";
                break;
            case 3:
                res = "krpassport.vendor.example";
                break;
            case 4:
                res = "jppassport.vendor.example";
                break;
            case 5:
                res = "uspassport.vendor.example";
                break;
            case 6:
                res = "rupassport.vendor.example";
                break;
        }
        return res;
    }
}
