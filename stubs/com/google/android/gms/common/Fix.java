// Stand-in for com.google.android.gms.common.Fix: reads the signatures of an installed package; a
// package the host reports without signing information has none.
package com.google.android.gms.common;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

public class Fix {
	public static Signature[] getSignatures(PackageInfo packageInfo) {
		return packageInfo.signatures != null ? packageInfo.signatures : new Signature[0];
	}
}
