package com.rensazo.camu;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

/**
 * Tells listeners when the soft keyboard opens or closes, by watching how much of the window the
 * visible display frame leaves uncovered after each layout of the root view.
 */
public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener {

	public interface SoftKeyboardStateListener {
		void onSoftKeyboardOpened(int keyboardHeightInPx);
		void onSoftKeyboardClosed();
	}

	/**
	 * A covered part taller than this (px, from 100 dp) counts as an open keyboard; smaller gaps
	 * are system bars.
	 */
	private final int mThreshold;

	private final View mActivityRootView;
	private final ArrayList<SoftKeyboardStateListener> mListeners = new ArrayList<SoftKeyboardStateListener>();
	private final Rect mTmpRect = new Rect();
	private boolean mIsSoftKeyboardOpened;

	public SoftKeyboardStateHelper(View activityRootView) {
		mActivityRootView = activityRootView;
		mThreshold = (int) CamuUIHelpers.dipToPixels(activityRootView.getContext(), 100);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	public void addSoftKeyboardStateListener(SoftKeyboardStateListener l) {
		mListeners.add(l);
	}

	@Override
	public void onGlobalLayout() {
		mActivityRootView.getWindowVisibleDisplayFrame(mTmpRect);
		// The window root keeps its height while the keyboard covers its lower part (the window is
		// fullscreen, so it is not resized).
		final int covered = mActivityRootView.getRootView().getHeight() - mTmpRect.height();

		if (!mIsSoftKeyboardOpened && covered > mThreshold) {
			mIsSoftKeyboardOpened = true;
			for (SoftKeyboardStateListener l : mListeners) {
				l.onSoftKeyboardOpened(covered);
			}
		} else if (mIsSoftKeyboardOpened && covered < mThreshold) {
			mIsSoftKeyboardOpened = false;
			for (SoftKeyboardStateListener l : mListeners) {
				l.onSoftKeyboardClosed();
			}
		}
	}
}
