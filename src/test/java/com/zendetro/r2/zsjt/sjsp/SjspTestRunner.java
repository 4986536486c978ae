/*
 * Adjusts Robolectric's class loading: each test method's instrumentation config is copied from
 * the default and told to leave the com.caucho. package and three stubs classes to the ordinary
 * class loader. Those stubs classes are therefore loaded once, outside the sandbox, so their
 * static state, such as running servers, is shared by every test class using this runner.
 */
package com.zendetro.r2.zsjt.sjsp;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner with Hessian kept out of the sandbox: its META-INF serializers clash across
 * the sandbox's class loaders otherwise. Every Robolectric class uses it, as the sandbox is shared.
 */
public class SjspTestRunner extends RobolectricTestRunner {

	public SjspTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("com.caucho.").doNotAcquireClass("stubs.StandIns")
				.doNotAcquireClass("stubs.ServiceServer").doNotAcquireClass("stubs.VideoServers").build();
	}
}
