/*
 * Plain holder that only wraps the row view; it looks up no child views.
 */
package im.sum.viewer.list_adapters.model;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * VH for empty list items
 */
public class VHEmptyItem extends RecyclerView.ViewHolder{

    public VHEmptyItem(View itemView) {
        super(itemView);
    }
}
