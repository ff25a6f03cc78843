package de.syrero.rain.core.util;

import android.content.Context;

import de.syrero.android.core.util.FeatureLicense;

/**
 * Keeps the result of the market licence check. The program's manager is LicensingMarket; the
 * result is kept in memory only, so every new process checks again.
 */
public abstract class LicenseManager {
	/** Salt for the obfuscator of the licence client's cached responses. */
	protected static final byte[] SALT = new byte[] {
			-46, 65, 30, -128, -103, -57, 74, -64, 51, 88, -95, -45, 77, -117, -36, -113, -11, 32, -64, 89
	};

	/** Result code of an allowing check. */
	static final int LICENSED = 1;

	private static LicenseManager instance;

	private int result = -1;
	private boolean cancelled;

	public static LicenseManager getInstance(Context context) {
		synchronized (LicenseManager.class) {
			if (instance == null) {
				instance = new LicensingMarket(context.getApplicationContext());
			}
			return instance;
		}
	}

	/**
	 * Asks the market and returns a result code: 1 licensed, 0 not licensed, others errors.
	 */
	protected abstract int checkMarket(Context context, boolean firstTry);

	/**
	 * Runs the market check and keeps its result unless the check was cancelled meanwhile.
	 * Returns whether the kept result allows.
	 */
	public boolean check(Context context, boolean firstTry) {
		cancelled = false;
		int code = checkMarket(context, firstTry);
		if (!cancelled) {
			result = code;
		}
		return isFine(context);
	}

	public boolean isFine(Context context) {
		return result == LICENSED;
	}

	/**
	 * The running check's result is not kept.
	 */
	public void cancel(Context context) {
		cancelled = true;
	}

	/**
	 * A feature is valid when it was bought, or when this plus build holds a valid licence.
	 */
	public static boolean isFeatureValidAll(Context context, String feature) {
		return FeatureLicense.isFeatureValid(context, feature)
				|| RainUtil.isPlusVersion(context) && getInstance(context).isFine(context);
	}
}
