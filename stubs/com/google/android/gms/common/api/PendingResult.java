// Stand-in for Play services' PendingResult: the stand-ins finish their work before they hand out
// a result, so await() returns it at once.
package com.google.android.gms.common.api;

public class PendingResult<R> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public R await() {
		return result;
	}
}
