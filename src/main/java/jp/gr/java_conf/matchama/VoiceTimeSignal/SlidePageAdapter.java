/*
 * Supplies a fixed list of page fragments to a ViewPager2. SetFragmentsArray stores the list, and
 * createFragment and getItemCount read from it. The list should be set before the pager asks for
 * pages, because the initial empty list gives zero pages.
 */
package jp.gr.java_conf.matchama.VoiceTimeSignal;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

/**
 * ViewPager2のページ(Fragment_Mainの子Fragment)を並べるアダプタ
 */
public class SlidePageAdapter extends FragmentStateAdapter {

	/**
	 * Holds the caller's list itself rather than a copy, so later edits to that list change what
	 * the adapter reports.
	 */
	private ArrayList <Fragment> mFragmentArray = new ArrayList <Fragment> ();

	public SlidePageAdapter(@NonNull Fragment fragment) {
		super(fragment);
	}
	//--------------------------------------------------------------------------------------------------------------------
	/**
	 * ページのFragment一覧を設定する
	 *
	 * @param fragmentArray		ページ順のFragment
	 * @param titleArray		ページタイトル(タイトルはFragment_MainのTabLayoutMediatorが付けるので未使用)
	 */
	public void SetFragmentsArray(ArrayList <Fragment> fragmentArray, ArrayList <String> titleArray) {
		mFragmentArray = fragmentArray;
	}
	//--------------------------------------------------------------------------------------------------------------------
	@NonNull
	@Override
	public Fragment createFragment(int position) {
		// Returns the stored instance for the position instead of building a new fragment, so
		// position must lie in 0..size-1.
		return mFragmentArray.get(position);
	}
	//--------------------------------------------------------------------------------------------------------------------
	@Override
	public int getItemCount() {
		return mFragmentArray.size();
	}
}
