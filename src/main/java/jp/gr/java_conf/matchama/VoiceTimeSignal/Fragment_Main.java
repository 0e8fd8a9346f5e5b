/*
 * Hosts three child pages (time signal, speak time and alarm) in a ViewPager2 with a TabLayout,
 * and reopens the page last shown. onCreate stores the hosting activity in mContext, and
 * onCreateView needs it for preferences and strings. onCreateView builds the child list, hands it
 * to SlidePageAdapter, adds the tabs and attaches a TabLayoutMediator that titles each tab from
 * mTitleTextArray. It then selects the saved page and registers a callback that saves each newly
 * selected page. Preferences hold page codes 1 to 3, while pager positions run 0 to 2; the switch
 * and TabPositionIndexToPageCode convert between the two.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;

public class Fragment_Main extends Fragment {

	/**
	 * Null until onCreate runs, so onCreateView depends on onCreate having run first.
	 */
	private Context mContext = null;

	private ViewPager2 mViewPager = null;
	private SlidePageAdapter mPagerAdapter = null;
	private TabLayout mTabLayout = null;
	private TabLayout.Tab mTabNo1 = null;
	private TabLayout.Tab mTabNo2 = null;
	private TabLayout.Tab mTabNo3 = null;

	/**
	 * Indexed by pager position, so its order must match the child fragment order built in
	 * onCreateView.
	 */
	private ArrayList <String> mTitleTextArray = new ArrayList<String>();


	//====================================================================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = getActivity();
	}
	//--------------------------------------------------------------------------------------------------------------------
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	//--------------------------------------------------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;

		// The same preference file name the child pages read and write.
		SharedPreferences pref = mContext.getSharedPreferences("VoiceTimeSignal_Pref", Context.MODE_PRIVATE);

		// 1:時報ページ 2:時刻読み上げページ 3:アラームページ
		int lastDisplayPage = pref.getInt("Pref_Display_Page", 1);

		view = inflater.inflate(R.layout.layout_fragment_pager, container, false);
		mViewPager = view.findViewById(R.id.pager);


		// The order of adding fixes each page's position: 0 is time signal, 1 is speak time, 2 is
		// alarm. The titles, the start-page switch and TabPositionIndexToPageCode all assume this
		// order.
		ArrayList <Fragment> ChildFragmentArray = new ArrayList <Fragment> ();
		Fragment childFragment = null;

		childFragment = new Fragment_Main_VoiceTimeSignal();
		ChildFragmentArray.add(childFragment);

		childFragment = new Fragment_Main_SpeakTime();
		ChildFragmentArray.add(childFragment);

		childFragment = new Fragment_Main_Alarm();
		ChildFragmentArray.add(childFragment);

		mPagerAdapter = new SlidePageAdapter(this);
		// The second argument is passed as null.
		mPagerAdapter.SetFragmentsArray(ChildFragmentArray, null);

		mViewPager.setAdapter(mPagerAdapter);

		//===================================================
		// TabLayoutを設定する
		//---------------------------------------------------
		mTabLayout = view.findViewById(R.id.tab_layout);

		CreateVoiceTimeSignalTabs(mContext, mTabLayout);

		//---------------------------------------------------------
		mTitleTextArray.clear();

		String strTitle_VoiceTimeSignalTab = mContext.getString(R.string.txt_Tab_Title_VoiceTimeSignal);
		String strTitle_SpeakTimeTab = mContext.getString(R.string.txt_Tab_Title_SpeakTime);
		String strTitle_AlarmTab = mContext.getString(R.string.txt_Tab_Title_Alarm);

		mTitleTextArray.add(strTitle_VoiceTimeSignalTab);
		mTitleTextArray.add(strTitle_SpeakTimeTab);
		mTitleTextArray.add(strTitle_AlarmTab);

		//---------------------------------------------------------
		TabLayoutMediator.TabConfigurationStrategy generator = (tab, position) -> tab.setText(mTitleTextArray.get(position));
		// Created after the adapter is set on the pager; the generator labels each tab with the
		// title at the same position.
		TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(mTabLayout, mViewPager, generator);
		tabLayoutMediator.attach();

		//-------------------------------------------------------------------------------------------------
		int startPageIndex = 0;

		// Maps the stored page code to a pager position. For example, code 3 gives index 2, and
		// any code outside 1 to 3 falls back to index 0.
		switch (lastDisplayPage) {
		case 1:
			startPageIndex = 0;
			break;

		case 2:
			startPageIndex = 1;
			break;

		case 3:
			startPageIndex = 2;
			break;

		default:
			startPageIndex = 0;
			break;
		}
		
		mViewPager.setCurrentItem(startPageIndex);

		// 表示ページを保存(次回起動時にこのページを開く)
		mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageSelected(int position) {
				// Stores the code, not the position, so position 2 is saved as 3. apply writes in
				// the background without blocking the page change.
				pref.edit().putInt("Pref_Display_Page", TabPositionIndexToPageCode(position)).apply();
			}
		});

		return view;
	}
	//--------------------------------------------------------------------------------------------------------------------
	private void CreateVoiceTimeSignalTabs(Context context, TabLayout tab){
		String strTitle = "";

		//---------------------------------------------------------
		strTitle = context.getString(R.string.txt_Tab_Title_VoiceTimeSignal);

		mTabNo1 = tab.newTab();
		mTabNo1.setText(strTitle);

		View tabItem = CreatTabView(context, strTitle);
		mTabNo1.setCustomView(tabItem);
		tab.addTab(mTabNo1);

		//---------------------------------------------------------
		strTitle = context.getString(R.string.txt_Tab_Title_SpeakTime);

		mTabNo2 = tab.newTab();
		mTabNo2.setText(strTitle);

		tabItem = CreatTabView(context, strTitle);
		mTabNo2.setCustomView(tabItem);
		tab.addTab(mTabNo2);

		//---------------------------------------------------------
		strTitle = context.getString(R.string.txt_Tab_Title_Alarm);

		mTabNo3 = tab.newTab();
		mTabNo3.setText(strTitle);

		tabItem = CreatTabView(context, strTitle);
		mTabNo3.setCustomView(tabItem);

		tab.addTab(mTabNo3);
	}	
	//--------------------------------------------------------------------------------------------------------------------
	private View CreatTabView(Context context, String text) {
		View result = null;
		Application application = getActivity().getApplication();
		if (application != null) {
			// Inflated with the application context and no parent.
			result = View.inflate(application, R.layout.layout_tab_item, null);
			if (result != null) {
				TextView textView = (TextView) result.findViewById(R.id.tab_item_text);
				textView.setText(text);
			}
		}
		return result;
	}
	//--------------------------------------------------------------------------------------------------------------------
	public int TabPositionIndexToPageCode(int tabPosition){
		int pageCode = 1;

		switch(tabPosition) {
		case 0:
			pageCode = 1;
			break;

		case 1:
			pageCode = 2;
			break;

		case 2:
			pageCode = 3;
			break;
			
		default:
			pageCode = 1;
			break;
		}

		return pageCode;
	}
	//--------------------------------------------------------------------------------------------------------------------

	//====================================================================================================================
}
