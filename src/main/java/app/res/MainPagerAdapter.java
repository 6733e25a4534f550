/*
 * Supplies a FragmentPagerAdapter with a fixed set of seven fragments, all created eagerly in the
 * constructor.
 */
package app.res;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.seltefen.delta.TouchingmoneyFragment;
import com.seltefen.delta.InfoListFragment;

public class MainPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter
{
	private Fragment[] fragments;
	
	public MainPagerAdapter(FragmentManager fm)
	{
		super(fm);
		// Array index is the page index and getCount reports its length, so adding a page means
		// growing the array and filling the new slot.
		fragments = new Fragment[7];
		fragments[0] = new com.seltefen.delta.AppState();
		fragments[1] = new com.seltefen.delta.AppController();
		fragments[2] = new com.seltefen.delta.CouponListFragment();
		fragments[3] = new com.seltefen.delta.ShopsFragment();
		fragments[4] = new TouchingmoneyFragment();
		fragments[5] = new InfoListFragment();
		fragments[6] = new com.seltefen.delta.SettingFragment();
	}
	
	@Override
	public int getCount()
	{
		return fragments.length;
	}
	
	@Override
	public Fragment getItem(int position)
	{
		// Returns the same instance on every call for a position; positions outside 0 to 6 throw
		// ArrayIndexOutOfBoundsException.
		return fragments[position];
	}
}
