/*
 * Builds its layout in code: a black ViewPager whose adapter reads the activity's images list.
 * onCreate fills that list before setting the adapter, so getCount is never asked about a null
 * list. Each page is a new ImageView that Glide fills asynchronously and that destroyItem removes
 * again.
 */
package com.lanvalio.sketch.common;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.lanvalio.sketch.shared.SharedCollectionDetailActivity;

import java.util.ArrayList;

/**
 * Screenshots full screen: one swipeable page per URL of extra "images", starting at "pos".
 */
public class FullscreenImageActivity extends AppCompatActivity {

    public ViewPager pager;
    public ArrayList<String> images;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra becomes an empty list, which gives a pager with no pages instead of a
        // crash.
        images = getIntent().getStringArrayListExtra("images");
        if (images == null) {
            images = new ArrayList<>();
        }
        pager = new ViewPager(this);
        // The pager is created in code rather than inflated, so it has no id unless one is
        // generated.
        pager.setId(View.generateViewId());
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new ImagePagerAdapter());
        // An out-of-range "pos" is clamped by ViewPager to the last page. With no images, no page
        // is shown.
        pager.setCurrentItem(getIntent().getIntExtra("pos", 0));
        setContentView(pager);
    }

    /**
     * One ImageView per image URL.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key, so identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image = new ImageView(FullscreenImageActivity.this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The signature becomes part of Glide's cache key for the URL.
            Glide.with(getApplicationContext()).load(images.get(position))
                    .signature(SharedCollectionDetailActivity.getImageSignature()).into(image);
            container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key is the ImageView added in instantiateItem, so removing it detaches that
            // page.
            container.removeView((View) object);
        }
    }
}
