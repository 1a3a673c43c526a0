package im.sum.viewer.list_adapters;

import android.view.View;

/**
 * Be communicate with adapters.
 */

public interface IRecyclerListener {
    void onItemClick(View view, int position);
}
