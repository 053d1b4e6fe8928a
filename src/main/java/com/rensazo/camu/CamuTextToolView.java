/*
 * Draws one line of user text over the view and lets the user type it, drag it, pinch-scale it,
 * rotate it with two fingers and cycle its font, color and preset slogan from a toolbar.
 * startEditMode wires a toolbar's EditText and buttons once; typing and button presses update the
 * text, font or color fields and then drop the cached StaticLayout so the next onDraw rebuilds it.
 * Position is kept as fractions of the view size and font size in unscaled units, so drawToBitmap
 * can reuse the same drawing path at bitmap resolution. Show and hide animations run by redrawing
 * from onDraw until the text reaches its resting place.
 */
package com.rensazo.camu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class CamuTextToolView extends View implements OnGestureListener,OnDoubleTapListener {

	private static final String TAG = "CamuTextToolView";
	/**
	 * Asset paths indexed by mFontIdx; nextFont wraps over this array and updateToolbar shows its
	 * length as the style count.
	 */
	private static final String[] mFonts = {"fonts/Montserrat-Bold.ttf",
											"fonts/Edmondsans-Regular.ttf",
											"fonts/GreatVibes-Regular.ttf",
											"fonts/BebasNeue.ttf"
	}; 
	private TextToolListener    mListener;
	private SoftKeyboardStateHelper mKbdHelper;	
	/**
	 * Static, so all instances share one slogan list, loaded lazily on the first slogan request.
	 */
	private static ArrayList<String> mSlogans     = null; 
	
	private GestureDetector     mGestDetector;
	private ScaleGestureDetector mScaleGest;
	/**
	 * Pixels per unit of mFontSize: the display density on screen, and density times the
	 * bitmap-to-view width ratio during drawToBitmap.
	 */
	private float               mDpyScale = 1.0f;
	private String              mCurrentText   = null;
	private Typeface            mCurrentFont; 
	/**
	 * Text center as a fraction of the canvas width and height, so 0.5/0.5 is the middle whatever
	 * the canvas size.
	 */
	private float               mTextX = 0.5f;
	private float               mTextY = 0.5f;
	private float               mFontSize  = 28.0f;
	private float               mTextAngle = 0;
	private float               mStartAngle = 0;
	/**
	 * Cached layout for the current text, paint and canvas width; setting it to null is how every
	 * change requests a rebuild on the next draw.
	 */
	private StaticLayout        mTextLayout = null;
	private StaticLayout        mOldTextLayout = null;
	private int                 mOldColorIdx = 0;
	private float               mOldTextX;
	private float               mOldTextY;

	/**
	 * Vertical animation offset in view heights; it is negative while the text slides up toward
	 * mTextY.
	 */
	private float               mAnimOffsetY = 1;
	private boolean             mShowAnimRunning = false;
	private boolean             mHideAnimRunning = false;
	private boolean             mStartAnim = false;
	private float               mLastTS = 0;
	private int                 mFontIdx  = 0;
	/**
	 * Selects one of four styles in drawTextToCanvas: 0 white, 1 black, 2 white on a black box, 3
	 * black on a white box.
	 */
	private int                 mColorIdx = 0;
	/**
	 * Bounds of the drawn text in canvas coordinates after translation and rotation; onTouchEvent
	 * hit-tests against it.
	 */
	private RectF               mTextArea = new RectF();
	private boolean             mTouchingText = false;
	private boolean             mTouchEventsEnabled = false;
	private boolean             mShowCursor = false;
	private RectF               mCursorArea = new RectF();
	private Paint               mCursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint               mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private FrameLayout         mTtBar;
	private EditText            mTextInput;
	private Handler             mTimerHandler = new Handler();
	private TextView            mStyleText;
	private TextView            mColorText;

	public CamuTextToolView(Context context) {
		super(context);
		initComponent(context);
	}
	
	public CamuTextToolView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initComponent(context);
	}

	private void initComponent(Context context) {
		mDpyScale =context.getResources().getDisplayMetrics().density;
		mScaleGest = new ScaleGestureDetector(context, new ScaleGestureListener());
		mGestDetector = new GestureDetector(this);
		mGestDetector.setOnDoubleTapListener(this);
		mCursorPaint.setColor(Color.WHITE);
		mCursorPaint.setStyle(Style.FILL);
		mCurrentText = "";
		// textChanged does nothing here because no layout exists yet; the first onDraw builds it.
		mCurrentFont = getFontWithIndex(mFontIdx);
        textChanged();
	}

	public void setListener(TextToolListener listener) {
		mListener = listener;
	}
	
	/**
	 * Blinks the cursor every 750 ms and drops the layout on each tick, so the text is rebuilt and
	 * redrawn on every blink.
	 */
	private Runnable mTimerRunnable = new Runnable() {
		public void run() {
			mTextLayout = null;
			mShowCursor = !mShowCursor;
			postInvalidate();
			stepTimer();
		}
	};
	
	private void stepTimer() {
		// Removing any pending post first keeps at most one blink callback queued.
		mTimerHandler.removeCallbacks(mTimerRunnable);
		mTimerHandler.postDelayed(mTimerRunnable, 750);
	}
	
	private void loadSlogans() {
		// The list is created before reading, so a read failure leaves it empty or partial and it
		// is not loaded again.
		mSlogans = new ArrayList<String>(50);
		try {
			InputStream fstream = getResources().openRawResource(R.raw.slogans);
			DataInputStream in = new DataInputStream (fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			while ((strLine = br.readLine()) != null)   {
				// Blank lines are skipped so nextQuote never picks an empty slogan.
				if (strLine.length() > 0) {
					mSlogans.add(strLine);
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	public interface TextToolListener {
		public void startEditingText();		
	}
	
	private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		private float mLastX;
		private float mLastY;

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mInScale = true;
			mLastX = detector.getFocusX();
			mLastY = detector.getFocusY();
			return super.onScaleBegin(detector);
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
		    mInScale = true;
			// Scale factors multiply, so two steps of 1.1 and 1.2 make 28 into about 37.
			mFontSize *= detector.getScaleFactor();
			// Moving the pinch focus also drags the text: 50 px of focus movement on a 1000 px
			// wide view adds 0.05 to mTextX.
			mTextX += (detector.getFocusX() - mLastX) / getWidth();
			mTextY += (detector.getFocusY() - mLastY) / getHeight();
			mLastX = detector.getFocusX();
			mLastY = detector.getFocusY();
			textChanged();
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
		}
	};

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawTextToCanvas(canvas);
	}

	public void startEditMode(Activity ctx, FrameLayout ttbar) {
		// Only the first call with a toolbar and an activity wires listeners; later calls just
		// reopen the keyboard.
		if (mTtBar == null && ttbar != null && ctx != null) {
			mTtBar = ttbar;
			mTextInput = (EditText) mTtBar.findViewById(R.id.tt_input);
			mTextInput.setOnEditorActionListener(new OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_DONE) {  
						hideKeyboard();
						handled = true;
					}
					return handled;
				}
			});				
			mTextInput.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
				public void afterTextChanged(Editable s) {
					// Copies every edit into mCurrentText and keeps the caret at the end, where
					// the drawn cursor is placed.
					mCurrentText = mTextInput.getText().toString();
					mTextInput.setSelection(mTextInput.getText().length());
					textChanged();
				}} );

			mTextInput.setOnKeyListener(new OnKeyListener() {
				public boolean onKey(View view, int keyCode, KeyEvent event) {
					boolean handled = false;
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						hideKeyboard();
						handled = true;
					}
					return handled;
				}
			});				
			mTextInput.setText(mCurrentText);
			mTextInput.setSelection(mTextInput.getText().length());

			// Setup buttons
			View sloganBtn = ttbar.findViewById(R.id.tt_sloganButton);
			sloganBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					// Each button takes a snapshot, changes one property, restarts the slide-in
					// animation and drops the layout so the new font, color or text is used on the
					// next draw.
					saveOldText();
					nextQuote();
					showAnim();
					textChanged();
				}}) ;
			View styleChangeBtn = ttbar.findViewById(R.id.tt_styleButton);
			styleChangeBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					saveOldText();
					nextFont();
					showAnim();
					textChanged();
				}}) ;
			View colorBtn = ttbar.findViewById(R.id.tt_colorButton);
			colorBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					saveOldText();
					nextColor();
					showAnim();
					textChanged();
				}}) ;

			View activityRootView = ctx.findViewById(R.id.ca_root);
			mKbdHelper = new SoftKeyboardStateHelper(activityRootView);
			mKbdHelper.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
				public void onSoftKeyboardOpened(int keyboardHeightInPx) {
				}
				// Closing the keyboard by any means also hides the toolbar and stops the cursor
				// blink.
				public void onSoftKeyboardClosed() {
					hideKeyboard();
				}
			});
			mStyleText = (TextView) ttbar.findViewById(R.id.tt_styleText);
			mColorText = (TextView) ttbar.findViewById(R.id.tt_colorText);
			updateToolbar();
		}
		showKeyboard();
	}
	
	private void saveOldText() {
		mOldTextLayout = mTextLayout;
		mOldTextX = mTextX;
		mOldTextY = mTextY;
		mOldColorIdx = mColorIdx;
	}
	
	private void showTextToolBar(boolean show) {
		if (show) {
			mTtBar.setVisibility(View.VISIBLE);
			// Restarts the blink timer from now, so the cursor starts a fresh 750 ms cycle each
			// time the toolbar opens.
			mTimerHandler.removeCallbacks(mTimerRunnable);
			stepTimer();
		} else {
			mTtBar.setVisibility(View.GONE);
			mShowCursor = false;
			mTimerHandler.removeCallbacks(mTimerRunnable);
		}
	}
	
	public boolean isVisible() {
		// A view whose hide animation is running already counts as hidden, so hideAnim does not
		// run twice.
		return getVisibility() == View.VISIBLE && !mHideAnimRunning;
	}
	
	public void showAnim() {
		if (getVisibility() == View.VISIBLE) {
			mShowAnimRunning = true;
			mHideAnimRunning = false;
			// Asks the next draw to reset the offset to one view height below and start timing
			// from there.
			mStartAnim = true;
			setEnableTouchEvents(true);
			postInvalidate();
		}
	}

	public void hideAnim() {
		if (isVisible()) {
			hideKeyboard();
			mShowAnimRunning = false;
			mHideAnimRunning = true;
			mOldTextLayout = mTextLayout;
			mOldColorIdx = mColorIdx;
			// Dropping the layout makes the next draw rebuild it before the hide branch runs.
			mTextLayout = null;
			mStartAnim = true;
			setEnableTouchEvents(false);
			postInvalidate();
		}
	}
	
	public void hide() {
		// hideKeyboard uses the toolbar's EditText, so it is only called once startEditMode has
		// wired it.
		if (mTtBar != null) {
			hideKeyboard();
		}
		setVisibility(View.GONE);
		mOldTextLayout = null;
		mTextLayout = null; 
	}
	
	public void setEnableTouchEvents(boolean set) {
		if (!set)
			mTouchingText = false;
		mTouchEventsEnabled = set;
	}
	
	/**
	 * Renders the text into a bitmap at bitmap resolution and rotated for the capture orientation,
	 * then restores every field it touched and redraws, so the on-screen view is unchanged.
	 */
	public void drawToBitmap(Bitmap bmp, int orientation) {
		Canvas canvas = new Canvas(bmp);
		float oldAngle = mTextAngle;
		RectF oldTextArea = new RectF(mTextArea);
		// Compensate text angle with orientation
		switch (orientation) { 
		case Surface.ROTATION_0:
			mTextAngle += 90;
   			break;
   		case Surface.ROTATION_90:
   			mTextAngle += 270;
   			break;
   		case Surface.ROTATION_180:
   			mTextAngle += 180;
   			break;
   		case Surface.ROTATION_270:
   			mTextAngle += 0;
   			break;
		}		
		// Scale text to image coordinates
		mDpyScale = getContext().getResources().getDisplayMetrics().density;
		// Example: density 2, bitmap 2000 px wide, view 1000 px wide gives a scale of 4, so a font
		// size of 28 renders at 112 px.
		mDpyScale *= bmp.getWidth() / (float)getWidth();
		mTextLayout = null;
		mOldTextLayout = null;
		mShowCursor = false;
		float oldTextX = mTextX;
		float oldTextY = mTextY;
		// Scale text vertical center (convert view coord to image coord)
		if (bmp.getWidth() == bmp.getHeight()) {
			// For a square bitmap, the distance from the vertical center is stretched by the
			// aspect difference: a view aspect of 0.5 gives a divisor of 0.5, so mTextY 0.6
			// becomes 0.7.
			float imageAspect = (float) bmp.getWidth() / (float) bmp.getHeight();
			float viewAspect = (float) getWidth() / (float) getHeight();
			mTextY = (mTextY - 0.5f) / (1.0f - (imageAspect - viewAspect)) + 0.5f;
		}
		drawTextToCanvas(canvas);
		mTextY = oldTextY;
		mTextX = oldTextX;
		mDpyScale =getContext().getResources().getDisplayMetrics().density;
		// Drops the bitmap-sized layout and redraws, so the next onDraw rebuilds one at screen size.
		mTextLayout = null;
		mTextAngle = oldAngle;
		mTextArea.set(oldTextArea);
		postInvalidate();
	}
	
	/**
	 * Rebuilds the layout only when it was dropped, then draws it either at rest or at the current
	 * animation step.
	 */
	private void drawTextToCanvas(Canvas canvas) {
		if (mTextLayout == null) {
        	TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(mFontSize*mDpyScale);
            textPaint.setTypeface(mCurrentFont);
            
            switch (mColorIdx) {
            case 0:
            	// The cursor paint and box paint are set only here, so a color change takes effect
            	// once the layout is rebuilt.
            	mCursorPaint.setColor(Color.WHITE);
            	textPaint.setColor(Color.WHITE);
            	break;
            case 1:
            	mCursorPaint.setColor(Color.BLACK);
            	textPaint.setColor(Color.BLACK);
            	break;
            case 2:
            	mCursorPaint.setColor(Color.WHITE);
            	mBackgroundPaint.setColor(Color.BLACK);
            	textPaint.setColor(Color.WHITE);
            	textPaint.setStyle(Style.FILL);
            	break;
            case 3:
            	mCursorPaint.setColor(Color.BLACK);
            	mBackgroundPaint.setColor(Color.WHITE);
            	textPaint.setColor(Color.BLACK);
            	textPaint.setStyle(Style.FILL);
            	break;
            }
            
            // The layout is as wide as the text but no wider than the canvas minus 30 dp, and
            // longer text wraps into more centered lines.
            int marginLeftRight = (int)CamuUIHelpers.dipToPixels(getContext(), 30);
            float tw = textPaint.measureText(mCurrentText, 0, mCurrentText.length());
        	mTextLayout = new StaticLayout(
        			mCurrentText, 
        			textPaint,
        			Math.min(canvas.getWidth() - marginLeftRight, (int) Math.ceil(tw)),
        			Alignment.ALIGN_CENTER,
        			1.0f,
        			0f, 
        			true
        			);  
        	// The cursor is a 5 px bar after the right edge of the last line, spanning that line's
        	// height.
        	int lastLine = mTextLayout.getLineCount()-1;
        	float lineRight = mTextLayout.getLineRight(lastLine);
        	mCursorArea.left = lineRight;
        	mCursorArea.right = lineRight + 5;
        	mCursorArea.top = mTextLayout.getLineTop(lastLine);
        	mCursorArea.bottom = mTextLayout.getLineBottom(lastLine);
        }    
        
        // Each show or hide starts with the text one full view height below its resting place
        // (mAnimOffsetY = -1).
        if (mStartAnim) {
        	mAnimOffsetY = -1.0f;
        	mLastTS = (float)( System.nanoTime() / 1e9);
        	mStartAnim = false;
        }
        
        if (mShowAnimRunning || mHideAnimRunning) {
	    	float timestamp = (float)( System.nanoTime() / 1e9);
        	float dt =  timestamp - mLastTS;
        	if (dt > 0.2f)
        		dt = 0.2f;
       		mLastTS = timestamp;
       		// The offset shrinks by this factor per frame; at 60 fps dt is about 0.0167, so it
       		// loses about 14 percent per frame, and dt is capped at 0.2 so a stalled frame shrinks
       		// it at most threefold.
       		float mult = 1.0f + 10f * dt;

        	if (mShowAnimRunning && mTextLayout != null) {
	        	float x = mTextX;
	        	float y;
	        	// The slide ends once the offset is within one pixel of rest: on a 1000 px canvas,
	        	// when its magnitude drops below 0.001.
	        	if (mAnimOffsetY < -1.0f/canvas.getHeight()) {
	        		y = mTextY - mAnimOffsetY;
	        		mAnimOffsetY /= mult;
	        	} else {
	        		mShowAnimRunning = false;
	        		mHideAnimRunning = false;
	        		mOldTextLayout = null;
	        		y = mTextY;
	        	}
	            drawLayout(canvas, mTextLayout, x, y, mTextAngle, mColorIdx);
        	}

        	// The hide branch ends at once: it clears both flags and hides the view on its first
        	// frame without drawing the text.
        	if (mHideAnimRunning) {
	    		mShowAnimRunning = false;
        		mHideAnimRunning = false;
	        	mOldTextLayout = null;	
	        	setVisibility(View.GONE);
        	}
        	
        	// Requests another frame so the animation keeps stepping until it stops itself.
        	postInvalidate();

        } else {
        	drawLayout(canvas, mTextLayout, mTextX, mTextY, mTextAngle, mColorIdx);
        }
	}
	
	private void drawLayout(Canvas canvas, StaticLayout layout, float x, float y, float angle, int colorIdx) {
		canvas.save();
       	// Translates so the layout center lands on the fractional position, then rotates about
       	// that center.
       	canvas.translate(canvas.getWidth()*x - layout.getWidth() / 2, canvas.getHeight()*y - layout.getHeight() / 2);
       	canvas.rotate(angle, layout.getWidth() / 2, layout.getHeight() / 2);
		mTextArea.left = 0;
		mTextArea.right = layout.getWidth();
		mTextArea.top = 0;
		mTextArea.bottom = layout.getHeight();
        switch (colorIdx) {
        case 2:
        case 3:
            // Only styles 2 and 3 draw the solid box behind the text.
            canvas.drawRect(mTextArea, mBackgroundPaint);
        	break;
        }
        // Maps the box through the current matrix, giving the axis-aligned bounds of the rotated
        // text in canvas coordinates for hit-testing.
        canvas.getMatrix().mapRect(mTextArea);
        layout.draw(canvas);
        if (mShowCursor) {
        	canvas.drawRect(mCursorArea, mCursorPaint);
        }
        canvas.restore();
	}
	
	private void updateToolbar() {
		// Shows 1-based positions, such as 2/4 for the second font.
		mStyleText.setText((mFontIdx+1) + "/" + mFonts.length);
		mColorText.setText((mColorIdx+1) + "/" + 4);
	}
		
	private void nextQuote() {
		if (mSlogans == null) {
			loadSlogans();
		}
		if (mSlogans != null && mSlogans.size() > 0) {
			// Picks a uniformly random slogan; setText also fires afterTextChanged, which updates
			// mCurrentText and drops the layout.
			mCurrentText = mSlogans.get((int) (Math.random() * mSlogans.size()));  
			mTextInput.setText(mCurrentText);
			mTextInput.setSelection(mTextInput.getText().length());
		}
	}

	private void nextFont() {
		// Wraps around: from the last index the increment reaches the array length and resets to
		// 0.
		if (++mFontIdx >= mFonts.length) {
			mFontIdx = 0;
		}
		mCurrentFont = getFontWithIndex(mFontIdx);
		updateToolbar();
	}
	
	private void nextColor() {
		if (++mColorIdx >= 4) {
			mColorIdx = 0;
		}
		updateToolbar();
	}

	private Typeface getFontWithIndex(int index) {
		Typeface typeface;
		try {
			typeface = Typeface.createFromAsset(CamuApp.getAssetMgr(), mFonts[index]);
		} catch (Exception e) {
			e.printStackTrace();
			// A font that fails to load falls back to the default typeface, so mCurrentFont is
			// never left unset.
			typeface = Typeface.DEFAULT;
		}
		return typeface;
	}
    
   public void textChanged() {
	   // Only an existing layout needs dropping; if it is already null a redraw is already pending
	   // or will rebuild it.
	   if (mTextLayout != null) {
			mTextLayout = null;
			postInvalidate();
	   }
	}

   private void hideKeyboard() {
	   showTextToolBar(false);
	   mTextInput.clearFocus();
	   
	   InputMethodManager imm = (InputMethodManager)CamuApp.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	   if (imm != null){
		   imm.hideSoftInputFromWindow(mTextInput.getWindowToken(), 0);
	   }
   }   

   private void showKeyboard() {
	   // The listener is told before the toolbar and keyboard appear.
	   if (mListener != null) {
		   mListener.startEditingText();
	   }
	   showTextToolBar(true);
	   mTextInput.setFocusable(true);
	   mTextInput.setFocusableInTouchMode(true);
	   mTextInput.requestFocus();
	   
	   InputMethodManager imm = (InputMethodManager)CamuApp.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	   if (imm != null){
		   imm.showSoftInput(mTextInput, InputMethodManager.SHOW_IMPLICIT);
	   }
	}
	
	/**
	 * Set after the first two-finger move so that the next move has a baseline angle to compare
	 * against.
	 */
	private boolean mTouchStart = false;
	/**
	 * Set by the scale listener and cleared on the final up; while set, scrolls and taps are
	 * ignored.
	 */
	private boolean mInScale = false;
   	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean eventConsumed = false;
        if (mTouchEventsEnabled) {
	        final int act = event.getAction();
        	// While the toolbar is hidden, only a touch that starts on the text area is processed
	        if (!mTouchingText && mTtBar.getVisibility() == View.GONE) {
	            if (act != MotionEvent.ACTION_DOWN) {
	            	return eventConsumed;
	            }
           	 	float x = event.getX(0);
           	 	float y = event.getY(0);
        		if (!mTextArea.contains(x, y)) {
        			return eventConsumed;
        		}
        		mTouchingText = true;
	        }
	       	mGestDetector.onTouchEvent(event);
	       	mScaleGest.onTouchEvent(event);
	        int pointerCount = event.getPointerCount();
	        switch (act) { 
	        case MotionEvent.ACTION_DOWN:
	        	break;
	        case MotionEvent.ACTION_MOVE:
	        	if (pointerCount >= 2) {
	    			// Rotation angle in degrees from the two touch points
	    			float dx = event.getX(0) - event.getX(1);
	    			float dy = event.getY(0) - event.getY(1);
	    			// atan2(dx, dy) measures the angle between the two fingers; the change since
	    			// the last move is applied with its sign reversed to match the canvas rotation
	    			// direction.
	    			float angle = (float) (Math.atan2(dx, dy) * 180 / Math.PI);
	    				if (mTouchStart) {
	    					mTextAngle += (mStartAngle - angle);
	    				} else {
	    					mTouchStart = true;
	    				}
	    				mStartAngle = angle;
	        	}
	    		break;
	        case MotionEvent.ACTION_CANCEL:
	        case MotionEvent.ACTION_UP:
	        	mTouchStart = false;
	            // Scaling mode ends only when at most one pointer is left.
	            if (mInScale && pointerCount <= 1) {
	            	mInScale = false;
	            }
	            mTouchingText = false;
	        	break;
	        }
    		eventConsumed = true;
        }
       return eventConsumed;
    }

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		// A tap that belonged to a pinch does not open the keyboard.
		if (mInScale) {
			return false;
		}
		showKeyboard();
		return true;
	}

	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {
	}

	@Override
	public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
		if (!mInScale) {
	       	// distanceX is the previous minus the current position, so subtracting it makes the
	       	// text follow the finger: a 100 px drag right on a 1000 px view adds 0.1.
	       	mTextX -= distanceX / getWidth();
	       	mTextY -= distanceY / getHeight();
	       	invalidate();
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent event) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}
}
