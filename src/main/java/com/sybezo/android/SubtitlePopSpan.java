/*
 * Draws a text run in a fixed accent color that shrinks from 13% larger to normal size while its
 * alpha rises from 155 to 255 as progress goes from 0 to 1; setting progress does not redraw.
 */
package com.sybezo.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

final class SubtitlePopSpan extends ReplacementSpan {
    private float progress;
    void progress(float value){progress=value;}
    @Override public int getSize(Paint paint,CharSequence text,int start,int end,Paint.FontMetricsInt fm){if(fm!=null){Paint.FontMetricsInt pm=paint.getFontMetricsInt();fm.top=pm.top;fm.bottom=pm.bottom;fm.ascent=pm.ascent;fm.descent=pm.descent;fm.leading=pm.leading;}return (int)Math.ceil(paint.measureText(text,start,end));}
    @Override public void draw(Canvas canvas,CharSequence text,int start,int end,float x,int top,int y,int bottom,Paint paint){
        Paint pop=new Paint(paint);pop.setColor(0xFFE45D20);pop.setAlpha(Math.round(155f+progress*100f));
        // Scales about the run's horizontal centre, 0.35 text sizes above the baseline;
        // restoreToCount then undoes the scale.
        float width=paint.measureText(text,start,end);float scale=1f+(1f-progress)*0.13f;int state=canvas.save();
        canvas.scale(scale,scale,x+width/2f,y-paint.getTextSize()*0.35f);canvas.drawText(text,start,end,x,y,pop);canvas.restoreToCount(state);
    }
}
