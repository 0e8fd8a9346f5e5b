package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Dialog preference that edits an int in the range mMin..mMax with a SeekBar. The bar itself runs
 * from 0 to mMax - mMin, so bar progress is always the value minus mMin.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	
	//Namespaces to read attributes
	private static final String androidns = "http://schemas.android.com/apk/res/android";
	private static final String seekbarns = "http://schemas.android.com/apk/res/jp.gr.java_conf.matchama.VoiceTimeSignal";
	
	//Text gravity
	private int mTextGravity = 0;
	
	//Entries and values
	private String[] mEntries = null;			//表示文字列
	/**
	 * Parallel to mEntries. Each item must parse as a decimal int, and mEntries must hold at least
	 * as many items.
	 */
	private String[] mValues = null;			//実際の値
	
	private boolean mbShowEntry = false;		//表示文字列を表示するかどうか？
	
	//Allow a maximum and minimum
	private int mMax, mMin;						//最大値、最小値
	
	//Current values
	private int mValue, tmpValue;				//現在の値
	
	//Default value for persistance
	private int mDefault;						//デフォルトの値
	
	//Text to show as a description
	private String mDialogMessage;
	
	//Some private vars
	private SeekBar mSeekBar;
	private TextView mTitleText, mValueText;	//表示文字列用テキスト
	private int mTextColor;						//文字色
	private String mSuffix;						//サフィクス
	
	//Constructor
	public SeekBarPreference(Context context, AttributeSet attrs) { 
		super(context,attrs); 
		
		//Get string value for dialogMessage
		int stringId = attrs.getAttributeResourceValue(androidns, "dialogMessage", 0);
		if(stringId != 0){
			mDialogMessage = context.getString(stringId);
		}else{
			// A literal string is used when the attribute is not a resource reference. It stays
			// null when the attribute is absent.
			mDialogMessage = attrs.getAttributeValue(androidns, "dialogMessage");
		}
		
		//Get string value for suffix (read from the "text" attribute)
		stringId = attrs.getAttributeResourceValue(androidns, "text", 0);
		if(stringId != 0){
			mSuffix = context.getString(stringId);
		}else{
			mSuffix = attrs.getAttributeValue(androidns, "text");
		}
		
		//Read parameters from attributes
		mMin = attrs.getAttributeIntValue(seekbarns, "min", 0);
		// mMin comes from the app namespace but max from the android namespace. setMin/setMax take
		// effect on the next dialog bind.
		mMax = attrs.getAttributeIntValue(androidns, "max", 100);
		mTextColor = attrs.getAttributeIntValue(androidns, "text_color", Color.WHITE);
		
		//Set layout
		setDialogLayoutResource(R.layout.preference_dialog_seekbar);
	} 

	//Close dialog
	@Override 
	protected void onDialogClosed(boolean positiveResult) { 
		// The value is committed only on OK with a changed value. It is not applied when
		// persistence is off or a listener vetoes it.
		if (positiveResult && mValue != tmpValue){
			if (shouldPersist() && callChangeListener(new Integer(tmpValue))){
				//Set the progress
				setProgress(tmpValue);
			}
			
			//Dialog is closed
			super.onDialogClosed(positiveResult); 
		}
	}
	
	//Dialog is being created
	@Override 
	protected void onBindDialogView(View v) { 
		super.onBindDialogView(v); 
		
		//Get message area
		mTitleText = (TextView) v.findViewById(R.id.seekbar_title);
		mTitleText.setTextColor(mTextColor);
		// Zero keeps the gravity from the layout.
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
		// Example: min 5, max 60 gives a bar of 0..55, and value 20 sits at progress 15.
		mSeekBar.setMax( mMax - mMin );
		mSeekBar.setProgress( mValue - mMin );
		
		//Find string for value
		if(mbShowEntry && (mEntries != null) && (mValues != null)){
			boolean bFound = false;
			String strText = "";
			for(int i=0 ; i<mValues.length ; i++){
				// Throws NumberFormatException if an item is not a plain int. The first matching
				// item wins.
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
		
		// The listener is attached after the initial setProgress, so the text above is set by hand
		// rather than by the callback.
		mSeekBar.setOnSeekBarChangeListener(this);

		//tmpValue設定
		tmpValue = mValue;
	} 
	
	//ダミー
	protected void onAddSeekBarToDialogView(View dialogView, SeekBar seekBar){
	}
	
	//Restore base value
	@Override 
	protected Object onGetDefaultValue(TypedArray ta, int index) { 
		// Returns -1 when the default attribute cannot be read as an int.
		int defaultValue = ta.getInt(index, -1); 
		return defaultValue; 
	}
	
	//Set base value
	@Override 
	protected void onSetInitialValue(boolean restore, Object defaultValue) { 
		super.onSetInitialValue(restore, defaultValue);

		int temp = 0;
		if(restore){
			// The persisted value is used, falling back to mDefault. It is 0 when persistence is
			// off.
			temp = shouldPersist() ? getPersistedInt(mDefault) : 0;
		}
		else {
			temp = (Integer)defaultValue;
		}
		
		setProgress(temp);
	}
	
	//-------------------------------------
	//Set value for message dialog
	@Override
	public void setDialogMessage(CharSequence strDialogMessage){
		// The argument must be a String or this cast throws.
		mDialogMessage = (String) strDialogMessage;
		super.setDialogMessage(strDialogMessage);
	}
	
	//Set value for default
	public void setDefault(int iDef){
		mDefault = iDef;
		setProgress(mDefault);
	}
	
	//Set value for text gravity
	public void setGravity(int iGravity){
		mTextGravity = iGravity;
	}
	
	//-------------------------------------
	//SeekBarChangeListener 通知受信
	
	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch){
		// Holds the uncommitted value until the dialog closes with OK.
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
	
	@Override
	public void onStartTrackingTouch(SeekBar seek){
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seek){
	}
	
	//-------------------------------------
	//public method
	
	public void setSuffix(String strSuffix){
		mSuffix = strSuffix;
	}
	
	public void setMin(int iMin){
		 mMin = iMin;
	}
	
	public int getMin(){
		return mMin;
	}
	
	public void setMax(int iMax){
		 mMax = iMax;
	}
	
	public int getMax(){
		return mMax;
	}

	/**
	 * The value is persisted at once. Updating a bound bar also fires onProgressChanged, which
	 * resyncs tmpValue.
	 */
	public void setProgress(int progress){
		mValue = progress;
		if(mSeekBar != null){
			mSeekBar.setProgress(mValue-mMin);
		}
		persistInt(mValue);
	}
	
	public int getProgress(){
		return mValue;
	}
	
	public void setEntryAndValueArray(String[] strEntryArray, String[] strValueArray){
		mEntries = strEntryArray;
		mValues = strValueArray;
	}
	
	//表示文字列を表示するかどうか
	public void setShowEntryString(boolean bShow){
		mbShowEntry = bShow;
	}

}
