/*
 * Shows phonebook rows from a cursor in a RecyclerView. Each row's layout depends on whether its
 * phone number is in the account's contacts map, its phone map, or neither. Binding turns the
 * cursor row into a ContactsItem and fills in title, description and avatar. When neither the item
 * nor the shared LRU cache supplies a photo and both contact permissions are granted, binding
 * starts a background photo load. Filtering queries the provider by a lowercase substring of the
 * name and swaps in the new cursor; an empty query reloads the full list through the host
 * activity's loader.
 */
package im.sum.viewer.list_adapters;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import im.sum.configuration.Resources;
import im.sum.data_types.Contact;
import im.sum.data_types.ContactsItem;
import im.sum.permissions.PermissionHelper;
import im.sum.store.SUMApplication;
import im.sum.store.SumContract;
import im.sum.store.synchronization.Cache;
import im.sum.store.synchronization.PhonebookContentProvider;
import im.sum.store.synchronization.SyncContract;
import im.sum.utils.Log;
import im.sum.viewer.R;
import im.sum.viewer.contacts.ContactsFragment;
import im.sum.viewer.list_adapters.model.VHBaseHolder;
import im.sum.viewer.list_adapters.model.VHEmptyItem;
import im.sum.viewer.list_adapters.model.VHFoundedItem;
import im.sum.viewer.list_adapters.model.VHPhoneItem;

import java.util.Map;

public class PhoneContactsAdapter 
        extends AbstractPhoneCursorAdapter<RecyclerView.ViewHolder> implements Filterable{

    private String TAG = PhoneContactsAdapter.class.getSimpleName();

    private IRecyclerListener onItemClickListener;

    /**
     * Both maps come from the current account's contacts controller and are looked up on every
     * getItemViewType call. The contacts map is checked first, so a number present in both maps
     * gets type 10500.
     */
    private Map<String, Contact> phoneBuffer = SUMApplication.app().getCurrentAccount().getContactsController().getPhoneBuffer();
    private Map<String, Contact> contactsBuffer = SUMApplication.app().getCurrentAccount().getContactsController().getContactsBuffer();


    /**
     * onItemClickListener receives the clicked view and its position. It must not be null, since
     * the row click calls it directly.
     */
    public PhoneContactsAdapter(Context context, Cursor cursor, IRecyclerListener onItemClickListener) {
        super(context, cursor);
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int state) {
        // 10500: view type of numbers that are already in the contact list
        if (state == 10500){
            View mView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.li_empty_item, viewGroup, false);
            VHEmptyItem mVHPhoneItem = new VHEmptyItem(mView);
            return mVHPhoneItem;
        }
        else {

            // Any other view type is a ContactState value produced by getItemViewType. FOUNDED
            // gets its own layout and every other state gets the plain contact layout.
            ContactsItem.ContactState _state = ContactsItem.ContactState.valueOf(state);
            Log.d("qwerta", _state.toString());
            if (_state == ContactsItem.ContactState.FOUNDED) {
                View mView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.li_contacts_item_founded, viewGroup, false);
                VHFoundedItem mVHPhoneItem = new VHFoundedItem(mView);
                return mVHPhoneItem;
            } else {
                View mView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.li_contact_item, viewGroup, false);
                VHPhoneItem mVHPhoneItem = new VHPhoneItem(mView);
                return mVHPhoneItem;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, final int position) {


        // Rows of type 10500 are left unbound, so they get no text, avatar or click listener.
        if (holder instanceof VHEmptyItem){

        }
        else {
            ContactsItem item = ContactsItem.fromPhone(cursor);
            final VHBaseHolder mHolder = (VHBaseHolder) holder;
            mHolder.mTvTitle.setText(item.getTitle());
            mHolder.mTvDesc.setText(item.getDesc());
            // The item's own avatar is set first; retrieveBitmapFromCache may then replace it with
            // a cached bitmap or the placeholder.
            mHolder.mIvAvatar.setImageDrawable(item.getAvatar());
            if (!retrieveBitmapFromCache((mHolder.mIvAvatar), item)) {
                if (PermissionHelper.isPermissionGranted(getContext(), Manifest.permission.READ_CONTACTS)
                        && PermissionHelper.isPermissionGranted(getContext(), Manifest.permission.WRITE_CONTACTS)) {
                    // A load starts only if the item has a local photo id and is not already
                    // marked changed. setChanged(true) records that a load was started for this
                    // item.
                    if (!item.isChanged() && item.getLocalPhotoId() != null) {
                        // The serial executor runs avatar loads one at a time, in the order they
                        // were submitted.
                        new LoadPhoneAvatar().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, item);
                        item.setChanged(true);
                    }
                }
            }
            mHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the position captured when this row was bound.
                    onItemClickListener.onItemClick(v, position);
                }
            });
        }
    }

    @Override
    public Filter getFilter() {
         // A new Filter is created on every call, so no filter state is shared between calls.
         Filter mFilter = new Filter() {

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // An empty query reloads the full list through the loader rather than using the
                // filtered cursor, which is closed. mContext must be an Activity owning
                // PHONE_CONTACTS_LOADER.
                if (charSequence.length() == 0){
                    if (filterResults.values != null) ((Cursor) filterResults.values).close();
                    ((Activity)mContext).getLoaderManager().getLoader(ContactsFragment.PHONE_CONTACTS_LOADER).forceLoad();
                }
                else {
                    Cursor cursor = (Cursor)filterResults.values;
                    Log.d("CursorDislay", cursor == null ? "Cursor is null" : String.valueOf(cursor.getCount()));
                    // With query "ann", only rows whose name_low contains "ann" remain in the
                    // adapter's cursor.
                    changeCursor((Cursor)filterResults.values);
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults mFilterResults = new FilterResults();
                // The query is lowercased to match the name_low column, then wrapped in % on both
                // sides: "ann" becomes "%ann%" and matches anywhere in the name. A % or _ typed by
                // the user still acts as a LIKE wildcard.
                String origin = charSequence.toString().toLowerCase();
                String mSelection = "name_low LIKE ?";
                String[] mSelectionArgs = new String[]{"%" + origin + "%"};
                // performFiltering runs on the Filter's worker thread, so this provider query
                // stays off the UI thread.
                Cursor cursor = SUMApplication.app().getContentResolver().query(SyncContract.PHONEBOOK.CONTENT_URI, null, mSelection, mSelectionArgs, PhonebookContentProvider.DEFAULT_SORT_ORDER);
                mFilterResults.values = cursor;
                return mFilterResults;
            }
        };
        return mFilter;
    }
    /**
     * Код для работы с кэшем аватаров из телефонной книги
     */

    public void saveBitmapToCache(Drawable mAvatar, String phone) {
        Bitmap image = ((BitmapDrawable)mAvatar).getBitmap();
        Cache.getInstance().getLru().put(phone, image);
    }

    /**
     * Returns true if the view now shows a real photo: either the item's own non-default avatar,
     * or a bitmap cached under its user name. Otherwise it shows the small white placeholder and
     * returns false, which lets onBindViewHolder start a load.
     */
    public static boolean retrieveBitmapFromCache(ImageView mAvatar, ContactsItem phone) {
        if(!phone.isDefaultAvatar()){
            mAvatar.setImageDrawable(phone.getAvatar());
            return true;
        }
        else {
            // The cache key is the user name, the same key LoadPhoneAvatar uses when it calls
            // saveBitmapToCache.
            Bitmap bitmap = Cache.getInstance().getLru().get(phone.getUserName());
            if (null == bitmap) {
                mAvatar.setImageDrawable(Resources.Avatar.SMALL_WHITE);
                return false;
            } else
                mAvatar.setImageBitmap(bitmap);
        }


        return true;
    }

    @Override
    public int getItemViewType(int position) {
        // Reads the phone column of the row returned by getItem. The contacts map wins over the
        // phone map, so the result is 10500, FOUNDED or PHONE, in that priority.
        Cursor cursor = getItem(position);
        String _phone = cursor.getString(cursor.getColumnIndex("phone"));
        if (contactsBuffer.containsKey(_phone))
            return 10500;
        else if(phoneBuffer.containsKey(_phone))
            return ContactsItem.ContactState.FOUNDED.getValue();
        else return ContactsItem.ContactState.PHONE.getValue();
    }

    /**
     * Loads a photo into the cache. Zero-sized images are replaced by the placeholder and not
     * cached, and refresh no rows, so a row whose photo loads empty is not loaded again at once.
     */
    class LoadPhoneAvatar extends AsyncTask<ContactsItem, ContactsItem, Drawable> {
        /**
         * Set from the first argument; each execution handles exactly one item.
         */
        private ContactsItem item;
        @Override
        protected Drawable doInBackground(ContactsItem... items) {
            item = items[0];
            Log.d("AVATAR", "USERNAME:" + item.getUserName());
            // Runs on a background thread; a result with zero height or width counts as no photo.
            Bitmap photoBit = SumContract.getBitmap(item.getLocalPhotoId());
            Drawable getterAvatar = new BitmapDrawable(photoBit);
            Log.d("AVATAR", "IF USERNAME:" + item.getUserName());
            if (getterAvatar.getMinimumHeight() != 0 && getterAvatar.getMinimumWidth() != 0) {
                saveBitmapToCache(getterAvatar, item.getUserName());
            }else getterAvatar = Resources.Avatar.SMALL_WHITE;
            return getterAvatar;
        }
        @Override
        protected void onPostExecute(Drawable drawable){
            super.onPostExecute(drawable);
            // Compares against the shared placeholder instance by identity. Any other drawable
            // rebinds every row, so each row can find its newly cached bitmap.
            if (drawable != Resources.Avatar.SMALL_WHITE) notifyDataSetChanged();
        }
    }
}
