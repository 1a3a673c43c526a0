/*
 * Builds the app's object graph by hand, in the form Dagger generates from ApplicationModule. The
 * ContactsSynchronization provider is wrapped in DoubleCheck. The first contactsSynchronization()
 * call makes the object from the module with the application; every later call returns that same
 * object.
 */
package im.sum.store;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;

import im.sum.store.synchronization.ContactsSynchronization;

import javax.inject.Provider;

/**
 * The app's object graph (SUMApplication.di()), written as Dagger would generate it for
 * ApplicationModule; objects are made once.
 */
public final class ApplicationComponent {

    private final Provider<ContactsSynchronization> contactsSynchronizationProvider;

    ApplicationComponent(SUMApplication application, ApplicationModule module) {
        contactsSynchronizationProvider = DoubleCheck.provider(
                ApplicationModule_ProvideContactsSynchronizationFactory.create(module, InstanceFactory.create(application)));
    }

    public ContactsSynchronization contactsSynchronization() {
        return contactsSynchronizationProvider.get();
    }

    /**
     * Members injection: no class of the app has @Inject members, so there is nothing to set.
     */
    public void inject(Object target) {
    }
}
