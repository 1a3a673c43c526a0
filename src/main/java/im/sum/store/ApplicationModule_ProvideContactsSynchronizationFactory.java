/*
 * Supplies ContactsSynchronization instances for dependency injection by asking ApplicationModule
 * to build one from the SUMApplication that its provider yields. Each get() call invokes the
 * module method again, and nothing here caches the result.
 */
package im.sum.store;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import im.sum.store.synchronization.ContactsSynchronization;

import javax.inject.Provider;

public final class ApplicationModule_ProvideContactsSynchronizationFactory implements Factory<ContactsSynchronization> {
    private final ApplicationModule module;
    private final Provider<SUMApplication> applicationProvider;

    public ApplicationModule_ProvideContactsSynchronizationFactory(ApplicationModule module, Provider<SUMApplication> applicationProvider) {
        // These checks run only when the JVM has assertions enabled.
        assert module != null;
        this.module = module;
        assert applicationProvider != null;
        this.applicationProvider = applicationProvider;
    }

    @Override
    public ContactsSynchronization get() {
        // A null from the module method makes checkNotNull throw a NullPointerException with this
        // message instead of returning null.
        return Preconditions.checkNotNull(module.provideContactsSynchronization(applicationProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<ContactsSynchronization> create(ApplicationModule module, Provider<SUMApplication> applicationProvider) {
        return new ApplicationModule_ProvideContactsSynchronizationFactory(module, applicationProvider);
    }
}
