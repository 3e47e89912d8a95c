/*
 * Hands its drawing to an optional listener, but only while its parent RelativeLayout sits at y >
 * -1. It also switches a delete icon found in that parent between a red image when active and a
 * theme-dependent normal image when inactive. The parent and the icon are looked up on first use
 * and then cached.
 */
package com.cydario.calendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ExtendTimeLineView extends View
{
	@SuppressWarnings("unused")
	private static final String TAG = "Calendar";
    @SuppressWarnings("unused")
	private static final boolean log = false;
    
    public interface OnDrawListener { void onDrawListener(Canvas canvas); }
    private boolean active;
    private OnDrawListener onDrawListener;
    private RelativeLayout parent;
    private ImageView remove;
    
    public void setOnDrawListener(OnDrawListener onDrawListener)
    {
    	this.onDrawListener = onDrawListener;
    }
    
    public void setActive(boolean active)
    {
    	// The parent is cached on first success; if the parent is not a RelativeLayout it stays
    	// null and the icon is never found.
    	if (parent == null)
    	{
			ViewParent v = getParent();
	    	
	    	if (v instanceof RelativeLayout) parent = (RelativeLayout)v;
    	}
    	
		if (remove == null && parent != null) remove = parent.findViewById(R.id.timeline_dragbar_remove);
    	
    	// The drawable is swapped only when the state changes; the new state is recorded below
    	// even when no icon was found.
    	if (this.active != active && remove != null)
    	{
    		Context context = getContext();
            
    		remove.setImageDrawable(Calendar.getDrawable(context,
				active ? R.drawable.ic_menu_delete_red :
				CalendarPrefs.getUseDarkTheme(context) ? R.drawable.ic_menu_delete_dark : R.drawable.ic_menu_delete)
				);
    	}
    	
    	this.active = active;
    }
    
    public boolean isActive()
    {
    	return active;
    }
    
    public boolean isFullyVisible()
    {
    	if (parent == null)
    	{
			ViewParent v = getParent();
	    	
	    	if (v instanceof RelativeLayout) parent = (RelativeLayout)v;
    	}
    	
    	// getY includes translation, so a parent at y -0.5 counts as fully visible and one at -1
    	// does not.
    	return (parent != null && parent.getY() > -1);
    }
    
    @Override
    public void onDraw(Canvas canvas)
    {
    	if (isFullyVisible())
    	{
    		// The listener draws in this view's own coordinates; save/restore keeps its
        	// transformations from leaking into later drawing on the same canvas.
        	canvas.save();
        	
        	if (onDrawListener != null) onDrawListener.onDrawListener(canvas);
        	
        	canvas.restore();
    	}
    }
	
    // initialization
    
    public ExtendTimeLineView(Context context)
    {
        super(context);
        
        active = false;
        onDrawListener = null;
        
        parent = null;
        remove = null;
    }
    
    public ExtendTimeLineView(Context context, AttributeSet attrs)
    {
    	super(context, attrs);
        
    	// The styled attributes are obtained and recycled without any value being read.
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExtendTimeLineView);
    	
        a.recycle();
        
        active = false;
        onDrawListener = null;

        parent = null;
        remove = null;
    }
    
    public ExtendTimeLineView(Context context, AttributeSet attrs, int defStyleAttr)
    {
    	super(context, attrs, defStyleAttr);
        
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExtendTimeLineView, defStyleAttr, 0);
    	
        a.recycle();
    	
    	active = false;
        onDrawListener = null;

        parent = null;
        remove = null;
    }
}
