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
import java.util.List;

public class AudioParticipantsFragment extends Fragment {

    private final static String TAG = AudioParticipantsFragment.class.getCanonicalName();

    private GroupData groupData;
    private Typeface myTypeface;
    private ParticipantsAdapter participantsAdapter;
    private List<CallParticipantItem> list;

    /**
     * The list exists from construction. Before onCreateView it is empty, so
     * onParticipantConnected finds nothing and never touches the unset adapter.
     */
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
        // The current account's own login starts as CONNECTED and every other login starts as
        // WAITING_TO_CONNECT.
        participant.callStatus = login.equals(getCurrentAccount().getLogin()) ? CallParticipantItem.CallStatus.CONNECTED : CallParticipantItem.CallStatus.WAITING_TO_CONNECT;
        return participant;
    }

    public void onParticipantConnected(String login) {
        for (CallParticipantItem participant : list) {
            // Null rows are skipped.
            if (participant != null) {
                // The comparison is against the shown name, which is the contact's display name
                // when a contact exists. Only the first match is updated, then the whole list is
                // redrawn.
                if (participant.login.equals(login)) {
                    participant.callStatus = CallParticipantItem.CallStatus.CONNECTED;
                    participantsAdapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    /** A member left the call: the row shows the member unavailable. */
    public void onParticipantLeft(String login) {
        for (CallParticipantItem participant : list) {
            if (participant != null && participant.login.equals(login)) {
                participant.callStatus = CallParticipantItem.CallStatus.FUNC_UNAVAILABLE;
                participantsAdapter.notifyDataSetChanged();
                return;
            }
        }
    }

    public Account getCurrentAccount() {
        return SUMApplication.app().getAccountManager().getCurrentAccount();
    }

}
