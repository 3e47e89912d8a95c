/*
 * Moves a RelativeLayout inside a CoordinatorLayout up so that it stays above a Material Snackbar.
 * The coordinator links the child to any SnackbarLayout through layoutDependsOn and calls
 * onDependentViewChanged whenever that snackbar moves or resizes. setVerticalOffset sets the
 * minimum upward shift that the child keeps.
 */
package com.cydario.calendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

public class SnackbarBehavior extends CoordinatorLayout.Behavior<RelativeLayout> {
	
	private static final String TAG = "Calendar";
	
	private static final boolean log = false;
	
	public static final String VISIBLE = "visible";
	public static final String HIDDEN = "hidden";
	
	/**
	 * Minimum upward shift in pixels; a snackbar no taller than this leaves the child's
	 * translation untouched.
	 */
	private int verticalOffset;
	/**
	 * Horizontal gap in pixels (16 dp); it stays zero after the no-argument constructor until
	 * onDependentViewChanged computes it.
	 */
	private int distance;
	
	public SnackbarBehavior() {
		verticalOffset = 0;
		distance = 0;
	}
	
	public SnackbarBehavior(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SnackbarBehavior);
		ta.recycle();
		
		verticalOffset = 0;
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		distance = (int)(dm.density * 16);
		
	}
	
	public void setVerticalOffset(int verticalOffset) {
		this.verticalOffset = verticalOffset;
	}

	@Override
	public boolean layoutDependsOn(CoordinatorLayout parent, RelativeLayout child, View dependency) {
		
		return dependency instanceof Snackbar.SnackbarLayout;
		
	}

	@Override
	public boolean onDependentViewChanged(CoordinatorLayout parent, RelativeLayout child, View dependency) {
		
		if (distance == 0) {
			DisplayMetrics dm = parent.getContext().getResources().getDisplayMetrics();
			distance = (int)(dm.density * 16);
		}
		
		if (verticalOffset >= dependency.getHeight()) {
			
			// snackbar does not reach above the offset
			
		} else if ((int)child.getX() >= (int)dependency.getX() + dependency.getWidth() + distance) {
			
			// child lies to the right of the snackbar
			
		} else if (child.getContentDescription() != null && child.getContentDescription().toString().equals(HIDDEN)) {
			
			// child is marked as hidden
			
		} else {
			
			// The more negative value wins. With a 144 px snackbar fully in (translation 0) and an
			// offset of 48, the result is -144; while the snackbar slides in at translation 120,
			// the result is min(-48, -24) = -48.
			child.setTranslationY(Math.min(-verticalOffset, dependency.getTranslationY() - dependency.getHeight()));
			
		}
		
		// Returning true tells the coordinator that the child's position may have changed.
		return true;
		
	}

}
