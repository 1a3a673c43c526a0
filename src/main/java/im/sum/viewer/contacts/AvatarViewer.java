/*
 * Shows a contact's avatar full-screen. onCreate sends a big-avatar request for the login returned
 * by MainActivity.getContactsLogin over the current account's contacts client. The callback
 * onAvatarCallBack decodes the Base64 image, puts it in the image view and hides the spinner. A
 * failed request, an empty or undecodable image, or a second timeout all end the same way, with
 * the small white placeholder shown. attemptCount is shared between onCreate and the callback and
 * limits the request to one resend.
 */
package im.sum.viewer.contacts;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.BaseActivity;
import im.sum.chat.MainActivity;
import im.sum.configuration.Resources;
import im.sum.data_types.api.contact.contactlist.AvatarBigRequest;
import im.sum.data_types.api.contact.contactlist.AvatarBigResponse;
import im.sum.data_types.api.contact.contactlist.AvatarRequest;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

public class AvatarViewer extends BaseActivity
{
	ImageView avatarImageView;
	ImageButton buttonBack;
	Account account;
	CircularProgressView progressView;
	int attemptCount;

	public AvatarViewer()
	{
		// Read when the activity object is built, before onCreate, so the request and any retry
		// both use the account that is current at that moment.
		account = SUMApplication.app().getAccountManager().getCurrentAccount();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_avatar);

		// Counts sends, not retries. It is set to 2 here and decremented after the first send
		// below, leaving 1. The first timeout then resends (1 becomes 0), and the second timeout
		// shows the placeholder.
		attemptCount = 2;

		avatarImageView = findViewById(R.id.avatarImageView);
		buttonBack = findViewById(R.id.btnBack);
		progressView = findViewById(R.id.circular_progress);

		progressView.startAnimation();

		AvatarBigRequest ab = new AvatarBigRequest();

		ab.setCallBack(onAvatarCallBack);

		ab.setParameters(AvatarRequest.Struct.WHOSE_AVATAR,
				MainActivity.getContactsLogin());
		ab.execute(account.getConnections().getContactsClient());

		attemptCount--;

		buttonBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	private AbstractInvoker<AvatarBigResponse> onAvatarCallBack = new AbstractInvoker<AvatarBigResponse>()
	{
		// Holds the decoded image between onBackground and onSuccess. It stays null when the
		// response failed, was empty, or decoding threw.
		private BitmapDrawable avatar;

		@Override
		public void onBackground(AvatarBigResponse input)
		{
			if (input.isSuccess() && !input.isEmpty()) {
				avatar = decodeAvatar(input);
			}
		}

		@Override
		public void onSuccess(AvatarBigResponse result)
		{
			if(avatarImageView != null && progressView != null) {
				// The bitmap is checked as well, because BitmapFactory.decodeByteArray returns
				// null for bytes it cannot decode, which leaves a drawable with no image in it.
				if (!result.isEmpty() && avatar != null && avatar.getBitmap() != null) {
					avatarImageView.setImageDrawable(avatar);
				} else {
					avatarImageView.setImageDrawable(Resources.Avatar.SMALL_WHITE);
				}
				progressView.setVisibility(View.GONE);
				avatarImageView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onError(AvatarBigResponse error)
		{
			if(avatarImageView != null && progressView != null) {
				avatarImageView.setImageDrawable(Resources.Avatar.SMALL_WHITE);
				progressView.setVisibility(View.GONE);
				avatarImageView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onResponseTimeOut(AbstractJMessage request)
		{
			if(attemptCount > 0) {
				request.execute(account.getConnections().getContactsClient());
				attemptCount--;
			} else {
				// The view updates are posted to the UI thread here, while onSuccess and onError
				// update the views directly.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (avatarImageView != null && progressView != null) {
							avatarImageView.setImageDrawable(Resources.Avatar.SMALL_WHITE);
							progressView.setVisibility(View.GONE);
							avatarImageView.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}
	};

	private BitmapDrawable decodeAvatar(AvatarBigResponse avatarResponse) {
		// Any exception from Base64 or bitmap decoding lands in the catch and yields null, which
		// onSuccess turns into the placeholder.
		try {
			// 17 * 1024 = 17408 bytes of scratch memory, handed to the decoder through
			// inTempStorage.
			byte[] bma = new byte[17 * 1024];

			BitmapFactory.Options bfo = new BitmapFactory.Options();

			bfo.inTempStorage = bma;

			byte[] decodedString = Base64.decode(avatarResponse.getParameter(AvatarBigResponse.Struct.DATA), Base64.DEFAULT);

			return new BitmapDrawable(null, BitmapFactory.decodeByteArray(decodedString,
					0, decodedString.length, bfo));
		} catch (Exception e) {
			Log.d("AvatarReques", " catch" + avatarResponse.isEmpty());
			return null;
		}
	}
}
