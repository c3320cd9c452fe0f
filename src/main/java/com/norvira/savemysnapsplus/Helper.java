package com.norvira.savemysnapsplus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * In-app product ids, ad unit ids, and a file copy.
 */
public class Helper {

    // in-app billing products
    public static String removeAdsSKU = "remove_ads";
    public static String groupsSKU = "groups_addon";

    // ad units
    public static String adInterstitialID = "interstitial-ad-id";
    public static String adBannerID = "banner-ad-id";

    /**
     * Copies the bytes of src over dst. The parent folder of dst must exist.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

}
