/*
 * Fills a list of categories. Each row shows the category's name, a drawable looked up by its
 * stored name and filled with its color, a ring on the selected category, and an extra marker only
 * on id 1. Normally the selected category is Utils.categoryId; after setShareMode(true) it is
 * SharedDiary.categoryId. setShareMode redraws all rows.
 */
package com.galnovan.popdiary;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galnovan.category.CircleImageView;
import com.galnovan.sqlite.table.Category;
import com.galnovan.utils.ThemeUtils;
import com.galnovan.utils.Utils;

import java.util.ArrayList;

public class PagerCategoryAdapter extends ArrayAdapter<Category> {
	private Context context;
	private int layoutResourceId;
	private ArrayList<Category> data = new ArrayList<>();
	private boolean sharemode = false;
	
	public PagerCategoryAdapter(Context context, int layoutResourceId, ArrayList<Category> data) {
		super(context, layoutResourceId, data);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.data = data;
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		View row = convertView;
		CategoryHolder holder;

		final Category category = data.get(position);
		
		// New rows are inflated once and their child views cached in a holder. Recycled rows reuse
		// the holder from their tag, so every field is set again below.
		if(row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			
			holder = new CategoryHolder();
			holder.category_image = row.findViewById(R.id.pager_category_image);
			holder.category_no = row.findViewById(R.id.pager_category_no);
			holder.category_image_s = row.findViewById(R.id.pager_category_image_s);
			holder.category_name = row.findViewById(R.id.pager_category_name);
			row.setTag(holder);
		} else {
			holder = (CategoryHolder) row.getTag();
		}

		holder.category_name.setText(category.getCategoryName());
		
		// The drawable is resolved from its stored name at bind time; getIdentifier returns 0 when
		// no drawable has that name.
		int image = context.getResources().getIdentifier(category.getCategoryImage(), "drawable", context.getPackageName());
		holder.category_image.setImageResource(image);
		holder.category_image.setSolidColor(category.getCategoryColor());
		
		if(!sharemode) {
			if(category.getId() == Utils.categoryId) {
				ThemeUtils.SelectedRingColor(context, holder.category_image_s);
			} else {
				holder.category_image_s.setBackgroundResource(0);
			}
		} else {
			if(category.getId() == SharedDiary.categoryId) {
				ThemeUtils.SelectedRingColor(context, holder.category_image_s);
			} else {
				holder.category_image_s.setBackgroundResource(0);
			}
		}

		holder.category_no.setVisibility(category.getId() == 1 ? View.VISIBLE : View.GONE);
		
		return row;
	}
	
	/**
	 * Holds a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	private class CategoryHolder {
		CircleImageView category_image;
		ImageView category_no;
		ImageView category_image_s;
		TextView category_name;
	}
	
    public void setShareMode(boolean sharemode) {
    	this.sharemode = sharemode;
    	notifyDataSetChanged();
    }
	
}
