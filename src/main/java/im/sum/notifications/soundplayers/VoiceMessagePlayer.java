package im.sum.notifications.soundplayers;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.ToggleButton;

import com.safeum.android.R;

import im.sum.data_types.VoiceMessage;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Plays one voice message through a MediaPlayer. The toggle button must be set before playback
 * ends, because the completion listener updates it.
 */
public class VoiceMessagePlayer  {

    public enum MediaPlayerStatus {
        NOT_CREATED,
        PLAYING,
        STOPPED
    }

    private MediaPlayer mediaPlayer = null;
    private MediaPlayerStatus mediaPlayerStatus;

    ToggleButton toggleButton;

    public void assignVoiceMessage(VoiceMessage voiceMessage){
        Context appContext =  SUMApplication.app();
        try {
            // The mp3 bytes are copied to a cache file so MediaPlayer can read them through a file
            // descriptor. The file is deleted once the player holds its data source; deleteOnExit
            // removes it at VM exit if that point is not reached.
            File voiceFile = File.createTempFile("voiceMessage", "mp3", appContext.getCacheDir());
            voiceFile.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(voiceFile);
            fos.write(voiceMessage.getMp3data());
            fos.close();
            if (this.mediaPlayer != null)
                this.mediaPlayer.release();
            this.mediaPlayer = new MediaPlayer();
            FileInputStream fis = new FileInputStream(voiceFile);

            // On completion the status returns to STOPPED and the button is unchecked and shown as
            // heard.
            this.mediaPlayer.setOnCompletionListener(
                    new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            Log.d("VoiceMail", "on completion");
                            VoiceMessagePlayer.this.mediaPlayerStatus = MediaPlayerStatus.STOPPED;
                            toggleButton.setChecked(false);
                            toggleButton.setBackgroundResource(R.drawable.button_voicemail_heared);
                        }
                    }
            );

            this.mediaPlayer.setDataSource(fis.getFD());
            fis.close();
            voiceFile.delete();
            this.mediaPlayer.prepare();
            Log.d("VoiceMail", "exiting play");

        } catch (IOException e) {
            e.toString();
            e.printStackTrace();
            // A player that could not be prepared is dropped, so startPlay and stopPlay do nothing.
            if (this.mediaPlayer != null) {
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
        }
    }

    public void setToggleButton(ToggleButton toggleButton) {
        this.toggleButton = toggleButton;
    }

    /**
     * Does nothing until assignVoiceMessage has prepared a player.
     */
    public  void startPlay() {
        if (this.mediaPlayer == null)
            return;
        this.mediaPlayer.start();
        this.mediaPlayerStatus = MediaPlayerStatus.PLAYING;
    }


    public  void stopPlay(){
        if (this.mediaPlayer == null)
            return;
        this.mediaPlayer.stop();
        this.mediaPlayerStatus = MediaPlayerStatus.STOPPED;
        // A stopped player starts again only once prepared, so a later startPlay plays from the
        // beginning.
        try {
            this.mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

}
