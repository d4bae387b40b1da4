package com.caltavex.constant;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch. setStatus(status) switches away from the given status, as a tap does, so that
 * calling it again with the status read before undoes it; onSetEnabled(on) sets the status as it
 * is.
 */
public class SettingToggle extends View {

	private boolean status;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SettingToggle(Context context) {
		super(context);
	}

	public SettingToggle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean current) {
		onSetEnabled(!current);
	}

	public void onSetEnabled(boolean on) {
		status = on;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight(), w = getWidth();
		paint.setColor(status ? Color.rgb(46, 125, 50) : Color.rgb(158, 158, 158));
		canvas.drawRoundRect(0, 0, w, h, h / 2, h / 2, paint);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(status ? w - h / 2 : h / 2, h / 2, h / 2 - 3, paint);
	}
}
