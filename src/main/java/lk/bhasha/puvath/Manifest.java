/*
 * Holds the app's custom permission name as a compile-time string constant.
 */
package lk.bhasha.puvath;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "lk.bhasha.puvath.permission.C2D_MESSAGE";
	}
}
