/*
 * Compile-time build constants for one flavor and the release build type. The String, int and
 * boolean fields are constant expressions, so they are inlined into callers.
 */
package app.res;

public final class BuildInfo{
	

	public static final String APPLICATION_ID = "com.seltefen.delta";
	public static final String BUILD_TYPE = "release";	
	public static final String FLAVOR = "v19Delta";
	public static final boolean DEBUG = false;
	public static final String VERSION_NAME = "2.7.6.0";
	public static final int VERSION_CODE = 192760;

	/**
	 * As a boxed Boolean, RELEASE is not a constant expression and is read at run time.
	 */
	public static final Boolean RELEASE = Boolean.TRUE;
	public static final String FLAVOR_minSdkVersion = "v19";
	public static final String FLAVOR_release = "delta";

}
