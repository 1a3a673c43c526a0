/*
 * Lists phonebook rows in a RecyclerView with a checkbox on each row, for picking contacts. Each
 * row is built from the cursor as a ContactsItem. Tapping a row toggles it in a map keyed by user
 * name, refreshes all rows and tells two optional observers whether anything is checked and
 * whether the list is empty. Avatars come from the shared LRU cache keyed by user name, with a
 * serial background load on a miss. Filtering queries the provider by name prefix and passes the
 * resulting cursor through the host SynchronizeActivity's loader.
 */
package im.sum.viewer.list_adapters;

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
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import im.sum.configuration.Resources;
import im.sum.data_types.ContactsItem;
import im.sum.store.SUMApplication;
import im.sum.store.SumContract;
import im.sum.store.synchronization.Cache;
import im.sum.store.synchronization.CountryCode;
import im.sum.store.synchronization.PhonebookContentProvider;
import im.sum.store.synchronization.SyncContract;
import im.sum.utils.Log;
import im.sum.viewer.R;
import im.sum.viewer.contacts.SynchronizeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SynchronizeAdapter extends AbstractSynchronizeAdapter<SynchronizeAdapter.VHPhoneItem> implements Filterable{

    private String TAG = SynchronizeAdapter.class.getSimpleName();

    /**
     * Checked items keyed by user name. A present key means checked, so each user name appears at
     * most once; the values are what getCheckedItems returns.
     */
    private HashMap<String, ContactsItem> myChecked;

    private OnSelectObserver onSelectObserver;
    private OnEmptyObserver onEmptyObserver;

    /**
     * Maps a row's country to the flag drawable shown beside its description.
     */
    private final CountryCode countryCode;

    public SynchronizeAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.countryCode = new CountryCode(context);
        this.myChecked = new HashMap<>();
    }

    /**
     * Toggling the same phone twice leaves the map as it was. The full refresh redraws every row's
     * checkbox and background, and the observers then receive the new state.
     */
    private void mToggleChecked(String phone, ContactsItem item) {
        if (myChecked.containsKey(phone)) {
            myChecked.remove(phone);
        } else {
            myChecked.put(phone, item);
        }
        notifyDataSetChanged();
        checkButtonsState();
    }
    /**
     * Adds an item without toggling or notifying, so it never unchecks anything. Rows and
     * observers update only when something else refreshes them.
     */
    public void checkItem(ContactsItem item){
        myChecked.put(item.getUserName(), item);
    }

    private boolean isChecked(ContactsItem item) {
        return myChecked.containsKey(item.getUserName());
    }

    /**
     * Returns the live map, so a caller's changes alter the selection directly.
     */
    public HashMap<String, ContactsItem> getMyChecked(){
        return myChecked;
    }
    /**
     * A new list over the current values, so changing it leaves the selection intact. Its order
     * follows HashMap iteration.
     */
    public List<ContactsItem> getCheckedItems(){
        return new ArrayList<ContactsItem>(myChecked.values());
    }


    @Override
    public VHPhoneItem onCreateViewHolder(ViewGroup viewGroup, int state) {
        View mView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.li_contact_item_synchronize, viewGroup, false);
        VHPhoneItem mVHPhoneItem = new VHPhoneItem(mView);
        return mVHPhoneItem;
    }


    @Override
    public void onBindViewHolder(VHPhoneItem holder, Cursor cursor, final int position) {

        final ContactsItem item = ContactsItem.fromLocalCursor(cursor);
        holder.mTvDesc.setText(item.getDesc());
        holder.mTvTitle.setText(item.getTitle());
        holder.mIvAvatar.setImageDrawable(item.getAvatar());
        final Boolean checked = isChecked(item) ;

        // The mail line appears only for items with an email and is filled through the
        // synchronize_mail_template string. Otherwise it is set to GONE so it takes no space.
        if(item.getEmail() != null){
            holder.mTvMail.setVisibility(View.VISIBLE);
            Log.d(TAG, item.getEmail());
            holder.mTvMail.setText(String.format(mContext.getString(R.string.synchronize_mail_template), item.getEmail()));
        }else holder.mTvMail.setVisibility(View.GONE);

        if (checked != null) {
            // Checkbox and background both follow the map rather than the checkbox's own state, so
            // recycled views show the correct selection.
            holder.mCbSelector.setChecked(checked);
            if(checked) holder.itemView.setBackgroundResource(R.drawable.background_item_pressed);
            else holder.itemView.setBackgroundResource(R.drawable.background_item_default);
        }

        // Both branches set padding and drawables because views are recycled. Without the reset, a
        // row with no country would keep the flag of a previous row.
        if(item.getCountry() != null){
            holder.mTvDesc.setCompoundDrawablePadding(5);
            holder.mTvDesc.setCompoundDrawablesWithIntrinsicBounds(countryCode.getResource(item.getCountry()), 0, 0, 0);
        }else {
            holder.mTvDesc.setCompoundDrawablePadding(0);
            holder.mTvDesc.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
         holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // Toggles using the item captured at bind time, so the value stored in the map
                    // is that row's ContactsItem.
                    mToggleChecked(item.getUserName(), item);
            }
        });
        // Only the cache is consulted here, not the item's own avatar, so on a cache miss the
        // avatar set above is replaced by the placeholder.
        if (!retrieveBitmapFromCache((holder.mIvAvatar), item.getUserName()))
        {
            // A load starts only for items that have a local photo id and are not already marked
            // changed.
            if(!item.isChanged() && item.getLocalPhotoId() != null) {
                new LoadPhoneAvatar().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, item);
                item.setChanged(true);
            }
        }
    }

    @Override
    public Filter getFilter() {
         Filter mFilter = new Filter() {
            @Override
             protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                 // performFiltering produced c on a worker thread; this method runs on the UI
                 // thread.
                 Cursor c = (Cursor)filterResults.values;

                 // An empty query also makes the loader reload everything. In every case the
                 // filtered cursor is then delivered through the same loader.
                 if (charSequence.length() == 0){
                     ((SynchronizeActivity) mContext).getLoaderManager().getLoader(SynchronizeActivity.PHONE_CONTACTS_LOADER).forceLoad();
                 }
                 ((SynchronizeActivity) mContext).getLoaderManager().getLoader(SynchronizeActivity.PHONE_CONTACTS_LOADER).deliverResult(c);
            }

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults mFilterResults = new FilterResults();
                String origin = charSequence.toString().toLowerCase();
                String mSelection = "name_low LIKE ?";
                // Only a trailing % is added, so "ann" becomes "ann%" and matches names that start
                // with it.
                String[] mSelectionArgs = new String[]{origin + "%"};
                Cursor cursor = SUMApplication.app().getContentResolver().query(SyncContract.PHONEBOOK.CONTENT_URI, null, mSelection, mSelectionArgs, PhonebookContentProvider.DEFAULT_SORT_ORDER);
                mFilterResults.values = cursor;
                return mFilterResults;
            }
        };
        return mFilter;
    }
    /**
     * Number of user names currently checked.
     */
    public int getCheckedSize(){
        return myChecked.size();
    }

    public void setOnSelectObserver(OnSelectObserver observer){
        this.onSelectObserver = observer;
    }
    public void setOnEmptyObserver(OnEmptyObserver observer){
        this.onEmptyObserver = observer;
    }
    /**
     * Holds the five child views found by id in the row layout, plus the row view that receives
     * clicks.
     */
    public class VHPhoneItem extends RecyclerView.ViewHolder{

        TextView mTvTitle;
        TextView mTvDesc;
        TextView mTvMail;
        CheckBox mCbSelector;
        ImageView mIvAvatar;
        View view;

        public VHPhoneItem(View convertView) {
            super(convertView);
            mTvDesc = (TextView)convertView.findViewById(R.id.tvDescription);
            mTvTitle = (TextView)convertView.findViewById(R.id.tvTitle);
            mCbSelector = (CheckBox)convertView.findViewById(R.id.cbSelect);
            mIvAvatar = (ImageView)convertView.findViewById(R.id.ivPhoneAvatar);
            mTvMail = (TextView)convertView.findViewById(R.id.tvUserMail);

            this.view = convertView;
        }
    }

    /**
     * Код для работы с кэшем аватаров из телефонной книги
     */
    public void saveBitmapToCache(Drawable mAvatar, String phone) {
        Bitmap image = ((BitmapDrawable)mAvatar).getBitmap();
        Cache.getInstance().getLru().put(phone, image);
    }

    /**
     * On a hit, shows the cached bitmap and returns true. On a miss, shows the placeholder and
     * returns false.
     */
    public boolean retrieveBitmapFromCache(ImageView mAvatar, String phone) {
    Bitmap bitmap = Cache.getInstance().getLru().get(phone);
        if (null == bitmap) {
            mAvatar.setImageDrawable(Resources.Avatar.SMALL_WHITE);
            return false;
        } else
            mAvatar.setImageBitmap(bitmap);
        return true;
    }
    /**
     * Each observer is optional and skipped when unset. The select observer gets true while at
     * least one item is checked; the empty observer gets true when the base count is zero.
     */
    public void checkButtonsState(){
        if(onSelectObserver != null)
            this.onSelectObserver.onItemSelected(!myChecked.isEmpty());
        if(onEmptyObserver != null) {
            this.onEmptyObserver.isEmptyPhoneBook(super.getCount() == 0);
        }
    }

    @Override
    public int getItemCount() {
        // Uses the base class's getCount, the same value checkButtonsState uses to decide
        // emptiness.
        return super.getCount();
    }

    /**
     * Loads a photo into the cache. Zero-sized images fall back to the placeholder uncached; only a
     * cached photo refreshes all rows, so a row whose photo loads empty is not loaded again at once.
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
        // Runs on a background thread; a result with zero width or height counts as no photo.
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
            // Compares against the shared placeholder by identity, so only a real, now cached
            // bitmap triggers the full refresh that lets retrieveBitmapFromCache find it.
            if (drawable != Resources.Avatar.SMALL_WHITE) notifyDataSetChanged();
        }
    }



}
