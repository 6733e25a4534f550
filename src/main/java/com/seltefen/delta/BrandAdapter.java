/*
 * Shows a flat list of brands as a grid with three brands per row, using one inflated row layout
 * per list row. getView maps row r to list indices 3r, 3r+1 and 3r+2 and fills the three slots
 * from a cached holder. Each visible slot loads a logo sized to a third of the screen width, shows
 * the brand name, and opens BrandActivity for that brand when tapped. Every inflated row is
 * tracked through a weak reference, so recycle and close can release those views later. close
 * clears the list and inflater, so nothing can be bound afterwards.
 */
package com.seltefen.delta;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BrandAdapter extends BaseAdapter {

    /**
     * Holds the nine child views of one inflated row, so a recycled row is rebound without calling
     * findViewById again. Each slot has a clickable container, a logo and a resizing name view.
     */
    private class BrandRowHolder {
        View firstContainer = null;
        ImageView firstLogo = null;
        AutoResizeTextView firstName = null;
        View secondContainer = null;
        ImageView secondLogo = null;
        AutoResizeTextView secondName = null;
        View thirdContainer = null;
        ImageView thirdLogo = null;
        AutoResizeTextView thirdName = null;
    }

    private LayoutInflater inflater;
    /**
     * Flat brand list, read in groups of three per row; close sets it to null.
     */
    private ArrayList brands;
    /**
     * Weak references to every row view this adapter inflated, so recycle can reach them without
     * keeping them from garbage collection.
     */
    private List viewRefs = new ArrayList();

    public BrandAdapter(Context context, LayoutInflater inflater, ArrayList<app.res.BitmapLoadTracker> brandsList) {
        this.inflater = inflater;
        this.brands = brandsList;
    }

    public void close() {
        try {
            brands = null;
            inflater = null;
            // recycle runs before the list is cleared and nulled, because it iterates viewRefs.
            recycle();
            viewRefs.clear();
            viewRefs = null;
        } catch (NullPointerException e) {}
    }

    public ArrayList<app.res.BitmapLoadTracker> getBrandsList() {
        return brands;
    }

    @Override
    public int getCount() {
        if (brands == null)
            return 0;

        // three brands per row
        return (int) Math.ceil(brands.size() / 3.0);
    }

    @Override
    public app.res.BitmapLoadTracker getItem(int position) {
        // Returns only the first brand of the row; the second and third brands are read only
        // inside getView.
        return (app.res.BitmapLoadTracker) brands.get(position * 3);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the hashCode of the row's first brand.
        return ((app.res.BitmapLoadTracker) brands.get(position * 3)).hashCode();
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView,  ViewGroup parent) {
        BrandRowHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(AppResources.LayoutRes.fragment_shops_brand_item, null);
            holder = new BrandRowHolder();
            holder.firstContainer = convertView.findViewById(AppResources.IdRes.brand_1);
            holder.firstLogo = (ImageView) convertView.findViewById(AppResources.IdRes.brand_logo_1);
            holder.firstName = (AutoResizeTextView) convertView.findViewById(AppResources.IdRes.brand_name_1);
            holder.secondContainer = convertView.findViewById(AppResources.IdRes.brand_2);
            holder.secondLogo = (ImageView) convertView.findViewById(AppResources.IdRes.brand_logo_2);
            holder.secondName = (AutoResizeTextView) convertView.findViewById(AppResources.IdRes.brand_name_2);
            holder.thirdContainer = convertView.findViewById(AppResources.IdRes.brand_3);
            holder.thirdLogo = (ImageView) convertView.findViewById(AppResources.IdRes.brand_logo_3);
            holder.thirdName = (AutoResizeTextView) convertView.findViewById(AppResources.IdRes.brand_name_3);
            // The tag carries the holder, so the else branch can fetch it from a recycled view.
            convertView.setTag(holder);
            // The reference is added only when a row is inflated, so each row view is listed once.
            viewRefs.add(new WeakReference(convertView));
        } else {
            holder = (BrandRowHolder) convertView.getTag();
        }

        //first
        final app.res.BitmapLoadTracker item = (app.res.BitmapLoadTracker) brands.get(position * 3);

        // Target logo size is one third of the screen width minus 14 dp; with 1080 px and density
        // 3.0 that is 360 - 42 = 318 px.
        ShopsFragment.getInstance().getImageDownloaderMC().downloadByMaxSquareSize(item.getLogoUrl(), holder.firstLogo, MyApplication.getDisplayMetrics2().widthPixels / 3 - (int) (MyApplication.getDisplayMetrics2().density * 14), 6);
        holder.firstName.setText(item.getName());
        holder.firstName.resizeText();
        // The listener is replaced on every bind, so a recycled row opens the brand it now shows
        // and not the one it showed before.
        holder.firstContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts BrandActivity through the MainActivity singleton with the brand id and
                // name as extras, applies a slide transition, and logs the event only in release
                // builds.
                Intent intent = new Intent(MainActivity.getInstance(), BrandActivity.class);
                intent.putExtra("brandId", item.getId());
                intent.putExtra("brandName", item.getName());
                MainActivity.getInstance().startActivity(intent);
                MainActivity.getInstance().overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
                if (AppResources.BuildFlags.RELEASE) MyApplication.getInstance().sendEvent("go_brandpage", "from_brandlist", item.getName(), 1L);
            }
        });


        //second
        if (position * 3 + 1 < brands.size()) {
            final app.res.BitmapLoadTracker secondItem = (app.res.BitmapLoadTracker) brands.get(position * 3 + 1);
            holder.secondContainer.setVisibility(View.VISIBLE);
            ShopsFragment.getInstance().getImageDownloaderMC().downloadByMaxSquareSize(secondItem.getLogoUrl(), holder.secondLogo, MyApplication.getDisplayMetrics2().widthPixels / 3 - (int) (MyApplication.getDisplayMetrics2().density * 14), 6);
            holder.secondName.setText(secondItem.getName());
            holder.secondName.resizeText();
            holder.secondContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.getInstance(), BrandActivity.class);
                    intent.putExtra("brandId", secondItem.getId());
                    intent.putExtra("brandName", secondItem.getName());
                    MainActivity.getInstance().startActivity(intent);
                    MainActivity.getInstance().overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
                    if (AppResources.BuildFlags.RELEASE) MyApplication.getInstance().sendEvent("go_brandpage", "from_brandlist", secondItem.getName(), 1L);
                }
            });
        } else {
            // INVISIBLE keeps the slot's space, so the first brand stays in its column. Clearing
            // the listener stops a reused row from opening a brand it no longer shows.
            holder.secondContainer.setVisibility(View.INVISIBLE);
            holder.secondContainer.setOnClickListener(null);
        }

        //third
        if (position * 3 + 2 < brands.size()) {
            final app.res.BitmapLoadTracker thirdItem = (app.res.BitmapLoadTracker) brands.get(position * 3 + 2);
            holder.thirdContainer.setVisibility(View.VISIBLE);
            ShopsFragment.getInstance().getImageDownloaderMC().downloadByMaxSquareSize(thirdItem.getLogoUrl(), holder.thirdLogo, MyApplication.getDisplayMetrics2().widthPixels / 3 - (int) (MyApplication.getDisplayMetrics2().density * 14), 6);
            holder.thirdName.setText(thirdItem.getName());
            holder.thirdName.resizeText();
            holder.thirdContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.getInstance(), BrandActivity.class);
                    intent.putExtra("brandId", thirdItem.getId());
                    intent.putExtra("brandName", thirdItem.getName());
                    MainActivity.getInstance().startActivity(intent);
                    MainActivity.getInstance().overridePendingTransition(AppResources.AnimRes.multi_in_right, AppResources.AnimRes.multi_out_left);
                    if (AppResources.BuildFlags.RELEASE) MyApplication.getInstance().sendEvent("go_brandpage", "from_brandlist", thirdItem.getName(), 1L);
                }
            });
        } else {
            // Same hiding rule as the second slot, applied when index 3r+2 is past the end.
            holder.thirdContainer.setVisibility(View.INVISIBLE);
            holder.thirdContainer.setOnClickListener(null);
        }

        // All three name views get a software layer on every bind, including hidden slots.
        holder.firstName.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        holder.secondName.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        holder.thirdName.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        return convertView;
    }

    /**
     * Clears the holder tag and releases the view tree of each row that is still reachable.
     * References whose views were collected are skipped but stay in the list.
     */
    public void recycle() {
        Iterator<WeakReference> i = viewRefs.iterator();
        WeakReference ref;
        while (i.hasNext()) {
            ref = i.next();
            if (ref.get() != null) {
                ((View) ref.get()).setTag(null);
                MainActivity.releaseViewHierarchy(((View) ref.get()));
            }
        }
    }

}
