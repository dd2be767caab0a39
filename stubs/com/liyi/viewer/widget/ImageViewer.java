/*
 * Replacement of ImageViewer's widget (com.liyi.viewer, not served): a black layer, hidden until
 * watch(), that pages through the pictures from the start position, each loaded by the app's
 * loader; a tap on a picture or the back key closes it.
 */
package com.liyi.viewer.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.liyi.viewer.ImageLoader;
import com.liyi.viewer.ViewData;

import java.util.List;

public class ImageViewer extends FrameLayout {

    private final ViewPager pager;
    private int startPosition;
    private List<?> imageData;
    private List<ViewData> viewData;
    private ImageLoader imageLoader;

    public ImageViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        setVisibility(GONE);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(-1, -1));
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    public void setImageData(List<?> imageData) {
        this.imageData = imageData;
    }

    public void setViewData(List<ViewData> viewData) {
        this.viewData = viewData;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void watch() {
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imageData.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView page = new ImageView(getContext());
                page.setOnClickListener(v -> close());
                container.addView(page, -1, -1);
                imageLoader.displayImage(position, imageData.get(position), page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.setCurrentItem(startPosition);
        setVisibility(VISIBLE);
    }

    public void close() {
        setVisibility(GONE);
        pager.setAdapter(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && getVisibility() == VISIBLE) {
            close();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
