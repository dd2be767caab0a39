/*
 * Shows a swipeable series of welcome images. In guide mode, the default, the array ends with a 0
 * entry that renders a blank page. Dragging from the last real image toward that page saves the
 * shown flag and moves on to MainActivity. When the launching intent sets the welcome extra to
 * false, the blank page is dropped and no page listener is attached, so the images can only be
 * browsed.
 */
package com.mirito.szsports.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.common.core.util.PreferenceUtils;
import com.mirito.szsports.R;
import com.mirito.szsports.map.AppConstants;

/**
 * Activity for App welcome
 */
public class WelcomeActivity extends Activity {

	public final String tag = getClass().getSimpleName();

	private ViewPager viewPager;
	/**
	 * Pager adapter that builds one ImageView per resource id; a 0 id yields an image view with no
	 * picture.
	 */
	static class GuidePagerAdapter extends PagerAdapter {

	    private Context context;
        private int[] imageResIds = null; 
	    
	    public GuidePagerAdapter(Context context, int[] imageResIds) {
	        this.context = context;
			this.imageResIds = imageResIds;
	    }

	    @Override
	    public int getCount() {
			return imageResIds != null ? imageResIds.length : 0;
	    }

	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        // Each page is its own ImageView, so the view itself is the page key.
	        return view == object;
	    }

	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(context);
			imageView.setImageResource(getImageResId(position));
			container.addView(imageView);
			return imageView;
	    }

	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
	    }

	    public int getImageResId(int position) {
			return imageResIds != null ? imageResIds[position] : 0;
	    }
	}
	private GuidePagerAdapter adapter;

	/**
	 * The trailing 0 is the blank page that guide mode's swipe-out check relies on.
	 */
	private int[] imageResIds = new int[] { R.drawable.welcome1,
			R.drawable.welcome2, R.drawable.welcome3, R.drawable.welcome4,
			R.drawable.welcome5, 0 };

	private boolean showGuide = true;

	ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageScrolled(int currentIndex, float positionOffset,
			int positionOffsetPixels) {
			// Fires while dragging from the last real image (index count - 2, so 4 with six
			// entries) more than 20 px toward the empty page. It records the guide as shown and
			// opens MainActivity once; later callbacks find the activity finishing.
			if (currentIndex == adapter.getCount() - 2
					&& positionOffsetPixels > 20 && !isFinishing()) {
				PreferenceUtils.putBoolean(WelcomeActivity.this, AppConstants.welcomeShownPref, true);
				Intent intent = new Intent(WelcomeActivity.this,
						MainActivity.class);
				startActivity(intent);
				finish();
			}
		}
	};

	private void initViews() {
		viewPager = (ViewPager) findViewById(R.id.welcome_viewpager);
		// Only guide mode watches scrolling, so only guide mode can leave for MainActivity.
		if (showGuide) {
			viewPager.setOnPageChangeListener(pageChangeListener);
		}
		adapter = new GuidePagerAdapter(this, imageResIds);
		viewPager.setAdapter(adapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_activity);
		// showGuide stays true when the extra is absent.
		if (getIntent().hasExtra(AppConstants.extraIsWelcome)) {
			showGuide = getIntent().getBooleanExtra(AppConstants.extraIsWelcome, true);
		}
		if (!showGuide) {
			imageResIds = new int[] { R.drawable.welcome1,
					R.drawable.welcome2, R.drawable.welcome3, R.drawable.welcome4,
					R.drawable.welcome5 };
		}
		initViews();
	}
}
