/*
 * Binds a list of call participants to RecyclerView rows. Each row shows the participant's avatar,
 * login, status text, and a status icon chosen from the call status. The list is kept by
 * reference, so the caller's later changes show up once the adapter is notified.
 */
package im.sum.viewer.list_adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import im.sum.viewer.calls.CallParticipantItem;

import java.util.List;

public class ParticipantsAdapter extends RecyclerView.Adapter<ParticipantsAdapter.ViewHolder> {

	private List<CallParticipantItem> list;

	public class ViewHolder extends RecyclerView.ViewHolder {
		TextView mTvDesc, mTvTitle;
		ImageView mIvAvatar, mIvStatus;

		public ViewHolder(View view) {
			super(view);
			mTvDesc = (TextView) view.findViewById(R.id.item_call_participant_desc);
			mTvTitle = (TextView) view.findViewById(R.id.item_call_participant_title);
			mIvAvatar = (ImageView) view.findViewById(R.id.item_call_avatar);
			mIvStatus = (ImageView) view.findViewById(R.id.item_call_status_image);
		}
	}

	public ParticipantsAdapter(List<CallParticipantItem> list) {
		// Not copied: getItemCount and onBindViewHolder both read this same list.
		this.list = list;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflated with attachToRoot false, because RecyclerView adds the row to its parent
		// itself.
		View itemView = LayoutInflater.from(parent.getContext())
									  .inflate(R.layout.layout_call_participant_item, parent, false);

		return new ViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		CallParticipantItem item = list.get(position);
		holder.mIvAvatar.setImageDrawable(item.avatar);

		holder.mTvTitle.setText(item.login);
		// callStatus must be non-null here, since its text is read directly.
		holder.mTvDesc.setText(item.callStatus.text);

		holder.mIvStatus.setImageResource(getImageResource(item.callStatus));
	}

	@Override
	public int getItemCount() {
		return list.size();
	}

	private int getImageResource(CallParticipantItem.CallStatus status) {
		// WAITING_TO_CONNECT gets the online icon, CONNECTED and YOU share the ready icon, and any
		// other status falls through to the disconnected icon.
		if (status == CallParticipantItem.CallStatus.WAITING_TO_CONNECT)
			return R.drawable.ic_phone_audio_online;
		else if (status == CallParticipantItem.CallStatus.CONNECTED)
			return R.drawable.ic_phone_audio_ready;
		else if (status == CallParticipantItem.CallStatus.YOU)
			return R.drawable.ic_phone_audio_ready;

		return R.drawable.ic_phone_audio_disconnected;
	}
}
