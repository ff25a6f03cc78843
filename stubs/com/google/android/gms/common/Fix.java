// Stand-in for com.google.android.gms.common.Fix: reads the signatures of an installed package.
package com.google.android.gms.common;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

public class Fix {
	public static Signature[] getSignatures(PackageInfo packageInfo) {
		return packageInfo.signatures;
	}
}
