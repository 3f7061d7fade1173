package com.elbefen.hhgnews;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test shadow: Android 14+ asks the package manager for the SDK sandbox's package whenever an
 * ActivityGroup starts an embedded page (LocalActivityManager); Robolectric's package manager
 * does not answer that, and no intent here is the sandbox's. Use with
 * {@code @Config(shadows = ShadowSandboxAuthority.class)}.
 */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class ShadowSandboxAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
