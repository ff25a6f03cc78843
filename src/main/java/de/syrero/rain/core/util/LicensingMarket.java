/*
 * Runs a license check through LicenseChecker and turns its outcome into an integer code for
 * LicenseManager. checkMarket builds one process-wide helper from the app signature, starts the
 * check, then blocks on a LicenseCallback until a callback arrives or 40 seconds pass. If the
 * first attempt throws anything other than the two handled exceptions, it retries once with a
 * fresh checker. A "restarts" counter in the global preferences tracks licensed-with-retry
 * outcomes and turns the fifth one in a row into result 3. The callback and the exception class
 * carry status codes from the checker's callback thread back to the waiting caller.
 */
package de.syrero.rain.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import de.syrero.android.util.LicenseChecker;
import de.syrero.android.util.LicenseCheckerCallback;
import de.syrero.android.util.LicensePolicy;
import de.syrero.android.util.Obfuscator;
import de.syrero.android.util.SaltedObfuscator;
import de.syrero.geo.StringCodec;

import java.util.Arrays;

public class LicensingMarket extends LicenseManager {
    /**
     * Shared by every instance and built at most once per process. It is created inside the lock
     * on LicenseManager.class in checkMarket.
     */
    static Obfuscator obfuscator = null;

    /**
     * The context argument is not used; all work happens in checkMarket.
     */
    public LicensingMarket(Context context) {
    }

    @Override
    protected final int checkMarket(Context context, boolean firstTry) {
        // Starting value of the result. It survives when awaitResult throws, so a first try that
        // ends in LicenseCheckException still reports 1.
        int result = (firstTry ? 1 : 0);
        int restarts = 0;

        // The lock keeps concurrent callers from building the shared helper twice.
        synchronized (LicenseManager.class) {
            if (obfuscator == null) {
                String signature = RainUtil.getSignature(context);
                if (signature == null) {
                    // With no readable signature, the method returns 2 before any license check is
                    // started.
                    return 2;
                }

                // The salt is the signature, then the encoded form of its sorted characters, then
                // the signature reversed. For a signature "cab", the appended parts are
                // encode("abc") and "bac".
                char[] reverse = signature.toCharArray();
                char[] reverse2 = new char[reverse.length];
                for (int i = 0; i < reverse.length; i++) {
                    reverse2[i] = reverse[reverse.length - i - 1];
                }

                char[] reverse3 = signature.toCharArray();
                Arrays.sort(reverse3);

                signature += StringCodec.encode(new String(reverse3)) + new String(reverse2);

                // The extended signature is combined with SALT and the package name, so the helper
                // is tied to this package and signing key.
                obfuscator = new SaltedObfuscator(SALT, context.getPackageName(), signature);
            }

        }

        // Each checker gets its own LicensePolicy, but every policy shares the static helper.
        LicenseChecker checker = new LicenseChecker(
                context,
                new LicensePolicy(context, obfuscator),
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxQxuyFwTxyfdIu0B31bZIRwQRyJh0qCSj8KZ43RIS"
                        + "fp9sZVjXUm+6rAUapJfbr9+qITxhQxfvwWwsWfESaX75D4rrfFNJFNk9JCZl4spaItu1L2+s6FQhcgf4jXBb139Sg3ejmUHy"
                        + "rKdTv6tdq2VluA+QL67p8/h/LFlwdcIK3abZMObslEBafeUWKzfwUVYv1aq9gP5IVLKs6Dz2J4nK5qlTw4Dgbg8pvsnMGarn"
                        + "m1YSCPyCzvnIjHkihpVciJJX5imBucBI1xz9rs3vtWVZGlPgBcUaHd5xhAiXNWRu6Ha8oX6ypc5olGS+t+9o+vBFBjtnzMAi"
                        + "LS5C4Zmgf7ipwIDAQAB");

        // Stays null if construction fails. The final result mapping checks for null before
        // reading retryCode.
        LicenseCallback dc = null;
        int retry = 0;
        try {
            try {
                dc = new LicenseCallback();

                // The answer arrives asynchronously through dc. awaitResult turns it into a
                // boolean or a LicenseCheckException.
                checker.checkAccess(dc);
                // Wait for callback to finish.
                boolean status = dc.awaitResult();

                if (status)
                    result = 1;
                else
                    result = 0;
            } catch (IllegalArgumentException ex) {
                // Result code 5 means the checker rejected an argument.
                result = 5;
            } catch (LicenseCheckException ex) {
                // Only error code 7 (dontAllow with response 291) asks for a retry. Code 4
                // (timeout or application error 4) leaves retry at 0 and result at its starting
                // value.
                if (ex.getCode() == 7)
                    retry = 1;
                else
                    retry = 0;
            }
        } catch (Throwable failure) {
            // The first check failed unexpectedly: retry once with a fresh checker
            try {
                // Failures while destroying the broken checker are ignored so the second attempt
                // still runs.
                checker.onDestroy();
            } catch (Throwable ignored) {
            }
            checker = new LicenseChecker(
                    context,
                    new LicensePolicy(context, obfuscator),
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxQxuyFwTxyfdIu0B31bZIRwQRyJh0qCSj8KZ43RIS"
                            + "fp9sZVjXUm+6rAUapJfbr9+qITxhQxfvwWwsWfESaX75D4rrfFNJFNk9JCZl4spaItu1L2+s6FQhcgf4jXBb139Sg3ejmUHy"
                            + "rKdTv6tdq2VluA+QL67p8/h/LFlwdcIK3abZMObslEBafeUWKzfwUVYv1aq9gP5IVLKs6Dz2J4nK5qlTw4Dgbg8pvsnMGarn"
                            + "m1YSCPyCzvnIjHkihpVciJJX5imBucBI1xz9rs3vtWVZGlPgBcUaHd5xhAiXNWRu6Ha8oX6ypc5olGS+t+9o+vBFBjtnzMAi"
                            + "LS5C4Zmgf7ipwIDAQAB");
            dc = new LicenseCallback();
            // Unlike the first attempt, an exception thrown here propagates to the caller once the
            // finally block has destroyed this checker.
            checker.checkAccess(dc);
            try {
                // Wait for callback to finish.
                boolean status = dc.awaitResult();

                if (status)
                    result = 1;
                else
                    result = 0;
            } catch (LicenseCheckException ex) {
                if (ex.getCode() == 7)
                    retry = 1;
                else
                    retry = 0;
            }
        } finally {
            // Destroys whichever checker is current, the original or the replacement.
            checker.onDestroy();
        }

        final SharedPreferences prefs = LocationUtil.getPreferences(context, null);

        // Example: the stored count is 2. A licensed result with retry makes it 3, unlicensed with
        // retry keeps 2, and any other outcome resets it to 0.
        restarts = prefs.getInt("restarts", 0);

        if (result == 1 && retry == 1)
            restarts++;
        else if (result == 0 && retry == 1)
            ;// keep the count
        else
            restarts = 0;

        final Editor edit = prefs.edit();

        edit.putInt("restarts", restarts);

        // apply writes asynchronously, so the new count is not yet on disk when this method
        // returns.
        edit.apply();

        // Five licensed-with-retry runs in a row give 3. Otherwise, an unlicensed result with a
        // pending application-error reason is shifted by 4; for example, reason 2 becomes 6.
        if (result == 1 && retry == 1 && restarts >= 5)
            result = 3;
        else if (result == 0 && dc != null && dc.retryCode != -1)
            result = dc.retryCode + 4;

        return result;
    }

    /**
     * Hands the checker's verdict to the thread in awaitResult through the monitor of lock. Each
     * callback sets done before notifying, so a verdict that arrives before the wait is not lost.
     */
    private static class LicenseCallback implements LicenseCheckerCallback {
        private boolean done = false;
        private boolean licensed = false;
        /**
         * -1 means no error. A value of 7 or 4 makes awaitResult throw LicenseCheckException with
         * that code.
         */
        private int errorCode = -1;
        /**
         * The application-error reason other than 4, kept for checkMarket to map into a result
         * code.
         */
        private int retryCode = -1;
        private Object lock = new Object();

        @Override
        public void allow(int responseCode) {
            synchronized (lock) {
                done = true;
                licensed = true;
                lock.notify();
            }
        }

        /**
         * Waits once, for at most 40000 ms. If no callback has set done by then, it throws code 4;
         * otherwise it throws any error code or returns the licensed flag.
         */
        public boolean awaitResult() throws LicenseCheckException {
            synchronized (lock) {
                if (!done)
                    try {
                        // An interrupt ends the wait early and falls through to the done check
                        // rather than propagating.
                        lock.wait(40000);
                    } catch (InterruptedException ex) {
                    }
                if (!done)
                    throw new LicenseCheckException(4);
                if (errorCode != -1)
                    throw new LicenseCheckException(errorCode);
                return licensed;
            }
        }

        @Override
        public void dontAllow(int responseCode) {
            synchronized (lock) {
                done = true;
                // Response 291 is reported as error 7, which checkMarket treats as a retry. Any
                // other response is a plain "not licensed".
                if (responseCode == 291)
                    errorCode = 7;
                else
                    licensed = false;
                lock.notify();
            }
        }

        @Override
        public void applicationError(int policyReason) {
            synchronized (lock) {
                done = true;
                // Reason 4 becomes an error that awaitResult throws. Other reasons mark the check
                // unlicensed and keep the reason in retryCode.
                if (policyReason == 4)
                    errorCode = policyReason;
                else {
                    retryCode = policyReason;
                    licensed = false;
                }
                lock.notify();
            }
        }
    }

    /**
     * Carries a numeric status code from awaitResult to checkMarket.
     */
    @SuppressWarnings("serial")
    private static class LicenseCheckException extends Exception {
        private int code = 0;

        public LicenseCheckException(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
