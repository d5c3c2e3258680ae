/*
 * Supplies the pages of a full-screen photo pager. Each page holds a zoomable PhotoView loaded
 * through Glide and two caption TextViews filled from a parallel notes list. instantiateItem
 * inflates the page, picks the caption by position, aligns it and records the page's caption
 * layout in a position-keyed map. notifyDataSetChanged walks that map and shows or hides every
 * caption layout according to the static viewNote flag of RDiaryPhotoView. The adapter must be
 * built with that activity, because a tap on the image casts the activity to that class.
 */
package com.galnovan.photo;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.galnovan.popdiary.R;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.ArrayList;

public class RDiaryPhotoAdapter extends PagerAdapter {
	private Activity _activity; //액티비티
	private ArrayList<String> _filePaths; //파일주소 ArrayList
	/**
	 * Indexed by caption slot, not by page. With the first photo present, page p reads slot p.
	 * Otherwise page p reads slot p + 1, and page 0 also puts slot 0 in the upper caption.
	 */
	private ArrayList<String> _notes; //사진설명 ArrayList
	private String _textAlign;
	/**
	 * True when the first photo path was non-empty; it selects which of the two index mappings
	 * instantiateItem uses.
	 */
	private boolean _isPhotoPath01;
    @NonNull
	private RequestManager _glide;
    /**
     * Maps a page position to that page's caption layout (not the page root), so
     * notifyDataSetChanged can toggle the captions of pages already created.
     */
    private SparseArray<View> views = new SparseArray<>();
    /**
     * Reloaded on every instantiateItem and shared by all caption layouts; they stay null until
     * the first page is created, which is harmless because the map is empty until then.
     */
    private Animation animFadeIn, animFadeOut;
	
	// constructor
	public RDiaryPhotoAdapter(Activity activity, @NonNull RequestManager glide, ArrayList<String> filePaths, ArrayList<String> notes, String textAlign, boolean isPhotoPath01) {
		this._activity = activity;
		this._filePaths = filePaths;
		this._notes = notes;
		this._textAlign = textAlign;
		this._isPhotoPath01 = isPhotoPath01;
        this._glide = glide;
	}

    @Override
	public int getCount() {
		// The page count follows the file path list alone; note slots past the last photo are
		// never read.
		return this._filePaths.size();
	}

	@Override
	public boolean isViewFromObject(View view, @NonNull Object object) {
		// instantiateItem returns the inflated root itself as the page key, so an identity
		// comparison is enough.
		return view == object;
	}

	@SuppressWarnings("deprecation")
	@NonNull
    @Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Assigned on every path of the switch, including the default for positions above 9, so
		// the final variable is always set before use.
		final String note02;

		LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.r_diary_photo_image, container, false);

		final PhotoView pv = view.findViewById(R.id.imgDisplay);
		final TextView tv1 = view.findViewById(R.id.photo_note_01);
		final TextView tv2 = view.findViewById(R.id.photo_note_02);
		RelativeLayout layout = view.findViewById(R.id.photo_note_layout);

		// toggling the top and bottom bars on touching image
        pv.setOnClickListener(v -> ((RDiaryPhotoView)_activity).ClickImageView());

        animFadeIn = AnimationUtils.loadAnimation(_activity, R.anim.n_fade_in);
        animFadeOut = AnimationUtils.loadAnimation(_activity, R.anim.n_fade_out);

        // Worked example: with the first photo missing, page 2 shows slot 3; with it present, page
        // 2 shows slot 2. TextUtils.isEmpty treats null and empty alike, so missing intent extras
        // become empty captions.
        switch (position) {
        case 0:
        	if (_isPhotoPath01) {
        		if(!TextUtils.isEmpty(_notes.get(0))) {
        			note02 = _notes.get(0);
        		} else {
        			note02 = "";
        		}
        	} else {
        		// Only on page 0 without a first photo does the upper caption receive text; every
        		// other page leaves tv1 as inflated.
        		if(!TextUtils.isEmpty(_notes.get(0))) {
        			tv1.setText(_notes.get(0));
        		}
        		if(!TextUtils.isEmpty(_notes.get(1))) {
        			note02 = _notes.get(1);
        		} else {
        			note02 = "";
        		}
        	}
	        break;

        case 1:
        	if (_isPhotoPath01) {
        		if(!TextUtils.isEmpty(_notes.get(1))){
            		note02 = _notes.get(1);
            	} else {
            		note02 = "";
            	}
        	} else {
        		if(!TextUtils.isEmpty(_notes.get(2))) {
        			note02 = _notes.get(2);
        		} else {
        			note02 = "";
        		}
        	}
	        break;
	    
        case 2:
        	if (_isPhotoPath01) {
        		if(!TextUtils.isEmpty(_notes.get(2))) {
            		note02 = _notes.get(2);
            	} else {
            		note02 = "";
            	}
        	} else {
        		if(!TextUtils.isEmpty(_notes.get(3))) {
        			note02 = _notes.get(3);
        		} else {
        			note02 = "";
        		}
        	}
        	break;

        case 3:
        	if (_isPhotoPath01) {
        		if(!TextUtils.isEmpty(_notes.get(3))) {
            		note02 = _notes.get(3);
            	} else {
            		note02 = "";
            	}
        	} else {
        		if(!TextUtils.isEmpty(_notes.get(4))) {
        			note02 = _notes.get(4);
        		} else {
        			note02 = "";
        		}
        	}
        	break;

        case 4:
        	if (_isPhotoPath01) {
        		if(!TextUtils.isEmpty(_notes.get(4))) {
            		note02 = _notes.get(4);
            	} else {
            		note02 = "";
            	}
        	} else {
        		if(!TextUtils.isEmpty(_notes.get(5))) {
        			note02 = _notes.get(5);
        		} else {
        			note02 = "";
        		}
        	}
        	break;

        case 5:
        	if (_isPhotoPath01) {
        		if(!TextUtils.isEmpty(_notes.get(5))) {
            		note02 = _notes.get(5);
            	} else {
            		note02 = "";
            	}
        	} else {
        		if(!TextUtils.isEmpty(_notes.get(6))) {
        			note02 = _notes.get(6);
        		} else {
        			note02 = "";
        		}
        	}
        	break;

        case 6:
        	if (_isPhotoPath01) {
        		if(!TextUtils.isEmpty(_notes.get(6))) {
            		note02 = _notes.get(6);
            	} else {
            		note02 = "";
            	}
        	} else {
        		if(!TextUtils.isEmpty(_notes.get(7))) {
        			note02 = _notes.get(7);
        		} else {
        			note02 = "";
        		}
        	}
        	break;

        case 7:
        	if (_isPhotoPath01) {
        		if(!TextUtils.isEmpty(_notes.get(7))) {
            		note02 = _notes.get(7);
            	} else {
            		note02 = "";
            	}
        	} else {
        		if(!TextUtils.isEmpty(_notes.get(8))) {
        			note02 = _notes.get(8);
        		} else {
        			note02 = "";
        		}
        	}
        	break;

        case 8:
        	if (_isPhotoPath01) {
        		if(!TextUtils.isEmpty(_notes.get(8))) {
            		note02 = _notes.get(8);
            	} else {
            		note02 = "";
            	}
        	} else {
        		if(!TextUtils.isEmpty(_notes.get(9))) {
        			note02 = _notes.get(9);
        		} else {
        			note02 = "";
        		}
        	}
        	break;

        case 9:
        	if (_isPhotoPath01) {
        		if(!TextUtils.isEmpty(_notes.get(9))) {
            		note02 = _notes.get(9);
            	} else {
            		note02 = "";
            	}
        	} else {
        		if(!TextUtils.isEmpty(_notes.get(10))) {
        			note02 = _notes.get(10);
        		} else {
        			note02 = "";
        		}
        	}
        	break;
        	
        // Pages from 10 up have no caption slot mapped and show an empty caption.
        default:
        	note02 = "";
        	break;
        }
        	
        tv2.setText(note02);
        // 슬라이드 뷰 사진 텍스트 위치 변경
        SetTextAlign(_textAlign, tv1);
        SetTextAlign(_textAlign, tv2);

		// Both caches are skipped, so each instantiation decodes the file again and picks up
		// changes to it; a failed load shows the placeholder drawable instead.
		_glide.load(_filePaths.get(position))
				.apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
						.skipMemoryCache(true)
						.error(R.drawable.empty_photo_glide))
				.into(pv);
			
		// PagerAdapter needs the page added to the container before the object is returned as the
		// page key.
		container.addView(view);
		
		// An existing entry for the same position is replaced by the newly created layout.
		views.put(position, layout);

		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
		// The cast requires the inflated page root to be a RelativeLayout; any other root type
		// throws ClassCastException here.
		container.removeView((RelativeLayout) object);
	}
	
	@Override
	public void notifyDataSetChanged() {
		int position;
		// Each stored layout gets its visibility first and is then animated, so the fade plays on
		// the final state. With viewNote true a caption becomes visible and fades in; otherwise it
		// is set gone and fades out.
		for (int i = 0; i < views.size(); i++){
			position = views.keyAt(i);
			View view = views.get(position);

			if(RDiaryPhotoView.viewNote) {
				view.setVisibility(View.VISIBLE);
				view.startAnimation(animFadeIn);
			} else {
				view.setVisibility(View.GONE);
				view.startAnimation(animFadeOut);		
			}
		}
		// The superclass call still notifies the pager's observers after the captions are updated.
		super.notifyDataSetChanged();
	}
	
	// 텍스트 정렬
	private void SetTextAlign (String _textAlign, TextView tv) {
		// A switch on a null String throws NullPointerException, so the textAlign extra must be
		// present; any value other than center or right falls back to left.
		switch (_textAlign) {
		case "center":
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			break;
		case "right":
			tv.setGravity(Gravity.RIGHT);
			break;
		default:
			tv.setGravity(Gravity.LEFT);
			break;
		}
	}
}
