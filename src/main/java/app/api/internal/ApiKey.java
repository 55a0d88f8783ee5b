package app.api.internal;

/**
 * Instances cannot serve as map keys, because equality and hashing always throw.
 */
public final class ApiKey implements com.google.android.gms.common.api.a.d_2 {

	// Not expected to be called; always fails.
	@Override
	public final boolean equals(Object object) {
		throw null;
	}

	// Not expected to be called; always fails.
	@Override
	public final int hashCode() {
		throw null;
	}

}
