/*
 * Shows the current account's call history and switches between the loading, empty and list pages
 * when the controller asks. While resumed, the fragment is registered as the controller's UI
 * listener. It then asks for history without forcing a reload and for the reload state. On pause
 * it detaches. The controller pushes pages and item lists back through the UICallHistoryListener
 * methods. The refresh button stays disabled from a tap until the controller calls stopRefreshing.
 */
package im.sum.viewer.calls;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.safeum.android.R;

import im.sum.controllers.calls.CallsController;
import im.sum.controllers.calls.UICallHistoryListener;
import im.sum.data_types.VoiceMessage;
import im.sum.p2p.CallItem;
import im.sum.store.SUMApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The calls tab of the main screen: the current account's calls history as its CallsController
 * holds it, with the loading and empty pages. The controller drives it while the screen is shown;
 * Refresh asks the server again.
 */
public class CallsFragment extends Fragment implements UICallHistoryListener {

    /**
     * Created once per fragment instance, so it outlives view recreation; only swapList replaces
     * its rows.
     */
    private final CallsAdapter adapter = new CallsAdapter();
    private View loading;
    private View empty;
    private View list;
    private View refresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calls, container, false);
        loading = view.findViewById(R.id.calls_loading);
        empty = view.findViewById(R.id.calls_empty);
        RecyclerView recycler = view.findViewById(R.id.calls_list);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.setAdapter(adapter);
        list = recycler;
        refresh = view.findViewById(R.id.calls_refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled until the controller calls stopRefreshing, so repeated taps can't
                // queue more forced updates.
                refresh.setEnabled(false);
                // Passes true, where onResume passes false; the difference is the forced reload
                // from the server.
                controller().updateHistory(true);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attaching first lets the callbacks triggered by the next two calls reach this fragment.
        controller().attachUi(this);
        controller().updateHistory(false);
        controller().checkReloadState();
    }

    @Override
    public void onPause() {
        // Detaching before super.onPause keeps controller callbacks away from a paused fragment.
        controller().detachUiComponent();
        super.onPause();
    }

    private CallsController controller() {
        // Resolved from the current account on every call rather than cached in a field.
        return SUMApplication.app().getCurrentAccount().getCallsController();
    }

    @Override
    public void showPageLoading() {
        show(loading);
    }

    @Override
    public void showEmptyList() {
        show(empty);
    }

    @Override
    public void showListWithItems() {
        show(list);
    }

    @Override
    public void swapList(List items) {
        // The raw List is copied, so later changes to the caller's list don't alter the rows until
        // the next swap. Every element must be a CallItem, or binding fails with a
        // ClassCastException.
        adapter.items = new ArrayList<CallItem>(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void stopRefreshing() {
        refresh.setEnabled(true);
    }

    private void show(View page) {
        // Exactly the given page becomes visible and the other two are hidden.
        for (View view : new View[]{loading, empty, list}) {
            view.setVisibility(view == page ? View.VISIBLE : View.GONE);
        }
    }

    /** A row a call: the icon of its kind (incoming, outgoing, missed), the opponent and when. */
    private static class CallsAdapter extends RecyclerView.Adapter<CallsAdapter.Holder> {

        private List<CallItem> items = new ArrayList<>();

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.li_call_item, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            CallItem item = items.get(position);
            holder.state.setImageResource(item.getState().getResourcesID());
            holder.opponent.setText(item.getDisplayName());
            VoiceMessage mail = item.getVoiceMessage();
            // With a voice message, the duration is split by /60 and %60 into two numbers for the
            // format; 125 gives 2 and 5.
            holder.when.setText(mail == null ? item.getWhen() : holder.when.getContext().getString(
                    R.string.voice_mail_duration, item.getWhen(), mail.getDuration() / 60, mail.getDuration() % 60));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static class Holder extends RecyclerView.ViewHolder {
            final ImageView state;
            final TextView opponent;
            final TextView when;

            Holder(View view) {
                super(view);
                state = view.findViewById(R.id.call_state);
                opponent = view.findViewById(R.id.call_opponent);
                when = view.findViewById(R.id.call_when);
            }
        }
    }
}
