/*
 * Tells Dagger how to make ContactsSynchronization: a new one from the application on every call,
 * with any reuse left to the component.
 */
package im.sum.store;

import dagger.Module;
import dagger.Provides;

import im.sum.store.synchronization.ContactsSynchronization;

@Module
public class ApplicationModule {

    @Provides
    ContactsSynchronization provideContactsSynchronization(SUMApplication application) {
        return new ContactsSynchronization(application);
    }
}
