/*
 * Exposes the MAPS_RECEIVE permission name as a constant in the nested permission class.
 */
package fourier.milab;

public final class Manifest {

	public static final class permission {
		public static final String MAPS_RECEIVE = "com.milab.permission.MAPS_RECEIVE";
	}
}
