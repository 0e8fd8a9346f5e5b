package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * Rows of Activity_SoundSelect: the sound name, a mark on the selected row and a play button.
 * The play button asks the service to play (or, pressed again, stop) the row's sound with
 * EVENT_SOUNDPLAY_SAMPLE; the service's EVENT_SOUNDPLAY_IMAGECHANGE reaches changePlayImage.
 */
public class SoundSelectArrayAdapter extends ArrayAdapter<String>
{
	private final Context		mContext;
	private final int			mLayoutId;
	private final String[]		mValues;
	private int					mIndex;						// 選択中の行
	private int					mPlayIndex = -1;			// 最後に再生ボタンを押した行
	private boolean				mbPlaying = false;			// サービスがサンプル再生中か

	public SoundSelectArrayAdapter(Context context, int layoutId, String[] entries, String[] values, int index)
	{
		super(context, layoutId, entries);
		mContext = context;
		mLayoutId = layoutId;
		mValues = values;
		mIndex = index;
	}

	public void setIndex(int index)
	{
		mIndex = index;
	}

	public int getIndex()
	{
		return mIndex;
	}

	/**
	 * Shows the stop image on the row being played while bPlay is true, the play image otherwise.
	 */
	public void changePlayImage(boolean bPlay)
	{
		mbPlaying = bPlay;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		if (view == null)
		{
			view = LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
		}

		((TextView) view.findViewById(R.id.tv_soundselect_name)).setText(getItem(position));
		((RadioButton) view.findViewById(R.id.rb_soundselect_mark)).setChecked(position == mIndex);

		ImageButton ibPlay = (ImageButton) view.findViewById(R.id.ib_soundselect_play);
		ibPlay.setImageResource((mbPlaying && (position == mPlayIndex)) ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
		ibPlay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mPlayIndex = position;

				Intent intent = new Intent();
				intent.setPackage(mContext.getPackageName());
				intent.setAction("jp.gr.java_conf.matchama.VoiceTimeSignal.EVENT_SOUNDPLAY_SAMPLE");
				intent.putExtra("PARAM_SELECTEDSOUND_CODE", Integer.parseInt(mValues[position]));
				mContext.sendBroadcast(intent);
			}
		});

		return view;
	}
}
