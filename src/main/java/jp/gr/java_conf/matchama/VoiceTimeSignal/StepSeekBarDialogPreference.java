package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import androidx.preference.DialogPreference;

/**
 * Same as SeekBarDialogPreference, plus prev/next buttons that step the value by one, and an
 * optional minutes/seconds display. StepSeekBarDialogFragment shows the dialog.
 */
public class StepSeekBarDialogPreference extends DialogPreference {
	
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
	private boolean mbMinSecShow = false;		//分：秒表示にするかどうか？
	/**
	 * Default unit marks placed after minutes and seconds. setMinSecUnitText replaces them.
	 */
	private String mStrMinUnit = "'";			//分単位
	private String mStrSecUnit = "\"";			//秒単位
	
	//Allow a maximum and minimum
	private int mMax, mMin;						//最大値、最小値
	
	//Current values
	private int mValue;							//現在の値
	
	//Default value for persistance
	private int mDefault;						//デフォルトの値
	
	//Some private vars
	private int mTextColor;						//文字色
	private String mSuffix;						//サフィクス
	
	//Constructor
	public StepSeekBarDialogPreference(Context context, AttributeSet attrs) { 
		super(context,attrs); 
		
		// DialogPreference reads android:dialogMessage (a resource or a literal string).
		//Get string value for suffix (read from the "text" attribute)
		int stringId = attrs.getAttributeResourceValue(androidns, "text", 0);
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
		mTextColor = attrs.getAttributeIntValue(androidns, "textColor", Color.WHITE);
		
		//Set layout
		setDialogLayoutResource(R.layout.preference_dialog_stepseekbar);
	} 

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
	//Set value for default
	public void setDefault(int iDef){
		mDefault = iDef;
		setProgress(mDefault);
	}
	
	//Set value for text gravity
	public void setGravity(int iGravity){
		mTextGravity = iGravity;
	}
	
	public void setMinSecShow(boolean bMinSecShow){
		mbMinSecShow = bMinSecShow;
	}
	
	public void setMinSecUnitText(String strMin, String strSec){
		mStrMinUnit = strMin;
		mStrSecUnit = strSec;
	}

	public boolean getMinSecShow(){return mbMinSecShow;}

	public String getMinUnitText(){return mStrMinUnit;}

	public String getSecUnitText(){return mStrSecUnit;}
	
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
	 * The value is persisted at once. An open dialog keeps its own value until it closes.
	 */
	public void setProgress(int progress){
		mValue = progress;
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

	public boolean getShowEntryString(){return mbShowEntry;}

	public String[] getEntryArray(){return mEntries;}

	public String[] getValueArray(){return mValues;}

	public int getTextColor(){return mTextColor;}

	public int getGravity(){return mTextGravity;}

	public String getSuffix(){return mSuffix;}

}
