package fm.android.conference.webrtc;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import im.sum.data_types.Contact;
import im.sum.data_types.GroupData;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;
import im.sum.viewer.calls.CallParticipantItem;
import im.sum.viewer.list_adapters.ParticipantsAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioParticipantsFragment extends Fragment {

    private final static String TAG = AudioParticipantsFragment.class.getCanonicalName();

    private GroupData groupData;
    private Typeface myTypeface;
    private ParticipantsAdapter participantsAdapter;
    private List<CallParticipantItem> list;
    /** The rows by the login each stands for (a row shows a contact's display name). */
    private final Map<String, CallParticipantItem> rows = new HashMap<>();
    /**
     * The states the call has reported, by login. The call may report them before this page's
     * view (and its rows) exists, so the rows take them when they are made.
     */
    private final Map<String, CallParticipantItem.CallStatus> reported = new HashMap<>();

    public AudioParticipantsFragment() {
        this.list = new ArrayList<>();
    }



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        myTypeface = Typeface.createFromAsset(SUMApplication.app().getAssets(), "fonts/helvetica_light.otf");
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_audio_call_participants, null);
        TextView txt_participants = view.findViewById(R.id.txt_participants);
        TextView btn_add_participants = view.findViewById(R.id.btn_add_participants);

        RecyclerView recyclerView = view.findViewById(R.id.participantsRecycler);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        txt_participants.setTypeface(myTypeface);
        btn_add_participants.setTypeface(myTypeface);

        initAdapter(recyclerView);
        return view;
    }

    private void initAdapter(RecyclerView recyclerView) {
        createParticipantsList();
        participantsAdapter = new ParticipantsAdapter(list);
        recyclerView.setAdapter(participantsAdapter);
    }

    private void createParticipantsList() {
        // A view made again makes its rows again, from the states reported so far.
        list.clear();
        rows.clear();
        // The arguments must hold a CallArgument under CallArgument.TAG.
        CallArgument callArg = this.getArguments().getParcelable(CallArgument.TAG);

        if (callArg.hasGroup()) {
            groupData = SUMApplication.app().getAccountManager().getCurrentAccount().getGroup(callArg.roomID);
            // Group calls get one row per group user, in the group's order.
            for (String user : groupData.getGroupUsers()) {
                list.add(createParticipant(user));
            }
        } else {
            list.add(createParticipant(callArg.getUser()));
        }
    }

    private CallParticipantItem createParticipant(String login) {
        Contact contact = SUMApplication.app().getAccountManager().getCurrentAccount().getContact(login);
        CallParticipantItem participant = new CallParticipantItem();
        // Without a contact, the row shows the default avatar and the raw login.
        participant.avatar = contact == null ? SUMApplication.app().getResources().getDrawable(R.drawable.def_avatar_dialog_2x) : contact.getAvatar();
        participant.login = contact == null ? login : contact.getDisplayName();
        // A state the call has already reported counts. Otherwise the current account's own login
        // starts as CONNECTED and every other login starts as WAITING_TO_CONNECT.
        CallParticipantItem.CallStatus status = reported.get(login);
        if (status == null) {
            status = login.equals(getCurrentAccount().getLogin()) ? CallParticipantItem.CallStatus.CONNECTED : CallParticipantItem.CallStatus.WAITING_TO_CONNECT;
        }
        participant.callStatus = status;
        rows.put(login, participant);
        return participant;
    }

    /** The participant with this login is connected, whether or not the rows exist yet. */
    public void onParticipantConnected(String login) {
        setState(login, CallParticipantItem.CallStatus.CONNECTED);
    }

    /** A member left the call: the row shows the member unavailable. */
    public void onParticipantLeft(String login) {
        setState(login, CallParticipantItem.CallStatus.FUNC_UNAVAILABLE);
    }

    /**
     * Keeps the state for the row of this login (made now or later) and, once the rows exist,
     * shows it.
     */
    private void setState(String login, CallParticipantItem.CallStatus status) {
        if (login == null) return;
        reported.put(login, status);
        CallParticipantItem participant = rows.get(login);
        if (participant != null) {
            participant.callStatus = status;
            if (participantsAdapter != null) participantsAdapter.notifyDataSetChanged();
        }
    }

    public Account getCurrentAccount() {
        return SUMApplication.app().getAccountManager().getCurrentAccount();
    }

}
