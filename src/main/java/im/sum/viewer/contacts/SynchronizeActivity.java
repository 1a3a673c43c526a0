/*
 * Screen for choosing phone-book contacts and sending them to the server. When contact access is
 * granted, it attaches a SynchronizeAdapter and starts a cursor loader whose results feed the
 * adapter; otherwise it shows an access-denied panel. Adapter callbacks enable the send and
 * select-all buttons, CheckerTask checks every row behind a progress dialog, and typed text
 * filters the list. Sending shows a waiting dialog, builds a SyncPBRequest from the checked items
 * and retries once on timeout. Success, error and the final timeout all go through
 * changeDialogText, which closes the dialog and finishes the activity about a second later.
 */
package im.sum.viewer.contacts;

import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.BaseActivity;
import im.sum.data_types.ContactsItem;
import im.sum.data_types.api.contact.contactlist.ContactListRequest;
import im.sum.data_types.api.contact.phonebook.SyncPBRequest;
import im.sum.data_types.api.contact.phonebook.SyncPBResponse;
import im.sum.data_types.api.contact.phonebook.SynchronizedData;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.store.SumContract;
import im.sum.utils.Log;
import im.sum.viewer.SToast;
import im.sum.viewer.contacts.loaders.SqlCursorLoader;
import im.sum.viewer.custom.EmptyRecyclerView;
import im.sum.viewer.list_adapters.OnEmptyObserver;
import im.sum.viewer.list_adapters.OnSelectObserver;
import im.sum.viewer.list_adapters.SynchronizeAdapter;

import java.util.List;

public class SynchronizeActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        OnEmptyObserver, OnSelectObserver {
    /**
     * Loader id given to initLoader; onCreateLoader does not look at it.
     */
    public static int PHONE_CONTACTS_LOADER = 0;
    private static String TAG = SynchronizeActivity.class.getSimpleName();
    private SynchronizeAdapter adapter;
    private Typeface myfont;
    private Dialog waitingDialog;
    /**
     * Tracks the select-all button: UNSELECTED means the next press selects every row.
     */
    private ButtonState state = ButtonState.UNSELECTED;
    @BindView(R.id.recycler_layout)
    View mRecyclerLayout;
    @BindView(R.id.button_block)
    View mBelowLayout;
    @BindView(R.id.ibBack)
    ImageButton mIbBack;
    @BindView(R.id.btnSend)
    Button mBtnSendContacts;
    @BindView(R.id.btnSelectAll)
    Button mBtnSelectAll;
    @BindView(R.id.tvAccessDenied)
    TextView mTvAccessDenied;
    @BindView(R.id.flAccessDenied)
    FrameLayout mFlAccessDenied;
    @BindView(R.id.lv_phone_contacts_sync)
    EmptyRecyclerView mLvPhoneContacts;
    @BindView(R.id.llSearch)
    LinearLayout mLlSearch;
    @BindView(R.id.ibSearchClear)
    ImageButton mIbSearchClear;
    @BindView(R.id.etSearch)
    EditText mEtSearch;
    /**
     * Hides the keyboard on Done or Next and returns false, so the field's default action handling
     * still runs.
     */
    TextView.OnEditorActionListener searchListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEtSearch.getWindowToken(), 0);
            }
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_synchronize);
        ButterKnife.bind(this);
        myfont = Typeface.createFromAsset(getAssets(), "fonts/helvetica_light.otf");
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayout.VERTICAL);
        mLvPhoneContacts.setLayoutManager(layoutManager);
        mLvPhoneContacts.setEmptyView(findViewById(R.id.sync_empty_view));
        mLvPhoneContacts.setWaitingView(findViewById(R.id.sync_waiting_view));
        mEtSearch.addTextChangedListener(new MyTextWatcher(mEtSearch));
        mEtSearch.setOnEditorActionListener(searchListener);
        mTvAccessDenied.setTypeface(myfont);
        // The list shows its waiting view until onLoadFinished calls endWaiting.
        mLvPhoneContacts.startWaiting();
        // Back presses are swallowed and outside touches are ignored, so the user cannot close the
        // dialog. Only changeDialogText's delayed message or CheckerTask.onPostExecute closes it.
        waitingDialog = new Dialog(this) {
            @Override
            public void onBackPressed() {
                //do nothing
            }
        };
        waitingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitingDialog.setContentView(R.layout.dialog_waiting_loading);
        waitingDialog.setCanceledOnTouchOutside(false);
        loadContactsState();
    }

    private void loadContactsState() {
        // Without contact access, no adapter is created and the field stays null, which the search
        // watcher checks for.
        if (SumContract.isAccessContacts()) {
            mFlAccessDenied.setVisibility(View.GONE);
            mRecyclerLayout.setVisibility(View.VISIBLE);
            mBelowLayout.setVisibility(View.VISIBLE);
            initAdapter();
        } else if (!SumContract.isAccessContacts()) {
            mRecyclerLayout.setVisibility(View.GONE);
            mLlSearch.setVisibility(View.GONE);
            mFlAccessDenied.setVisibility(View.VISIBLE);
            mBelowLayout.setVisibility(View.GONE);
        }
    }

    private void initAdapter() {
        // Starts with no cursor; the loaded cursor arrives through changeCursor in onLoadFinished.
        adapter = new SynchronizeAdapter(this, null);
        adapter.setHasStableIds(true);
        mLvPhoneContacts.setAdapter(adapter);
        adapter.setOnSelectObserver(this);
        adapter.setOnEmptyObserver(this);
        // Sets the buttons for the empty list before any data has loaded.
        adapter.checkButtonsState();
        getLoaderManager().initLoader(PHONE_CONTACTS_LOADER, null, this);

    }

    /**
     * Создание запроса SyncPBRequest для кнопки {@link #mBtnSendContacts}
     */
    private void createRequest() {
        SynchronizedData syncData = new SynchronizedData();
        // Each checked contact is stored under its getDesc() value, with its JSON as the value.
        List<ContactsItem> checkedItems = adapter.getCheckedItems();
        for (ContactsItem item : checkedItems) {
            syncData.put(item.getDesc(), item.getJSONObject());
        }
        SyncPBRequest syncRequest = new SyncPBRequest();
        syncRequest.setData(syncData);
        syncRequest.setCallBack(new AbstractInvoker<SyncPBResponse>() {
            // Timeouts still allowed before the request counts as failed; starting at 1 gives
            // exactly one resend.
            private int attemptCount = 1;

            @Override
            public void onSuccess(SyncPBResponse response) {
                changeDialogText(getString(R.string.synchronization_complete));
                // A count of 1 uses the singular word, and any other count, including 0, uses the
                // plural; for example, 3 gives prefix, 3, then the plural word.
                if (adapter.getCheckedSize() != 1) {
                    SToast.show(getString(R.string.synchronized_prefix) + " " + adapter.getCheckedSize() +
                            " " + getString(R.string.contacts_plural));
                } else {
                    SToast.show(getString(R.string.synchronized_prefix) + " " + adapter.getCheckedSize() +
                            " " + getString(R.string.contact_singular));
                }
                // Each changeDialogText call schedules its own delayed close. Only the first one
                // to find the dialog showing dismisses it and finishes the activity.
                changeDialogText(getString(R.string.synchronized_prefix));
                sendContactListRequest(getCurrentAccount());
            }

            @Override
            public void onError(SyncPBResponse response) {
                super.onError(response);
                SToast.showFast(getString(R.string.sync_error));
                changeDialogText(getString(R.string.sync_error));
            }

            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                super.onResponseTimeOut(request);
                // On the first timeout the same request is sent again on the contacts client; a
                // second timeout ends as an error reply does.
                if (attemptCount-- > 0) {
                    request.execute(getCurrentAccount().getConnections().getContactsClient());
                } else {
                    SToast.showFast(getString(R.string.sync_error));
                    changeDialogText(getString(R.string.sync_error));
                }
            }
        });
        Log.d(TAG, syncRequest.toString());
        syncRequest.execute(getCurrentAccount().getConnections().getContactsClient());
    }

    private void changeDialogText(String text) {
        final TextView tv = waitingDialog.findViewById(R.id.tv_waiting_text);
        tv.setText(text);
        // About one second after the text is set, message 0 dismisses the dialog and finishes the
        // activity if the dialog is still showing. A failing dismiss is ignored so that finish
        // still runs.
        final Handler h = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0 && waitingDialog != null && waitingDialog.isShowing()) {
                    try {
                        waitingDialog.dismiss();
                    } catch (Exception e) {
                        //ignore
                    }
                    finish();
                }
            }
        };
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                h.sendEmptyMessage(0);
            }
        }, 1000);
    }

    /**
     * The request runs on the current account's contacts client; the passed account only goes to
     * the callback.
     */
    private void sendContactListRequest(Account account) {
        ContactListRequest contactRequest = new ContactListRequest();
        contactRequest.setCallBack(new ContactListRequestExtended(account));
        contactRequest.execute(SUMApplication.app().getAccountManager()
                .getCurrentAccount().getConnections().getContactsClient());
    }

    /**
     * The indeterminate style is used while sending. The determinate style is used for select-all,
     * where progress is a row position out of the adapter's item count.
     */
    private void showWaitingDialog(boolean isIndeterminate) {
        ProgressBar mProgress = waitingDialog.findViewById(R.id.pb_waiting);
        TextView tv = waitingDialog.findViewById(R.id.tv_waiting_text);
        tv.setText(getString(R.string.please_wait));
        mProgress.setIndeterminate(isIndeterminate);
        if (!isIndeterminate) mProgress.setMax(adapter.getItemCount());
        waitingDialog.show();
    }

    /**
     * Передача прогресса в диалог ожидания
     *
     * @param progress текущее значение прогресса
     */
    private void invalidateDialogProgress(int progress) {
        ProgressBar bar = waitingDialog.findViewById(R.id.pb_waiting);
        bar.setProgress(progress);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Ignores the id and arguments; this screen uses only one kind of loader.
        return new SqlCursorLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mLvPhoneContacts.endWaiting();
        adapter.changeCursor(data);
        // Recomputes the button states for the new rows, such as disabling select-all when the
        // phone book is empty.
        adapter.checkButtonsState();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onItemSelected(boolean isSelect) {
        // The adapter reports whether any item is checked; sending is possible only then.
        mBtnSendContacts.setEnabled(isSelect);
    }

    @Override
    public void isEmptyPhoneBook(boolean isEmpty) {
        mBtnSelectAll.setEnabled(!isEmpty);
    }

    /**
     * Выделение всех контактов в списке
     */
    @OnClick(R.id.btnSelectAll)
    public void onSelectAll(View v) {
        // Selecting checks every row in a background task behind a progress dialog. Deselecting
        // clears the checked set directly on the UI thread, then refreshes the rows and buttons.
        // The state flips at once, before the task finishes.
        if (state == ButtonState.UNSELECTED) {
            mBtnSelectAll.setText(getString(R.string.deselect_all));
            state = ButtonState.SELECTED;
            CheckerTask task = new CheckerTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mBtnSelectAll.setText(getString(R.string.select_all));
            adapter.getMyChecked().clear();
            adapter.notifyDataSetChanged();
            adapter.checkButtonsState();
            state = ButtonState.UNSELECTED;
        }
    }

    @OnClick(R.id.ibSearchClear)
    public void onClick(View v) {
        // Clearing the text fires onTextChanged, which filters again with an empty query.
        mEtSearch.setText("");
    }

    /**
     * Кнопка выполнения запроса на синхронизацию из телефонной книги с сервером
     */
    @OnClick(R.id.btnSend)
    public void onSendContacts(View v) {
        // The dialog is shown first and the request is built on the main thread 100 ms later.
        showWaitingDialog(true);
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                createRequest();
            }
        }, 100);
    }

    @OnClick(R.id.ibBack)
    public void onBack(View v) {
        finish();
    }

    /**
     * Класс, осуществляющий прогресс-диалог выделения всех контактов в телефонной книге в списке
     */
    private class CheckerTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Row count taken on the UI thread in onPreExecute; the background loop runs over this
         * snapshot.
         */
        private int count;

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread and touches neither the cursor nor the checked set: it only
            // publishes the 0-based positions of the rows counted at the start. onProgressUpdate
            // reads and checks each row on the UI thread, which also binds rows and swaps cursors.
            for (int pos = 0; pos < count; pos++) {
                publishProgress(pos);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            count = adapter.getItemCount();
            showWaitingDialog(false);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (waitingDialog != null && waitingDialog.isShowing()) {
                // Resets the bar to 0 so the next determinate showing starts empty.
                invalidateDialogProgress(0);
                waitingDialog.dismiss();
            }
            adapter.notifyDataSetChanged();
            adapter.checkButtonsState();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The list may have shrunk since the count was taken, for example after filtering.
            // Positions past the current end are skipped but still move the bar: with a count of
            // 10 and 4 rows left, positions 4 to 9 only update the progress.
            if (values[0] < adapter.getItemCount()) {
                adapter.checkItem(ContactsItem.fromLocalCursor(adapter.getItem(values[0])));
            }
            // Progress is the 0-based position, so the bar reaches count minus 1 before
            // onPostExecute resets it.
            invalidateDialogProgress(values[0]);
        }
    }

    /**
     * TextWatcher для панели поиска
     */
    class MyTextWatcher implements TextWatcher {
        EditText mEditText;

        public MyTextWatcher(EditText editText) {
            mEditText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The adapter is null when contact access was denied; typing then has no effect.
            if (adapter != null && adapter.getFilter() != null) {
                mLvPhoneContacts.startWaiting();
                adapter.getFilter().filter(s);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
