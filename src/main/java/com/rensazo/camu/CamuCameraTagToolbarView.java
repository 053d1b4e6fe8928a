/*
 * A toolbar view that only inflates the tag-editing layout into itself in both constructors; it
 * keeps no state, and any behaviour comes from the inflated views.
 */
package com.rensazo.camu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class CamuCameraTagToolbarView extends LinearLayout {

	public CamuCameraTagToolbarView(Context context) {
		super(context);
		
		initComponent(context);
	}

	public CamuCameraTagToolbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initComponent(context);
	}
	
	protected void initComponent(final Context context) {
		LayoutInflater.from(context).inflate(R.layout.camera_toolbar_edit_tag, this, true);
	}

}
