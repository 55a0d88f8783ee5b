/*
 * Holds one integer resource identifier as a compile-time constant, inlined wherever referenced.
 */
package app.resource;

public final class ResourceIds {

	public static final int resourceId = 2131230886;

}
