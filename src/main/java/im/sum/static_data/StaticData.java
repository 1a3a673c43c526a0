/*
 * Holds process-wide mutable state in static fields: UI and session flags, the app version string,
 * and references to the main contact and message views and adapters. Any code can read or change
 * these fields directly, with no locking. It also decodes base64 avatars into drawables and
 * formats the version for display.
 */
package im.sum.static_data;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import im.sum.data_types.api.contact.contactlist.AvatarBigResponse;
import im.sum.utils.Log;
import im.sum.viewer.list_adapters.DialogAdapter;
import im.sum.viewer.list_adapters.DialogGroupAdapter;
import im.sum.viewer.list_adapters.SUMContactsAdapter;

import java.io.File;
import java.util.List;

public abstract class StaticData {
	
	/**
	 * Stays "undefined" until setVersionName is called.
	 */
	private static String versionName = "undefined";
	
	public static boolean CHAT_MESSAGES_IS_ACTIVE = false;
	
	public static boolean isMyCall = false;
	
	public static boolean isVideoCallsEnabled = true;
	
	public static boolean isShowAutologin = true;
	
	public static boolean isGoToLogin = false;
	
	public static boolean isAutoLoginExit = false;
	
	public static boolean isSynchronization = false;
	
	public static boolean NOTIFICATION_IN_TASKBAR_ENABLE = true;
	
	public static String myPublicKey = "";
	
	public static boolean showNotify = false;
	
	public static boolean isUiStartedFromClick = false;
	
	public static String addSearchCurrentContact = "";
	
	public static List SearchContactsBuffer = null;
	
	public static boolean isInTheDialog = false;
	
	public static boolean isInTheRegisterNow = false;
	
	public static boolean SAVE_EXIF = false;
	
	public static File lastGeneratedFilePath = null;
	
	public static boolean isAuthed = false;
	
	public static BitmapDrawable decodeAvatar(AvatarBigResponse avatar) {
		BitmapDrawable bm = null;
		try {
			// A 17 KB scratch buffer is handed to BitmapFactory for decoding. Any exception while
			// reading or decoding the avatar is logged, and null is returned.
			byte[] storage = new byte[17 * 1024];
			BitmapFactory.Options dec = new BitmapFactory.Options();
			dec.inTempStorage = storage;
			byte[] data = Base64.decode(avatar.getParameter(AvatarBigResponse.Struct.DATA), Base64.DEFAULT);
			bm = new BitmapDrawable(null, BitmapFactory.decodeByteArray(data, 0, data.length, dec));
		} catch (Exception e) {
			Log.d("AvatarReques", " catch" + avatar.isEmpty());
		}
		return bm;
	}
	
	/**
	 * ScaleMode and ResizeMode list the same two constants but are separate types, so one can't be
	 * passed where the other is expected.
	 */
	public enum ScaleMode {
		EQUAL_OR_GREATER,
		EQUAL_OR_LOWER,
	}
	
	public enum ResizeMode {
		EQUAL_OR_GREATER,
		EQUAL_OR_LOWER,
	}
	
	public static String getVersionName() {
		return versionName;
	}
	
	public static String getVersionSplitted() {
		StringBuilder sb = new StringBuilder();
		try {
	        String[] vAC = StaticData.getVersionName().split("\\.", 4);
	        sb.append("build: ").append(vAC[0]).append(".").append(vAC[1]).append(".").append(vAC[2]).append(" (").append(vAC[3]).append(")");
		} catch (Exception ignored) { }
		return sb.toString();
	}
	
	public static void setVersionName(String versionName) {
		StaticData.versionName = versionName;
	}
	
	public static void notifyAdapter() {
		// The adapter field starts null and is only notified once something has assigned it.
		BaseAdapter adapterContacts = StaticData.mainViews.adapterContacts;
		if (adapterContacts != null) {
			adapterContacts.notifyDataSetChanged();
		}
	}
	
	public abstract static class mainViews {
		public static FrameLayout mFlMainContactLists;
		public static CircularProgressView mFlContactsWaiter;
		public static SUMContactsAdapter adapterContacts;
		public static DialogAdapter adapterMessages;
		public static ListView lvMessagesSingle;
		public static ListView lvMessagesGroup;
		public static ListView lvMessagesEncrypted;
		public static DialogGroupAdapter adapterMessagesGroup;
		public static DialogAdapter adapterMessaggesEncrypted;
	}
	
}
