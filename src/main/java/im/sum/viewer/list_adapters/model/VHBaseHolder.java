/*
 * Holds one recycler row and looks up its description, title and icon views once, so binding code
 * can reach them through public fields without searching the row again.
 */
package im.sum.viewer.list_adapters.model;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.yalantis.ucrop.R;

/**
 * Base VH item for recyclers
 */
public class VHBaseHolder extends RecyclerView.ViewHolder {


    public TextView mTvDesc;
    public TextView mTvTitle;
    public ImageView mIvAvatar;

    /**
     * The whole row view, the same object as itemView.
     */
    public View view;


    public VHBaseHolder(View itemView) {
        super(itemView);

        this.mTvDesc = (TextView) itemView.findViewById(R.id.tvDescription);
        this.mTvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
        this.mIvAvatar = (ImageView) itemView.findViewById(R.id.icon);

        this.view = itemView;
    }
}
