/*
 * Callbacks that tell the calls-history screen to show its loading, empty or filled state, to swap
 * in new items, and to stop refreshing.
 */
package im.sum.controllers.calls;

import java.util.List;

/**
 * The calls-history screen as CallsController drives it.
 */
public interface UICallHistoryListener {
    void showPageLoading();

    void showEmptyList();

    void showListWithItems();

    void swapList(List items);

    void stopRefreshing();
}
