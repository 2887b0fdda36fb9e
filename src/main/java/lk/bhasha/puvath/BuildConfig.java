package lk.bhasha.puvath;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
