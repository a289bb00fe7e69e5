/*
 * Sizes an ImageView so its drawable keeps its aspect ratio, fitted to the available width, height
 * or both as a bit flag from XML selects. The available space starts as each measure spec's size
 * minus padding. When a parent id and a ratio other than 1 are set, onMeasure first walks up to
 * the ancestor with that id and may shrink that space to a fraction of the ancestor's size. The
 * derived size then reaches ImageView.onMeasure as an EXACTLY spec.
 */
package com.quavenor.kuwaitia.aghani;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	/**
	 * Set when bit 1 of fitMode is on; on its own it keeps the width spec and derives the height
	 * from the drawable's ratio.
	 */
	private final boolean fitWidth;
	
	/**
	 * Set when bit 2 of fitMode is on; on its own it keeps the height spec and derives the width.
	 * A fitMode of 3 sets both flags and scales the drawable to fit both bounds.
	 */
	private final boolean fitHeight;
	
	/**
	 * Resource id of the ancestor whose size bounds the image; it is -1 when the attribute is
	 * absent, which turns the ancestor lookup off.
	 */
	private final int parentViewId;
	/**
	 * Fractions of the ancestor's width and height that the image may use, 1.0 by default. If both
	 * stay at 1.0 the ancestor is never looked up, even with parentViewId set.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);

	    TypedArray array = context.obtainStyledAttributes(attrs,
	            R.styleable.AspectRatioImageView, defStyle, 0);

	    // fit style flags: 1 = fit width, 2 = fit height
	    this.fitWidth = (array.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1;
	    this.fitHeight = (array.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2;
	    
	    this.parentViewId = array.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
	    this.widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.00f);
	    this.heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.00f);

	    array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
	    // Only the height mode is read: an UNSPECIFIED height lifts the height bound in the
	    // two-way fit.
	    int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

	    int pl = this.getPaddingLeft();
	    int pr = this.getPaddingRight();
	    int pt = this.getPaddingTop();
	    int pb = this.getPaddingBottom();

	    int hPadding = pl + pr;
	    int vPadding = pt + pb;
	    
	    double maxDrawableWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
	    double maxDrawableHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
	    
	    // Example: an ancestor width of 400, widthRatio 0.5 and padding of 10 left and 10 right
	    // give 400 * 0.5 - 20 = 180, which replaces a larger spec width such as 300.
	    if (this.parentViewId!=-1 && (this.widthRatio!=1.00d || this.heightRatio!=1.00d)) {
	    	// get the maximum dimensions available in the parent view
	    	View view = this.getParent() instanceof View ? (View)this.getParent() : null;
	    	while (view!=null) {
	    		// find the parent's ID corresponding to this.parentViewId
	    		if (view.getId()==this.parentViewId) {
	    			// explicit LayoutParams dimensions take precedence over the measured ones
	    			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
	    			if (layoutParams!=null) {
	    				// maximum drawable width based on the parent view's width
	    				double ancestorMaxWidth;
	    				// MATCH_PARENT and WRAP_CONTENT are negative, so only a fixed size is used
	    				// here. Otherwise the ancestor's measured size is taken, which during this
	    				// pass may still hold an earlier value or 0; a non-positive result is
	    				// skipped below.
	    				if (layoutParams.width>0) {
	    					ancestorMaxWidth = layoutParams.width*this.widthRatio - hPadding;
	    				} else {
	    					ancestorMaxWidth = view.getMeasuredWidth()*this.widthRatio - hPadding;
	    				}
	    				
	    				// maximum drawable height based on the parent view's height
	    				double ancestorMaxHeight;
	    				if (layoutParams.height>0) {
	    					ancestorMaxHeight = layoutParams.height*this.heightRatio - vPadding;	
	    				} else {
	    					ancestorMaxHeight = view.getMeasuredHeight()*this.heightRatio - vPadding;
	    				}
	    				
		    			// max drawable dimensions is the lowest of ancestorMaxWidth/maxDrawableWidth
		    			if (ancestorMaxWidth > 0 && maxDrawableWidth > ancestorMaxWidth) {
		    	    	   	maxDrawableWidth = ancestorMaxWidth; 
		    	    	}
		    	    	
		    			// max drawable dimensions is the lowest of ancestorMaxHeight/maxDrawableHeight
		    	    	if (ancestorMaxHeight > 0 && maxDrawableHeight > ancestorMaxHeight) {
		    	    	   	maxDrawableHeight = ancestorMaxHeight; 
		    	    	}
	    			}
	    			break;
	    		}
	    		view = view.getParent() instanceof View ? (View)view.getParent() : null;
	    	}
	   	}
		
	    Drawable drawable = getDrawable();

	    if (drawable == null) {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    } else {  
		   if (this.fitWidth && this.fitHeight) { // will fit available width and height
	    	   double drawableWidth = drawable.getIntrinsicWidth();
	     	   double drawableHeight = drawable.getIntrinsicHeight();
	     	   
	     	   // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables without an
	     	   // intrinsic size, such as a plain color, and those fall back to default measuring.
	     	   if (drawableWidth > 0 && drawableHeight > 0) {
	     		  
	     		  // The smaller scale makes the result fit both ways, and it can enlarge as well
	     		  // as shrink. Example: a 200x100 drawable in 300x300 gives min(1.5, 3) = 1.5, so
	     		  // 300x150. An unspecified height, as in a vertically scrolling parent, sets no bound.
	     		  double scale = Math.min(Math.abs(maxDrawableWidth / drawableWidth), modeHeight == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(maxDrawableHeight / drawableHeight));
	     		  
	     		  // Adding 0.5 before the cast rounds to nearest for non-negative values: 150.4
	     		  // gives 150 and 150.5 gives 151. Padding is added back so each spec covers the
	     		  // whole view.
	     		  final int scaledWidth = (int) (drawableWidth * scale + .5d);
	     		  final int scaledHeight = (int) (drawableHeight * scale + .5d);

	     		  super.onMeasure(
	     			 	  	MeasureSpec.makeMeasureSpec(scaledWidth + hPadding, MeasureSpec.EXACTLY),
	    	                MeasureSpec.makeMeasureSpec(scaledHeight + vPadding, MeasureSpec.EXACTLY)
	    	            );
	     	   } else {
	     		   super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	     	   }
	   	 } else if (this.fitWidth) {
	   		double drawableWidth = drawable.getIntrinsicWidth();
	     	if (drawableWidth > 0) {
	        	 // Example: 300 px of width and a 200x100 drawable give 0.5 + 300 * 100 / 200 =
	        	 // 150.5, cast to 150. The width spec goes on unchanged, so an ancestor bound on
	        	 // the width only affects this computed height.
	        	 int drawableHeight = (int) (0.5d + maxDrawableWidth * drawable.getIntrinsicHeight() / drawableWidth);
	        	 
	        	 super.onMeasure(
	        	   		widthMeasureSpec,
	        	   	    MeasureSpec.makeMeasureSpec(
	        	   	    	drawableHeight + vPadding,
	        	   	    	MeasureSpec.EXACTLY
	        	   	    )
	        	 );
		     } else {
		    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		     }
		} else if (this.fitHeight) {
			double drawableHeight = drawable.getIntrinsicHeight();
			 if (drawableHeight > 0) {
		        	 // Mirrors the width case: 200 px of height and a 200x100 drawable give 0.5 +
		        	 // 200 * 200 / 100 = 400.5, cast to 400 px of width.
		        	 int drawableWidth = (int) (0.5d + maxDrawableHeight * drawable.getIntrinsicWidth() / drawableHeight);
		        	 
		        	 super.onMeasure(
		        	   		MeasureSpec.makeMeasureSpec(
		        	   	    	drawableWidth + hPadding,
		        	   	    	MeasureSpec.EXACTLY
		        	   	    ),
		        	   	    heightMeasureSpec
		        	 );
			  } else {
			    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			  }
		  } else {
	            super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
		   }
	    }
	}
}
