package com.zenridex.chatwindow;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class AutoScrollView extends ScrollView {
    private boolean mScrolledToBottom;
    private float mLastY;
    
    public AutoScrollView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	mScrolledToBottom = true;
    }

    public AutoScrollView(Context context, AttributeSet attrs) {
	super(context, attrs);
	mScrolledToBottom = true;
    }

    public AutoScrollView(Context context) {
	super(context);
	mScrolledToBottom = true;
    }
    
    
    // we derive from ScrollView to be able to intercept all the user-generated
    // scrolling behaviour (keyboard arrows, dpad, etc) and by overriding
    // onDraw we check whether we have content height >= last possible scroll Y
    // after each draw and if we do, scroll to last Y
    
    private void checkIfScrolledToBottom(boolean towardTop) {
	// we allow 5 px of error
	final int error_allowance_px=5;
	
	// Moving toward the top stops sticking to the bottom.
	// Otherwise sticking resumes only within 5 px of the end, e.g. range 1000 and height 400 give
	// bottom 600, so scrollY 595 or more counts.
	if (towardTop) {
	    mScrolledToBottom = false;
	} else {
	    mScrolledToBottom =  getScrollY() 
	    				>= computeVerticalScrollRange() - getHeight() - error_allowance_px;
	}	
    }
    
    @Override
    public boolean arrowScroll(int direction) {
	boolean status = super.arrowScroll(direction);
	
	checkIfScrolledToBottom(direction==View.FOCUS_UP);
	
	return status;
    }

    @Override
    public void fling(int velocityY) {
        super.fling(velocityY);
        
        checkIfScrolledToBottom(velocityY<0);
    }
    
    @Override
    public boolean fullScroll(int direction) {
	boolean status = super.fullScroll(direction);

	checkIfScrolledToBottom(direction==View.FOCUS_UP);	
	
	return status;
    }

    @Override
    protected void onDraw(Canvas canvas) {
	super.onDraw(canvas);
	
	if (mScrolledToBottom) {
	    // Re-pins to the bottom after each draw, so newly added history stays in view.
	    final int desired_scroll_y = computeVerticalScrollRange() - getHeight();
	    if (getScrollY() < desired_scroll_y) {
		smoothScrollTo(getScrollX(), desired_scroll_y);
	    }
	}
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
	float currentY = ev.getY();
	// Resetting on touch-down makes the first move compare against the touch point.
	if (ev.getAction() == MotionEvent.ACTION_DOWN) {
	    mLastY = currentY;
	}
	boolean status = super.onTouchEvent(ev);
	
	// A finger moving down raises Y and drags the content toward its top.
	checkIfScrolledToBottom(currentY > mLastY);
	
	mLastY = currentY;
	return status;
    }

    @Override
    public boolean pageScroll(int direction) {
	boolean status = super.pageScroll(direction);
	
	checkIfScrolledToBottom(direction==View.FOCUS_UP);
	
	return status;
    }
}
