/*
 * Shows a stepped seek bar dialog for a StepSeekBarDialogPreference. When the view is bound it
 * copies the preference's settings and current value, then shifts the min..max range onto a
 * zero-based SeekBar. The seek bar and the prev/next buttons all change one pending value,
 * tmpValue, and onProgressChanged turns each bar position back into that value and refreshes the
 * text. On OK the pending value is written back to the preference only under the conditions
 * checked in onDialogClosed.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;

/**
 * ステップ付きシークバー設定フラグメントクラス
 * <p>StepSeekBarDialogPreference のダイアログを表示し、OKで値を確定する
 */
public class StepSeekBarDialogFragment extends PreferenceDialogFragmentCompat implements SeekBar.OnSeekBarChangeListener {

	// Copies of the preference's settings, read when the dialog view is bound.
	private int mTextGravity = 0;
	private String[] mEntries = null;			//表示文字列
	private String[] mValues = null;			//実際の値
	private boolean mbShowEntry = false;		//表示文字列を表示するかどうか？
	private boolean mbMinSecShow = false;		//分：秒表示にするかどうか？
	private String mStrMinUnit;					//分単位
	private String mStrSecUnit;					//秒単位
	private int mMax, mMin;						//最大値、最小値
	/**
	 * mValue is the preference's value when the view was bound; tmpValue is the pending value that
	 * OK would save.
	 */
	private int mValue, tmpValue;				//現在の値
	private CharSequence mDialogMessage;
	private int mTextColor;						//文字色
	private String mSuffix;						//サフィクス

	//ステップボタン用
	private ImageButton mButtonPrev = null;
	private ImageButton mButtonNext = null;

	//Some private vars
	private SeekBar mSeekBar;
	private TextView mTitleText, mValueText;	//表示文字列用テキスト

	/**
	 * ダイアログを表示するインスタンス生成
	 * @param key プリファレンスのキーを指定
	 * @return 生成したインスタンスを返す
	 */
	public static StepSeekBarDialogFragment newInstance(String key) {
		final StepSeekBarDialogFragment fragment = new StepSeekBarDialogFragment();
		// ARG_KEY is the key PreferenceDialogFragmentCompat reads to locate the preference later
		// returned by getPreference().
		final Bundle b = new Bundle(1);
		b.putString(ARG_KEY, key);
		fragment.setArguments(b);

		return fragment;
	}

	private StepSeekBarDialogPreference getStepSeekBarDialogPreference() {
		return (StepSeekBarDialogPreference) getPreference();
	}

	//Close dialog
	@Override 
	public void onDialogClosed(boolean positiveResult) { 
		StepSeekBarDialogPreference pref = getStepSeekBarDialogPreference();
		// An unchanged value skips the write entirely, so pressing OK without moving the bar
		// notifies no listener.
		if (positiveResult && mValue != tmpValue){
			// If the change listener returns false the new value is dropped and the preference
			// keeps its old progress.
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
		
		StepSeekBarDialogPreference pref = getStepSeekBarDialogPreference();
		mTextGravity = pref.getGravity();
		mEntries = pref.getEntryArray();
		mValues = pref.getValueArray();
		mbShowEntry = pref.getShowEntryString();
		mbMinSecShow = pref.getMinSecShow();
		mStrMinUnit = pref.getMinUnitText();
		mStrSecUnit = pref.getSecUnitText();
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
		// The SeekBar range starts at zero, so min is subtracted; e.g. min 5, max 60, value 20
		// gives bar max 55 and progress 15.
		mSeekBar.setMax( mMax - mMin );
		mSeekBar.setProgress( mValue - mMin );
		
		//Find string for value
		if(mbShowEntry && (mEntries != null) && (mValues != null)){
			boolean bFound = false;
			String strText = "";
			for(int i=0 ; i<mValues.length ; i++){
				// Each entry in mValues must parse as an integer, and mEntries must be at least as
				// long as mValues, since the same index is used in both.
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
				// With no matching entry the value falls back to its plain number plus suffix.
				String t = String.valueOf(mValue);
				mValueText.setText( mSuffix == null ? t : t.concat(mSuffix));
			}
		}
		else if(!mbMinSecShow){
			String t = String.valueOf(mValue);
			mValueText.setText( mSuffix == null ? t : t.concat(mSuffix));
		}
		else{
			//分：秒表示
			int iMin = mValue / 60;
			int iSec = mValue - (iMin * 60);
			String strMinSecText = "";
			if(iMin > 0){
				strMinSecText = String.valueOf(iMin) + mStrMinUnit + String.valueOf(iSec) + mStrSecUnit;
			}
			else{
				strMinSecText = String.valueOf(iSec) + mStrSecUnit;
			}
			mValueText.setText(strMinSecText);
		}

		
		// The listener is attached only after the initial progress and text are set, so setting
		// progress above does not call onProgressChanged.
		mSeekBar.setOnSeekBarChangeListener(this);

		//tmpValue設定
		tmpValue = mValue;
		
		//Prevボタン動作
		mButtonPrev = (ImageButton) v.findViewById(R.id.button_prev);
		mButtonPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The guard keeps the value at or above min; setProgress then triggers
				// onProgressChanged, which recomputes tmpValue and the shown text.
				if(tmpValue > mMin){
					tmpValue -= 1;
					mSeekBar.setProgress(tmpValue - mMin);
				}
			}
		});
		
		// Nextボタン動作
		mButtonNext = (ImageButton) v.findViewById(R.id.button_next);
		mButtonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The guard keeps the value at or below max, mirroring the prev button.
				if(tmpValue < mMax){
					tmpValue += 1;
					mSeekBar.setProgress(tmpValue - mMin);
				}
			}
		});
	} 
	
	//-------------------------------------
	//SeekBarChangeListener 通知受信

	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch){
		// Undoes the zero-based offset; e.g. min 5 and bar position 15 gives 20.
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
		else if(!mbMinSecShow){
			String t = String.valueOf(tmpValue);
			mValueText.setText( mSuffix == null ? t : t.concat(mSuffix));
		}
		else{
			//分：秒表示
			int iMin = tmpValue / 60;
			int iSec = tmpValue - (iMin * 60);
			String strMinSecText = "";
			if(iMin > 0){
				strMinSecText = String.valueOf(iMin) + mStrMinUnit + String.valueOf(iSec) + mStrSecUnit;
			}
			else{
				strMinSecText = String.valueOf(iSec) + mStrSecUnit;
			}
			mValueText.setText(strMinSecText);
		}
		
	}
	
	/**
	 * Required by the listener interface; touch start and stop need no action because every change
	 * arrives through onProgressChanged.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seek){
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seek){
	}
}
