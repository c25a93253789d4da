/*
 * Draws a battery gauge: a rounded outline with a small terminal on the right, an inner fill whose
 * width follows progress divided by max, and the rounded-up percentage centered as text. onLayout
 * creates the paints and derives every rectangle from the view's size, and onDraw uses them, so
 * onLayout must have run before onDraw. The setters store a value and call invalidate so that the
 * next onDraw shows it.
 */
package com.mimerel.lockscreen.connections;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class BatteryView extends View
{

	/**
	 * Percentages from 1 up to this value draw the fill red; 0 and anything higher draw it light
	 * gray.
	 */
	private static final int LIFE_LOW = 15; //applications of this should use <=
	
	private static final int batteryStroke = 10;
	private static final int batteryLifeSpace = 8;
	private static final int tipStroke = 3;
	private static final int batteryRadius = 10;
	private static final int tipRadius = 2;
	private static final int tipSpace = 10;
	
	private static final int textSize = 60;
	
	

	private int status = 0;
	private int progress =0;
	private int max = 100;
		
	private int batteryWidth, batteryHeight, batteryX, batteryY;
	
	private int batteryLifeWidth, batteryLifeHeight, batteryLifeX, batteryLifeY;
	
	private int tipWidth, tipHeight, tipX, tipY;
	
	private Paint ptBattery;
	private Paint ptBatteryLife;
	private Paint ptTip;
	
	private Paint ptText;

	public BatteryView(Context context) {
		super(context);
	}

	public BatteryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BatteryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private void initializePaint()
	{
		ptBattery = new Paint();
		ptBattery.setColor(Color.WHITE);
		ptBattery.setAntiAlias(true);
		ptBattery.setStyle(Paint.Style.STROKE);
		ptBattery.setStrokeWidth(batteryStroke);
		
		ptBatteryLife = new Paint();
		ptBatteryLife.setAntiAlias(true);
		
		ptTip = new Paint();
		ptTip.setColor(Color.WHITE);
		ptTip.setAntiAlias(true);
		ptTip.setStyle(Paint.Style.STROKE);
		ptTip.setStrokeWidth(tipStroke);
		
		ptText = new Paint();
		ptText.setColor(Color.WHITE);
		ptText.setShadowLayer(1, -1, 1, Color.BLACK);
		ptText.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), "fonts/Roboto-Regular.ttf"));
		ptText.setTextSize(textSize);
		ptText.setAntiAlias(true);
		ptText.setTextAlign(Paint.Align.LEFT);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom){
		
		initializePaint();
		
		// For a 300 by 120 view this gives batteryY 10, batteryHeight 100, tipHeight 20, tipWidth
		// 13, batteryWidth 300-(13+10+3+20)=254, the fill origin at (18,18) with height 84, and
		// the tip at (274,50). The width leaves room on the right for the tip, its gap and its
		// stroke, and for the outline stroke on both sides.
		batteryX = batteryStroke;
		batteryY = batteryStroke;
		batteryHeight = getHeight()-2*batteryX;
		tipHeight = (int) (batteryHeight*0.2);
		tipWidth = (int) (tipHeight*(2.0/3.0));
		batteryWidth = getWidth()-(tipWidth+tipSpace+tipStroke+2*batteryX);

		batteryLifeX = batteryX + batteryLifeSpace;
		batteryLifeY = batteryY + batteryLifeSpace;
		batteryLifeHeight = batteryHeight-(2*batteryLifeSpace);
		
		tipX = batteryX+batteryWidth+tipSpace;
		tipY = (batteryHeight/2) - (tipHeight/2) + batteryY;
		
		// In the layout editor fixed values give the preview a partly filled gauge.
		if (this.isInEditMode()) //for testing purposes when viewing in the layout editor
		{
			setProgress(68);
			setMax(100);
		}
	}
	
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		float percentageFloat = (float)getProgress()/getMax(); //num from 0 to 1
		
		// The ratio is rounded up, so any nonzero progress shows at least 1%. With 50 of 100 and
		// the layout example, the fill is 254*0.5-16=111 wide and drawn gray.
		int percentage = (int) Math.ceil(percentageFloat*100);
		
		if (percentage == 0 || percentage > LIFE_LOW)
			ptBatteryLife.setColor(Color.LTGRAY);
		else
			ptBatteryLife.setColor(Color.RED);
		
		batteryLifeWidth = (int) ((batteryWidth*percentageFloat)-(2*batteryLifeSpace)); //-2*batterySpace b/c of offset on left so subtract 2*
		
		String percentageString = Integer.toString(percentage).concat("%");
		
		// A rounded-up value of exactly 1 covers any ratio above 0 up to 1%. In that case the fill
		// spans the whole inner width and no text is drawn.
		if (percentage<=1 && percentage>0)
		{
			batteryLifeWidth = batteryWidth - 2*batteryLifeSpace;
			percentageString = "";
		}
		
		RectF batteryBorder = new RectF(batteryX,
				batteryY,
				batteryX+batteryWidth,
				batteryY+batteryHeight);

		RectF batteryLifeBorder = new RectF(batteryLifeX,
				batteryLifeY,
				batteryLifeX+batteryLifeWidth,
				batteryLifeY+batteryLifeHeight);

		
		RectF tipBorder = new RectF(tipX,
				tipY,
				tipX+tipWidth,
				tipY+tipHeight);
		
		
		
		// The drawing order sets the layering: fill and tip first, then the text, and the outline
		// last so it sits on top.
		canvas.drawRoundRect(batteryLifeBorder,tipRadius, tipRadius,ptBatteryLife);
		canvas.drawRoundRect(tipBorder, tipRadius,tipRadius, ptTip);
		Rect bounds = new Rect();
		ptText.getTextBounds(percentageString, 0, percentageString.length(), bounds);

		// The text bounds center the string both ways; startY is the baseline, placed half the
		// text height below the middle.
		int startX = (this.getWidth()/2) - (Math.abs(bounds.width())/2);
		int startY = (this.getHeight()/2)+ (Math.abs(bounds.height())/2);
	
		canvas.drawText(percentageString, startX, startY, ptText);
		canvas.drawRoundRect(batteryBorder, batteryRadius,batteryRadius, ptBattery);
	}
	
	public void setProgress(int prog) {
		this.progress = prog;
		invalidate();
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public int getProgress() {
        return this.progress;
    }
 
    public int getMax() {
        return this.max;
    }

	public int getStatus() {
		return this.status;
	}

	public void setStatus(int status) {
		this.status = status;
		invalidate();
	}
	
	
	
	
}
