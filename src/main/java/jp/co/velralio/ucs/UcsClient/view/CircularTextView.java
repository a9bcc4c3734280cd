/*
 * Draws its text on top of a filled disc with a surrounding ring. The setters turn color strings
 * and a dp width into fields, and draw() paints the ring, then the disc inset by that width, then
 * the text.
 */
package jp.co.velralio.ucs.UcsClient.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class CircularTextView extends AppCompatTextView {

	int solidColor;
	int strokeColor;
	private float strokeWidth;

	public CircularTextView(Context context) {
		super(context);
	}

	public CircularTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircularTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void draw(Canvas canvas) {

		// 内部の円
		final Paint bg =  new Paint();
		bg.setColor(solidColor);
		bg.setFlags(Paint.ANTI_ALIAS_FLAG);

		// 外部の円
		final Paint stroke =  new Paint();
		stroke.setColor(strokeColor);
		stroke.setFlags(Paint.ANTI_ALIAS_FLAG);

		//高さと幅の大きい方に合わせて円を描写する
		int height = this.getHeight(); 
		int width = this.getWidth();

		// Both circles are centered at (radius, radius), where radius comes from the longer side;
		// for example, width 100 and height 80 give a radius of 50.
		int radius = (Math.max(height, width)) / 2; 

		//高さと幅のサイズを同じにする
		if(height != getWidth() || height != getHeight()) {
			final int diameter = Math.max(height, width);
			setHeight(diameter);
			setWidth(diameter);
		}

		// 円を描写する
		canvas.drawCircle(radius, radius, radius, stroke);
		// The disc is drawn over the ring, so only a band strokeWidth wide stays visible. For
		// example, radius 50 with strokeWidth 6 leaves a disc of radius 44. While strokeWidth is
		// still 0, the disc covers the ring completely.
		canvas.drawCircle(radius, radius, radius - strokeWidth, bg);

		// super.drawメソッドは一番最後に呼び出す
		super.draw(canvas);
	}


	/** dpで指定された外部の円のwidthを画面密度に合わせてpxへ変換する */
	public void setStrokeWidth(int px) {
		final float scale = getContext().getResources().getDisplayMetrics().density;
		this.strokeWidth = px * scale;
	}

	/** 色文字列を外部の円の色へ設定 */
	public void setStrokeColor(String strokeColor) {
		this.strokeColor = Color.parseColor(strokeColor);
	}

	/** 色文字列を内部の円の色へ設定 */
	public void setSolidColor(String solidColor) {
		this.solidColor = Color.parseColor(solidColor);
	}

}
