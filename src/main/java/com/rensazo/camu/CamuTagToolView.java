/*
 * Draws a tag (logo, time, date or both) over the camera preview and onto captured bitmaps, and
 * drives a toolbar for picking the tag style. Geometry comes in through setOrientation,
 * setLayoutSize and setVisibleSize, and the style comes from CamuSettings or a toolbar click.
 * setupText inflates the layout row chosen by mStyleIdx, fills its values, scales it, lays it out
 * and computes its position and rotated bounding box, which drawToCanvas and onTouchEvent then
 * use. A null mTagLayout marks the layout as stale, so the next draw rebuilds it.
 */
package com.rensazo.camu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Main view for tag settings
 */
public class CamuTagToolView extends View
{	
	/**
	 * Display density on screen. drawToBitmap raises it for the bitmap size and then restores it.
	 * It scales text, images and margins.
	 */
	private float mDpyScale = 1f; //screen scale factor
	private float mTextX = 0;
	private float mTextY = 0;
	/**
	 * Degrees, set by setOrientation to 0, 90, 180 or 270. It picks the placement case in
	 * setupText and is the rotation applied when drawing.
	 */
	private int mTextAngle = 0;
	private Rect mVisibleArea = new Rect();
	/**
	 * Axis-aligned on-screen rectangle of the rotated tag, used for hit testing. Its left and top
	 * also become the draw origin.
	 */
	private RectF mBoundingBox = new RectF();
	/**
	 * Inflated layout for the current style. Null means it is rebuilt on the next draw.
	 */
	private ViewGroup mTagLayout = null;
	private boolean mShowAnimRunning  = false;
	private boolean mHideAnimRunning =  false;
	private int mWidth;
	private int mHeight;
	private float mVisibleWidth;
	private float mVisibleHeight;
	/**
	 * Row index into mStyles. Row 0 is the disabled style, which draws nothing.
	 */
	private int mStyleIdx = 0;
	/**
	 * True only while drawToBitmap runs, so updateParams picks the high-resolution logo.
	 */
	private boolean mUseHighres;
	private ViewGroup mToolbar = null;

	private String mCurrentRegion;
	private String mCurrentAddress;

	
	public CamuTagToolView(Context context, AttributeSet attrs)
	{
		super(context,attrs);
		mDpyScale = context.getResources().getDisplayMetrics().density;
		
		mCurrentRegion = "No location";
		mCurrentAddress = "No location";
	}
	
	/**
	 * Each row holds the toolbar item id, the layout to inflate and the CamuSettings style value.
	 * Row order matters because index 0 is treated as "no tag" for clicks and drawing.
	 */
	private static final int mStyles[][]=
	{
		{R.id.tag_disable		, R.layout.tag_disable	  , CamuSettings.TAG_NONE},
		{R.id.tag_logo1			, R.layout.tag_logo1	  , CamuSettings.TAG_CAMU},
		{R.id.tag_time			, R.layout.tag_time		  , CamuSettings.TAG_TIME},
		{R.id.tag_date			, R.layout.tag_date		  , CamuSettings.TAG_DATE},
		{R.id.tag_time_date		, R.layout.tag_time_date  , CamuSettings.TAG_TIME_DATE},
	};
	

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		float x = event.getX();
		float y = event.getY();

		boolean hit = false;
		// Either ordering of the edges is accepted. Touches outside return false, so they pass to
		// views below.
		if(mBoundingBox.right > mBoundingBox.left)
			hit = x >= mBoundingBox.left && x <= mBoundingBox.right;
		else
			hit = x >= mBoundingBox.right && x <= mBoundingBox.left;
		if(!hit)
			return false;

		hit = false;
		if(mBoundingBox.bottom > mBoundingBox.top)
			hit = y >= mBoundingBox.top && y <= mBoundingBox.bottom;
		else
			hit = y >= mBoundingBox.bottom && y <= mBoundingBox.top;
		if(!hit)
			return false;

		if(event.getAction() == MotionEvent.ACTION_UP)
			updateToolBar();

		// Returning true for every action inside the box, including ACTION_DOWN, keeps the gesture
		// coming so ACTION_UP arrives.
		return true;
	}
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        drawToCanvas(canvas);
    }
    
    public boolean isTagEnabled()	
    {
        return CamuSettings.getTagStyle() != CamuSettings.TAG_NONE; 
    }
    
    public boolean isVisible()
    {
    	// A view in the middle of a fade-out already counts as hidden.
    	return getVisibility() == VISIBLE && !mHideAnimRunning;
    }
    
    public int getActiveStyle()
    {
    	// Returns the CamuSettings style value, not the row index.
    	return mStyles[mStyleIdx][2];
    }
    
    public void setActiveStyle(int style)
    {
    	// A matching style value selects that row. A value not found in the third column leaves
    	// the current style unchanged.
    	for(int i=0;i<mStyles.length;i++){
            if(style==mStyles[i][2]){
            	switchToTag(i);
            	break;
            }
    	}
    }
    
    public void updateToolBar()
    {
   		// The context must be an Activity, or this cast throws.
   		Activity activity = (Activity) getContext();
   		if(mToolbar == null){
   			mToolbar = (ViewGroup) activity.findViewById(R.id.ctet_root);
    		for(int i=0;i<mStyles.length;i++){
    			View v = mToolbar.findViewById(mStyles[i][0]);
    			if(v != null){
    				// Runs only once thanks to the null check; scaling the same views again would
    				// multiply their sizes a second time.
    				scaleLayout((ViewGroup)v);
    				View parent = (View) v.getParent();
    				// The parent is tagged with the row index, and the click handler reads it
    				// back. Row 0 hides the tag, any other row shows it.
    				parent.setTag(i);
    				parent.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v){
							if((Integer)v.getTag()==0)
								hide(true);
							else
								show(true);
							// This runs after show(), so the clicked row replaces the style that
							// show() read from CamuSettings.
							switchToTag((Integer)v.getTag());
						}});
    			}
    		}
    	}
    	hilightCurrent();
    	// Time and date texts are refreshed each time the toolbar is updated, not only the first
    	// time.
    	updateToolbarTexts();
    }
    
    private void updateToolbarTexts()
    {
    	if(mToolbar!=null){
    		for(int i=0;i<mStyles.length;i++){
    			View v = mToolbar.findViewById(mStyles[i][0]);
    			if(v != null)
    				updateParams((ViewGroup)v);
    		}
    	}
    }
    
    
	/**
	 * shows tag area, fading in
	 * @param immediate true if to show without fading
	 */
	public void show(boolean immediate)
	{
		// Clearing this first means a pending fade-out's end listener will not set GONE.
		mHideAnimRunning = false;
		// A fade-in that is already running is not restarted.
		if(!immediate && !mShowAnimRunning){
			Animation anim;
			anim = AnimationUtils.loadAnimation(getContext(), R.anim.gen_fade_in);
			
			//animation listener for show animation
			anim.setAnimationListener(new Animation.AnimationListener(){ 
				@Override
				public void onAnimationStart(Animation animation){}
				@Override
				public void onAnimationEnd(Animation animation){
					mShowAnimRunning  = false;
				}
				@Override
				public void onAnimationRepeat(Animation animation){}});
			
			mShowAnimRunning  = true;
			startAnimation(anim);
		}
		setVisibility(VISIBLE);
		setActiveStyle(CamuSettings.getTagStyle());
		postInvalidate();
	}
	
	/**
	 * hides tag area, fading out
	 * @param immediate true if to hide without fading
	 */
	public void hide(boolean immediate)
	{
		// Does nothing when the view is already gone or already fading out.
		if(isVisible()){
			mHideAnimRunning = false;
			mShowAnimRunning = false;
			if(immediate)
				setVisibility(GONE);	
			else{
				Animation anim;
				anim = AnimationUtils.loadAnimation(getContext(), R.anim.gen_fade_out);
				
				//animation listener for hide animation
				anim.setAnimationListener(new Animation.AnimationListener(){ 
					@Override
					public void onAnimationStart(Animation animation){}
					@Override
					public void onAnimationEnd(Animation animation){
						// A show since the fade-out began cleared the flag and keeps the view.
						if (mHideAnimRunning)
							setVisibility(GONE);
						mHideAnimRunning = false;
					}
					@Override
					public void onAnimationRepeat(Animation animation){}});
				
				// Set only on the animated path, so the end listener hides the view only if no
				// show() has come in since.
				mHideAnimRunning = true;
				startAnimation(anim);
			}
		}
	}
	
	/**
	 * call to set current orientation and hence position of the tag pattern
	 * @param orientation: one of the Surface.ROTATION_ values
	 */
	public void setOrientation(int orientation)
	{
		// Other values leave the angle unchanged. Only the angle is stored here; the position and
		// bounding box change the next time mTagLayout is rebuilt.
		switch(orientation){
			case Surface.ROTATION_0: mTextAngle=90;	break;
			case Surface.ROTATION_90: mTextAngle=270; break;
			case Surface.ROTATION_180:	mTextAngle=180; break;
			case Surface.ROTATION_270:	mTextAngle=0;	break;
		}
	}
	
	/**
	 * set size of the layout
	 */
	public void setLayoutSize(int w, int h)
	{
		// Used as the canvas size for on-screen layout and as the reference width in drawToBitmap,
		// so it must be set before a bitmap render.
		mWidth=w; mHeight=h;
	}
	
	/**
	 * set size of visible part on the camera canvas
	 */
	public void setVisibleSize(int w, int h)
	{
		mVisibleWidth = w; mVisibleHeight = h; 
		// Forces setupText on the next draw so the placement follows the new visible area.
		mTagLayout = null;
		postInvalidate();
	}
	
	
    /**
     * renders tag into the given bitmap
     */
    public void drawToBitmap(Bitmap bmp)
    {
    	setActiveStyle(CamuSettings.getTagStyle());
        // With the disabled row selected, the bitmap is left untouched.
        if(mStyleIdx != 0){
	        clearAnimation();
	        Canvas canvas = new Canvas(bmp);
	        
	        mUseHighres = true;
	        float oldw=mVisibleWidth;
	        float oldh=mVisibleHeight;

	        mVisibleWidth = bmp.getWidth(); 
	        mVisibleHeight = bmp.getHeight(); 
	        // Example: density 2, bitmap width 3000 and mWidth 1000 give a scale of 6, so the tag
	        // keeps the same proportion of the width as on screen.
	        mDpyScale = getContext().getResources().getDisplayMetrics().density * bmp.getWidth() / mWidth;
	        // The visible size now equals the bitmap, so the visible area covers the whole bitmap.
	        setupText(bmp.getWidth(), bmp.getHeight());
	        drawToCanvas(canvas);
	        
	        //restore
	        mUseHighres = false;
	        mDpyScale = getContext().getResources().getDisplayMetrics().density;
	        // Restores the screen size and drops the bitmap-sized layout. mBoundingBox keeps
	        // bitmap coordinates until the next on-screen draw rebuilds it.
	        setVisibleSize((int)oldw, (int)oldh);
        }
    }

    /**
     * render tag to canvas
     * @param canvas  
     */
    private void drawToCanvas(Canvas canvas)
    {
        if(mStyleIdx != 0){
            if(mTagLayout==null)
                setupText(mWidth, mHeight);
            
            //render tag layout
            canvas.save();
            // Rotation pivots on the box's top-left corner, which setupText allows for when it
            // places the box.
            canvas.translate(mTextX, mTextY);
            canvas.rotate(mTextAngle);
            if(mTagLayout!=null)	
                mTagLayout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Setup stuff that is needed before render. 
     * @param canvCx width of canvas
     * @param canvCy height of canvas
     */
    private void setupText(int canvCx, int canvCy)
    {
        int rw,rh;
        float diffw,diffh;
        float px,py;

        // Inflated with no parent and never attached to a window, so it has to be measured and
        // laid out by hand before drawing.
        mTagLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(mStyles[mStyleIdx][1], null);
        updateParams(mTagLayout);
        scaleLayout(mTagLayout);
        
        //measure and lay out the tag at its natural size
        LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(canvCx, canvCy);
        mTagLayout.setLayoutParams(par);
        // First pass finds the natural size, then the second pass fixes that size exactly before
        // layout at the origin.
        mTagLayout.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        rw = mTagLayout.getMeasuredWidth();
        rh = mTagLayout.getMeasuredHeight();
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(rw, MeasureSpec.EXACTLY);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(rh, MeasureSpec.EXACTLY);
        mTagLayout.measure(widthMeasureSpec, heightMeasureSpec);
        mTagLayout.layout(0, 0, mTagLayout.getMeasuredWidth(), mTagLayout.getMeasuredHeight());
        rw=mTagLayout.getWidth();
        rh=mTagLayout.getHeight();

	    // Example: a 1000 by 800 canvas with a 900 by 800 visible size gives diffw 50, so the
	    // visible area spans x from 50 to 950.
	    diffw = (canvCx-mVisibleWidth)/2;
	    diffh = (canvCy-mVisibleHeight)/2;
	    mVisibleArea.left = (int) diffw;
		mVisibleArea.right = (int)(canvCx-diffw);
		mVisibleArea.top = (int) diffh;
		mVisibleArea.bottom = (int)(canvCy-diffh);

		px=0;
		py=0;
		float margw=mDpyScale*6, margh=mDpyScale*6;
		float hh=rh/2f+margh;
		float hw=rw/2f+margw;
		switch(mTextAngle){
			case 90:  
				// The extra 2*hh or 2*hw terms offset the shift caused by rotating around the
				// top-left corner. For angle 0 the drawn tag ends 2*margw left of the visible
				// right edge.
				px = mVisibleArea.left+hh+2*hh;
				py = mVisibleArea.bottom-hw;
				break;
			case 270: 
				px = mVisibleArea.right-hh;	
				py = mVisibleArea.top+hw+2*hw;	
				break;
			case 180: 
				px = mVisibleArea.left+hw+2*hw;
				py = mVisibleArea.top+hh+2*hh;
				break;
			case 0:	   
				px = mVisibleArea.right-hw;		
				py = mVisibleArea.bottom-hh;	
				break;
		}
		
		//provide bounding box
		mBoundingBox.left = -hw;
		mBoundingBox.right = hw;
		mBoundingBox.top = -hh;
		mBoundingBox.bottom = hh;
		Matrix m = new Matrix(); 
		m.setRotate(mTextAngle);
		// mapRect gives the axis-aligned bounds, so at 90 or 270 degrees the box becomes 52 wide
		// and 212 tall.
		m.mapRect(mBoundingBox);
		mBoundingBox.offset(px, py);
		mTextX = mBoundingBox.left;
		mTextY = mBoundingBox.top;
		
		postInvalidate();
    }
    
    /**
     * resizes a Layout's components by the display scale factor
     */
    private void scaleLayout(ViewGroup root)
    {
		// Scales each leaf in place, so calling it twice on the same views compounds. Example:
		// 12px text at scale 2 becomes 24px.
		float scale = mDpyScale;
		for(int i=0;i<root.getChildCount();i++){
		    View v = root.getChildAt(i);
		    if(v instanceof ViewGroup)
		    	scaleLayout((ViewGroup)v);
		    else if(v instanceof TextView){
		    	TextView tv = (TextView)v;
		    	tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,tv.getTextSize()*scale);
		    }
		    else if(v instanceof ImageView){
		    	ImageView iv = (ImageView)v;
		    	iv.getLayoutParams().width = (int)(iv.getLayoutParams().width*scale);
		    	iv.getLayoutParams().height = (int)(iv.getLayoutParams().height*scale);
		    }
		    else if(v instanceof LinearLayout){
		    	//LinearLayouts are left unscaled
		    }
		    else if(v instanceof View){
		    	v.getLayoutParams().width = (int)(v.getLayoutParams().width*scale);
		    	v.getLayoutParams().height = (int)(v.getLayoutParams().height*scale);
		    }
		}
	}
    
    /**
     * Only the parent of the current row's item gets the highlight; every other item's background
     * is cleared.
     */
    private void hilightCurrent()
    {
		if(mToolbar!=null){
    		for(int i=0;i<mStyles.length;i++){
    			View v = mToolbar.findViewById(mStyles[i][0]);
    			if(v != null){
    				View parent = (View) v.getParent();
    				if(i==mStyleIdx)
        				parent.setBackgroundDrawable(getResources().getDrawable(R.drawable.cam_tb_item_hilight));
    				else
        				parent.setBackgroundDrawable(null);
    			}
    		}
	    }
    }

    private void switchToTag(int idx)
    {
        // Indexes out of range are ignored.
        if(idx>=0 && idx<mStyles.length){
            mStyleIdx = idx;
            mTagLayout = null;
        	hilightCurrent();
            postInvalidate();
        }
    }
    
    
    /**
     * Fills whichever value views exist in the given layout. Time and date are formatted when this
     * runs, in the default locale's short style, so a drawn tag shows the time from when its
     * layout was last built.
     */
    private void updateParams(ViewGroup root)
    {
        if(root!=null){
        	View v;
        	v = root.findViewById(R.id.tag_value_time);
        	if(v!=null){
        		DateFormat timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
                ((TextView)v).setText(timeFormat.format(new Date()));
        	}
        	v = root.findViewById(R.id.tag_value_date);
        	if(v!=null){
        		DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                ((TextView)v).setText(dateFormat.format(new Date()));
        	}
        	v = root.findViewById(R.id.tag_value_region);
        	if(v!=null)
                ((TextView)v).setText(mCurrentRegion);
        	v = root.findViewById(R.id.tag_value_address);
        	if(v!=null)
                ((TextView)v).setText(mCurrentAddress);
        	v = root.findViewById(R.id.tag_value_logo1);
        	if(v!=null){
        		// The high-resolution drawable is used only during drawToBitmap.
        		if(mUseHighres)
        			((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.tag1_hires));
        		else
        			((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.tag1));
        	}
    		postInvalidate();
        }
    }
}
