package com.pritavex.sdk.framework;

import android.util.Base64;

class Base64Util {

    /**
     * Decodes Base64 text (flag 0, Base64.DEFAULT). A null or malformed input fails the security
     * check.
     */
    static byte[] decode(String s) throws TUException {
        try {
            return Base64.decode(s, Base64.DEFAULT);
        } catch (Exception e) {
            throw new TUException(TUException.SECURITY_CHECK_FAILED);
        }
    }
}
