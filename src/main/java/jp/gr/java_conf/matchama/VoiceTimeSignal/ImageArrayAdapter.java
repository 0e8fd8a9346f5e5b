package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

/**
 * Rows of an image list dialog: each entry with its image in front, the row at mIndex checked.
 * The row layout is a CheckedTextView.
 */
public class ImageArrayAdapter extends ArrayAdapter<CharSequence> {
	private Drawable[] mImages;		// リスト画像 (null: 画像なし)
	private int mIndex;				// 選択中の位置 (-1: なし)

	public ImageArrayAdapter(Context context, int resource, CharSequence[] entries, Drawable[] images, int index) {
		super(context, resource, entries);
		mImages = images;
		mIndex = index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
		Drawable image = (mImages != null && position < mImages.length) ? mImages[position] : null;
		view.setCompoundDrawablesRelativeWithIntrinsicBounds(image, null, null, null);
		view.setChecked(position == mIndex);
		return view;
	}
}
