/*
 * Row holder reusing the base title, description and icon lookups unchanged.
 */
package im.sum.viewer.list_adapters.model;

import android.view.View;

public class VHFoundedItem extends VHBaseHolder {
    public VHFoundedItem(View itemView) {
        super(itemView);
    }
}
