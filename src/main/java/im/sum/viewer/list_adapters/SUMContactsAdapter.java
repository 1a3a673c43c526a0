package im.sum.viewer.list_adapters;

import android.widget.BaseAdapter;

/**
 * Type of a list adapter held by StaticData.mainViews (its chat screen is not part of this app).
 */
public abstract class SUMContactsAdapter extends BaseAdapter {
}
