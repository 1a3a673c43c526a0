/*
 * Checks how the app mirrors the device's contacts into its own phone-book table, uploads them to
 * the server, and shows them on the main, sync and avatar screens. Device contacts come from
 * DeviceContacts, a provider serving the static DEVICE list, which setUp empties. The server is a
 * StandInServer whose store the tests fill with accounts and phone books. Tests log in through
 * logIn, which resumes AUTH and then CONTACTS and waits on each, then drive activities or services
 * and poll with Wait.until until the app's buffers, the server's phone book or the local table
 * match. Robolectric only records the services the app asks to start, so runServices and runMirror
 * start them by hand, and the controllers started are destroyed after each test.
 */
package im.sum.viewer.contacts;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.WRITE_CONTACTS;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Base64;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import im.sum.chat.MainActivity;
import im.sum.chat.StartSyncIntentService;
import im.sum.configuration.Resources;
import im.sum.data_types.api.contact.phonebook.SyncPBRequest;
import im.sum.data_types.api.contact.phonebook.SynchronizedData;
import im.sum.connections.AccountConnections.ConnectionType;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.store.synchronization.PhoneBookIntentService;
import im.sum.store.synchronization.SyncContract;
import im.sum.store.synchronization.SyncUtils;
import im.sum.viewer.R;
import im.sum.viewer.list_adapters.model.VHBaseHolder;
import im.sum.viewer.list_adapters.model.VHEmptyItem;
import im.sum.viewer.list_adapters.model.VHFoundedItem;
import im.sum.viewer.list_adapters.model.VHPhoneItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.server.Call;
import standin.server.ServerAccount;
import standin.server.StandInServer;
import standin.server.Wait;
import standin.server.actions.ContactsActions;

@RunWith(RobolectricTestRunner.class)
public class PhoneBookTest {

    /** The device's contacts: contact id, name, number, e-mail. */
    static final List<String[]> DEVICE = new ArrayList<>();

    private StandInServer server;
    private SUMApplication app;
    /**
     * Numbers built from this suffix change between runs, so each test creates server accounts not
     * seen before. The modulus keeps the suffix to at most eight digits.
     */
    private final String suffix = String.valueOf(System.nanoTime() % 100_000_000);
    /**
     * Holds one controller per service class, reused by runServices for every later intent of that
     * class and destroyed in stopServices.
     */
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.startForTests();
        app = SUMApplication.app();
        // DEVICE is static and read by the provider on each query, so it must be emptied before
        // every test.
        DEVICE.clear();
    }

    @After
    public void stopServices() {
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
    }

    @Test
    public void signUpUploadSendsTheMirroredPhoneBook() throws Exception {
        shadowOf(app).grantPermissions(READ_CONTACTS, WRITE_CONTACTS);
        // Only this device number has an account on the server, so it is the number the app's
        // phone buffer is waited for.
        String found = "+1501" + suffix;
        server.store().create(found);
        DEVICE.add(new String[]{"1", "Anna", found, null});
        DEVICE.add(new String[]{"2", "Boris", "+1502" + suffix, null});
        DEVICE.add(new String[]{"3", "Carl", "+1503" + suffix, null});
        // Registers DeviceContacts under the contacts authority, so the app's contacts queries
        // return the DEVICE rows.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        Account account = logIn();

        // The Synchronization extra makes the main screen start syncing. runServices always
        // returns true, so only the buffer check ends the wait.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("Synchronization", true)).setup();
        Wait.until(() -> runServices() && account.getContactsController().getPhoneBuffer().containsKey(found));
        // All three device numbers must reach the server's phone book, not just the one that has
        // an account.
        assertEquals(Set.of(found, "+1502" + suffix, "+1503" + suffix), ContactsActions.phoneBook(server.store().account(account.getLogin())));
    }

    @Test
    public void grantOnOpenMainScreenListsTheContactsWithPhotos() throws Exception {
        DEVICE.add(new String[]{"1", "007", "+1601" + suffix, null});
        DEVICE.add(new String[]{"2", "Boris", "+1602" + suffix, null});
        DEVICE.add(new String[]{"3", "Carl", "+1603" + suffix, null});
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.contacts_list);

        // The main screen asks for both contacts permissions itself. The test grants what was
        // asked and replies as the system would.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(List.of(READ_CONTACTS, WRITE_CONTACTS), List.of(asked));
        shadowOf(app).grantPermissions(asked);
        main.onRequestPermissionsResult(1010, asked, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        // The table string ends each row with |, and split drops the trailing empty piece. Three
        // rows such as a|b|c| therefore give three pieces.
        Wait.until(() -> runServices() && table().split("\\|").length == 3);
        // the provider's change notification comes a second after its last write
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The list is laid out again on each poll until the first row's avatar is a bitmap of
        // height 3, the 2x3 PNG the provider returns for every photo.
        Wait.until(() -> {
            list.measure(1000, 1000);
            list.layout(0, 0, 1000, 1000);
            VHBaseHolder row = (VHBaseHolder) list.findViewHolderForAdapterPosition(0);
            return row != null && row.mIvAvatar.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) row.mIvAvatar.getDrawable()).getBitmap().getHeight() == 3;
        });
        assertEquals(3, list.getAdapter().getItemCount());
        // The name starting with digits, 007, is expected in the first row.
        assertEquals("007", ((VHBaseHolder) list.findViewHolderForAdapterPosition(0)).mTvTitle.getText().toString());
    }

    @Test
    public void oneContactsObserverForEveryMainScreenAndGrant() {
        shadowOf(app).grantPermissions(READ_CONTACTS, WRITE_CONTACTS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A late grant reply and a second main screen must not add observers: exactly one stays
        // registered on the contacts URI.
        main.onRequestPermissionsResult(1010, new String[]{READ_CONTACTS}, new int[]{PERMISSION_GRANTED});
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI).size());
    }

    @Test
    public void undecodableAvatarShowsTheDefaultImage() throws Exception {
        String other = "+1701" + suffix;
        // The avatar field is valid Base64 of bytes that are not an image, so only turning the
        // picture into a bitmap fails.
        server.store().create(other).data.put(ContactsActions.AVATAR, Base64.encodeToString("no picture".getBytes(), Base64.NO_WRAP));
        logIn(other);
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no bitmap of such data
        // AvatarViewer shows the login set through this static setter, so the setter runs before
        // the viewer is built.
        MainActivity.setContactsLogin(other);
        AvatarViewer viewer = Robolectric.buildActivity(AvatarViewer.class).setup().get();
        Wait.until(() -> viewer.avatarImageView.getVisibility() == View.VISIBLE);
        assertSame(Resources.Avatar.SMALL_WHITE, viewer.avatarImageView.getDrawable());
    }

    @Test
    public void mirrorsDeviceContactsAndTheirChanges() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        DEVICE.add(new String[]{"1", "Anna", "+1 555 000-1111", "anna@example.org"});
        DEVICE.add(new String[]{"2", "Boris", "7 912 000 22 33", null});
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);

        // configureDatabase makes the app ask for the mirror service. runMirror runs it and
        // compares the table, sorted by phone, giving each row's phone, name, locale and e-mail.
        app.di().contactsSynchronization().configureDatabase();
        // Numbers come back as + and digits with a lowercase country code. A missing e-mail prints
        // as null because StringBuilder appends a null String that way.
        runMirror("+15550001111 Anna us anna@example.org|+79120002233 Boris ru null|");

        // Removing Boris, renaming Anna and adding Carl, then notifying the contacts URI, must
        // make the mirror drop, update and add rows to match.
        DEVICE.remove(1);
        DEVICE.get(0)[1] = "Anna K";
        DEVICE.add(new String[]{"3", "Carl", "+44 20 7000 0000", null});
        app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        runMirror("+15550001111 Anna K us anna@example.org|+442070000000 Carl gb null|");
    }

    @Test
    public void syncScreenSendsSearchedContactsAndShowsTheFoundOnes() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        String anna = "+1555" + suffix, andrew = "+1666" + suffix;
        // Only this number has a server account, with a nickname set, so it alone should come back
        // as found.
        server.store().create(anna).nickname = "anna";
        Account account = logIn();
        // addRows writes straight into the app's phone-book table, without the device mirror.
        addRows(anna, "Anna", andrew, "Andrew", "+1777" + suffix, "Boris");

        SynchronizeActivity screen = Robolectric.buildActivity(SynchronizeActivity.class).setup().get();
        Wait.until(() -> screen.mLvPhoneContacts.getAdapter().getItemCount() == 3);
        // Searching for "an" leaves the two names containing it, Anna and Andrew, and drops Boris.
        screen.mEtSearch.setText("an");
        Wait.until(() -> screen.mLvPhoneContacts.getAdapter().getItemCount() == 2);
        screen.mBtnSelectAll.performClick();
        Wait.until(screen.mBtnSendContacts::isEnabled);
        screen.mBtnSendContacts.performClick();
        // Idling 200 ms runs the work the send click posted before the upload is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        Wait.until(() -> account.getContactsController().getPhoneBuffer().containsKey(anna));
        assertEquals(Set.of(anna, andrew), ContactsActions.phoneBook(server.store().account(account.getLogin())));
        // The toast counts the two contacts sent and uses the plural string.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(" 2 " + app.getString(R.string.contacts_plural)));
        // After another 1100 ms of looper time the screen must have finished itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void syncScreenWithoutContactsAccessShowsDenied() {
        SynchronizeActivity screen = Robolectric.buildActivity(SynchronizeActivity.class).setup().get();
        // No contacts permission was granted in this test, so only the access-denied layout is
        // shown.
        assertEquals(View.VISIBLE, screen.mFlAccessDenied.getVisibility());
        assertEquals(View.GONE, screen.mRecyclerLayout.getVisibility());
        assertEquals(View.GONE, screen.mBelowLayout.getVisibility());
    }

    @Test
    public void backgroundUploadSendsWholePhoneBookInBatches() throws Exception {
        Account account = logIn();
        String found = "+1888" + suffix;
        server.store().create(found);
        List<String> numbers = new ArrayList<>();
        // Of 150 numbers, the first has a server account and the rest are +2, the index and the
        // suffix, so all of them differ.
        for (int i = 0; i < 150; i++) numbers.add(i == 0 ? found : "+2" + i + suffix);
        for (String number : numbers) addRows(number, "n" + number);
        // getPhoneBookList splits the 150 rows into two lists, and the upload must send both for
        // the server to hold every number.
        assertEquals(2, SyncUtils.getPhoneBookList().size());

        // Starting the service directly runs the background upload with no screen involved.
        Robolectric.buildService(StartSyncIntentService.class).create().startCommand(0, 1);
        Wait.until(() -> account.getContactsController().getPhoneBuffer().containsKey(found));
        assertEquals(Set.copyOf(numbers), ContactsActions.phoneBook(server.store().account(account.getLogin())));
    }

    @Test
    public void contactsListShowsRowKindsAndOpensAvatar() throws Exception {
        String mutual = "+1301" + suffix, found = "+1302" + suffix;
        // mutual's server phone book lists my login, and logIn lists both numbers in mine. found
        // only gets a server-side avatar, and the third number has no account.
        ContactsActions.phoneBook(server.store().create(mutual)).add(login());
        File picture = File.createTempFile("avatar", ".png");
        // The 2x3 PNG is written to a temp file whose path is passed to the console's avatar
        // command.
        Files.write(picture.toPath(), png());
        server.store().create(found);
        server.console("avatar " + found + " " + picture);
        Account account = logIn(mutual, found);
        Wait.until(() -> account.getContact(found) != null && account.getContact(mutual) != null);
        addRows(found, "F", mutual, "M", "+1303" + suffix, "P");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.contacts_list);
        Wait.until(() -> list.getAdapter().getItemCount() == 3);
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        // Row kinds follow the contact's state: found gives VHFoundedItem, mutual gives
        // VHEmptyItem, and the number with no account gives VHPhoneItem.
        assertTrue(list.findViewHolderForAdapterPosition(0) instanceof VHFoundedItem);
        assertTrue(list.findViewHolderForAdapterPosition(1) instanceof VHEmptyItem);
        assertTrue(list.findViewHolderForAdapterPosition(2) instanceof VHPhoneItem);

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        AvatarViewer viewer = Robolectric.buildActivity(AvatarViewer.class, opened).setup().get();
        Wait.until(() -> viewer.avatarImageView.getVisibility() == View.VISIBLE);
        // A height of 3 confirms the viewer shows the uploaded 2x3 picture.
        assertEquals(3, ((BitmapDrawable) viewer.avatarImageView.getDrawable()).getBitmap().getHeight());

        MainActivity.setContactsLogin(mutual);
        AvatarViewer none = Robolectric.buildActivity(AvatarViewer.class).setup().get();
        Wait.until(() -> none.avatarImageView.getVisibility() == View.VISIBLE);
        // mutual has no avatar, so the viewer shows the default image object itself.
        assertSame(Resources.Avatar.SMALL_WHITE, none.avatarImageView.getDrawable());
    }

    @Test
    public void contactWhoAddsMyNumberBackJoinsMyContactList() throws Exception {
        String friend = "+1401" + suffix;
        Account me = logIn(friend);
        ServerAccount other = server.store().create(friend);
        // A second Account on the app's node logs in as friend alongside the current account.
        Account account = new Account(app.getNode());
        account.setLogin(friend);
        account.setSessionID(other.newSession());
        logIn(account);

        // friend sends a phone-book sync listing my login. The server must then put friend into my
        // contacts buffer.
        SynchronizedData data = new SynchronizedData();
        data.put(login(), new JSONObject());
        SyncPBRequest request = new SyncPBRequest();
        request.setData(data);
        request.execute(account.getConnections().getContactsClient());
        Wait.until(() -> me.getContactsController().getContactsBuffer().containsKey(friend));
    }

    @Test
    public void photoThatLoadsEmptyIsNotLoadedOverAndOver() throws Exception {
        shadowOf(app).grantPermissions(READ_CONTACTS, WRITE_CONTACTS);
        addRows("+1901" + suffix, "Anna");
        ContentValues photo = new ContentValues();
        photo.put("avatar_id", "9"); // no such photo on the device
        // With no selection the update sets the avatar id on every phone-book row, here the single
        // one.
        app.getContentResolver().update(SyncContract.PHONEBOOK.CONTENT_URI, photo, null, null);

        RecyclerView syncList = Robolectric.buildActivity(SynchronizeActivity.class).setup().get().mLvPhoneContacts;
        // Zero refreshes once settled means a photo that loads empty is not fetched again in a
        // loop. This is checked on both the sync list and the main contacts list.
        assertEquals(0, refreshesOnceSettled(syncList));
        RecyclerView contactsList = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.contacts_list);
        assertEquals(0, refreshesOnceSettled(contactsList));
    }

    @Test
    public void syncScreenSendsOnceMoreThenClosesWhenTheServerDoesNotAnswer() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        logIn();
        addRows("+1911" + suffix, "Anna");
        List<Call> received = new CopyOnWriteArrayList<>();
        // This handler records each SynchronizePhoneBook call and never replies, so the app's
        // requests time out.
        server.on("PhoneBook", "SynchronizePhoneBook", received::add); // no reply
        try {
            SynchronizeActivity screen = Robolectric.buildActivity(SynchronizeActivity.class).setup().get();
            Wait.until(() -> screen.mLvPhoneContacts.getAdapter().getItemCount() == 1);
            screen.mBtnSelectAll.performClick();
            Wait.until(screen.mBtnSendContacts::isEnabled);
            screen.mBtnSendContacts.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

            Thread.sleep(19_000); // a request waits 20 s for its reply
            // The first timeout brings one resend, making two calls.
            Wait.until(() -> received.size() == 2);
            Thread.sleep(19_000);
            // After the second timeout the screen shows sync_error and closes, and the check below
            // confirms that no third request was sent.
            Wait.until(() -> app.getString(R.string.sync_error).equals(ShadowToast.getTextOfLatestToast()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            assertTrue(screen.isFinishing());
            assertEquals(2, received.size());
        } finally {
            // Re-registering the ContactsActions handlers restores the server's normal replies for
            // later tests, even if an assertion failed.
            new ContactsActions().register(server);
        }
    }

    private String login() {
        // The login depends only on the suffix, so it is the same throughout one test and new in
        // each run.
        return "+1000" + suffix;
    }

    private Account logIn(String... phoneBook) throws Exception {
        String login = login();
        ServerAccount serverAccount = server.store().create(login);
        // The server account's phone book is filled with the given numbers before its session is
        // issued.
        ContactsActions.phoneBook(serverAccount).addAll(List.of(phoneBook));
        Account account = app.getCurrentAccount();
        account.setLogin(login);
        account.setSessionID(serverAccount.newSession());
        return logIn(account);
    }

    private static Account logIn(Account account) throws Exception {
        // The contacts connection is resumed only once the server's public key is held.
        account.getConnections().resume(ConnectionType.AUTH);
        Wait.until(() -> account.getServerPublicKey().isPresent());
        account.getConnections().resume(ConnectionType.CONTACTS);
        Wait.until(() -> account.getConnections().getContactsClient().isConnectedSUM());
        return account;
    }

    /**
     * Arguments alternate phone and name, and name_low keeps a lowercase copy of the name. An odd
     * count throws on the missing name.
     */
    private void addRows(String... phoneAndName) {
        for (int i = 0; i < phoneAndName.length; i += 2) {
            ContentValues values = new ContentValues();
            values.put("phone", phoneAndName[i]);
            values.put("name", phoneAndName[i + 1]);
            values.put("name_low", phoneAndName[i + 1].toLowerCase());
            app.getContentResolver().insert(SyncContract.PHONEBOOK.CONTENT_URI, values);
        }
    }

    private void runMirror(String expected) throws Exception {
        // The service the app asked for is read from Robolectric's record and must be the mirror
        // service. It is run once with that intent and destroyed after the table matches.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(PhoneBookIntentService.class.getName(), intent.getComponent().getClassName());
        ServiceController<PhoneBookIntentService> service = Robolectric.buildService(PhoneBookIntentService.class, intent);
        service.create().startCommand(0, 1);
        Wait.until(() -> table().equals(expected));
        service.destroy();
    }

    /** Starts the phone-book services the app asked for as a device does: one instance (one thread) a class. */
    private boolean runServices() {
        // Drains every recorded start request. Intents for services other than these two are
        // dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            for (Class<? extends Service> type : List.of(PhoneBookIntentService.class, StartSyncIntentService.class)) {
                if (new ComponentName(app, type).equals(intent.getComponent())) {
                    // computeIfAbsent creates each class only once, so repeated intents go to the
                    // same instance in turn, as one IntentService thread would take them.
                    services.computeIfAbsent(type, t -> Robolectric.buildService(t).create()).withIntent(intent).startCommand(0, 1);
                }
            }
        }
        return true;
    }

    /** Shows the list's one row and lets its photo load; then the times the list is refreshed while it is laid out again. */
    private static int refreshesOnceSettled(RecyclerView list) throws Exception {
        // The one-element array lets the anonymous observer increment a count the method returns.
        int[] refreshes = {0};
        Wait.until(() -> layOut(list).findViewHolderForAdapterPosition(0) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the provider's change notification
        for (int i = 0; i < 50; i++) {
            // The observer joins only at the 26th pass, so refreshes from the first load are not
            // counted. The last 25 layouts, 20 ms apart, must cause none.
            if (i == 25) {
                list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        refreshes[0]++;
                    }
                });
            }
            Thread.sleep(20);
            layOut(list);
        }
        return refreshes[0];
    }

    private static RecyclerView layOut(RecyclerView list) {
        // Idling first applies any posted adapter updates before the list is measured and laid out
        // at 1000 by 1000.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    /** A 2x3 PNG. */
    private static byte[] png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect on the bytes.
        Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    private String table() {
        StringBuilder rows = new StringBuilder();
        // Sorting by phone gives a fixed row order, so the string can be compared for equality.
        try (Cursor c = app.getContentResolver().query(SyncContract.PHONEBOOK.CONTENT_URI, null, null, null, "phone")) {
            while (c.moveToNext()) {
                rows.append(c.getString(c.getColumnIndex("phone"))).append(' ').append(c.getString(c.getColumnIndex("name")))
                        .append(' ').append(c.getString(c.getColumnIndex("phone_locale"))).append(' ')
                        .append(c.getString(c.getColumnIndex("email"))).append('|');
            }
        }
        return rows.toString();
    }

    /** The device's contacts provider: phones, e-mails and photos (photo id = contact id) of DEVICE. */
    public static class DeviceContacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The phone URI yields id, name, number and photo id rows. Any other list URI yields
            // id and e-mail rows, only for contacts that have an e-mail.
            boolean phones = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            MatrixCursor cursor = new MatrixCursor(projection);
            // A URI ending in digits asks for one photo, and every such id returns the same 2x3
            // PNG.
            if (uri.getLastPathSegment().matches("\\d+")) {
                cursor.addRow(new Object[]{png()});
                return cursor;
            }
            for (String[] c : DEVICE) {
                if (phones) cursor.addRow(new Object[]{c[0], c[1], c[2], c[0]});
                else if (c[3] != null) cursor.addRow(new Object[]{c[0], c[3]});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are ignored, and device contacts change only through DEVICE.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
