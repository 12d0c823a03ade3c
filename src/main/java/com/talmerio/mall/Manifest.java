package com.talmerio.mall;

/**
 * Wrapper class for AndroidManifest.xml
 */
public final class Manifest {

	/**
	 * Contains android.permission constants.
	 */
	public static final class permission {

		/**
		 * Permission string declared under the app's own package name.
		 */
		public static final String JPUSH_MESSAGE = "com.talmerio.mall.permission.JPUSH_MESSAGE";
	}
}
