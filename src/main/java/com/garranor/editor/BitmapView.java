/*
 * A pixel-art editor built around a view that draws a bitmap magnified by an integer scale and
 * lets touch tools change its pixels. Each touch is forwarded to the enclosing layout, mapped to a
 * bitmap pixel and passed to the current Painter: down() starts a new stroke record, paint()
 * changes pixels while saving their earlier colours, and up() hands a copy of that record to
 * EventManager, which keeps the last ten for undo. BitmapLayout wraps the view with trees of
 * FABPlus buttons for tools, colour, stroke width, undo and centring, handles two-finger zoom and
 * pan, and runs a floating-selection mode that copies or cuts a block, then moves, flips and
 * shades it before confirming or cancelling. FixColorPicker is the colour dialog, and recent
 * colours are kept in SharedPreferences. The brush shape is a static shared by the pen and eraser
 * and is rebuilt whenever the bitmap or stroke width changes.
 */
package com.garranor.editor;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melletro.re.MyApplication;
import com.melletro.re.R;
import com.melletro.ui.UI;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import zhou.colorpalette.core.ColorPalette;

/**
 * Screen and bitmap coordinates are linked by screen = offset + pixel * scale on each axis, with
 * xp and yp as the offset. getPixelX and getPixelY invert this mapping, and onDraw applies it.
 */
public class BitmapView extends View
{

    /**
     * Stroke paint for the grid lines; setGridColor changes its colour.
     */
    public Paint paint;
    /**
     * Fill paint reused for every pixel square and for the selection outline; its colour is reset
     * before each draw.
     */
    public Paint fp;
    /**
     * Edited in place by the painters. It stays null until setBitmap, and onTouchEvent reads its
     * size whenever a painter is set, so a bitmap must be present before touches arrive.
     */
    public Bitmap bitmap = null;
    /**
     * Replaced with a new manager on every setBitmap, so undo history never spans two bitmaps.
     */
    public EventManager manager;
    /**
     * Painters such as PEN are shared static instances, so the stroke record they keep belongs to
     * the tool object, not to this view.
     */
    public Painter painter = Painter.PEN;

    /**
     * xp and yp place the bitmap's top-left corner on screen. lx and ly are a point in scaled
     * bitmap units (pixel times scale) that moveToCenter puts at the view's centre.
     */
    public int xp=0,yp=0;
    public int lx=0,ly=0;
    /**
     * Screen pixels per bitmap pixel; setScale keeps it at 1 or more.
     */
    public int scale=1;
    /**
     * Maximum number of undo events EventManager keeps.
     */
    public static final int CACHE=10;

    /**
     * While useParent is true, this view is handed every touch before this one handles it.
     */
    public View parent = null;

    public boolean useParent = false;
    /**
     * Selection in bitmap pixel coordinates, with all four edges inclusive: the outline and the
     * block copy both reach the right and bottom edges. Stays null until the first setSelect and
     * is not cleared by cancelSelect.
     */
    public Rect sele = null;

    public void setParent(View v){
        parent=v;
    }

    /**
     * Current outline alpha as a fraction from 0 to 1, or -1 while no outline is animated; onDraw
     * skips the outline at -1.
     */
    public float spro = -1;
    /**
     * Swaps the corners so left <= right and top <= bottom, then stores a new Rect; for example
     * (5,8,2,3) becomes Rect(2,3,5,8). The one-second repeating animator is created only when none
     * exists, so dragging a selection reuses it.
     */
    public void setSelect(int x1,int y1,int x2,int y2){
        if(x1>x2){
            int t=x1;
            x1=x2;
            x2=t;
        }
        if(y1>y2){
            int t=y1;
            y1=y2;
            y2=t;
        }

        sele = new Rect(x1,y1,x2,y2);
        if(anim==null){
            anim=ValueAnimator.ofFloat(0,1);
            anim.setDuration(1000);
            anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.addUpdateListener(new SelectionAnimatorListener());
            anim.start();
        }
    }

    /**
     * Stops and drops the animator and sets spro back to -1 so the outline disappears; sele itself
     * is kept. Does nothing when no animator exists.
     */
    public void cancelSelect(){
        if(anim!=null){
            anim.pause();
            anim=null;
            spro=-1;
            invalidate();
        }
    }

    /**
     * Each frame copies the animated fraction into spro and redraws, so the outline fades in from
     * transparent to opaque white over one second and then starts again.
     */
    class SelectionAnimatorListener implements ValueAnimator.AnimatorUpdateListener{

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            spro=(float)animation.getAnimatedValue();
            invalidate();
        }
    }
    /**
     * Non-null exactly while a selection outline is animating.
     */
    public ValueAnimator anim=null;

    public void useParent(){
        useParent=true;
    }
    public void unuseParent(){
        useParent=false;
    }
    
    /**
     * Colour passed to the painter on every touch; starts as opaque white.
     */
    public int paintColor=Color.WHITE;
    public void setPaintColor(int paintColor){
        this.paintColor=paintColor;
        invalidate();
    }
    public void setPainter(Painter painter){
        this.painter=painter;
    }

    public boolean grid=true;
    public BitmapView(Context context)
    {
        super(context);
        init();
    }

    public BitmapView(Context context, AttributeSet attrs){
        super(context,attrs);
        init();
    }

    /**
     * Static, so it is loaded once and shared by every instance; onDraw resets its bounds before
     * each use.
     */
    public static Drawable AD = null;//透明背景
    public Paint spaint;
    /**
     * The grid paint starts as one-pixel black strokes, while pixel squares use a separate fill
     * paint.
     */
    public void init(){
        if(AD==null)AD=getResources().getDrawable(R.drawable.be_alpha);
        paint=new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(1);
        fp=new Paint();
        fp.setStyle(Paint.Style.FILL);
        
    }

    /**
     * The event goes to parent first so BitmapLayout's pinch, pan and drag handling sees every
     * gesture whatever tool is active. paint() runs for each event whose pixel lies inside the
     * bitmap, including the down and up events themselves. Returning true keeps the rest of the
     * gesture coming here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if(useParent&&parent!=null)parent.onTouchEvent(event);
        if(painter==null)return true;
        if(event.getAction()==MotionEvent.ACTION_DOWN)painter.down();
        int x = (int)event.getX();
        int y = (int)event.getY();
        int px=getPixelX(x);
        int py=getPixelY(y);

        // Touches outside the bitmap paint nothing, yet the ACTION_UP check below still runs, so a
        // stroke that ends off the image is still recorded.
        if(px>-1&&py>-1&& px<bitmap.getWidth()&& py<bitmap.getHeight()) {
            if (painter != null) painter.paint(this, px, py,paintColor);
            invalidate();
        }
        if(event.getAction()==MotionEvent.ACTION_UP){
            // up() returns null for tools that record nothing and for a pen, eraser or fill stroke
            // that never painted; no event is stored then.
            EventManager.Event e=painter.up();
            if(e!=null)manager.event(e);
        }
        return true;
    }

    /**
     * Maps a view x to a column, and a point exactly on a boundary belongs to the pixel on its
     * left. With scale 5 and xp 100: x 107 gives offset 7, 7/5 = 1 with remainder 2, so column 1;
     * x 110 gives offset 10, 10/5 = 2 with no remainder, so column 1 too; x 100 gives -1. Every
     * point left of xp gives a negative column.
     */
    public int getPixelX(int x){
        x-= xp;
        int p=x/scale;
        return (x%scale>0?1:0)+p-1;
    }

    /**
     * Same mapping as getPixelX, applied to rows with yp.
     */
    public int getPixelY(int y){
        y-= yp;
        int p=y/scale;
        return (y%scale>0?1:0)+p-1;
    }

    /**
     * The bitmap is held by reference, not copied, and the painters write into it. The old history
     * is cleared, and the shared brush is reset to a one-pixel shape sized to the new bounds.
     */
    public void setBitmap(Bitmap bitmap){
        this.bitmap=bitmap;
        if(manager!=null)manager.clearEs();
        manager=new EventManager(bitmap,this);
        Painter.setPPaint(Painter.getPPaint(1,bitmap.getWidth(),bitmap.getHeight()));
        invalidate();
    }

    public void setGrid(boolean grid){
        this.grid=grid;
        invalidate();
    }
    public void setGridColor(int color){
        paint.setColor(color);
        invalidate();
    }

    /**
     * Values below 1 are ignored. The locked point is converted to pixel units at the old scale
     * and back at the new one so the same pixel stays centred: with scale 5 and lx 160 the pixel
     * is 32, and at scale 8 lx becomes 256. The integer division drops any part of a pixel.
     */
    public void setScale(int scale){
        if(scale >= 1){
            int l1=lx/this.scale;
            int l2=ly/this.scale;
            this.scale=scale;
            lockTo(l1*this.scale,l2*this.scale);
            moveToCenter();
            invalidate();
        }
    }
    
    /**
     * Sets the offset so the locked point lands at the view's centre, xp = width/2 - lx; with a
     * view 1080 wide and lx 160, xp is 380. The view must already be laid out, as getWidth is 0
     * before that.
     */
    public void moveToCenter(){
        if(bitmap!=null){
            xp=(getWidth()-lx*2)/2;
            yp=(getHeight()-ly*2)/2;
            invalidate();
        }
    }

    /**
     * Pixels outside the bitmap leave the lock unchanged.
     */
    public void lockToPixel(int x,int y){
        if(bitmap!=null &&x>=0&&y>=0&& x<bitmap.getWidth()&&y<bitmap.getHeight())
            lockTo(x*scale,y*scale );
    }
    public void lockTo(int x,int y){
        lx=x;
        ly=y;
    }
    /**
     * Locks onto the middle pixel, (32,24) for a 64 by 48 bitmap. The bitmap must be set, as its
     * size is read without a check.
     */
    public void lockBitmapCenter(){
        lockToPixel(bitmap.getWidth()/2,bitmap.getHeight()/2);
    }

    /**
     * Every pixel is drawn as its own scale-by-scale square over the transparency drawable, so
     * partly transparent pixels let that drawable show through. Each redraw costs one drawRect per
     * pixel.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        if (bitmap != null)
        {
            AD.setBounds(xp, yp,xp+bitmap.getWidth()*scale,yp+bitmap.getHeight()*scale);
            AD.draw(canvas);//画透明背景

            for(int i=0;i<bitmap.getWidth();i++){
                for(int j=0;j<bitmap.getHeight();j++){
                    fp.setColor(bitmap.getPixel(i,j));
                    canvas.drawRect(xp+i*scale,yp+j*scale,xp+(i+1)*scale,yp+(j+1)*scale,fp);
                }
            }
            //绘制网格
            if(grid){
                // Grid lines appear only at scale 5 or more: height+1 horizontal and width+1
                // vertical lines, framing each pixel.
                if(scale>=5) {
                    for(int i=0;i<bitmap.getHeight()+1;i++)
                        canvas.drawLine(xp,yp+i*scale,xp+bitmap.getWidth()*scale,yp+i*scale,paint);
                    for(int i=0;i<bitmap.getWidth()+1;i++)
                        canvas.drawLine(xp+i*scale,yp,xp+i*scale,yp+bitmap.getHeight()*scale,paint);
                }
            }
            // The outline is four bands one bitmap pixel thick along the inclusive top row, left
            // column, right column and bottom row, drawn in white at the animated alpha.
            if(spro!=-1&&sele!=null){
                fp.setColor(Color.argb((int)(spro*255),255,255,255));
                canvas.drawRect(xp+sele.left*scale,yp+sele.top*scale,xp+(sele.right+1)*scale,yp+(sele.top+1)*scale,fp);
                canvas.drawRect(xp+sele.left*scale,yp+sele.top*scale,xp+(sele.left+1)*scale,yp+(sele.bottom+1)*scale,fp);
                canvas.drawRect(xp+sele.right*scale,yp+sele.top*scale,xp+(sele.right+1)*scale,yp+(sele.bottom+1)*scale,fp);
                canvas.drawRect(xp+sele.left*scale,yp+sele.bottom*scale,xp+(sele.right+1)*scale,yp+(sele.bottom+1)*scale,fp);
            }

        }
    }

    /**
     * 事件管理器
     */
    public static class EventManager{
        /**
         * Bitmap that undo writes into. BitmapLayout points it at each new bitmap it swaps into
         * the view, so undo reaches the one on screen.
         */
        public Bitmap b;
        /**
         * Oldest event first, newest last.
         */
        public ArrayList<Event> es=new ArrayList<>();
        public View v;

        public void clearEs(){
            es.clear();
        }

        public EventManager(Bitmap b,View v){
            this.b=b;
            this.v=v;
        }

        /**
         * Appends the event and, once more than CACHE events exist, drops the oldest, so an
         * eleventh event evicts the first.
         */
        public void event(Event event){
            es.add(event);
            if(es.size()>CACHE)es.remove(0);
        }
        /**
         * Reverts and removes only the newest event, then redraws; with an empty list it does
         * nothing.
         */
        public void undo(){
            if(canUndo()){
                es.get(es.size()-1).undo(b);
                es.remove(es.size()-1);
                if(v!=null)v.invalidate();
            }
        }
        public boolean canUndo(){
            return es.size()!=0;
        }

        /**
         * 事件
         */
        public interface Event
        {
            /**
             * Restores whatever the event changed. The bitmap passed is the manager's current one,
             * and an event may ignore it.
             */
            void undo(Bitmap bitmap);
        }
    }

    /**
     *  绘制器
     */
    public static class Painter{
        /**
         * Shared tool instances whose stroke records live in their own instance fields.
         */
        public static final Painter PEN = new PenPainter();
        public static final Painter ERASER = new ErasePainter();
        public static final Painter FILL = new FillPainter();
        /**
         * Paints nothing and records nothing, and its empty name maps to no tool icon. The
         * floating-selection mode switches to it so that drags only move the block.
         */
        public static final Painter NULL = new NullPainter();

        /**
         * Brush shape read by the pen and eraser. It must be set before either paints, which
         * setBitmap and updateSw do.
         */
        public static PPaint pp;
        /**
         * The offset centres the square on the touch, and for even widths the extra pixel falls
         * right and below. Width 1 gives offset 0; width 3 gives ceil(1.5)-1 = 1, covering
         * x-1..x+1; width 4 gives 1, covering x-1..x+2. Width 0 gives size 0, a brush that covers
         * no pixel.
         */
        public static PPaint getPPaint(int sw,int w,int h){
            int offset=(int)Math.ceil((double)sw/2)-1;
            return new BrushShape(offset,sw,w,h);
        }
        public static void setPPaint(PPaint pp){
            Painter.pp=pp;
        }

        /**
         * Default tool behaviour: no pixel changes, no undo event and no name.
         */
        public void paint(BitmapView view,int x,int y,int color){}
        public EventManager.Event up(){
            return null;
        }
        public void down(){
        }
        public String name(){
            return null;
        }

        static class NullPainter extends Painter{
            public String name(){
                return "";
            }
        }

        /**
         * Lists the pixels a brush covers when centred on a touch.
         */
        public static interface PPaint{
            Point[] getAll(int x,int y);
        }
        static class BrushShape implements PPaint
        {

            private final int offset;
            private final int size;
            private final int width;
            private final int height;
            BrushShape(int offset,int size,int width,int height){
                this.offset=offset;
                this.size=size;
                this.width=width;
                this.height=height;
            }

            /**
             * Walks a size-by-size square whose top-left is the touch minus offset, column by
             * column, and keeps only points inside the bitmap. A 3-wide brush at (0,0) on a 10 by
             * 10 bitmap returns four points: (0,0), (0,1), (1,0) and (1,1).
             */
            @Override
            public Point[] getAll(int x, int y) {
                Vector<Point> ret=new Vector<>();
                int sx=x-offset,sy=y-offset;
                for(int i=0;i<size;i++){
                    for(int j=0;j<size;j++){
                        if(sx+i>=0&&sy+j>=0&&sx+i<width&&sy+j<height){
                            if(!ret.contains(new Point(sx+i,sy+j)))
                                ret.add(new Point(sx+i,sy+j));
                        }
                    }
                }
                return ret.toArray(new Point[0]);
            }
        }
        /**
         * 笔刷,画笔
         */
        static class PenPainter extends Painter
        {
            /**
             * Pixels changed during the current stroke, each with its colour from before the
             * stroke.
             */
            private ColorEvent event=null;

            @Override
            public EventManager.Event up() {
                if(event!=null)
                    return event.copy();
                else
                    return null;
            }

            @Override
            public void down() {
                if(event!=null)event.recycle();
                System.gc();
                event=null;
            }

            /**
             * The parameters x and y are reused for each brush point. The old colour is saved
             * before it is overwritten, and savePixel keeps only the first one seen, so undo
             * returns a pixel the stroke crossed several times to its colour from before the
             * stroke.
             */
            @Override
            public void paint(BitmapView view, int x, int y,int color)
            {
                Bitmap bitmap=view.bitmap;
                if(event==null)event=new ColorEvent();
                Point[] ps=pp.getAll(x,y);
                for(int i=0;i<ps.length;i++){
                    x = ps[i].x;
                    y = ps[i].y;
                    event.savePixel(x,y,bitmap.getPixel(x,y));
                    bitmap.setPixel(x, y, color);
                }
            }

            @Override
            public String name() {
                return "笔";
            }

        }

        static class ErasePainter extends Painter{
            /**
             * Holds the same kind of stroke record as the pen and is handed out and reset the same
             * way.
             */
            private ColorEvent event=null;
            public EventManager.Event up() {
                if(event!=null)
                    return event.copy();
                else
                    return null;
            }

            @Override
            public void down() {
                if(event!=null)event.recycle();
                System.gc();
                event=null;
            }

            @Override
            public void paint(BitmapView view, int x, int y, int length) {
                Bitmap bitmap=view.bitmap;
                if(event==null)event=new ColorEvent();
                Point[] ps=pp.getAll(x,y);
                for(int i=0;i<ps.length;i++){
                    x = ps[i].x;
                    y = ps[i].y;
                    event.savePixel(x,y,bitmap.getPixel(x,y));
                    bitmap.setPixel(x, y, Color.TRANSPARENT);
                }
            }

            @Override
            public String name() {
                return "橡皮擦";
            }
        }


        /**
         * 填充
         */
        static class FillPainter extends Painter
        {
            /**
             * Bitmap the current search reads, set by each paint() call.
             */
            private Bitmap bitmap;
            private ColorEvent event;

            /**
             * Called for every touch of the stroke. The first call uses search to collect the
             * 4-connected region of same-coloured pixels around the touched one, with their
             * colours, then paints every recorded point. Later calls in the same stroke stop
             * searching at points already recorded, so each pixel is saved once with its original
             * colour, and all recorded points are painted again.
             */
            @Override
            public void paint(BitmapView view, int x, int y, int color)
            {
                Bitmap bitmap = view.bitmap;
                if(event==null)event=new ColorEvent();
                int old = bitmap.getPixel(x, y);
                this.bitmap = bitmap;
                search(old, new Point(x, y));
                Iterator<Point> it = event.ps.iterator();
                while (it.hasNext())
                {
                    Point p = it.next();
                    bitmap.setPixel(p.x, p.y, color);
                }
            }

            @Override
            public EventManager.Event up() {
                if(event!=null){
                    return event.copy();
                }else{
                    return null;
                }
            }

            @Override
            public void down() {
                if(event!=null)event.recycle();
                System.gc();
                event=null;
            }

            /**
             * The visited test comes first so revisits end at once, and the bounds test comes
             * before getPixel, which accepts only coordinates inside the bitmap. Neighbours are
             * visited below, right, above and then left.
             */
            private void search(int old, Point now)
            {
                if (event.ps.contains(now)) return;
                if (now.x < 0 || now.y < 0 || now.x >= bitmap.getWidth() || now.y >= bitmap.getHeight()) return;
                if (bitmap.getPixel(now.x, now.y) != old) return;
                event.savePixel(now.x, now.y, bitmap.getPixel(now.x, now.y));

                search(old, new Point(now.x, now.y + 1));
                search(old, new Point(now.x + 1, now.y));

                search(old, new Point(now.x, now.y - 1));
                search(old, new Point(now.x - 1, now.y));
            }

            @Override
            public String name() {
                return "填充";
            }
        }

        /**
         * 画笔事件
         */
        public static class ColorEvent implements EventManager.Event
        {
            /**
             * Each point carries a position and the colour it had before the change; points
             * compare by position only.
             */
            public ArrayList<Point> ps = new ArrayList<>();

            /**
             * A pixel already in the list keeps its first saved colour, and later saves for it are
             * dropped.
             */
            public void savePixel(int x, int y, int color)
            {
                Point p = new Point(x, y);
                if (!ps.contains(p))
                {
                    p.color = color;
                    ps.add(p);
                }
            }

            /**
             * Writes each saved colour back into the given bitmap.
             */
            @Override
            public void undo(Bitmap bitmap)
            {
                Iterator<Point> it = ps.iterator();
                while (it.hasNext())
                {
                    Point p = it.next();
                    bitmap.setPixel(p.x, p.y, p.color);
                }
            }

            /**
             * The copy has its own list holding the same Point objects, so clearing this record
             * with recycle() leaves the copy's points in place.
             */
            public ColorEvent copy(){
                ColorEvent ret =new ColorEvent();
                ret.ps.addAll(ps);
                return ret;
            }

            public void recycle(){
                ps.clear();
            }

        }

        /**
         * 点，包括位置与颜色
         */
        public static class Point
        {
            int x, y;
            /**
             * The earlier colour; it is not part of equals or hashCode.
             */
            int color;

            public Point(){}

            public Point(int x, int y)
            {
                this.x = x;
                this.y = y;
            }

            @Override
            public int hashCode()
            {
                // Built from the same fields equals compares, so equal points always share a hash.
                return x * 100 + y;
            }
            @Override
            public boolean equals(Object o)
            {
                if (o instanceof Point)
                {
                    Point p = (Point) o;
                    return (p.x == x && p.y == y);
                } else return false;
            }
        }
    }

    /**
     * Converts dp to pixels with the density of MyApplication.cx, rounding up; at density 2.75, 10
     * dp gives 27.5, rounded to 28.
     */
    public static int dptpx(int dp){
        return (int)Math.ceil(dp* MyApplication.cx.getResources().getDisplayMetrics().density);
    }

    /**
     * A RelativeLayout that fills itself with one BitmapView and places FABPlus buttons over it by
     * absolute margins. It also receives every touch the view gets and uses them to zoom, pan, and
     * move or shade the floating block.
     */
    public static class BitmapLayout extends RelativeLayout{
        public static final int DEF_COLOR=-16720684;
        /**
         * Tint for buttons marked as chosen.
         */
        public static final ColorStateList CHOOSED=ColorStateList.valueOf(-16537100);
        /**
         * Tint restored to buttons that are no longer chosen. It is static, so init in each new
         * layout overwrites it with that layout's default button tint.
         */
        public static ColorStateList UNCHOOSED=ColorStateList.valueOf(-16728876);
        public static final ColorStateList TOOL_CHOOSED=ColorStateList.valueOf(Color.BLACK);
        public static final ColorStateList TOOL_UNCHOOSE=ColorStateList.valueOf(-16719873);

        public BitmapView bv;

        /**
         * root sits at the bottom left, and pickcolor, paints, undo, center, select and pickc
         * stack above it in that order.
         */
        public FABPlus
            root,
            paints,pickcolor,center, select;

        /**
         * paintpen, paintfill, eraser and strokewidth form a row to the right of paints.
         */
        public FABPlus paintpen, paintfill, eraser, undo,pickc,strokewidth;
        public ImageView coloriv;
        public LinearLayout cs;
        /**
         * Current mode from Use. It decides what a one-finger drag does in onTouchEvent and which
         * icon root shows.
         */
        public int use=Use.PAINT;
        /**
         * Text readout added while the pick-point tool is active; null when not shown.
         */
        public TextView pctv=null;//PickColor TextView
        /**
         * Brush width in pixels for the pen and eraser. It starts at 1, matching the brush that
         * setBitmap builds.
         */
        public int sw=1;//stroke width 笔刷及橡皮擦
        /**
         * Created per layout because these painters use this layout's fields.
         */
        public Painter PICKPOINT,SELECT;

        public BitmapLayout(Context context)
        {
            super(context);
            PICKPOINT = new PickPointPainter();
            SELECT = new SelectPainter();
            init();
        }
        public BitmapLayout(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            PICKPOINT = new PickPointPainter();
            SELECT=new SelectPainter();
            init();
        }

        public File out=null;

        /**
         * x1..y2 are the two finger positions at the start of a pinch, with x1 == -1 meaning none
         * has started, and fscale, llx and lly hold the scale and lock point from that moment. x3
         * and y3 are the one-finger anchor in bitmap pixels, -1 when unset, and sqsx and sqsy are
         * the block position when a drag started.
         */
        private int x1=-1,y1,x2,y2,x3=-1,y3,fscale,llx,lly,sqsx,sqsy;
        /**
         * Finger distance at the start of a pinch.
         */
        private float fdis;

        /**
         * FABPlus.init runs first because it sets the button size that the first factory call then
         * fixes for every later button.
         */
        public void init()
        {
            FABPlus.init(getContext());

            bv = new BitmapView(getContext());
            bv.setGrid(true);
            bv.setGridColor(Color.rgb(25,25,25));
            RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
            bv.setLayoutParams(params);
            addView(bv);
            // Posted so it runs after layout, when the view's width and height are known. A bitmap
            // must be set by then, as lockBitmapCenter reads its size.
            bv.post(new CenterOnLoadRunnable());
            bv.setParent(this);
            // Every touch on the view now also reaches this layout's onTouchEvent; the view
            // returns true, so normal dispatch would not deliver it here.
            bv.useParent();

            // Calls check(), which fixes SIZE, SPACING and ONE on its first run.
            root=FABPlus.getLeftBottom(getContext());
            root.setImageResource(getDrawable());
            root.addTo(this);


            pickcolor=root.up();
            pickcolor.setImageResource(R.drawable.be_color_pan);
            pickcolor.setOnClickListener(new PickColorClickListener());
            pickcolor.addTo(this);

            paints = root.up();
            paints.setImageResource(getPaintDrawable());
            paints.addTo(this);

            paintpen = paints.right();
            paintfill = paints.right();

            paintpen.addTo(this);
            paintfill.addTo(this);

            paintpen.setImageResource(R.drawable.be_pen);
            paintfill.setImageResource(R.drawable.be_paint_pot);

            paintpen.setOnClickListener(new PenClickListener());
            paintfill.setOnClickListener(new FillClickListener());

            eraser = paints.right();
            eraser.setImageResource(R.drawable.be_eraser);
            eraser.setOnClickListener(new EraserClickListener());
            eraser.addTo(this);

            undo = root.up();
            undo.setImageResource(R.drawable.be_undo);
            undo.setOnClickListener(new UndoClickListener());
            undo.addTo(this);

            center = root.up();
            center.setImageResource(R.drawable.be_center);
            center.setOnClickListener(new CenterClickListener());
            center.addTo(this);

            select=root.up();
            select.setImageResource(R.drawable.be_select);
            select.setOnClickListener(new SelectClickListener());
            select.addTo(this);

            strokewidth = paints.right();
            strokewidth.setImageResource(R.drawable.be_pen_size);
            strokewidth.setOnClickListener(new StrokeWidthClickListener());
            strokewidth.addTo(this);

            //取色,取点
            pickc=root.up();
            pickc.setImageResource(R.drawable.be_pick_point);
            pickc.setOnClickListener(new PickPointClickListener());
            pickc.addTo(this);

            // Scale 5 is the smallest at which the grid is drawn.
            bv.setScale(5);

            // center is never passed to choose, so its tint is the default one used to restore
            // buttons.
            UNCHOOSED =center.getBackgroundTintList();
            choose(paints,paintpen);
            initSelect();
        }

        /**
         * Adds a new readout centred at the top, which PickPointPainter writes into.
         */
        public void showPCConfig(){
            pctv = new TextView(getContext());
            pctv.setTextColor(Color.BLACK);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            params.addRule(CENTER_HORIZONTAL);
            addView(pctv,params);
        }

        /**
         * Removes the readout, if any, and clears the field so PickPointPainter stops writing.
         */
        public void disPCConfig(){
            if(pctv!=null){
                removeView(pctv);
                pctv=null;
            }
        }

        public final String SP = "be_sp";
        /**
         * Buttons currently tinted as chosen.
         */
        public FABPlus[] last=new FABPlus[]{};

        /**
         * Hides the outline and the selection buttons, while the selection rectangle itself stays
         * in bv.sele.
         */
        class CloseSelectClickListener implements View.OnClickListener{
            @Override
            public void onClick(View view) {
                bv.cancelSelect();
                snull.hide();
            }

        }

        class CopySelectClickListener implements View.OnClickListener{

            @Override
            public void onClick(View view) {
                selectOut();
            }
        }

        /**
         * qs is the floating block, and qsx and qsy are its top-left in bitmap pixels; they may go
         * outside the bitmap while the block is dragged.
         */
        public Bitmap qs;
        public int qsx,qsy;
        /**
         * Restored by confirm or cancel.
         */
        public Painter lastP;//四级界面用以临时替换
        public int lastUse;
        /**
         * Enters floating mode, where later drags move the block instead of painting. The block
         * adds 1 to each side because the selection is inclusive, so a selection of (2,3,5,8)
         * gives a 4 by 6 block. When the floating close button is already visible, a block is
         * floating and only the painter swap runs.
         */
        public void selectOut(){
            lastP=bv.painter;
            bv.setPainter(Painter.NULL);

            if(qclose.getVisibility()!=View.VISIBLE){
                qsx=bv.sele.left;
                qsy=bv.sele.top;
                // qsback keeps the whole image as it was before floating. It is the base for
                // updateQs and the source for confirm; a cut clears its area in it, so cancel
                // goes back to qsorig.
                qsback = bv.bitmap.copy(Bitmap.Config.ARGB_8888, true);
                qsorig = qsback.copy(Bitmap.Config.ARGB_8888, true);
                qs=Bitmap.createBitmap(bv.sele.width()+1,bv.sele.height()+1,Bitmap.Config.ARGB_8888);
                for(int i=0;i<qs.getWidth();i++){
                    for(int j=0;j<qs.getHeight();j++){
                        qs.setPixel(i,j,bv.bitmap.getPixel(bv.sele.left+i,bv.sele.top+j));
                    }
                }
                snull.hide();
                // The mode before floating, which confirm and cancel restore.
                lastUse=use;
                use=Use.QS;
                qnull.show();
                qclose.show();
                updateQs();



                // root is hidden with its children and then animated out, and the listener sets it
                // GONE once the animation ends.
                root.hide();
                AnimationSet anim=FABPlus.getFABHideAnimation();
                anim.setAnimationListener(new HideAnimationListener());
                root.startAnimation(anim);
            }

        }
        /**
         * qsr is a snapshot of the block taken when a light tool is chosen. Every light redraw
         * starts from it, so dragging reshapes one light instead of stacking many.
         */
        public Bitmap qsback,qsr,qsorig;

        class HideAnimationListener implements Animation.AnimationListener{
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The hide animation does not keep its end state, so without GONE the button would
                // reappear when it ends.
                root.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        }


        /**
         * Builds a new full-size bitmap from qsback with the block drawn at qsx, qsy, and any part
         * of the block off the image is clipped. The shown bitmap is then recycled and replaced,
         * and the manager is pointed at the new one so undo writes into what is shown. qsback and
         * qsorig are separate copies, so recycling the shown bitmap leaves them intact.
         */
        public void updateQs(){
            Bitmap bnew = Bitmap.createBitmap(bv.bitmap.getWidth(), bv.bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas=new Canvas(bnew);
            canvas.drawBitmap(qsback, 0, 0, null);
            canvas.drawBitmap(qs, qsx, qsy, null);

            canvas.save(Canvas.ALL_SAVE_FLAG);

            canvas.restore();

            bv.bitmap.recycle();

            bv.bitmap=bnew;
            bv.manager.b=bv.bitmap;
            bv.invalidate();
        }

        /**
         * Shows the close, copy and cut buttons when a selection is first dragged; later calls
         * find them visible and do nothing.
         */
        public void onSelect(){
            if(sclose.getVisibility()!=View.VISIBLE){
                snull.show();
                sclose.show();
            }
        }


        class ConfirmSelectionClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {

                // Records qsorig's pixels under the block's final position, where it lies on the
                // image, and wherever a cut cleared qsback, so undo restores both areas to their
                // pre-float state.
                Painter.ColorEvent event=new Painter.ColorEvent();
                for(int i=0;i<qs.getWidth();i++){
                    for(int j=0;j<qs.getHeight();j++){
                        if(qsx+i>=0&&qsy+j>=0&&qsx+i<qsorig.getWidth()&&qsy+j<qsorig.getHeight())
                            event.savePixel(qsx+i,qsy+j,qsorig.getPixel(qsx+i,qsy+j));
                    }
                }
                for(int i=0;i<qsorig.getWidth();i++){
                    for(int j=0;j<qsorig.getHeight();j++){
                        if(qsback.getPixel(i,j)!=qsorig.getPixel(i,j))
                            event.savePixel(i,j,qsorig.getPixel(i,j));
                    }
                }
                bv.manager.event(event);

                // The image built by the last updateQs stays as the result, and the steps from
                // here restore the painter, mode and buttons from before selectOut.
                bv.setPainter(lastP);
                lastP=null;
                use=lastUse;
                qnull.hide();
                AnimationSet anim= FABPlus.getFABShowAnimation();

                root.setVisibility(View.VISIBLE);
                root.startAnimation(anim);

                bv.cancelSelect();
                qsback.recycle();
                qs.recycle();
            }
        }


        /**
         * Mirrors the block left to right with a matrix that negates x. The copy makes it mutable,
         * because the light tools draw on qs through a Canvas.
         */
        class FlipHorizontalClickListener implements View.OnClickListener{

            @Override
            public void onClick(View view) {
                Matrix m = new Matrix();
                m.setValues(new float[]{-1, 0, 0, 0, 1, 0, 0, 0, 1}); //水平翻转
                qs=Bitmap.createBitmap(qs, 0, 0, qs.getWidth(), qs.getHeight(), m, true).copy(Bitmap.Config.ARGB_8888,true);

                updateQs();
            }
        }
        /**
         * Same steps as the horizontal flip, with the y axis negated.
         */
        class FlipVerticalClickListener implements View.OnClickListener{
            @Override
            public void onClick(View view) {
                Matrix m = new Matrix();
                m.setValues(new float[]{1, 0, 0, 0, -1, 0, 0, 0, 1}); //垂直翻转
                qs=Bitmap.createBitmap(qs, 0, 0, qs.getWidth(), qs.getHeight(), m, true).copy(Bitmap.Config.ARGB_8888,true);

                updateQs();
            }
        }

        //光线
        class CircleLightClickListener implements View.OnClickListener{
            /**
             * Saves an immutable snapshot of the block as the base for each redraw and remembers
             * the current mode, which onTouchEvent restores after one drag. Until then a
             * one-finger drag sets the light instead of moving the block.
             */
            @Override
            public void onClick(View view) {
                qsr=qs.copy(Bitmap.Config.ARGB_8888,false);
                llastUse=use;
                use=Use.LIGHT_CIRCLE;
                qlight.hide();
            }
        }
        /**
         * Same steps as the circle light, for a linear gradient.
         */
        class TwoSideLightClickListener implements View.OnClickListener{
            @Override
            public void onClick(View view) {
                qsr=qs.copy(Bitmap.Config.ARGB_8888,false);
                llastUse=use;
                use=Use.LIGHT_LINEAR;
                qlight.hide();
            }
        }
        /**
         * The s buttons hang from snull and appear while a selection is being made; the q buttons
         * hang from qnull and appear while a block floats.
         */
        public FABPlus snull,sclose,qnull,qclose,scopy,qok,scut,qsp,qcz,qlight,qcirclel,qtsl;
        /**
         * Mode to return to once a light drag ends.
         */
        public int llastUse;
        public int llastColor;
        /**
         * Coordinates are in block pixels. A zero radius returns at once, as a RadialGradient
         * needs a positive radius. The block is first redrawn from qsr, then a circle shading from
         * opaque black at the centre to transparent at the edge is drawn over it.
         */
        public void circleLight(int x,int y,float r){
            if(r==0)return;
            RadialGradient radialGradient = new RadialGradient(x,y,r, new int[]{Color.BLACK,Color.TRANSPARENT}, null, Shader.TileMode.MIRROR);
            Paint p = new Paint();
            p.setAntiAlias(true);
            Canvas c = new Canvas(qs);
            c.drawBitmap(qsr,0,0,null);
            p.setShader(radialGradient);
            c.drawCircle(x,y,r,p);
            c.save(Canvas.ALL_SAVE_FLAG);
            c.restore();
            updateQs();
        }

        /**
         * Redraws the block from qsr, then fills the rectangle between the two points with a
         * gradient from opaque black at the start point to transparent at the end, mirrored beyond
         * it.
         */
        public void linearLight(int sx,int sy,int fx,int fy){
            LinearGradient linearGradient = new LinearGradient(sx,sy,fx,fy,Color.BLACK,Color.TRANSPARENT, Shader.TileMode.MIRROR);
            Paint p = new Paint();
            p.setAntiAlias(true);
            Canvas c = new Canvas(qs);
            c.drawBitmap(qsr,0,0,null);
            p.setShader(linearGradient);
            c.drawRect(sx,sy,fx,fy,p);
            c.save(Canvas.ALL_SAVE_FLAG);
            c.restore();
            updateQs();
        }




        /**
         * snull and qnull are anchors never added to the layout, so calling show or hide on them
         * only shows or hides the buttons hanging from them. sclose and qclose sit at the top
         * right; copy and cut stack to the left of sclose, and confirm, the two flips and light
         * stack below qclose.
         */
        public void initSelect(){
            snull=new FABPlus(getContext(),0,0);

            sclose=FABPlus.getRightTop(getContext());
            sclose.setImageResource(R.drawable.be_close);
            sclose.setOnClickListener(new CloseSelectClickListener());
            snull.addSon(sclose);
            sclose.addTo(this);
            sclose.setVisibility(View.GONE);

            scopy=sclose.left();
            scopy.setImageResource(R.drawable.be_copy);
            scopy.setOnClickListener(new CopySelectClickListener());
            scopy.addTo(this);

            scut=sclose.left();
            scut.setImageResource(R.drawable.be_cut);
            scut.setOnClickListener(new CutSelectClickListener());
            scut.addTo(this);

            qnull=new FABPlus(getContext(),0,0);

            qclose=FABPlus.getRightTop(getContext());
            qclose.setImageResource(R.drawable.be_close);
            qnull.addSon(qclose);
            qclose.addTo(this);
            qclose.setVisibility(View.GONE);
            qclose.setOnClickListener(new CancelSelectionClickListener());

            qok=qclose.down();
            qok.setImageResource(R.drawable.be_ok);
            qok.setOnClickListener(new ConfirmSelectionClickListener());
            qok.addTo(this);

            qsp=qclose.down();
            qcz=qclose.down();
            qsp.setImageResource(R.drawable.be_horizontal);
            qcz.setImageResource(R.drawable.be_vertical);

            qsp.setOnClickListener(new FlipHorizontalClickListener());
            qcz.setOnClickListener(new FlipVerticalClickListener());

            qsp.addTo(this);
            qcz.addTo(this);

            // qlight keeps the default toggle listener, so tapping it opens the circle and
            // two-side buttons to its left.
            qlight=qclose.down();

            qlight.setImageResource(R.drawable.be_light);
            qlight.addTo(this);

            qcirclel=qlight.left();
            qcirclel.setImageResource(R.drawable.be_circle);
            qcirclel.setOnClickListener(new CircleLightClickListener());
            qcirclel.addTo(this);

            qtsl=qlight.left();
            qtsl.setImageResource(R.drawable.be_two_side);
            qtsl.setOnClickListener(new TwoSideLightClickListener());
            qtsl.addTo(this);

        }
        /**
         * selectOut has to run first because it creates the qsback that this clears. The selection
         * area becomes transparent in qsback, so a hole stays behind when the block moves, while
         * the pixels themselves live on in qs.
         */
        class CutSelectClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                selectOut();

                for(int i=bv.sele.left;i<=bv.sele.right;i++){
                    for(int j=bv.sele.top;j<=bv.sele.bottom;j++){
                        qsback.setPixel(i,j,Color.TRANSPARENT);
                    }
                }

                updateQs();
            }
        }
        /**
         * Restores the painter and mode from before selectOut and brings root back, and records no
         * undo event.
         */
        class CancelSelectionClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {

                bv.setPainter(lastP);
                lastP=null;
                use=lastUse;
                qnull.hide();
                AnimationSet anim= FABPlus.getFABShowAnimation();

                root.setVisibility(View.VISIBLE);
                root.startAnimation(anim);

                bv.cancelSelect();

                // Cancel discards every cut, move, flip and light by going back to the copy taken
                // in selectOut.
                bv.bitmap=qsorig;
                bv.manager.b=bv.bitmap;

                qsback.recycle();
                qs.recycle();
            }
        }

        /**
         * The painter is set before updateRoot, which reads its name to choose the root icon.
         */
        class EraserClickListener implements View.OnClickListener
        {
            @Override
            public void onClick(View p1)
            {
                bv.setPainter(Painter.ERASER);
                paints.hide();
                use=Use.PAINT;
                paints.setImageResource(R.drawable.be_eraser);
                updateRoot();
                choose(paints,eraser);
            }
        }

        /**
         * Reverts the newest stroke, selection or confirmed block.
         */
        class UndoClickListener implements View.OnClickListener
        {
            @Override
            public void onClick(View p1)
            {
                bv.manager.undo();
            }
        }

        /**
         * Locks onto the middle pixel, then recomputes the offset so that pixel sits at the
         * centre.
         */
        class CenterClickListener implements View.OnClickListener
        {
            @Override
            public void onClick(View p1)
            {
                bv.lockBitmapCenter();
                bv.moveToCenter();
            }
        }

        class CenterOnLoadRunnable implements Runnable{
            @Override
            public void run()
            {
                bv.lockBitmapCenter();
                bv.moveToCenter();
            }
        }

        /**
         * The painter is set before getPaintDrawable, which reads its name.
         */
        class PenClickListener implements View.OnClickListener
        {
            @Override
            public void onClick(View p1)
            {
                bv.setPainter(Painter.PEN);
                paints.hide();
                use=Use.PAINT;
                paints.setImageResource(getPaintDrawable());
                updateRoot();
                choose(paints,paintpen);
            }
        }

        /**
         * Same order as the pen button: painter first, then the icon that depends on its name.
         */
        class FillClickListener implements View.OnClickListener
        {
            @Override
            public void onClick(View p1)
            {
                bv.setPainter(Painter.FILL);
                paints.hide();
                use=Use.PAINT;
                paints.setImageResource(getPaintDrawable());
                updateRoot();
                choose(paints,paintfill);
            }
        }

        /**
         * use is left unchanged; with use at PAINT the root icon becomes the pick-point icon
         * because the painter name is checked. The readout is added last.
         */
        class PickPointClickListener implements View.OnClickListener
        {
            @Override
            public void onClick(View p1)
            {
                root.hide();
                bv.setPainter(PICKPOINT);
                updateRoot();
                choose(pickc);
                showPCConfig();
            }
        }

        /**
         * use becomes SELECT, so root shows the select icon and updateRoot removes any pick-point
         * readout. One-finger drags now draw a selection through SelectPainter.
         */
        class SelectClickListener implements View.OnClickListener
        {
            @Override
            public void onClick(View p1)
            {
                use=Use.SELECT;
                root.hide();

                bv.setPainter(SELECT);
                choose(select);
                updateRoot();
            }
        }

        class PickColorClickListener implements View.OnClickListener
        {
            @Override
            public void onClick(View p1)
            {
                pickColor();
            }
        }

        /**
         * Collapses the paints row before opening the width dialog.
         */
        class StrokeWidthClickListener implements View.OnClickListener
        {
            @Override
            public void onClick(View p1)
            {
                paints.hide();
                setSw();
            }
        }

        /**
         * 选区事件，撤销时恢复之前的选区
         */
        public static class SelectEvent implements EventManager.Event
        {
            /**
             * Selection from before the gesture; it is null only if the view never had one.
             */
            public Rect se;
            public BitmapLayout l;

            public SelectEvent(BitmapLayout l){
                this.l=l;
            }

            /**
             * Ignores the bitmap. Without a saved selection it hides the outline and the selection
             * buttons; otherwise it sets the saved rectangle again, which also restarts the
             * outline, and shows the buttons.
             */
            @Override
            public void undo(Bitmap bitmap)
            {
                if(se==null){
                    l.bv.cancelSelect();
                    if(l.sclose.getVisibility()==View.VISIBLE)l.snull.hide();
                }else{
                    l.bv.setSelect(se.left,se.top,se.right,se.bottom);
                    l.onSelect();
                }
            }

            public SelectEvent copy(){
                SelectEvent ret=new SelectEvent(l);
                // The selection from before the gesture. setSelect always stores a new Rect, so
                // later drags do not change this one.
                ret.se=se;
                return ret;
            }
        }

        /**
         * Modes for use; getDrawable maps each one to the root icon.
         */
        public static interface Use{
            int PAINT=0,MOUSE=1,SCALE=2,SELECT=3,QS=4,LIGHT_CIRCLE=5,LIGHT_LINEAR=6;
        }
        /**
         * The field accepts digits only, and the positive button passes the number to updateSw.
         */
        public void setSw(){
            AlertDialog.Builder b = new AlertDialog.Builder(getContext());
            b.setTitle("笔(橡皮擦)宽度");
            final AppCompatEditText ed= new AppCompatEditText(getContext());
            ed.setHint("宽度");
            ed.setText(sw+"");
            ed.post(new CursorToEndRunnable(ed));

            ed.setInputType(InputType.TYPE_CLASS_NUMBER);
            b.setView(ed);
            b.setCancelable(true).setPositiveButton("确定", new SetWidthDialogListener(ed)).setNegativeButton("取消", null);
            b.show();
        }

        /**
         * Posted so that the cursor moves after the field has its text, placing it after the
         * current width.
         */
        class CursorToEndRunnable implements Runnable{
            private final AppCompatEditText text;
            CursorToEndRunnable(AppCompatEditText ed){
                this.text=ed;
            }

            @Override
            public void run()
            {
                text.setSelection(text.getText().length());
            }
        }
        class SetWidthDialogListener implements DialogInterface.OnClickListener{ //修改画笔粗细监听器
            private final AppCompatEditText text;
            SetWidthDialogListener(AppCompatEditText text){
                this.text=text;
            }

            @Override
            public void onClick(DialogInterface p1, int p2)
            {
                // An empty field counts as 0, which gives a brush that covers no pixel.
                updateSw(Integer.parseInt(text.getText().toString().length()==0?"0":text.getText().toString()));
            }
        }

        /**
         * Shows the touched pixel's position and its ARGB value in hex without leading zeros: an
         * opaque green pixel reads FF00FF00 and a fully transparent one reads 0. It records no
         * undo event.
         */
        class PickPointPainter extends Painter
        {
            @Override
            public void paint(BitmapView view, int x, int y, int color)
            {
                if(pctv!=null){
                    pctv.setText(new StringBuffer("X:")
                        .append(x)
                        .append("\n")
                        .append("Y:")
                        .append(y)
                        .append("\n")
                        .append("颜色:")
                        .append(Integer.toHexString(view.bitmap.getPixel(x,y)).toUpperCase())
                        .toString());
                }
            }

            @Override
            public String name()
            {
                return "取点";
            }
        }

        /**
         * The first in-bounds touch of a gesture fixes the anchor, and every later touch stretches
         * the selection from it to the touched pixel.
         */
        class SelectPainter extends Painter{
            /**
             * The enclosing layout, kept for SelectEvent and onSelect.
             */
            private final BitmapLayout layout =BitmapLayout.this;
            private SelectEvent event=null;

            /**
             * The copy carries the selection from before the gesture into the manager, so undo
             * restores it.
             */
            @Override
            public EventManager.Event up() {
                if (event != null) {
                    return event.copy();
                } else {
                    return null;
                }
            }

            /**
             * Dropping the event makes the next gesture capture a new anchor and the selection at
             * its start.
             */
            @Override
            public void down() {
                System.gc();
                event=null;
            }

            public int sx,sy;
            @Override
            public void paint(BitmapView view, int x, int y, int color) {
                if(event==null){
                    event=new SelectEvent(layout);
                    event.se=view.sele;
                    sx=x;
                    sy=y;
                }
                view.setSelect(sx,sy,x,y);
                layout.onSelect();
            }

            @Override
            public String name() {
                return "橡皮擦";
            }
        }

        /**
         * Only a changed width rebuilds the shared brush, sized to the current bitmap.
         */
        public void updateSw(int sw){
            if(sw!=this.sw){
                this.sw=sw;
                Painter.setPPaint(Painter.getPPaint(this.sw,bv.bitmap.getWidth(),bv.bitmap.getHeight()));
            }
        }


        /**
         * Fully transparent maps to the transparency drawable, and any other colour to a plain
         * colour drawable.
         */
        public Drawable getColorDrawable(int color)
        {
            if(color!=Color.TRANSPARENT){
                return new ColorDrawable(color);
            }else{
                return getResources().getDrawable(R.drawable.be_alpha);
            }
        }

        /**
         * Receives the view's touches through the forwarding in BitmapView.onTouchEvent.
         * Two-finger moves zoom and pan, one-finger moves act only in the floating and light
         * modes, and ACTION_UP resets the anchors.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_MOVE)
            {

                if (event.getPointerCount() == 2)
                {
                    // The first two-finger move records the starting state, and later moves are
                    // measured against it.
                    if (x1 == -1)
                    {
                        x1 = (int)event.getX(0);
                        y1 = (int)event.getY(0);
                        x2 = (int)event.getX(1);
                        y2 = (int)event.getY(1);
                        fdis = (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
                        fscale = bv.scale;
                        llx=bv.lx;
                        lly=bv.ly;
                    }
                    else
                    {
                        int nx1 =(int) event.getX(0);
                        int ny1 =(int) event.getY(0);
                        int nx2 = (int)event.getX(1);
                        int ny2 = (int)event.getY(1);
                        int dis = (int) Math.sqrt((nx1 - nx2) * (nx1 - nx2) + (ny1 - ny2) * (ny1 - ny2));

                        // The new scale is the start scale times the distance ratio, truncated: a
                        // start scale of 5 with the distance growing from 200 to 300 gives 7.
                        // setScale ignores results below 1.
                        float a = dis / fdis;
                        bv.setScale((int) (fscale * a));
                        //双指同向时移动
                        if(getSide(x1,y1,nx1,ny1)==getSide(x2,y2,nx2,ny2)){
                            // The lock point shifts by the lesser of the two signed finger
                            // differences on each axis. Fingers moving right give negative
                            // differences, so lx falls and xp rises, and the image follows the
                            // fingers.
                            bv.lockTo(llx+Math.min(x1-nx1,x2-nx2),lly+Math.min(y1-ny1,y2-ny2));
                            bv.moveToCenter();
                        }
                    }
                }
                else if (event.getPointerCount() == 1)
                {
                    // The block keeps its offset from the first touch: with the anchor at (10,10),
                    // the block at (4,4) and the finger now at (13,12), the block moves to (7,6).
                    // The outline follows at the same size.
                    if(use==Use.QS){
                        if(x3==-1){
                            x3=bv.getPixelX((int)event.getX());
                            y3=bv.getPixelY((int)event.getY());
                            sqsx=qsx;
                            sqsy=qsy;
                        }
                        int nx=bv.getPixelX((int)event.getX());
                        int ny=bv.getPixelY((int)event.getY());
                        qsx=sqsx+nx-x3;
                        qsy=sqsy+ny-y3;
                        bv.setSelect(qsx,qsy,qsx+bv.sele.width(),qsy+bv.sele.height());
                        updateQs();
                    }else if(use==Use.LIGHT_CIRCLE){
                        if(x3==-1){
                            x3=bv.getPixelX((int)event.getX());
                            y3=bv.getPixelY((int)event.getY());
                        }
                        int nx=bv.getPixelX((int)event.getX());
                        int ny=bv.getPixelY((int)event.getY());
                        int xl=nx-x3;
                        int yl=ny-y3;
                        // The radius is the pixel distance from the anchor to the current touch. The
                        // light is drawn on the block, so its place is taken relative to qsx, qsy.
                        circleLight(x3-qsx,y3-qsy,(float)Math.sqrt(xl*xl+yl*yl));
                    }else if(use==Use.LIGHT_LINEAR){
                        if(x3==-1){
                            x3=bv.getPixelX((int)event.getX());
                            y3=bv.getPixelY((int)event.getY());
                        }
                        int nx=bv.getPixelX((int)event.getX());
                        int ny=bv.getPixelY((int)event.getY());
                        // Both gradient ends are converted to block coordinates.
                        linearLight(x3-qsx,y3-qsy,nx-qsx,ny-qsy);
                    }
                }
            }
            else if (event.getAction() == MotionEvent.ACTION_UP)
            {
                // Clears every anchor so the next gesture starts fresh. A light drag ends here:
                // the mode from before it returns and the snapshot is released, so each light
                // button press gives one drag.
                y3=x3=-1;
                y1=y2=x1=x2=fscale=-1;
                if(use==Use.LIGHT_CIRCLE||use==Use.LIGHT_LINEAR){
                    use=llastUse;
                    qsr.recycle();
                    qsr=null;
                }
            }
            return true;
        }



        /**
         * Classifies a move by direction: 0 is right and down, 1 right without down, 2 down
         * without right, and 3 neither. Two fingers with the same code count as moving together.
         */
        public byte getSide(int x1,int y1,int x2,int y2){
            if(x2>x1&&y2>y1)return 0;
            if(x2>x1)return 1;
            if(y2>y1)return 2;
            return 3;
        }

        /**
         * Resets the previous set to UNCHOOSED and tints the new set CHOOSED, skipping null
         * entries.
         */
        public void choose(FABPlus... n){
            for(FABPlus p:last)if(p!=null)p.setBackgroundTintList(UNCHOOSED);
            last=n;
            for(FABPlus p:last)if(p!=null)p.setBackgroundTintList(CHOOSED);
        }

        /**
         * Removes the readout unless the pick-point tool is active, then refreshes the root icon
         * from use and the painter.
         */
        private void updateRoot(){
            if(!bv.painter.name().equals("取点")){
                disPCConfig();
            }
            root.setImageResource(getDrawable());
        }


        /**
         * Maps the painter name to its icon, with -1 for any other name.
         */
        public int getPaintDrawable(){
            String s=bv.painter.name();
            return s.equals("笔")?R.drawable.be_pen
                :s.equals("填充")?R.drawable.be_paint_pot
                :s.equals("橡皮擦")?R.drawable.be_eraser
                :s.equals("取点")?R.drawable.be_pick_point:-1;
        }

        public boolean scbig=true;
        public int getScaleDrawable(){
            return scbig?R.drawable.be_turn_big:R.drawable.be_turn_small;
        }
        /**
         * Maps use to root's icon, with -1 for the floating and light modes.
         */
        public int getDrawable(){
            return use==Use.PAINT?getPaintDrawable()
                :use==Use.MOUSE?R.drawable.be_position
                :use==Use.SCALE?getScaleDrawable()
                :use==Use.SELECT?R.drawable.be_select:-1;
        }

        public AlertDialog pcdialog=null;
        /**
         * Opens the picker with the current paint colour and the recent colours.
         */
        private void pickColor()
        {
            FixColorPicker chooser = new FixColorPicker(getContext());
            chooser.setLastColor(bv.paintColor);
            chooser.setOnColorSelectListener(new PickColorSelectListener());
            chooser.setColors(getLastColor(getContext()));
            chooser.show();
        }

        /**
         * Reads up to ten decimal colours, comma separated, from the "cs" preferences into a 2 by
         * 5 grid, row by row; unfilled slots stay 0. "-1,255" fills the first two slots of the top
         * row. A missing value splits into one empty string and is skipped.
         */
        public static int[][] getLastColor(Context c){
            //最近使用的颜色，两行各5种
            SharedPreferences sp=c.getSharedPreferences("cs",Context.MODE_PRIVATE);
            String s=sp.getString("cs","");
            int[][] is=new int[][]{
                new int[]{0,0,0,0,0},
                new int[]{0,0,0,0,0}
            };
            String[] s1=s.split(",");
            if(s1.length!=1||s1[0].length()!=0){
                for(int i=0,r=0,c2=0;i<s1.length;i++){
                    String cs=s1[i];
                    is[r][c2]=Integer.parseInt(cs);
                    if(++c2==5){
                        r++;
                        c2=0;
                        if(r==2)break;
                    }
                }
            }
            return is;
        }



        /**
         * Puts the new colour first and keeps the first ten, duplicates included. On first use the
         * stored list is empty, so the joined text is the colour followed by a comma; split later
         * drops that trailing empty part, so it reads back as one colour.
         */
        public void putLastColor(int color){
            String[] s= getSP("cs","").split(",");
            String[] s1 = new String[s.length+1];
            for(int i=1;i<=s.length;i++){
                s1[i]=s[i-1];
            }
            s1[0]=color+"";
            StringBuffer sb=new StringBuffer();
            for(int i=0;i<Math.min(s1.length,10);i++){
                sb.append(s1[i]);
                sb.append(",");
            }
            if(sb.length()!=0)
                sb.deleteCharAt(sb.length()-1);
            setSP("cs",sb.toString());
        }

        /**
         * The key also names the preferences file, so "cs" is stored in a file called "cs", the
         * same file getLastColor reads.
         */
        public String getSP(String key,String def){
            SharedPreferences sp=getContext().getSharedPreferences(key,Context.MODE_PRIVATE);
            return sp.getString(key,def);
        }

        public void setSP(String key,String value){
            SharedPreferences.Editor sp=getContext().getSharedPreferences(key,Context.MODE_PRIVATE).edit();
            sp.putString(key,value);
            // commit writes the change synchronously.
            sp.commit();
        }
        //取色事件监听器
        class PickColorSelectListener implements FixColorPicker.OnColorSelectListener
        {
            @Override
            public void onSelectFinish(int color)
            {
                bv.setPaintColor(color);
                putLastColor(color);
            }
        }


        public void setGrid(boolean b){
            bv.setGrid(b);
        }
        public void setGridColor(int color){
            bv.setGridColor(color);
        }
        public void setScale(int scale){
            bv.setScale(scale);
        }
        /**
         * Stores a mutable ARGB_8888 copy, so edits never reach the caller's bitmap, and locks the
         * view onto its centre pixel.
         */
        public void setBitmap(Bitmap b){
            bv.setBitmap(b.copy(Bitmap.Config.ARGB_8888,true));
            bv.lockBitmapCenter();
        }
        public void lockTo(int x,int y){
            bv.lockTo(x,y);
        }
        public void lockBitmapCenter(){
            bv.lockBitmapCenter();
        }
    }

    /**
     * FAB
     * 多功能按钮
     *
     * 已给所有子级按钮添加出现和消失动画
     */
    public static class FABPlus extends FloatingActionButton
    {
        /**
         * Button size and gap in pixels, set once by check() and -1 until then.
         */
        public static int SIZE=-1;//请勿手动修改他们！！！
        /**
         * Left and top margins in pixels within the RelativeLayout, fixed when the button is
         * created.
         */
        public int x,y;
        /**
         * Sizes in dp used by check(); init can lower DPSIZE before check runs.
         */
        public static int DPSIZE=56,DPSPACING=10;
        /**
         * Step between neighbouring buttons, SIZE plus SPACING. At density 3 with 56 and 10 dp,
         * SIZE is 168, SPACING is 30 and ONE is 198.
         */
        public static int ONE=-1;
        public static int SPACING=-1;
        /**
         * Shared animation length; setDuration changes it for every button.
         */
        public static int duration=300;

        public FABPlus parent;
        /**
         * Whether this button's children are shown.
         */
        public boolean showed=false;
        public ArrayList<FABPlus> son=new ArrayList<>();

        public void setDuration(int duration){
            FABPlus.duration =duration;
        }

        /**
         * How many children have been placed in each direction; the nth child placed upward sits n
         * steps above.
         */
        public int cup=0,cdown=0,cleft=0,cright=0;

        /**
         * Places a new child one step beyond the last, measured from this button's position.
         */
        public FABPlus up(){
            cup++;
            return addSon(new FABPlus(getContext(),x,y-ONE*cup));
        }

        /**
         * Tapping toggles the children. Setting another click listener replaces this one, so
         * buttons with their own action do not toggle.
         */
        public FABPlus(Context c,int x,int y){
            super(c);
            this.x=x;
            this.y=y;
            setOnClickListener(new ToggleClickListener());
        }

        /**
         * A child starts hidden unless this button's children are shown. It is not added to any
         * layout; addTo does that.
         */
        public FABPlus addSon(FABPlus p){

            son.add(p);
            if(!showed) p.setVisibility(View.GONE);
            else p.setVisibility(View.VISIBLE);
            p.setParent(this);
            return p;
        }

        public void setParent(FABPlus p){
            parent=p;
        }

        class HideSonAnimationListener implements Animation.AnimationListener{
            @Override
            public void onAnimationStart(Animation animation)
            {

            }
            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The hide animation does not keep its end state, so the children are set GONE at
                // its end to stay hidden.
                for(FABPlus p:son)p.setVisibility(View.GONE);

            }
            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        }

        class ToggleClickListener implements View.OnClickListener
        {
            @Override
            public void onClick(View p1)
            {
                if (showed)
                {
                    hide();
                }
                else
                {
                    show();
                }
            }
        }

        public void removeSon(FABPlus p){
            son.remove(p);
        }

        public void removeSon(int i){
            son.remove(i);
        }

        /**
         * Needs a parent; the button is then made visible on its own.
         */
        public void disRelation(){
            parent.removeSon(this);
            parent=null;

            setVisibility(View.VISIBLE);
        }


        public FABPlus down(){
            cdown++;
            return addSon(new FABPlus(getContext(),x,y+ONE*cdown));
        }

        public FABPlus left(){
            cleft++;
            return addSon(new FABPlus(getContext(),x-ONE*cleft,y));
        }

        public FABPlus right(){
            cright++;
            return addSon(new FABPlus(getContext(),x+ONE*cright,y));
        }

        /**
         * A SIZE square placed by margins. SIZE is set by check(), which the static factories
         * call, so one of them must run before the first addTo.
         */
        public RelativeLayout.LayoutParams getParams(){
            RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.width=SIZE;//全局初始化
            params.height=SIZE;
            params.topMargin=y;
            params.leftMargin=x;
            return params;
        }


        /**
         * Fades in and grows from the centre with overshoot, keeping the end state.
         */
        public static AnimationSet getFABShowAnimation(){
            AnimationSet set = new AnimationSet(true);
            AlphaAnimation alpha=new AlphaAnimation(0,1);
            alpha.setDuration(duration);
            alpha.setInterpolator(new OvershootInterpolator());
            alpha.setFillAfter(true);
            set.addAnimation(alpha);
            ScaleAnimation sa = new ScaleAnimation(0,1,0,1,
                Animation.RELATIVE_TO_SELF,0.5f
                ,Animation.RELATIVE_TO_SELF,0.5f);
            sa.setDuration(duration);
            sa.setInterpolator(new OvershootInterpolator());
            sa.setFillAfter(true);
            set.addAnimation(sa);
            set.setDuration(duration);
            set.setFillAfter(true);
            set.setInterpolator(new OvershootInterpolator());
            return set;
        }

        /**
         * Fades out and shrinks to the centre without keeping the end state, so callers set GONE
         * when it ends.
         */
        public static AnimationSet getFABHideAnimation(){
            AnimationSet set=new AnimationSet(true);

            AlphaAnimation aa = new AlphaAnimation(1,0);
            aa.setDuration(duration);
            aa.setInterpolator(new DecelerateInterpolator());
            aa.setFillAfter(false);
            set.addAnimation(aa);

            ScaleAnimation sa = new ScaleAnimation(1,0,1,0
                ,Animation.RELATIVE_TO_SELF,0.5f
                ,Animation.RELATIVE_TO_SELF,0.5f);
            sa.setDuration(duration);
            sa.setInterpolator(new DecelerateInterpolator());
            sa.setFillAfter(false);
            set.addAnimation(sa);

            set.setDuration(duration);
            set.setFillAfter(false);
            set.setInterpolator(new DecelerateInterpolator());

            return set;
        }

        /**
         * Shows direct children only, and a child's own children stay hidden until that child is
         * tapped. One animation set is shared by all of them.
         */
        @Override
        public void show()
        {

            if(!showed){
                AnimationSet set= getFABShowAnimation();
                for(FABPlus p:son){
                    p.setVisibility(View.VISIBLE);
                    p.startAnimation(set);
                }
                showed=true;
            }
        }

        /**
         * Collapses the whole subtree: a child whose children are open hides them first, then
         * every child animates out and becomes GONE.
         */
        @Override
        public void hide()
        {
            if(showed){
                AnimationSet set=getFABHideAnimation();
                set.setAnimationListener(new HideSonAnimationListener());
                for(FABPlus p:son){
                    if(p.showed)p.hide();
                    p.startAnimation(set);
                }
                showed=false;
            }
        }

        public void addTo(RelativeLayout r){
            r.addView(this,getParams());
        }

        /**
         * Caps the size at 56 and lowers it to one tenth of the display height when that is
         * smaller, so a height of 480 gives 48. It has no effect once check() has run.
         */
        public static void init(Context context){
            DPSIZE=Math.min(getDisplay(context).getHeight()/10,56);//自适应图标大小
        }

        /**
         * Runs once; later calls find SPACING set and return.
         */
        private static void check(){
            if(SPACING==-1){
                SPACING=BitmapView.dptpx(DPSPACING);
                SIZE=BitmapView.dptpx(DPSIZE);
                ONE=SPACING+SIZE;
            }
        }

        /**
         * The context must be an Activity.
         */
        public static Display getDisplay(Context context){
            return ((Activity)context).getWindowManager().getDefaultDisplay();
        }

        /**
         * Top right corner, SPACING from the top and right edges.
         */
        public static FABPlus getRightTop(Context c){
            check();
            Display display=getDisplay(c);
            return new FABPlus(c,display.getWidth()-SPACING-SIZE,SPACING);
        }

        public static FABPlus getRightBottom(Context c){
            check();
            Display display=getDisplay(c);
            return new FABPlus(c,display.getWidth()-SPACING-SIZE,display.getHeight()-SPACING-SIZE);
        }

        public static FABPlus getLeftTop(Context c){
            check();
            return new FABPlus(c,SPACING,SPACING+SIZE);
        }

        /**
         * Bottom left, SPACING from the left edge and SIZE plus twice SPACING up from the bottom.
         */
        public static FABPlus getLeftBottom(Context c){
            check();
            Display display=getDisplay(c);
            return new FABPlus(c,SPACING,display.getHeight()-SPACING*2-SIZE);
        }
    }


    /**
     * A dialog holding a "#" label and a hex field above a colour palette. Palette taps write the
     * colour into the field, and the positive button parses the field and hands the result to the
     * listener.
     */
    public static class FixColorPicker
    {
        public final static char[] HEX = "0123456789ABCDEF".toCharArray();
        public AlertDialog dialog;
        /**
         * Colour shown when the dialog opens, set by setLastColor.
         */
        private int color = 0xffffffff;
        private OnColorSelectListener onColorSelectListener;
        public ColorPalette colorPalette;
        public EditText ed;
        /**
         * Writes the colour as uppercase hex without leading zeros.
         */
        class PaletteColorListener implements ColorPalette.OnColorSelectListener{
            @Override
            public void onColorSelect(int p1)
            {
                ed.setText(Integer.toHexString(p1).toUpperCase());
            }
        }

        /**
         * Text that is not hex shows a toast and the listener is not called; with no listener set,
         * nothing happens.
         */
        class ConfirmColorDialogListener implements DialogInterface.OnClickListener{
            private final Context c;

            ConfirmColorDialogListener(Context c){
                this.c = c ;
            }

            @Override
            public void onClick(DialogInterface p1, int p2)
            {
                if (onColorSelectListener != null)
                {
                    try
                    {
                        onColorSelectListener.onSelectFinish(hexStringToInt(ed.getText().toString().trim()));
                    }
                    catch (NumberFormatException e)
                    {
                        new UI(c).toast("输入格式有误！");
                    }
                }
            }
        }

        public void setColors(int[][] c){
            colorPalette.setColors(c);
        }
        /**
         * Builds the dialog without showing it; the palette's last colour stays blue until
         * setLastColor replaces it.
         */
        public FixColorPicker(Context context)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            colorPalette = new ColorPalette(context);
            colorPalette.setLastColor(Color.BLUE);
            LinearLayout ll=new LinearLayout(context);
            ll.setOrientation(LinearLayout.VERTICAL);

            ed=new EditText(context);
            ed.setHint("颜色");

            LinearLayout line=new LinearLayout(context);
            line.setOrientation(LinearLayout.HORIZONTAL);
            TextView tv=new TextView(context);
            tv.setText("#");
            tv.setTextColor(Color.BLACK);
            line.addView(tv);
            line.addView(ed);

            colorPalette.setOnColorSelectListener(new PaletteColorListener());
            ll.addView(line);
            ll.addView(colorPalette);

            builder.setPositiveButton("确定", new ConfirmColorDialogListener(context));
            builder.setNegativeButton("取消", null);


            builder.setView(ll);
            dialog = builder.create();
        }

        public void show()
        {
            // Opaque white, the initial paint colour, is shown as opaque black.
            if (color == Color.WHITE) color = Color.BLACK;
            // The palette and the field are synced to the colour before the dialog opens.
            colorPalette.setLastColor(color);
            colorPalette.setCurrColor(color);
            ed.setText(Integer.toHexString(color).toUpperCase());
            dialog.show();

        }

        public OnColorSelectListener getOnColorSelectListener()
        {
            return onColorSelectListener;
        }

        public void setOnColorSelectListener(OnColorSelectListener onColorSelectListener)
        {
            this.onColorSelectListener = onColorSelectListener;
        }

        public void setLastColor(int color)
        {
            this.color = color;
            colorPalette.setLastColor(color);
        }

        /**
         * Accumulates the value in base 16, rejecting any character Character.digit does not
         * accept. Letters map by subtracting 55, so A is 10, and digits by subtracting 48: "1A"
         * gives 1, then 16 + 10 = 26. Eight digits fill the int, so "FF000000" yields the ARGB
         * value 0xFF000000, while six digits such as "FF0000" leave alpha at 0. Digits beyond
         * eight shift the top ones out, and an empty string gives 0.
         */
        public static int hexStringToInt(String s)
        {
            int a = 0;
            for (int i = 0; i < s.length(); i++)
            {
                a *= 16;
                int c = Character.toUpperCase(s.charAt(i));
                if (Character.digit(c, 16) < 0) throw new NumberFormatException(s);
                if (c >= 'A') c -= 55;
                else c -= 48;
                a += c;
            }
            return a;
        }

        public static interface OnColorSelectListener
        {
            /**
             * Receives the parsed colour.
             */
            void onSelectFinish(int color);
        }
    }
}
