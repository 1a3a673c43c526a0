/*
 * Shows phone-book rows from a cursor that SqlCursorLoader loads through the activity's loader
 * manager, filtered by the search field. onCreateView sets up the adapter, starts the loader and
 * registers a receiver for ContactListRequestExtended.UPDATE_CONTACTS. onDestroyView unregisters
 * the receiver and destroys the loader, so those two setups and teardowns must stay paired. A tap
 * on a row opens AvatarViewer only when the current account has a contact for that row's user
 * name. The login is handed over through MainActivity's static setter.
 */
package im.sum.viewer.contacts;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import im.sum.chat.MainActivity;
import im.sum.data_types.ContactsItem;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.viewer.R;
import im.sum.viewer.contacts.loaders.SqlCursorLoader;
import im.sum.viewer.list_adapters.IRecyclerListener;
import im.sum.viewer.list_adapters.PhoneContactsAdapter;

/**
 * The contacts tab: the phone book with its rows by kind, kept up to date with the local table and
 * the contact list. A tap on an account of the service shows its avatar.
 */
public class ContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, IRecyclerListener {

    /**
     * The loader lives in the activity's manager, not the fragment's, so this id must differ from
     * any other loader id that activity uses.
     */
    public static int PHONE_CONTACTS_LOADER = 1;

    private PhoneContactsAdapter adapter;

    private final BroadcastReceiver contactsUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only redraws the rows from the current cursor, because the contact-list buffers
            // changed but the cursor did not.
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);
        RecyclerView list = view.findViewById(R.id.contacts_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter's filter finds the loader in the activity's loader manager.
        adapter = new PhoneContactsAdapter(getActivity(), null, this);
        list.setAdapter(adapter);
        ((EditText) view.findViewById(R.id.contacts_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke filters again with the whole field text.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // If a loader with this id already exists, initLoader reuses it and delivers its current
        // cursor instead of loading again.
        getActivity().getLoaderManager().initLoader(PHONE_CONTACTS_LOADER, null, this);
        IntentFilter filter = new IntentFilter(ContactListRequestExtended.UPDATE_CONTACTS);
        // The overload with flags exists from API 26. RECEIVER_NOT_EXPORTED keeps the receiver
        // from getting broadcasts sent by other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getActivity().registerReceiver(contactsUpdated, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(contactsUpdated, filter);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView; unregistering a receiver that isn't
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(contactsUpdated);
        getActivity().getLoaderManager().destroyLoader(PHONE_CONTACTS_LOADER);
        super.onDestroyView();
    }

    @Override
    public void onItemClick(View view, int position) {
        // The adapter's row is turned into a ContactsItem through fromPhone to get the service
        // user name.
        String login = ContactsItem.fromPhone(adapter.getItem(position)).getUserName();
        Account account = SUMApplication.app().getCurrentAccount();
        // Rows with no matching contact in the current account do nothing on tap.
        if (account.getContact(login) != null) {
            // The login goes through static state in MainActivity, not an intent extra, so
            // AvatarViewer reads it from there.
            MainActivity.setContactsLogin(login);
            startActivity(new Intent(getActivity(), AvatarViewer.class));
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new SqlCursorLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Null makes the adapter drop the cursor the loader is about to release.
        adapter.changeCursor(null);
    }
}
