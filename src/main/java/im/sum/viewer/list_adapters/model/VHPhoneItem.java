package im.sum.viewer.list_adapters.model;

import android.view.View;

/**
 * VH for a phone contact item
 */
public class VHPhoneItem extends VHBaseHolder {
    /**
     * Reuses the base lookups; phone items bind no extra views.
     */
    public VHPhoneItem(View itemView) {
        super(itemView);
    }
}
