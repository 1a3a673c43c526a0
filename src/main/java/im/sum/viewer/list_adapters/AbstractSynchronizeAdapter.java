/*
 * Lets a RecyclerView read from one shared Cursor: the item count is the cursor's row count,
 * binding moves that cursor to the row and hands it to the subclass, and changeCursor swaps the
 * data set and refreshes the list.
 */
package im.sum.viewer.list_adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter over the rows of a cursor; row ids come from its "_id" column.
 */
public abstract class AbstractSynchronizeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected Context mContext;
    private Cursor cursor;

    public AbstractSynchronizeAdapter(Context context, Cursor cursor) {
        this.mContext = context;
        this.cursor = cursor;
    }

    /**
     * The cursor passed here is the adapter's single cursor, already moved to position, so the row
     * must be read before anything moves it again.
     */
    public abstract void onBindViewHolder(VH holder, Cursor cursor, int position);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindViewHolder(holder, getItem(position), position);
    }

    public int getCount() {
        // A null or closed cursor counts as zero rows, so the list shows empty instead of reading
        // from it.
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public int getItemCount() {
        return getCount();
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getLong(getItem(position).getColumnIndexOrThrow("_id"));
    }

    /**
     * The cursor moved to the row.
     */
    public Cursor getItem(int position) {
        cursor.moveToPosition(position);
        return cursor;
    }

    /**
     * Shows the rows of the new cursor and closes the old one.
     */
    public void changeCursor(Cursor newCursor) {
        Cursor old = cursor;
        cursor = newCursor;
        // The old cursor is not closed when the same one is passed again, since the adapter would
        // then hold a closed cursor; a null newCursor empties the list through getCount.
        if (old != null && old != newCursor) old.close();
        notifyDataSetChanged();
    }
}
