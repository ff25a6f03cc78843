package de.syrero.rain.core;

/**
 * Resources of the single-fragment host screen, by resource type. Each constant is the R value of
 * the same name.
 */
public final class ResourceIds {

	public static final class layout {
		public static final int fragment_activity = R.layout.fragment_activity;
	}

	public static final class id {
		public static final int fragmentActivity = R.id.fragmentActivity;
	}
}
