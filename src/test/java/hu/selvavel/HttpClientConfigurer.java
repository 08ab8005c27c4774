/*
 * Keeps Robolectric's usual Android setup and adds one rule: org.apache.http classes load from the
 * test classpath, not from the sandbox.
 */
package hu.selvavel;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/** Lets the app use httpclient 4.5.14 rather than the old org.apache.http classes inside android-all. */
public class HttpClientConfigurer extends AndroidConfigurer {
	public HttpClientConfigurer(ShadowProviders shadowProviders) {
		super(shadowProviders);
	}

	@Override
	public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
		super.configure(builder, interceptors);
		// The trailing dot limits the prefix to that package and its subpackages.
		builder.doNotAcquirePackage("org.apache.http.");
	}
}
