// Stand-in of the host framework's sign-in listener.
package cn.sharesdk.framework.authorize;

import android.os.Bundle;

public interface AuthorizeListener {

	void onComplete(Bundle values);

	void onError(Throwable t);

	void onCancel();
}
