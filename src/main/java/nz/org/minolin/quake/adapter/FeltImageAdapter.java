/*
 * Pages a ViewPager through a fixed set of drawables held in a TypedArray, using one inflated
 * slide per entry. The page count is the array length. Each page key is the slide view itself,
 * which is added to the container when created and removed when destroyed.
 */
package nz.org.minolin.quake.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import nz.org.minolin.quake.R;

/**
 * 加载Earthquake report图片的适配器
 */
public class FeltImageAdapter extends PagerAdapter {

    private final LayoutInflater inflater;
    private final TypedArray images;

    public FeltImageAdapter(Context context, TypedArray images) {
        this.images = images;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return this.images.length();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.slide, container, false);

        ImageView imageView = view.findViewById(R.id.image);
        // getResourceId falls back to 0 for an entry that is not a resource reference.
        imageView.setImageResource(this.images.getResourceId(position, 0));
        container.addView(view, 0);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so comparing the view with the
        // key is enough.
        return view.equals(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
