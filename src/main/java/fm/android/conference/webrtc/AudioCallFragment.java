/*
 * Hosts an audio call screen as a two-page pager: page 0 is an InnerAudioFragment and page 1 an
 * AudioParticipantsFragment, both given this fragment's own arguments. The call side drives the
 * screen through the public methods, which reach the pages through the adapter, while a broadcast
 * receiver registered for the life of the view moves the pager. onStartConversationX marks the
 * caller connected, starts the call timer and routes audio to the earpiece in communication mode.
 * Each page accessor needs onCreateView to have run first, since the adapter and pager are made
 * there.
 */
package fm.android.conference.webrtc;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class AudioCallFragment extends Fragment {
    public static final String TAG = "AudioCallFragment";
    public static final String SLIDER_ACTION = TAG + ".SLIDER_ACTION";

    private AudioStreamManager audioStreamManager;
    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    /**
     * Pager positions of the two pages, matching the order in which onCreateView adds them to the
     * list.
     */
    private int INNER_FRAGMENT = 0;
    private int PARTICIPANTS_FRAGMENT = 1;

    private StateSliderReceiver stateSliderReceiver;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_audio_call, null);
        // Kept for onStartConversationX, which sets the output device and the audio mode through
        // it.
        audioStreamManager = AudioStreamManager.getInstance();

        List<Fragment> listFr = new ArrayList<>();
        stateSliderReceiver = new StateSliderReceiver();
        // The filter matches intents whose action is TAG, not SLIDER_ACTION; SLIDER_ACTION is only
        // the name of the int extra. This registration is paired with the unregister in
        // onDestroyView.
        this.getActivity().registerReceiver(stateSliderReceiver, new IntentFilter(TAG));

        Fragment innerAudioFragment = new InnerAudioFragment();
        // Both pages get the same arguments bundle; the participants page reads its CallArgument
        // from it.
        innerAudioFragment.setArguments(this.getArguments());

        Fragment participantsFragment = new AudioParticipantsFragment();
        participantsFragment.setArguments(this.getArguments());
        listFr.add(innerAudioFragment);
        listFr.add(participantsFragment);

        pager = view.findViewById(R.id.pager);
        pagerAdapter = new PagerAdapter(this.getFragmentManager(), listFr);
        pager.setAdapter(pagerAdapter);

        return view;
    }

    /**
     * Returns the instance held in the adapter's list rather than looking it up in the fragment
     * manager, so each call gives the same object.
     */
    public InnerAudioFragment getInnerAudioFragment() {
        return (InnerAudioFragment) pagerAdapter.getItem(INNER_FRAGMENT);
    }

    public AudioParticipantsFragment getAudioParticipantsFragment() {
        return (AudioParticipantsFragment) pagerAdapter.getItem(PARTICIPANTS_FRAGMENT);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.getActivity().unregisterReceiver(stateSliderReceiver);
    }


    /**
     * Registered through the activity without a handler, so onReceive runs on the main thread and
     * can move the pager directly.
     */
    class StateSliderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // 0 returns to the first page, 1 toggles between the two pages
            switch (intent.getIntExtra(SLIDER_ACTION, 0)) {
                // A missing extra reads as 0, and any value other than 0 or 1 leaves the page as
                // it is.
                case 0:
                    setCurrentPage(0);
                    break;
                case 1:
                    setCurrentPage(getCurrentPage() == 0 ? 1 : 0);
                    break;
            }
        }
    }


    public void stop() {
        if (this.getInnerAudioFragment() != null) {
            this.getInnerAudioFragment().stop();
        }
    }

    public void onStartConversationX() {
        Log.d(TAG, "onStartConversationX");
        Account currentAccount = SUMApplication.app().getAccountManager().getCurrentAccount();
        // The caller's row is found by its login, whatever name the row shows.
        this.getAudioParticipantsFragment().onParticipantConnected(currentAccount.getCallsController().getCaller());
        this.getInnerAudioFragment().startCallChronometer();
        // MODE_IN_COMMUNICATION is the Android audio mode for VoIP calls; it is set after the
        // device is chosen.
        this.getAudioStreamManager().setAudioDevice(AudioStreamManager.AudioDevice.EARPIECE);
        this.getAudioStreamManager().getAudioManager().setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    public void onReady(String message) {
        Log.d(TAG, "onReady");
        // The participant whose connection is up.
        this.getAudioParticipantsFragment().onParticipantConnected(message);
    }

    public void stopReconnectWaiter() {
        if (this.getInnerAudioFragment() != null) {
            this.getInnerAudioFragment().stopReconnectWaiter();
        }
    }

    /**
     * Returns the call page's elapsed time text, or an empty string when there is no call page.
     */
    public String getCallTime() {
        if (this.getInnerAudioFragment() != null) {
            return this.getInnerAudioFragment().getCallTime();
        }
        return "";
    }


    class PagerAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> list;

        public PagerAdapter(FragmentManager fm, List<Fragment> list) {
            super(fm);
            this.list = list;
        }

        @Override
        public Fragment getItem(int position) {
            return this.list.get(position);
        }

        @Override
        public int getCount() {
            return this.list.size();

        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as gone on notifyDataSetChanged, so
            // it rebuilds the pages instead of keeping the old ones.
            return POSITION_NONE;
        }

        @Override
        public float getPageWidth(int position) {

            // The call page fills the pager's width, while the participants page takes 72% of it,
            // so when it is shown part of the call page stays in view beside it.
            if (position == 0) return 1f;
            return 0.72f;
        }
    }

    public int getCurrentPage() {
        return pager.getCurrentItem();
    }

    /**
     * ViewPager scrolls smoothly to the page and clamps a position outside 0..1 to the nearest
     * page.
     */
    public void setCurrentPage(int currentPage) {
        pager.setCurrentItem(currentPage);
    }

    public AudioStreamManager getAudioStreamManager() {
        return audioStreamManager;
    }
}
