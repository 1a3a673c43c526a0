/*
 * Keeps the list, an optional waiting view and an optional empty view in step. Every change that
 * can affect them goes through update(): a new adapter, a new waiting or empty view, start or end
 * of waiting, and adapter change, insert or remove notifications. update() shows at most one of
 * the three; waiting wins over empty, and the list shows only when neither applies.
 */
package im.sum.viewer.custom;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView that shows a waiting view while its data loads and an empty view when its
 * adapter has no rows.
 */
public class EmptyRecyclerView extends RecyclerView {

    private View emptyView;
    private View waitingView;
    private boolean waiting;

    /**
     * Only events that can change the item count are handled, because a range change keeps the
     * count.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            update();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            update();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            update();
        }
    };

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Unregistering from the old adapter stops it from toggling these views after the swap.
        if (getAdapter() != null) getAdapter().unregisterAdapterDataObserver(observer);
        super.setAdapter(adapter);
        if (adapter != null) adapter.registerAdapterDataObserver(observer);
        update();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        update();
    }

    public void setWaitingView(View waitingView) {
        this.waitingView = waitingView;
        update();
    }

    public void startWaiting() {
        waiting = true;
        update();
    }

    public void endWaiting() {
        waiting = false;
        update();
    }

    private void update() {
        // With waiting off and 0 items, the empty view shows and the list is gone. With no
        // adapter, empty is false, so the list stays visible.
        boolean empty = !waiting && getAdapter() != null && getAdapter().getItemCount() == 0;
        if (waitingView != null) waitingView.setVisibility(waiting ? VISIBLE : GONE);
        if (emptyView != null) emptyView.setVisibility(empty ? VISIBLE : GONE);
        setVisibility(waiting || empty ? GONE : VISIBLE);
    }
}
