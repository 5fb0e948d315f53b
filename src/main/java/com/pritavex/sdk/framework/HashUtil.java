/*
 * Supplies an uppercase hex SHA-256 digest of three joined strings and a random hex number drawn
 * from a caller-supplied SecureRandom.
 */
package com.pritavex.sdk.framework;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

class HashUtil {

  private static final String TAG = "TUEncryption";

  static String sha256Hex(String referrer, String salt, String Package) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      // Hashes referrer, then Package, then salt, which differs from parameter order; the 32-byte
      // digest becomes 64 characters, since "%02X" prints each byte, negative ones included, as
      // two unsigned digits.
      byte[] result = md.digest((referrer + Package + salt).getBytes(Charset.forName("UTF-8")));
      final int len = result.length;

      StringBuilder sb = new StringBuilder(len << 1);
      for (byte res : result) {
        sb.append(String.format("%02X", res));
      }

      String clientSideHash = sb.toString();
      Logger.log(LogLevel.DEBUG.minCode, TAG, "hash (" + clientSideHash.length() + "): " + clientSideHash, null);
      return clientSideHash;
    } catch (NoSuchAlgorithmException e) {
      Logger.log(LogLevel.ERROR.minCode, TAG, "Error creating device ID1:" + e.getMessage(), e);
      // On failure the result is TUException's default error code as text, not a hash.
      return String.valueOf(TUException.getDefaultErrorCode());
    } catch (Exception e) {
      Logger.log(LogLevel.ERROR.minCode, TAG, "Error creating device ID2:" + e.getMessage(), e);
      return String.valueOf(TUException.getDefaultErrorCode());
    }
  }

  protected static String randomHex(int bits, SecureRandom rng) {
    // The value is uniform in 0 to 2^bits − 1; %016X zero-pads to at least 16 digits, so more than
    // 64 bits gives longer strings.
    return String.format("%016X", new BigInteger(bits, rng));
  }
}
