/*
 * Stateless static helpers: email and password checks for the forms, one SHA-256 hex digest used
 * both to store and to check passwords, and conversions on the rank scale.
 */
package com.garvelia.wordcraft.utility;

import android.util.Patterns;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Input checks, password digests and the rank scale shared with the server: 50 ranges of 600
 * ranks (30000 ranks in all) and 60 levels of 500 ranks each.
 */
public class Utils {
    private static final String TAG = "Utils";
    private static final int RANKS_PER_RANGE = 600;
    private static final int MAX_RANK = 30000;
    private static final int RANKS_PER_LEVEL = 500;
    public static final int MAX_LEVEL = 60;
    private static final int MIN_PASSWORD_LENGTH = 6;

    public static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The rule that error_signup_invalid_password states: at least 6 characters.
     */
    public static boolean isPasswordValid(String password) {
        // length counts UTF-16 units, so "short" (5) fails and "secret1" (7) passes.
        return password.length() >= MIN_PASSWORD_LENGTH;
    }

    /**
     * Hex SHA-256 digest of the password, as stored by the server on signup.
     */
    public static String getPasswordHash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x prints a negative byte as its unsigned value, so -1 becomes ff; the 32-byte
                // digest always yields 64 lowercase hex digits.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run; it
            // is rethrown unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * What login and password change send, compared by the server with what signup stored, so it
     * is the same digest.
     */
    public static String encryptData(String data) {
        return getPasswordHash(data);
    }

    /**
     * The final test's rank window: one range either side of the estimated range number.
     */
    public static int[] getMinMaxRank(float rangeNumber) {
        // Example: rangeNumber 10.5 gives round(9.5 × 600) = 5700 and round(11.5 × 600) = 6900.
        // For 0.5 the lower bound, −300, clamps to 1; for 50 the upper bound, 30600, clamps to
        // 30000.
        int minRank = Math.max(1, Math.round((rangeNumber - 1) * RANKS_PER_RANGE));
        int maxRank = Math.min(MAX_RANK, Math.round((rangeNumber + 1) * RANKS_PER_RANGE));
        return new int[]{minRank, maxRank};
    }

    /**
     * Level 1 to 60 for an estimated vocabulary size.
     */
    public static int getLevel(int estimatedSize) {
        // Integer division truncates: 0 and 499 give 1, 500 gives 2 and 29500 gives 60, while
        // 30000 and above clamp to 60. Only the upper end is clamped, so a size of −500 or below
        // gives 0 or less.
        return Math.min(MAX_LEVEL, estimatedSize / RANKS_PER_LEVEL + 1);
    }
}
