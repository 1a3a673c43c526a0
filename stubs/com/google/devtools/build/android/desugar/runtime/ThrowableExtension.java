// Stand-in for the desugar runtime's ThrowableExtension (a build-tool helper that Android's desugar
// puts in an app; not served by Maven Central): on Java 7+ a throwable prints its own stack trace,
// suppressed exceptions included, so it hands the call on.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
