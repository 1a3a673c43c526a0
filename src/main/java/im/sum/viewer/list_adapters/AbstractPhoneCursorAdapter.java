/*
 * Passes the context and cursor straight to the cursor adapter base, adding only a public getter
 * for the stored context.
 */
package im.sum.viewer.list_adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * Cursor adapter of the contacts list.
 */
public abstract class AbstractPhoneCursorAdapter<VH extends RecyclerView.ViewHolder> extends AbstractSynchronizeAdapter<VH> {

    public AbstractPhoneCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    public Context getContext() {
        return mContext;
    }
}
