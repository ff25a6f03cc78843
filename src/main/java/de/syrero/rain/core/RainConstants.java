/*
 * Shared number formats, purchase product ids and a table of rain amount steps, added on top of
 * CoreConstants.
 */
package de.syrero.rain.core;

import de.syrero.android.core.CoreConstants;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public interface RainConstants extends CoreConstants {
	/**
	 * Allows at most one decimal and needs at least one integer digit: 2.46 formats as "2.5", 0.04
	 * as "0" and -0.04 as "-0".
	 */
	public static NumberFormat amountFormat = new DecimalFormat("#0.#");
	/**
	 * Whole numbers only, e.g. 42.6 gives "43".
	 */
	public static NumberFormat percentFormat = new DecimalFormat("#0");
	public static NumberFormat ratioFormat = new DecimalFormat("#0.#");

	public static final String[] productIds =
	{ "remove_ads", "locations", "alarms", "display", "widget", "wear", "full" };

	/**
	 * From the second entry on, each value is exactly twice the one before (0.0128 then 0.0256),
	 * giving 31 entries for steps 0 to 30.
	 */
	public static final double[] rainAmountSteps = {
			0.0d,  // 0th
			0.012798976081913445d,  // 1st
			0.02559795216382689d,  // 2nd
			0.05119590432765378d,  // 3rd
			0.10239180865530756d,  // etc.
			0.20478361731061512d,
			0.40956723462123024d,
			0.8191344692424605d,
			1.638268938484921d,
			3.276537876969842d,
			6.553075753939684d,
			13.106151507879368d, // 11th
			26.212303015758735d,
			52.42460603151747d,
			104.84921206303494d,
			209.69842412606988d,
			419.39684825213976d,
			838.7936965042795d,
			1677.587393008559d,
			3355.174786017118d,
			6710.349572034236d,
			13420.699144068472d,
			26841.398288136945d,
			53682.79657627389d,
			107365.59315254778d,
			214731.18630509556d,
			429462.3726101911d,
			858924.7452203822d,
			1717849.4904407645d,
			3435698.980881529d,
			6871397.961763058d
	};

}
