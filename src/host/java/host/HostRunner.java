/*
 * Runs each test class on Robolectric with its own test lifecycle. Before every test method, the
 * lifecycle installs AndroidKeyStoreProvider and starts SignInService, once the default lifecycle
 * has set up the application. A static block initialises the JDK's TLS once, when the class loads.
 */
package host;

import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;

import java.lang.reflect.Method;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

import stubs.AndroidKeyStoreProvider;
import stubs.SignInService;

/**
 * Runs the app in Robolectric, its host here, for the start and the tests alike: before each run
 * it installs the device key store stand-in and starts the stand-in sign-in and account service.
 */
public class HostRunner extends RobolectricTestRunner {

    static {
        // The sandbox puts Conscrypt first among the providers, and the JDK's TLS, which the
        // stand-in service serves with, cannot set itself up on Conscrypt's EC parameters: set it up
        // before any sandbox exists.
        try {
            // The provider is named explicitly so the JDK's own TLS implementation is chosen.
            // Passing init nulls picks the default key and trust managers, and createSSLEngine
            // makes the context finish its setup now.
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(null, null, null);
            tls.createSSLEngine();
        } catch (GeneralSecurityException e) {
            // A failure here fails class initialisation, so no test using this runner can run.
            throw new IllegalStateException(e);
        }
    }

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        // Robolectric creates the lifecycle from this class for every test.
        return Lifecycle.class;
    }

    // Loaded by the sandbox's class loader, as the key store provider must be
    public static class Lifecycle extends DefaultTestLifecycle {
        @Override
        public void beforeTest(Method method) {
            // The default lifecycle runs first so that the application exists before the provider
            // and the service are set up.
            super.beforeTest(method);
            AndroidKeyStoreProvider.install();
            try {
                // A start failure stops the test before its body runs.
                SignInService.start();
            } catch (Exception e) {
                throw new IllegalStateException("the stand-in sign-in service did not start", e);
            }
        }
    }
}
