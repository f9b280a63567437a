/*
 * Provides two custom-drawn, focusable, clickable views: Icon strokes a line icon picked by a key
 * string, and Wave draws seven rounded vertical bars styled by a state string. Each state setter
 * rewrites the accessibility description and calls invalidate so that onDraw repaints. Neither
 * view sets a click listener itself, so callers must attach one.
 */
package com.sybezo.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

final class TaviControls {
    static final int ORANGE=Color.rgb(241,100,36),INK=Color.rgb(65,35,22); // 橙红 #F16424，深咖 #412316。
    static final class Icon extends View{
        private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);private final String k;private boolean muted;
        Icon(Context c,String k,String label){super(c);this.k=k;setContentDescription(label);setFocusable(true);setClickable(true);setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);}
        /**
         * Replaces the label passed to the constructor; the mute slash is only drawn for mic
         * icons.
         */
        void muted(boolean value){muted=value;setContentDescription(value?"取消静音":"静音麦克风");invalidate();}
        @Override public boolean performClick(){return super.performClick();}
        /**
         * Maps the largest centred square onto a 48-unit grid, so a 96×144 view gives s=96, a 24px
         * downward shift and scale 2.
         */
        @Override protected void onDraw(Canvas c){super.onDraw(c);c.save();float s=Math.min(getWidth(),getHeight());c.translate((getWidth()-s)/2f,(getHeight()-s)/2f);c.scale(s/48f,s/48f);p.setColor(k.equals("close")?0xffffffff:INK);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(2.5f);p.setStrokeCap(Paint.Cap.ROUND);p.setStrokeJoin(Paint.Join.ROUND);
            // Unknown keys fall into the mic case through default.
            switch(k){case "close":c.drawLine(17,17,31,31,p);c.drawLine(31,17,17,31,p);break;case "back":c.drawLine(31,13,19,24,p);c.drawLine(19,24,31,35,p);break;case "mic":default:c.drawRoundRect(19,11,29,28,5,5,p);c.drawArc(15,15,33,33,0,180,false,p);c.drawLine(24,33,24,38,p);c.drawLine(19,38,29,38,p);if(muted){p.setStrokeWidth(3);c.drawLine(12,10,36,39,p);}break;case "person":c.drawCircle(24,17,5,p);c.drawRoundRect(14,27,34,36,5,5,p);break;case "keyboard":c.drawRoundRect(10,15,38,34,3,3,p);for(int row=0;row<2;row++)for(int col=0;col<5;col++)c.drawPoint(15+col*4.5f,20+row*5,p);c.drawLine(18,29,30,29,p);break;case "send":c.drawLine(12,24,35,24,p);c.drawLine(27,16,35,24,p);c.drawLine(27,32,35,24,p);break;case "clock":c.drawCircle(24,24,12,p);c.drawLine(24,16,24,24,p);c.drawLine(24,24,31,28,p);break;}c.restore();}
    }
    static final class Wave extends View{
        private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);private String state="idle";
        Wave(Context c){super(c);setFocusable(true);setClickable(true);setContentDescription("开始和 Tavi 语音交流");setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);}
        /**
         * connecting gives a cancel label, listening or muted an end label, and any other value
         * the start label; only connecting and muted change the drawing.
         */
        void state(String value){state=value;setContentDescription(value.equals("connecting")?"正在连接，点击取消":value.equals("listening")||value.equals("muted")?"结束语音交流":"开始和 Tavi 语音交流");invalidate();}
        @Override public boolean performClick(){return super.performClick();}
        /**
         * Bar heights are in dp and are halved while connecting; bars sit 11 dp apart around index
         * 3, so at density 2 the middle bar is 84 px tall and the outer bars sit 66 px from the
         * centre.
         */
        @Override protected void onDraw(Canvas c){super.onDraw(c);float cx=getWidth()/2f,cy=getHeight()/2f,d=getResources().getDisplayMetrics().density;float[]h={10,20,31,42,31,20,10};p.setStrokeWidth(6*d);p.setStrokeCap(Paint.Cap.ROUND);p.setColor(state.equals("muted")?0xffb8a79c:ORANGE);for(int i=0;i<h.length;i++){float height=h[i]*d;if(state.equals("connecting"))height*=.5f;float x=cx+(i-3)*11*d;c.drawLine(x,cy-height/2f,x,cy+height/2f,p);}}
    }
}
