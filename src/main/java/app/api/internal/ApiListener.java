/*
 * Callback interface that receives result objects and a separate finish notification.
 */
package app.api.internal;

import app.api.internal.result.ResultBase;

public interface ApiListener extends com.google.android.gms.common.api.a.f_2 {

	void deliverResult(ResultBase resultBase);

	void onFinished();
}
