/*
 * Lets the user pick an integer setting on a seek bar inside a preference dialog. When the dialog
 * view is bound, it copies the range, labels, color and suffix from its SeekBarDialogPreference
 * and sets the bar to run from 0 to max minus min. Each bar move updates a pending value and the
 * label under the title. When OK closes the dialog, the pending value is written back to the
 * preference. The key placed under ARG_KEY in newInstance is what lets the base class find the
 * preference.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;

/**
 * シークバー設定フラグメントクラス
 * <p>SeekBarDialogPreference のダイアログを表示し、OKで値を確定する
 */
public class SeekBarDialogFragment extends PreferenceDialogFragmentCompat implements SeekBar.OnSeekBarChangeListener {

	// Copies of the preference's settings, read when the dialog view is bound.
	private int mTextGravity = 0;
	private String[] mEntries = null;			//表示文字列
	private String[] mValues = null;			//実際の値
	private boolean mbShowEntry = false;		//表示文字列を表示するかどうか？
	private int mMax, mMin;						//最大値、最小値
	/**
	 * mValue is the value when the dialog opened, and tmpValue is the value the bar currently
	 * shows; the two are compared on close.
	 */
	private int mValue, tmpValue;				//現在の値
	private CharSequence mDialogMessage;
	private int mTextColor;						//文字色
	private String mSuffix;						//サフィクス

	//Some private vars
	private SeekBar mSeekBar;
	private TextView mTitleText, mValueText;	//表示文字列用テキスト

	/**
	 * ダイアログを表示するインスタンス生成
	 * @param key プリファレンスのキーを指定
	 * @return 生成したインスタンスを返す
	 */
	public static SeekBarDialogFragment newInstance(String key) {
		final SeekBarDialogFragment fragment = new SeekBarDialogFragment();
		final Bundle b = new Bundle(1);
		b.putString(ARG_KEY, key);
		fragment.setArguments(b);

		return fragment;
	}

	private SeekBarDialogPreference getSeekBarDialogPreference() {
		return (SeekBarDialogPreference) getPreference();
	}

	//Close dialog
	@Override 
	public void onDialogClosed(boolean positiveResult) { 
		SeekBarDialogPreference pref = getSeekBarDialogPreference();
		// Nothing is written on cancel or when the value is unchanged; the change listener can
		// still refuse the new value, and a non-persistent preference is never updated here.
		if (positiveResult && mValue != tmpValue){
			if (pref.isPersistent() && pref.callChangeListener(Integer.valueOf(tmpValue))){
				//Set the progress
				pref.setProgress(tmpValue);
			}
		}
	}
	
	//Dialog is being created
	@Override 
	protected void onBindDialogView(View v) { 
		super.onBindDialogView(v); 
		
		SeekBarDialogPreference pref = getSeekBarDialogPreference();
		mTextGravity = pref.getGravity();
		mEntries = pref.getEntryArray();
		mValues = pref.getValueArray();
		mbShowEntry = pref.getShowEntryString();
		mMax = pref.getMax();
		mMin = pref.getMin();
		mValue = pref.getProgress();
		mDialogMessage = pref.getDialogMessage();
		mTextColor = pref.getTextColor();
		mSuffix = pref.getSuffix();
		
		//Get message area
		mTitleText = (TextView) v.findViewById(R.id.seekbar_title);
		mTitleText.setTextColor(mTextColor);
		if(mTextGravity > 0){
			mTitleText.setGravity(mTextGravity);
		}
		if (mDialogMessage != null){
			mTitleText.setText(mDialogMessage);
		}
		
		//Get text area
		mValueText = (TextView) v.findViewById(R.id.seekbar_value);
		mValueText.setTextColor(mTextColor);
		mValueText.setGravity(Gravity.CENTER_HORIZONTAL);
		mValueText.setTextSize(32);
		
		//所定のバーに変更
		mSeekBar = (SeekBar) v.findViewById(R.id.seekbar);
		// The bar can't start below zero, so the range is shifted; with min 5, max 60 and value 20
		// the bar runs 0..55 at progress 15.
		mSeekBar.setMax( mMax - mMin );
		mSeekBar.setProgress( mValue - mMin );
		
		//Find string for value
		if(mbShowEntry && (mEntries != null) && (mValues != null)){
			boolean bFound = false;
			String strText = "";
			for(int i=0 ; i<mValues.length ; i++){
				if(Integer.parseInt(mValues[i]) == mValue){
					strText = mEntries[i];
					bFound = true;
					break;
				}
			}
			if(bFound){
				mValueText.setText(strText);
			}
			else{
				String t = String.valueOf(mValue);
				mValueText.setText( mSuffix == null ? t : t.concat(mSuffix));
			}
		}
		else{
			String t = String.valueOf(mValue);
			mValueText.setText( mSuffix == null ? t : t.concat(mSuffix));
		}
		
		// The listener is attached only after the initial setProgress, so that call never reaches
		// onProgressChanged, and tmpValue then starts equal to mValue.
		mSeekBar.setOnSeekBarChangeListener(this);

		//tmpValue設定
		tmpValue = mValue;
	} 
	
	//-------------------------------------
	//SeekBarChangeListener 通知受信
	
	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch){
		// Undoes the shift made in onBindDialogView; progress 15 with min 5 gives 20.
		tmpValue = mMin + value;
		
		//Find string for value
		if(mbShowEntry && (mEntries != null) && (mValues != null)){
			boolean bFound = false;
			String strText = "";
			for(int i=0 ; i<mValues.length ; i++){
				if(Integer.parseInt(mValues[i]) == tmpValue){
					strText = mEntries[i];
					bFound = true;
					break;
				}
			}
			if(bFound){
				mValueText.setText(strText);
			}
			else{
				String t = String.valueOf(tmpValue);
				mValueText.setText( mSuffix == null ? t : t.concat(mSuffix));
			}
		}
		else{
			String t = String.valueOf(tmpValue);
			mValueText.setText( mSuffix == null ? t : t.concat(mSuffix));
		}
		
	}
	
	/**
	 * Both touch callbacks are empty because onProgressChanged already tracks every move.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seek){
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seek){
	}
}
