/*
 * Wraps a Google Maps SupportMapFragment so the map can sit inside scrolling parents. A
 * transparent FrameLayout is added last to the map's own view, filling it and drawn on top. Its
 * touch listener asks the parent not to intercept on down and up events and allows interception
 * for all other actions. It then returns false, so the touch still reaches the map beneath.
 */
package br.com.brilabex.qualitor.helpers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

public class TransparentSupportMap {
	public static class TransparentSupportMapFragment extends SupportMapFragment {
		private FrameLayout frameLayout;
		private View mOriginalContentView;
		/**
		 * Minimum size given to the overlay; stays -1 when the no-arg constructor is used.
		 */
		private int minimumHeight = -1;
		private int minimumWidth = -1;
		
		public TransparentSupportMapFragment() {
			super();
		}
		
		/**
		 * Android recreates fragments through the no-arg constructor on restore, so these sizes
		 * are not kept across recreation.
		 */
		public TransparentSupportMapFragment(int height, int width) {
			super();
			minimumHeight = height;
			minimumWidth = width;			
		}
		
		@Override
		public View onCreateView( LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState ) {
			frameLayout = new FrameLayout( getActivity() );
			mOriginalContentView = super.onCreateView( inflater, parent, savedInstanceState );
			frameLayout.setBackgroundColor( getResources().getColor(android.R.color.transparent) );
			
			try {
				// A failure to apply the minimum size is only logged, and the view is still built.
				frameLayout.setMinimumHeight( minimumHeight );
				frameLayout.setMinimumWidth( minimumWidth );
			}
			catch (Exception ex)  { 
				ex.printStackTrace();
			}
			
			frameLayout.setOnTouchListener( new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction())
					{
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						v.getParent().requestDisallowInterceptTouchEvent(true); break;
					// For moves and other actions the parent may intercept again.
					default:						
						v.getParent().requestDisallowInterceptTouchEvent(false); break;
					}
                	return false;
				}
			});
			
			((ViewGroup) mOriginalContentView).addView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			// The map's own view is returned with the overlay added to it, which needs that view
			// to be a ViewGroup or the cast above throws.
			return mOriginalContentView;
		}
	}
}
