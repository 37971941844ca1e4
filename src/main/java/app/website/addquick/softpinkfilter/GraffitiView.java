/*
 * Displays a photo through an adjustable color-matrix filter, lays a blurred half-size copy over
 * it, and lets the user paint a separate pen layer by stamping drawables along touch paths.
 * Loading runs setImage, then prepareBlur to scale the source and blur it through nativeBlur, then
 * layoutImage to fit it into the box read from preferences, then initBuffersAndPaints to create
 * the pen bitmap; each step reads fields the one before sets. applyTransform keeps the source,
 * blurred and pen matrices in step, and onDraw and getSaveImg composite the layers through them.
 * In draw mode, beginStroke, continueStroke and saveStroke record every placed Stamp into a
 * Stroke, and undo and redo rebuild the pen layer by replaying those records. Filter setters store
 * a value in a field and rebuild both paint filters through updateColorFilter and
 * buildColorMatrix.
 */
package app.website.addquick.softpinkfilter;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import v1.BitmapLoader;

/**
 * The source bitmap is twice the width and height of the blurred and pen layers, so stroke
 * coordinates live in that half-size space and only the source matrix halves its scale to line up.
 */
public class GraffitiView extends View implements View.OnTouchListener {

    /**
     * Half-size layer height: prepareBlur sets it to half the source height, and layoutImage reads
     * it back from blurBitmap, which has that same size.
     */
    private float imageHeight;
    /**
     * Pen layer, created in initBuffersAndPaints at imageWidth by imageHeight; every stamp and
     * eraser oval lands here through canvas.
     */
    private Bitmap penBitmap;
    private Canvas canvas;
    /**
     * Previous point of the current stroke in pen-layer units, (view x - transX) / scale;
     * continueStroke interpolates from here to each new touch.
     */
    private float strokeX;
    private float strokeY;
    /**
     * Drawable last taken from stamps; stamp and replayStamps set its bounds and alpha just before
     * drawing it.
     */
    private Drawable stampDrawable;
    /**
     * Drawable set of the current pen, loaded by setPenDrawableList; a Stamp's index points into
     * whichever set is loaded when it is drawn or replayed.
     */
    private Drawable[] stamps;
    /**
     * Pen size derived from the image in initBuffersAndPaints; setPenSize and setEraserSize
     * compute penSize from it, so repeated resizing never compounds.
     */
    private int basePenSize;
    private Bitmap overlayBitmap;
    /**
     * Oval drawn with a CLEAR transfer mode, so drawing it punches a round hole in the pen layer.
     */
    private ShapeDrawable eraserShape;
    /**
     * Blurred copy of the source at half its width and height, drawn over the source through
     * blurMatrix and blurPaint.
     */
    private Bitmap blurBitmap;
    private Bitmap sourceBitmap;
    /**
     * Second buffer for the nativeBlur passes, which alternate between it and blurBitmap.
     */
    private Bitmap blurScratch;
    private Bitmap snapshotBitmap;
    private Paint penPaint;
    private Canvas overlayCanvas;
    private Paint penGlowPaint;
    private ColorMatrixColorFilter colorFilter;
    /**
     * Stamps placed since the current stroke began; cleared in beginStroke and copied into a
     * Stroke by saveStroke. Most pen routines treat an empty list as meaning the next stamp is the
     * first of the stroke.
     */
    private ArrayList strokeStamps;
    /**
     * Stroke history in drawing order; the last undoCount entries are undone and are dropped when
     * a new stroke is saved.
     */
    private ArrayList strokes;
    private Path path;
    /**
     * Position in the stamps set for pens that cycle drawables; it carries over between strokes
     * and between pens.
     */
    int stampIndex;
    /**
     * Zigzag pens place a stamp only on every second qualifying step; this flag flips on each such
     * step.
     */
    private boolean alternateStep;
    /**
     * Side of the path the next zigzag stamp is pushed to; it flips after each zigzag stamp.
     */
    private boolean zigzagSide;
    Paint linePaint;
    Paint glowPaint;
    private float cursorX;
    private Paint imagePaint;
    private float cursorY;
    private Paint blurPaint;
    private Matrix blurMatrix;
    private Paint blendPaint;
    private Matrix imageMatrix;
    /**
     * Stored strength per filter type, one entry for each of the sixteen buildColorMatrix cases;
     * setEffect writes the current type's entry and setFilterType reads it back.
     */
    private float[] effectValues;
    private Matrix penMatrix;
    private Paint circlePaint;
    private float downX;
    private float downY;
    /**
     * While true, onDraw shows the source with a plain paint, skipping the filter and the blurred
     * layer.
     */
    private boolean showOriginal;
    private float startScale;
    private float startDist;
    private float startOffsetX;
    private float startOffsetY;
    private float touchX;
    private float touchY;
    private float savedRotation;
    private ColorMatrix colorMatrix;
    float[] anchor;
    private Bitmap cacheBitmap;
    private float imageWidth;
    /**
     * Longest side allowed when loading; setImage shrinks it to fit memory and prepareBlur caps it
     * at 740.
     */
    float maxSize;
    private float transX = 0;
    private float transY = 0;
    private float scale = 1f;
    private float rotation = 0;
    private float initTransX = 0;
    private float initTransY = 0;
    private float initScale = 1f;
    private float initRotation = 0;
    private boolean touchActive = true;
    /**
     * Added to every channel's offset in the effect stage, in 0 to 255 color units.
     */
    private float brightness = 0;
    private int filterType = 1;
    /**
     * Alpha multiplier written into element 18 of the blurred layer's color matrix; 0.5 draws the
     * blurred layer at half opacity.
     */
    private float blurAlpha = 0.5f;
    /**
     * Contrast slope around the middle value; 1 leaves colors unchanged.
     */
    private float contrast = 1;
    /**
     * Strength of the current filter type, 1 being the slider's zero point; (effectValue - 1) *
     * 255 is the slider value handed back to callers.
     */
    private float effectValue = 1;
    /**
     * Saturation for filter types 0 to 7: 1 keeps colors, 0 turns them gray.
     */
    private float saturation = 1;
    /**
     * Warmth offsets added per channel next to brightness, set by setWarmth.
     */
    private float warmRed = 0;
    private float warmGreen = 0;
    private float warmBlue = 0;
    private float hue = 0;
    private boolean flippedX = false;
    private boolean flippedY = false;
    /**
     * Mirror sign, +1 or -1, applied to the blurred and source layers; the pen layer is never
     * mirrored.
     */
    private int signX = 1;
    private int signY = 1;
    /**
     * Touch modes passed to setTouchMode and compared in onTouch and onDraw.
     */
    public final int MODE_DRAW = 557;
    public final int MODE_MOVE = 558;
    public final int MODE_ZOOM = 559;
    public final int MODE_COMPARE = 560;
    private int touchMode = MODE_MOVE;
    /**
     * On by default; while set, a single finger outside draw mode only holds the original view
     * instead of panning.
     */
    private boolean compareMode = true;
    private boolean menuGone = false;
    /**
     * When set, stroke points clear the pen layer instead of stamping, and onDraw shows the eraser
     * circle in draw mode.
     */
    private boolean eraserOn = false;
    private int penSize = 2;
    /**
     * Eraser radius in pen-layer units; setEraserSize keeps it at 1.2 times penSize.
     */
    private float eraserRadius = 30.0f;
    /**
     * How many strokes at the end of strokes are currently undone; 0 means every stroke is shown.
     */
    private int undoCount = 0;
    private boolean moved = true;
    /**
     * Centre of the last stamp or erase circle in pen-layer units; pen routines space stamps by
     * their distance from it. beginStroke resets it to the origin.
     */
    int lastX = 0;
    int lastY = 0;
    /**
     * Style chosen for the previous stamp by the style-table pens, used to avoid or react to
     * repeats.
     */
    int lastStyle = 0;
    private int penType = 0;
    /**
     * True when the loaded drawable set matches penType; beginStroke reloads the set when it is
     * false.
     */
    private boolean samePen = false;
    /**
     * Stamp counter some pens use to schedule special stamps; it is not reset per stroke and wraps
     * to 0 past 10000.
     */
    int stepCount = 0;
    private Context context;
    /**
     * Box the image must fit, read from preferences with a default of 300.
     */
    private float maxWidth;
    private float maxHeight;
    /**
     * Size of the fitted image on screen; onMeasure reports it and getSaveImg derives the export
     * size from it.
     */
    private float scaledWidth;
    private float scaledHeight;
    private float savedBoxHeight;

    static {
        // nativeBlur is bound to this library, which has to be loaded before its first call; the
        // static block loads it when the class loads.
        System.loadLibrary("SoftPinkFilter");
    }

    /**
     * Reads the view box from default preferences before loading, since layoutImage fits the image
     * into maxWidth and maxHeight; scaledWidth and scaledHeight start as the whole box until the
     * fit replaces them.
     */
    public GraffitiView(Context context, Uri uri) {
        super(context);
        setOnTouchListener(this);
        this.context = context;
        Resources resources = context.getResources();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.maxWidth = sharedPreferences.getInt(resources.getString(R.string.pref_view_width), 300);
        this.maxHeight = sharedPreferences.getInt(resources.getString(R.string.pref_view_height), 300);
        this.scaledWidth = sharedPreferences.getInt(resources.getString(R.string.pref_view_width), 300);
        this.scaledHeight = sharedPreferences.getInt(resources.getString(R.string.pref_view_height), 300);
        this.savedBoxHeight = sharedPreferences.getInt(resources.getString(R.string.pref_view_height), 300);
        // initPaints runs first so the paints and effectValues exist when its setFilterType call
        // builds the filters, and so applyTransform finds its matrices when setImage lays the
        // image out.
        initPaints();
        setImage(uri);
    }

    /**
     * Rebuilds the pen layer from the strokes still in effect, the first strokes.size() -
     * undoCount of them, clearing the canvas before the first replay. With 5 strokes and undoCount
     * 2 it clears and replays strokes 0 to 2. When every stroke is undone the loop body never
     * runs, so the clear before it is what empties the layer.
     */
    private void redrawAll() {
        if (this.undoCount == this.strokes.size()) {
            this.canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }
        for (int i = 0; i < this.strokes.size() - this.undoCount; i++) {
            Stroke stroke = (Stroke) this.strokes.get(i);
            if (i == 0) {
                this.canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            }
            // Each replay reloads that stroke's drawable set, leaving stamps and samePen matching
            // the last replayed stroke; beginStroke relies on samePen to reload the current pen
            // afterwards.
            setCanvasDrawPen(stroke);
        }
        invalidate();
    }

    /**
     * Recycles a bitmap that is still live, tolerating null, then asks the runtime for a
     * collection.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        System.gc();
    }

    /**
     * Normalizes the source size and builds blurBitmap from it. Sources whose longer side is under
     * maxSize are scaled up so the shorter side reaches maxSize: a 400 by 300 source with maxSize
     * 740 gets ratio max(1.85, 2.47) = 2.47 and becomes 986 by 740.
     */
    private void prepareBlur() {
        if (this.sourceBitmap != null) {
            float width = this.sourceBitmap.getWidth();
            float height = this.sourceBitmap.getHeight();

            // Caps maxSize whatever memory allowed in setImage; the cap also bounds how far small
            // images are upscaled.
            if (this.maxSize > 740.0f) {
                this.maxSize = 740.0f;
            }

            float max = Math.max(width, height);
            float limit = this.maxSize;
            if (max < limit) {
                // The second term is never smaller than the first, since the shorter side divides
                // it, so the shorter side decides the ratio.
                float ratio = Math.max(limit / Math.max(width, height), this.maxSize / Math.min(width, height));
                this.sourceBitmap = Bitmap.createScaledBitmap(this.sourceBitmap, (int) (width * ratio), (int) (height * ratio), true);
            }
            // Other pixel formats get a mutable ARGB_8888 copy before the bitmap is blurred and
            // drawn.
            if (this.sourceBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                this.sourceBitmap = this.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
        }
        // The layers are half the source size: 986 by 740 gives 493 by 370.
        this.imageWidth = this.sourceBitmap.getWidth() / 2.0f;
        this.imageHeight = this.sourceBitmap.getHeight() / 2.0f;
        // An OutOfMemoryError anywhere in this chain is caught and the blur fields keep whatever
        // they held at that point.
        try {
            // Blurring runs on a quarter-size copy, 246 by 185 in that example, with two buffers
            // so each nativeBlur pass reads one and writes the other.
            this.blurScratch = Bitmap.createBitmap(((int) this.imageWidth) / 2, ((int) this.imageHeight) / 2, Bitmap.Config.ARGB_8888);
            this.blurBitmap = Bitmap.createBitmap(((int) this.imageWidth) / 2, ((int) this.imageHeight) / 2, Bitmap.Config.ARGB_8888);
            Bitmap scaled = Bitmap.createScaledBitmap(this.sourceBitmap, ((int) this.imageWidth) / 2, ((int) this.imageHeight) / 2, true);
            this.nativeBlur(scaled, this.blurScratch, 1, 0);
            // The radius grows by one per 66 pixels of the quarter-size longer side, clamped to
            // 1..8: 493 / 2 = 246, and 246 / 66 = 3.
            int radius = ((int) (Math.max(this.imageWidth, this.imageHeight) / 2.0f)) / 66;
            if (radius <= 0) {
                radius = 1;
            } else if (radius > 8) {
                radius = 8;
            }
            this.nativeBlur(this.blurScratch, this.blurBitmap, radius, 0);
            // Four round trips with mode 1 follow the first two passes with mode 0; each round
            // trip starts and ends in blurBitmap.
            for (int i = 0; i < 4; i++) {
                this.nativeBlur(this.blurBitmap, this.blurScratch, radius, 1);
                this.nativeBlur(this.blurScratch, this.blurBitmap, radius, 1);
            }
            // Scales the result back up to the half size; the final copy leaves blurBitmap a
            // mutable imageWidth by imageHeight bitmap.
            this.blurBitmap = Bitmap.createScaledBitmap(this.blurBitmap, (int) this.imageWidth, (int) this.imageHeight, true);
            this.blurScratch = Bitmap.createScaledBitmap(this.blurBitmap, (int) this.imageWidth, (int) this.imageHeight, true);
            this.blurBitmap = this.blurScratch.copy(Bitmap.Config.ARGB_8888, true);
        } catch (OutOfMemoryError unused) {
        }
    }

    /**
     * Pen 11: places one stamp from a sixteen-style table whenever the point is more than size / 3
     * from the last stamp, plus a faint large index-0 stamp on every sixth step. size is half
     * penSize once basePenSize exceeds 4, packing stamps tighter. Offsets are whole numbers from
     * -5 to 4 scaled per style, and stamp multiplies them by size, so with size 20 an offset of
     * -1.5 shifts the stamp 30 units.
     */
    private void drawRandomStampSet(int x, int y) {
        int dx = Math.abs(this.lastX - x);
        int dy = Math.abs(this.lastY - y);
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        int size = this.basePenSize > 4 ? this.penSize / 2 : this.penSize;

        if (distance > size / 3) {
            if (this.stepCount % 6 == 0) {
                // This stamp joins strokeStamps first, so on the first step of a stroke where
                // stepCount is a multiple of 6 the list below is no longer empty and the first
                // style is not forced to 0.
                stamp(0, 2.0f, x, y, 0.0f, 0.0f, 80, size, -1);
            }

            // style runs 0 to 15. The first stamp of a stroke uses style 0; a repeat of lastStyle
            // moves up by one, and a repeat that moves past 6 becomes 0, so last 3 rolled 3 gives
            // 4 while last 9 rolled 9 gives 0.
            int style = (int) (Math.random() * 16.0);
            // Repeating the previous style moves on to the next one
            if (this.strokeStamps.size() == 0 || this.lastStyle == style && ++style > 6) {
                style = 0;
            }
            this.lastStyle = style;

            float offsetX = (int) (Math.random() * 10.0) - 5.0f;
            float offsetY = (int) (Math.random() * 10.0) - 5.0f;
            float stampScale = 0.8f;
            int alpha;
            int index;

            // Indexes reach 5, which needs the six drawables setPenDrawableList loads for pen 11.
            switch (style) {
                case 0:
                    stampScale = 1.1f;
                    offsetX *= 0.3f;
                    offsetY *= 0.3f;
                    alpha = 255;
                    index = 1;
                    break;
                case 1:
                    offsetX *= 0.9f;
                    offsetY *= 0.9f;
                    stampScale = 0.7f;
                    index = 1;
                    alpha = 200;
                    break;
                case 2:
                    if (((int) (Math.random() * 5.0)) > 1) {
                        offsetX *= 0.7f;
                        index = 5;
                        offsetY *= 0.7f;
                        stampScale = 1.2f;
                        alpha = 200;
                    } else {
                        offsetX *= 0.4f;
                        offsetY *= 0.4f;
                        alpha = 255;
                        index = 2;
                    }
                    break;
                case 3:
                    offsetX *= 0.4f;
                    offsetY *= 0.4f;
                    alpha = 255;
                    index = 2;
                    break;
                case 4:
                case 5:
                    offsetY *= 0.3f;
                    alpha = 100;
                    offsetX *= 0.3f;
                    index = 3;
                    stampScale = 0.4f;
                    break;
                case 6:
                case 7:
                    offsetY *= 0.2f;
                    offsetX *= 0.2f;
                    stampScale = 0.2f;
                    index = 3;
                    alpha = 255;
                    break;
                case 8:
                case 9:
                    offsetX *= 0.7f;
                    offsetY *= 0.7f;
                    stampScale = 0.2f;
                    alpha = 255;
                    index = 4;
                    break;
                case 10:
                case 11:
                    alpha = 180;
                    offsetX *= 0.4f;
                    offsetY *= 0.4f;
                    index = 4;
                    stampScale = 0.4f;
                    break;
                case 12:
                case 13:
                    offsetX *= 0.8f;
                    offsetY *= 0.8f;
                    stampScale = 0.3f;
                    index = 4;
                    alpha = 200;
                    break;
                case 14:
                case 15:
                    offsetY *= 0.5f;
                    offsetX *= 0.5f;
                    index = 3;
                    stampScale = 0.4f;
                    alpha = 200;
                    break;
                default:
                    stampScale = 1.0f;
                    alpha = 255;
                    index = 0;
                    break;
            }

            stamp(index, stampScale, x, y, offsetX, offsetY, alpha, size, -1);

            // stepCount advances only when a stamp is placed, which keeps the every-sixth-step
            // stamp tied to placed stamps rather than touch events.
            if (++this.stepCount > 10000) {
                this.stepCount = 0;
            }
        }
    }

    /**
     * Pen 0: places a stamp whenever the point is more than penSize from the last one. The style
     * comes from x * y % 7, so the same spot always yields the same style, and a negative product
     * gives a negative remainder that falls to the default. The first stamp of a stroke is style
     * 1, the largest; a repeat of lastStyle moves to the next style, with 7 wrapping to 0.
     */
    private void drawPenDots(int x, int y) {
        int dx = Math.abs(this.lastX - x);
        int dy = Math.abs(this.lastY - y);
        float distance = (float) Math.sqrt(dx * dx + dy * dy);

        if (distance > this.penSize) {
            int style = x * y % 7;
            if (this.strokeStamps.size() == 0) {
                style = 1;
            } else if (this.lastStyle == style && ++style > 6) {
                style = 0;
            }
            this.lastStyle = style;

            int index;
            int alpha;
            float stampScale;
            switch (style) {
                case 0:
                    stampScale = 0.3f;
                    alpha = 160;
                    index = 2;
                    break;
                case 1:
                    stampScale = 1.1f;
                    index = 0;
                    alpha = 255;
                    break;
                case 2:
                    stampScale = 0.2f;
                    alpha = 255;
                    index = 2;
                    break;
                case 3:
                    alpha = 200;
                    stampScale = 0.2f;
                    index = 2;
                    break;
                case 4:
                    stampScale = 0.5f;
                    alpha = 100;
                    index = 1;
                    break;
                case 5:
                    stampScale = 0.7f;
                    alpha = 180;
                    index = 1;
                    break;
                case 6:
                    stampScale = 0.9f;
                    index = 1;
                    alpha = 255;
                    break;
                default:
                    stampScale = 1.0f;
                    index = 0;
                    alpha = 255;
                    break;
            }

            // Integer offsets from -5 to 4 are halved by integer division, which truncates toward
            // zero to -2..2 before stamp multiplies them by penSize.
            int offsetX = ((int) (Math.random() * 10.0)) - 5;
            int offsetY = ((int) (Math.random() * 10.0)) - 5;

            stamp(index, stampScale, x, y, offsetX / 2, offsetY / 2, alpha, this.penSize, -1);
        }
    }

    /**
     * Rebuilds both layer filters from one matrix: the source paint gets the matrix as built, the
     * blurred paint the same values with its alpha multiplier replaced by blurAlpha. colorMatrix
     * is left holding the blurred variant, which resetAlpha and setPaintAlpha later edit in place.
     */
    private void updateColorFilter(int type, float brightness, float effectValue, float contrast, float red, float green, float blue, float saturation, float hue) {
        if (this.colorMatrix != null) {
            this.colorMatrix.reset();
        }
        this.colorMatrix = this.buildColorMatrix(type, brightness, effectValue, contrast, red, green, blue, saturation, hue);
        this.colorFilter = new ColorMatrixColorFilter(this.colorMatrix);
        this.imagePaint.setColorFilter(this.colorFilter);

        // Element 18 is the alpha row's alpha multiplier in the 4 by 5 row-major matrix; the
        // source filter was built before this change, so only the blurred layer takes it.
        float[] array = this.colorMatrix.getArray();
        array[18] = blurAlpha;
        this.colorMatrix.set(array);

        this.colorFilter = new ColorMatrixColorFilter(this.colorMatrix);
        this.blurPaint.setColorFilter(this.colorFilter);
        invalidate();
    }

    /**
     * Recomputes the three layer matrices from rotation, scale, translation and flip signs. Each
     * applies scale first, then rotation about the centre of the scaled half-size image, then
     * translation, so the layers stay aligned at any zoom.
     */
    private void applyTransform() {
        // Offsets that keep a flipped image in place, based on the initial rotation
        float signOffsetX = 0f, signOffsetY = 0f;
        // Mirroring with a negative scale puts the image on the negative side of its origin, and
        // the offset moves it back by one scaled width or height, on the axis chosen by
        // initRotation rather than the live rotation. With imageWidth 493, scale 0.6 and
        // initRotation 0, a horizontal flip spans -295.8..0 and the offset 295.8 returns it to
        // 0..295.8.
        if (this.signX == -1) {
            if (this.initRotation == 0f) {
                signOffsetX = this.imageWidth * this.scale;
            } else if (this.initRotation == 90f) {
                signOffsetY = this.imageWidth * this.scale;
            } else if (this.initRotation == 180f) {
                signOffsetX = this.imageWidth * -1f * this.scale;
            } else if (this.initRotation == 270f) {
                signOffsetY = this.imageWidth * -1f * this.scale;
            }
        }

        if (this.signY == -1) {
            if (this.initRotation == 0f) {
                signOffsetY = this.imageHeight * this.scale;
            } else if (this.initRotation == 90f) {
                signOffsetX = this.imageHeight * -1f * this.scale;
            } else if (this.initRotation == 180f) {
                signOffsetY = this.imageHeight * -1f * this.scale;
            } else if (this.initRotation == 270f) {
                signOffsetX = this.imageHeight * this.scale;
            }
        }

        // Blurred layer
        if (this.blurMatrix != null) {
            this.blurMatrix.reset();
            this.blurMatrix.preRotate(rotation, imageWidth * scale / 2f, imageHeight * scale / 2f);
            this.blurMatrix.preScale(signX * scale, scale * signY);
            this.blurMatrix.postTranslate(transX + signOffsetX, transY + signOffsetY);
        }

        // Pen layer
        if (this.penMatrix != null) {
            // The pen matrix skips the signs and offsets, so mirroring the photo leaves strokes
            // where they were drawn.
            this.penMatrix.reset();
            this.penMatrix.preRotate(rotation, imageWidth * scale / 2f, imageHeight * scale / 2f);
            this.penMatrix.preScale(scale, scale);
            this.penMatrix.postTranslate(transX, transY);
        }

        // Source image, which is twice the size of the blurred layer
        if (this.imageMatrix != null) {
            // halfScale shrinks the double-size source to layer size; the pivot works out to
            // imageWidth * scale / 2, the same as the other two layers.
            float halfScale = scale / 2f;
            this.imageMatrix.reset();
            this.imageMatrix.preRotate(rotation, imageWidth * 2f * halfScale / 2f, imageHeight * 2f * halfScale / 2f);
            this.imageMatrix.preScale(signX * halfScale, halfScale * signY);
            this.imageMatrix.postTranslate(transX + signOffsetX, transY + signOffsetY);
        }
    }

    /**
     * Fits the half-size layer into maxWidth by maxHeight and saves that fit as the initial
     * transform used by resetTransform and pinch snap-back. A 493 by 370 layer in a 300 by 300 box
     * gets scale min(0.609, 0.811) = 0.609, giving 300 by 225.
     */
    private void layoutImage() {
        this.imageWidth = this.blurBitmap.getWidth();
        this.imageHeight = this.blurBitmap.getHeight();

        // Reset transform state
        this.rotation = 0.0f;

        // Calculate scale to fit view
        this.scale = Math.min(this.maxWidth / this.imageWidth, this.maxHeight / this.imageHeight);

        // Scaled sizes
        this.scaledWidth = this.imageWidth * this.scale;
        this.scaledHeight = this.imageHeight * this.scale;

        // scaledWidth and scaledHeight are exactly the scaled image size here, so both
        // translations come out 0.
        this.transX = (this.scaledWidth - (this.imageWidth * scale)) / 2.0f;
        this.transY = (this.scaledHeight - (this.imageHeight * scale)) / 2.0f;

        // Save initial transform state
        this.initRotation = this.rotation;
        this.initScale = scale;
        this.initTransX = this.transX;
        this.initTransY = this.transY;

        applyTransform();

        // initRotation was just set to 0, so the cursor starts at the layer centre.
        this.cursorX = ((this.initRotation == 0.0f ? imageWidth : imageHeight) / 2.0f);
        this.cursorY = ((this.initRotation == 0.0f ? imageHeight : imageWidth) / 2.0f);

        // Recreate the overlay bitmap
        recycleBitmap(this.overlayBitmap);

        // Sized like blurBitmap so the overlay lines up with the blurred layer.
        try {
            this.overlayBitmap = Bitmap.createBitmap(this.blurBitmap.getWidth(), this.blurBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError unused) {
        }

        this.overlayCanvas = new Canvas(this.overlayBitmap);
        this.overlayCanvas.drawColor(Color.argb(0, 0, 0, 0));

        invalidate();
    }

    /**
     * Fills the pen layer between the previous stroke point and the new touch, then makes the new
     * touch the previous point. The gap is cut into steps of about penSize / 5, at least 1: with
     * penSize 20, a move of 18 units gives round(4.5) = 5 points at 0, 3.6, 7.2, 10.8 and 14.4
     * along the segment. The new point itself is not visited here; it starts the next call.
     */
    private void continueStroke(MotionEvent motionEvent) {
        float rawX = motionEvent.getX();
        float rawY = motionEvent.getY();

        // Converts the view coordinate to pen-layer units as beginStroke does, (raw - transX) /
        // scale, and takes the difference from the previous point.
        float touchDX = this.transX / this.scale * -1.0f + rawX / this.scale - this.strokeX;
        float dy = this.transY / this.scale * -1.0f + rawY / this.scale - this.strokeY;

        float touchDistance = (float) Math.sqrt((touchDX * touchDX) + (dy * dy));
        // penSize / 5 is integer division, so any penSize below 10 steps one unit at a time.
        float limitedDistance = Math.max(this.penSize / 5, 1.0f);

        // The path gains the previous point, so it trails the touch by one event; only the glow
        // pen draws it.
        this.path.lineTo(this.strokeX, this.strokeY);

        // Pen 18 strokes the accumulated path with a glow here and also reaches the default stamp
        // routine in the loop below.
        if (this.penType == 18) {
            drawGlowPath(this.canvas, this.path, (int) this.strokeX, (int) this.strokeY);
        }

        int points = Math.max(Math.round(touchDistance / limitedDistance), 1);

        // Fill the gap between the last and current touch point
        for (int i = 0; i < points; i++) {
            int x = (int) (this.strokeX + touchDX * i / points);
            int y = (int) (this.strokeY + i * dy / points);

            // Each interpolated point goes to the routine, which applies its own spacing test
            // against lastX and lastY, so most points place nothing.
            if (this.eraserOn) {
                erase(x, y, motionEvent);
            } else {
                switch (this.penType) {
                    // Pen types map one to one to routines up to 13; every other type, 18
                    // included, uses drawSequenceStamps.
                    case 0: drawPenDots(x, y); break;
                    case 1: drawBurstStamps(x, y); break;
                    case 2: drawPatternStamps(x, y); break;
                    case 3: drawSoftStamps(x, y); break;
                    case 4: drawAlternatingStamps(x, y); break;
                    case 5: drawLargeStamps(x, y); break;
                    case 6: drawZigzagSmall(x, y); break;
                    case 7: drawScaledSequenceStamps(x, y); break;
                    case 8: drawFadingStamps(x, y); break;
                    case 9: drawZigzag(x, y); break;
                    case 10: drawSizedStamps(x, y); break;
                    case 11: drawRandomStampSet(x, y); break;
                    case 12: drawScatterStamps(x, y, true); break;
                    case 13: drawSmallStamps(x, y); break;
                    default: drawSequenceStamps(x, y); break;
                }
            }
        }

        this.strokeX = this.transX / this.scale * -1.0f + rawX / this.scale;
        this.strokeY = this.transY / this.scale * -1.0f + rawY / this.scale;
    }

    /**
     * Starts a stroke at a view coordinate: converts it to pen-layer units, clears the list the
     * pen routines use to detect a first stamp, disables the AEdit context's tools until
     * saveStroke, and opens a new path.
     */
    private void beginStroke(float x, float y) {
        // After undo or redo replays, stamps may hold another pen's drawables; samePen is false
        // then, and setPen reloads the current pen's set. The eraser draws no drawables, so it
        // skips this.
        if (!this.eraserOn && !this.samePen) {
            setPen(this.penType);
        }

        this.strokeX = this.transX / this.scale * -1.0f + x / this.scale;
        this.strokeY = this.transY / this.scale * -1.0f + y / this.scale;

        // With the last stamp at the origin, the first distance test measures from (0, 0);
        // routines that check for an empty strokeStamps list stamp regardless.
        this.lastX = 0;
        this.lastY = 0;
        this.lastStyle = 0;

        this.strokeStamps.clear();

        ((AEdit) this.context).hidePenSize();
        ((AEdit) this.context).setToolsEnabled(false);

        this.path = new Path();
        this.path.moveTo(this.strokeX, this.strokeY);
    }

    /**
     * Closes the stroke: strokes that were undone are discarded so they can no longer be redone,
     * then the new one is appended. With 6 strokes and undoCount 2 the loop removes entries until
     * 4 remain.
     */
    private void saveStroke() {
        if (this.undoCount != 0) {
            int initialSize = this.strokes.size();
            while (this.strokes.size() > initialSize - this.undoCount && this.strokes.size() != 0) {
                this.strokes.remove(this.strokes.size() - 1);
            }
            this.undoCount = 0;
        }

        // Stroke copies strokeStamps into its own list, which lets beginStroke clear the shared
        // list for the next stroke. Eraser strokes are saved the same way, their circles stored as
        // stamps.
        this.strokes.add(new Stroke(this.eraserOn, this.penType, this.strokeStamps, 1.0f));
        ((AEdit) this.context).updateUndoRedoState(false);
        ((AEdit) this.context).setToolsEnabled(true);
    }

    /**
     * True for any multiple of 90, negatives included, since -90 % 90 is -0.0, which equals 0.0.
     */
    private boolean isRightAngle() {
        return this.rotation % 90.0f == 0.0f;
    }

    /**
     * Draws one drawable on the pen layer and records it so the stroke can be replayed. The
     * drawable fills a square of half-width baseSize * scale, shifted against offsets measured in
     * baseSize units: baseSize 20, scale 1.5 and offsetX 1 at x 100 give half-width 30, shift 20,
     * left 50 and right 110. lastX and lastY move to the unshifted centre.
     */
    private void stamp(int drawableIndex, float scale, int x, int y, float offsetX, float offsetY, int alpha, int baseSize, int color) {
        Drawable drawable = this.stamps[drawableIndex];
        this.stampDrawable = drawable;
        drawable.setAlpha(alpha);

        // The record keeps the unshifted centre and the raw offsets, so replayStamps rebuilds the
        // same bounds. color is recorded only; this path does not tint.
        Stamp stamp = new Stamp(drawableIndex, scale, x, y, offsetX, offsetY, alpha, baseSize, color);
        this.strokeStamps.add(stamp);

        float size = baseSize;
        int scaledSize = (int) (size * scale);
        int offsetOffsetX = (int) (size * offsetX);
        int offsetOffsetY = (int) (size * offsetY);

        this.stampDrawable.setBounds(
                x - scaledSize - offsetOffsetX,
                y - scaledSize - offsetOffsetY,
                x + scaledSize - offsetOffsetX,
                scaledSize + y - offsetOffsetY
        );

        this.stampDrawable.draw(this.canvas);
        this.lastX = x;
        this.lastY = y;
    }

    /**
     * Pen 9: the first stamp sits on the path; after that, every step of more than 2.5 penSize
     * flips alternateStep, and the steps where it was set place a stamp pushed to alternating
     * sides of the path. lastX and lastY move on every qualifying step, stamped or not, so stamps
     * land about two steps apart.
     */
    private void drawZigzag(int x, int y) {
        int dx = Math.abs(this.lastX - x);
        int dy = Math.abs(this.lastY - y);
        float distance = (float) Math.sqrt((dx * dx) + (dy * dy));

        if (this.strokeStamps.size() == 0) {
            this.stampIndex++;

            if (this.stampIndex >= this.stamps.length) {
                this.stampIndex = 0;
            }

            stamp(this.stampIndex, 1.5f, x, y, 0.0f, 0.0f, 255, this.penSize, -1);
            this.alternateStep = false;
        } else if (distance > this.penSize * 2.5d) {
            float offsetX;
            float offsetY;

            // A lastX of 0, as beginStroke leaves it, restarts the alternation with a skipped
            // step.
            if (this.lastX == 0) {
                this.alternateStep = false;
            }

            // Every second step places a stamp, alternating to either side
            if (this.alternateStep) {
                // The offsets follow the perpendicular of the last step, each component divided by
                // penSize with integer division before any float scaling. Moving right by 26 with
                // penSize 10 gives offsetX 0 and offsetY 2, then 2 / 2 * 1.1 = 1.1, an 11-unit
                // shift whose sign swaps on the next stamp.
                if (this.zigzagSide) {
                    offsetX = ((this.lastY - y) / this.penSize) / 2.0f;
                    offsetY = (x - this.lastX) / this.penSize;
                } else {
                    offsetX = ((this.lastY - y) / this.penSize * -1) / 2.0f;
                    offsetY = (x - this.lastX) / this.penSize * -1;
                }

                offsetY = (offsetY / 2.0f) * 1.1f;
                this.zigzagSide = !this.zigzagSide;

                this.stampIndex++;

                if (this.stampIndex >= this.stamps.length) {
                    this.stampIndex = 0;
                }

                stamp(this.stampIndex, 1.5f, x, y, offsetX, offsetY, 255, this.penSize, -1);
            }

            this.alternateStep = !this.alternateStep;
            this.lastX = x;
            this.lastY = y;
        }
    }

    /**
     * Clears a circle of eraserRadius around the point once it is more than half a radius from the
     * last one. The circle is stored as a Stamp whose size is the rounded radius, which
     * redrawErase reads back. The cursor fields take the event's raw view coordinates for onDraw's
     * eraser circle.
     */
    private void erase(int x, int y, MotionEvent motionEvent) {
        if (this.eraserOn) {
            int dx = Math.abs(this.lastX - x);
            int dy = Math.abs(this.lastY - y);
            float distance = (float) Math.sqrt((dx * dx) + (dy * dy));
            float radius = this.eraserRadius;

            if (distance > radius / 2f) {
                this.strokeStamps.add(new Stamp(0, 0f, x, y, 0f, 0f, 255, Math.round(radius), -1));

                this.eraserShape.setBounds(
                        x - Math.round(this.eraserRadius),
                        y - Math.round(this.eraserRadius),
                        Math.round(this.eraserRadius) + x,
                        Math.round(this.eraserRadius) + y
                );

                this.eraserShape.draw(this.canvas);
                this.lastX = x;
                this.lastY = y;
                this.cursorX = motionEvent.getX();
                this.cursorY = motionEvent.getY();
            }
        }
    }

    /**
     * Replays an eraser stroke by clearing each recorded circle with the same bounds erase used.
     */
    private void redrawErase(ArrayList erased) {
        for (Stamp s : (ArrayList<Stamp>) erased) {
            this.eraserShape.setBounds(
                    s.x - s.size,
                    s.y - s.size,
                    s.x + s.size,
                    s.y + s.size
            );
            this.eraserShape.draw(this.canvas);
        }
    }

    /**
     * Pen 12, always called with bold true: a first stamp from the cycled index, then random
     * drawables, sizes, alphas and offsets. Stamps need more than 3 penSize of travel, and with
     * bold a point under 4 penSize returns early, so the bold threshold is effectively 4 penSize.
     * bold adds 0.7 to the scale and widens the offsets.
     */
    private void drawScatterStamps(int x, int y, boolean bold) {
        int dx = Math.abs(lastX - x);
        int dy = Math.abs(lastY - y);
        float distance = (float) Math.sqrt((dx * dx) + (dy * dy));

        if (strokeStamps.size() == 0) {
            stampIndex++;
            if (stampIndex >= stamps.length) {
                stampIndex = 0;
            }

            float scale = bold ? 1.6f : 1.2f;
            stamp(stampIndex, scale, x, y, 0.0f, 0.0f, 230, penSize, -1);
        } else if (distance > penSize * 3) {
            if (bold && distance < penSize * 4.0f) return;

            int index = (int) (Math.random() * stamps.length);
            int aIndex = (int) (Math.random() * 4);
            float[] sizeOptions = {1.4f, 1.2f, 1.0f, 0.8f};
            float scale = sizeOptions[aIndex];
            if (bold) scale += 0.7f;

            int bIndex = (int) (Math.random() * 6);
            int[] alphaOptions = {230, 200, 180, 160, 120, 100};
            int alpha = alphaOptions[bIndex];

            float offsetX = (int) (Math.random() * 10.0d) - 5.0f;
            float offsetY = (int) (Math.random() * 10.0d) - 5.0f;

            if (bold) {
                offsetX *= 1.1f;
                offsetY *= 1.1f;
            } else {
                offsetX *= 0.7f;
                offsetY *= 0.7f;
            }

            stamp(index, scale, x, y, offsetX, offsetY, alpha, penSize, -1);
        }
    }

    /**
     * Pen 8: a cycled first stamp at scale 1.5, then a random drawable every 3 penSize with a
     * random alpha. 255 appears twice in the table, so full opacity comes up 2 times in 7.
     */
    private void drawFadingStamps(int x, int y) {
        int dx = this.lastX - x;
        int dy = this.lastY - y;
        int squared = (dx * dx) + (dy * dy);
        float distance = (float) Math.sqrt(squared);

        if (this.strokeStamps.size() == 0) {
            this.stampIndex++;

            if (this.stampIndex >= this.stamps.length) {
                this.stampIndex = 0;
            }

            stamp(this.stampIndex, 1.5f, x, y, 0.0f, 0.0f, 255, this.penSize, -1);

        } else if (distance > this.penSize * 3) {
            int index = (int) (Math.random() * stamps.length);
            int alphaIndex = (int) (Math.random() * 7);

            int[] alphas = {255, 255, 200, 180, 160, 100, 80};
            int alpha = alphas[alphaIndex];

            float offsetX = (((int) (Math.random() * 10.0d)) - 5) * 0.7f;
            float offsetY = (((int) (Math.random() * 10.0d)) - 5) * 0.7f;

            stamp(index, 1.5f, x, y, offsetX, offsetY, alpha, this.penSize, -1);
        }
    }

    /**
     * Pen 13, which loads the default three drawables. The first stamp alternates between index 0
     * and 1 from stroke to stroke, and an index left higher by another pen wraps to 0. Later
     * stamps follow every 2 penSize, at half size for indexes above 1.
     */
    private void drawSmallStamps(int x, int y) {
        int dx = Math.abs(lastX - x);
        int dy = Math.abs(lastY - y);

        float distance = (float) Math.sqrt((dx * dx) + (dy * dy));

        if (strokeStamps.size() == 0) {
            stampIndex++;
            if (stampIndex > 1) {
                stampIndex = 0;
            }

            stamp(stampIndex, 1.0f, x, y, 0.0f, 0.0f, 255, penSize, -1);
        } else if (distance > penSize * 2) {
            int index = (int) (Math.random() * stamps.length);

            float scale = index > 1 ? 0.5f : 1.0f;

            int[] alphaOptions = {230, 200, 180, 140, 120};
            int randomAlphaIndex = (int) (Math.random() * 5);
            int alpha = alphaOptions[randomAlphaIndex];

            float offsetX = (((int) (Math.random() * 10.0d)) - 5) * 0.7f;
            float offsetY = (((int) (Math.random() * 10.0d)) - 5) * 0.7f;

            stamp(index, scale, x, y, offsetX, offsetY, alpha, penSize, -1);
        }
    }

    /**
     * Pen 10: a cycled first stamp, then every 3 penSize a random drawable at one of three scales,
     * each equally likely, with one of five alphas.
     */
    private void drawSizedStamps(int x, int y) {
        int dx = this.lastX - x;
        int dy = this.lastY - y;
        int squared = (dx * dx) + (dy * dy);
        float distance = (float) Math.sqrt(squared);

        if (this.strokeStamps.size() == 0) {
            this.stampIndex++;

            if (this.stampIndex >= this.stamps.length) {
                this.stampIndex = 0;
            }

            stamp(this.stampIndex, 1.0f, x, y, 0.0f, 0.0f, 255, this.penSize, -1);

        } else if (distance > this.penSize * 3) {
            int index = (int) (Math.random() * stamps.length);
            int sizeIndex;

            switch ((int) (Math.random() * 3)) {
                case 0:
                    sizeIndex = 0;
                    break;
                case 1:
                    sizeIndex = 1;
                    break;
                default:
                    sizeIndex = 2;
                    break;
            }

            int[] alphas = {255, 230, 200, 180, 120};
            int alpha = alphas[(int) (Math.random() * 5)];

            float scale;

            switch (sizeIndex) {
                case 0:
                    scale = 1.5f;
                    break;
                case 1:
                    scale = 1.3f;
                    break;
                default:
                    scale = 1.0f;
                    break;
            }

            float offsetX = (((int) (Math.random() * 10.0d)) - 5) * 0.7f;
            float offsetY = (((int) (Math.random() * 10.0d)) - 5) * 0.7f;

            stamp(index, scale, x, y, offsetX, offsetY, alpha, this.penSize, -1);
        }
    }

    /**
     * Pen 5, which loads a single drawable, so every index here is 0. Stamps follow every 4
     * penSize at scales 1.2 to 1.5, with offsets kept as floats in -2.5..2.5.
     */
    private void drawLargeStamps(int x, int y) {
        int dx = Math.abs(lastX - x);
        int dy = Math.abs(lastY - y);
        float distance = (float) Math.sqrt((dx * dx) + (dy * dy));

        if (strokeStamps.size() == 0) {
            stamp(0, 1.5f, x, y, 0.0f, 0.0f, 255, penSize, -1);
        } else if (distance > penSize * 4) {
            int index = (int) (Math.random() * stamps.length);
            float[] scales = {1.5f, 1.4f, 1.3f, 1.2f};

            int randomIndex = (int) (Math.random() * 4);
            float scale = scales[randomIndex];

            float offsetX = ((float) (Math.random() * 10.0d) - 5.0f) / 2.0f;
            float offsetY = ((float) (Math.random() * 10.0d) - 5.0f) / 2.0f;

            stamp(index, scale, x, y, offsetX, offsetY, 255, penSize, -1);
        }
    }

    /**
     * Pen 18: strokes the whole accumulated path twice onto the pen layer with SCREEN blending, a
     * wide gradient-shaded pass and then a narrower white one. The gradient is centred on the
     * current point with radius penSize, and the path holds every point since beginStroke, so each
     * call redraws the full path. New Paint objects are built on every call.
     */
    private void drawGlowPath(Canvas canvas, Path path, int x, int y) {
        // Main stroke paint
        this.linePaint = new Paint();
        this.glowPaint = new Paint();

        this.linePaint.setAntiAlias(true);
        this.linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        this.linePaint.setStyle(Paint.Style.STROKE);
        this.linePaint.setStrokeCap(Paint.Cap.ROUND);
        this.linePaint.setStrokeJoin(Paint.Join.ROUND);
        this.linePaint.setColor(Color.WHITE);
        this.linePaint.setAlpha(200);
        this.linePaint.setStrokeWidth(this.penSize / 2);

        // Glow paint
        this.glowPaint.setAntiAlias(true);
        this.glowPaint.setFilterBitmap(true);
        this.glowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        this.glowPaint.setStyle(Paint.Style.STROKE);
        this.glowPaint.setStrokeCap(Paint.Cap.ROUND);
        // The glow is 2 penSize wide, four times the white line's penSize / 2, which is integer
        // division.
        this.glowPaint.setStrokeWidth(this.penSize * 2);
        this.glowPaint.setAlpha(200);

        // Blue radial gradient fading to transparent
        RadialGradient glowShader = new RadialGradient(
                x, y, this.penSize, Color.BLUE, 255, Shader.TileMode.CLAMP);
        this.glowPaint.setShader(glowShader);

        // Draw glow path first, then main stroke on top
        canvas.drawPath(path, this.glowPaint);
        canvas.drawPath(path, this.linePaint);
    }

    /**
     * Pen 3: every stamp at scale 1.8; the first uses the cycled index at alpha 180, later ones a
     * random drawable every 4 penSize with one of six alphas and offsets scaled by 0.6.
     */
    private void drawSoftStamps(int x, int y) {
        int dx = this.lastX - x;
        int dy = this.lastY - y;
        int squared = (dx * dx) + (dy * dy);
        float distance = (float) Math.sqrt(squared);

        if (this.strokeStamps.size() == 0) {
            this.stampIndex++;

            if (this.stampIndex >= this.stamps.length) {
                this.stampIndex = 0;
            }

            stamp(this.stampIndex, 1.8f, x, y, 0.0f, 0.0f, 180, this.penSize, -1);

        } else if (distance > this.penSize * 4) {
            int index = (int) (Math.random() * stamps.length);
            int alphaIndex = (int) (Math.random() * 6);

            int[] alphas = {250, 200, 180, 150, 130, 100};
            int alpha = alphas[alphaIndex];

            float offsetX = (((int) (Math.random() * 10.0d)) - 5) * 0.6f;
            float offsetY = (((int) (Math.random() * 10.0d)) - 5) * 0.6f;

            stamp(index, 1.8f, x, y, offsetX, offsetY, alpha, this.penSize, -1);
        }
    }

    /**
     * Pen 4: the first stamp of a stroke uses index 0 or 4 by stampIndex parity, and stampIndex
     * advances so the next stroke starts with the other. Later stamps come every 4 penSize at
     * scale 1.2 and alpha 180.
     */
    private void drawAlternatingStamps(int x, int y) {
        int dx = Math.abs(lastX - x);
        int dy = Math.abs(lastY - y);
        float distance = (float) Math.sqrt((dx * dx) + (dy * dy));

        if (strokeStamps.size() == 0) {
            int index = stampIndex % 2 == 1 ? 0 : 4;
            stamp(index, 1.2f, x, y, 0.0f, 0.0f, 180, penSize, -1);
            stampIndex++;
        } else if (distance > penSize * 4) {
            // Draws from five values past the end of the set and folds them onto 0 or 5, making
            // those two likelier. With pen 4's ten drawables, 10, 12 and 14 give 0 and 11 and 13
            // give 5: 4 in 15 for index 0 and 3 in 15 for index 5.
            int index = (int) (Math.random() * (stamps.length + 5));
            if (index >= stamps.length) {
                index = index % 2 == 0 ? 0 : 5;
            }

            int offsetX = ((int) (Math.random() * 10d)) - 5;
            int offsetY = ((int) (Math.random() * 10d)) - 5;

            stamp(index, 1.2f, x, y, offsetX / 2, offsetY / 2, 180, penSize, -1);
        }
    }

    /**
     * Default pen: cycles through the set, one stamp at scale 1.5 whenever the point is more than
     * 3 penSize from the last stamp. There is no first-stamp case; after beginStroke the distance
     * is measured from the origin, so the first stamp needs a point that far from (0, 0).
     */
    private void drawSequenceStamps(int x, int y) {
        int dx = Math.abs(lastX - x);
        int dy = Math.abs(lastY - y);
        float distance = (float) Math.sqrt((dx * dx) + (dy * dy));

        if (distance <= penSize * 3) return;

        if (++stampIndex >= stamps.length) {
            stampIndex = 0;
        }

        int offsetX = (int) (Math.random() * 10.0d) - 5;
        int offsetY = (int) (Math.random() * 10.0d) - 5;

        stamp(stampIndex, 1.5f, x, y, offsetX / 2, offsetY / 2, 255, penSize, -1);
    }

    /**
     * Pen 7: the same cycle and spacing as drawSequenceStamps with a random scale from eight
     * values; 1.5 is listed twice, so it comes up 2 times in 8.
     */
    private void drawScaledSequenceStamps(int x, int y) {
        int dx = Math.abs(lastX - x);
        int dy = Math.abs(lastY - y);
        float distance = (float) Math.sqrt((dx * dx) + (dy * dy));

        if (distance <= penSize * 3) return;

        if (++stampIndex >= stamps.length) {
            stampIndex = 0;
        }

        float[] scales = {1.8f, 1.5f, 1.5f, 1.2f, 1.0f, 0.6f, 0.5f, 0.4f};
        int scaleIndex = (int) (Math.random() * 8);
        float scale = scales[scaleIndex];

        int offsetX = (int) (Math.random() * 10.0d) - 5;
        int offsetY = (int) (Math.random() * 10.0d) - 5;

        stamp(stampIndex, scale, x, y, offsetX / 2, offsetY / 2, 255, penSize, -1);
    }

    /**
     * Pen 2: every 4 penSize, one unshifted stamp whose drawable and size come from a style.
     * stepCount forces styles on a schedule checked in order: multiples of 17 give 12, of 11 give
     * 13, of 5 give 14, so 34 gives 12, 22 gives 13 and 10 gives 14. Like drawSequenceStamps it
     * measures the first stamp from the origin.
     */
    private void drawPatternStamps(int x, int y) {
        int dx = Math.abs(lastX - x);
        int dy = Math.abs(lastY - y);
        float distance = (float) Math.sqrt((dx * dx) + (dy * dy));

        if (distance <= penSize * 4) return;

        int randomStyle = (int) (Math.random() * 15);
        if (stepCount % 17 == 0) {
            randomStyle = 12;
        } else if (stepCount % 11 == 0) {
            randomStyle = 13;
        } else if (stepCount % 5 == 0) {
            randomStyle = 14;
        }

        int style = 12;

        // The first stamp of a stroke is style 12. After 12, 13 or 14 the pick moves up by three
        // and wraps past 14 to 0, so a previous 13 with a roll of 12 gives 0.
        if (strokeStamps.size() != 0) {
            if ((this.lastStyle != 12) && (this.lastStyle != 13) && (this.lastStyle != 14)) {
                style = randomStyle;
            } else {
                style = randomStyle + 3;
                if (style > 14) style = 0;
            }
        }

        this.lastStyle = style;

        float stampScale = 1.0f;
        int index = 4;
        int alpha = 255;

        // Styles 12, 13 and 14 use indexes 3, 4 and 5, style 13 keeping the preset 4; index 5
        // needs the six drawables of pen 2.
        switch (style) {
            case 0:
            case 1:
            case 2:
            case 3:
                index = 0;
                stampScale = 0.5f;
                break;
            case 4:
            case 5:
                index = 1;
                stampScale = 0.5f;
                break;
            case 6:
            case 7:
                index = 1;
                stampScale = 0.6f;
                break;
            case 8:
            case 9:
                index = 2;
                stampScale = 0.5f;
                break;
            case 10:
            case 11:
                index = 2;
                stampScale = 0.6f;
                break;
            case 12:
                index = 3;
                break;
            case 13:
                break;
            case 14:
                index = 5;
                break;
            default:
                index = 0;
                stampScale = 0.3f;
                alpha = 200;
                break;
        }

        stamp(index, stampScale, x, y, 0f, 0f, alpha, penSize, -1);

        if (++stepCount > 10000) stepCount = 0;
    }

    /**
     * Pen 1, spaced like pen 11 at half penSize once basePenSize exceeds 4. The first stamp is a
     * large drawable from 3..5; after that, odd steps lay a faint index-0 stamp at alpha 30 and
     * even steps a small one from 0..2. Steps at 0, 12 and 24 modulo 36, all even, swap the small
     * stamp for a large one, so one comes every twelfth step.
     */
    private void drawBurstStamps(int x, int y) {
        int dx = Math.abs(lastX - x);
        int dy = Math.abs(lastY - y);
        float distance = (float) Math.sqrt((dx * dx) + (dy * dy));

        // Smaller step for large base pen sizes
        int threshold = basePenSize > 4 ? penSize / 2 : penSize;

        if (distance <= threshold) return;

        int firstIndex = (int) (Math.random() * 3.0d) + 3;
        if (strokeStamps.size() == 0) {
            stamp(firstIndex, 1.3f, x, y, 0f, 0f, 255, penSize, -1);
        } else if (stepCount % 2 == 1) {
            stamp(0, 1.3f, x, y, 0f, 0f, 30, penSize, -1);
        } else {
            int mod = stepCount % 36;
            float offsetX = (int) (Math.random() * 10.0d) - 5f;
            float offsetY = (int) (Math.random() * 10.0d) - 5f;

            float[] scales = {1.1f, 1.3f, 1.0f};
            int[] alphas = {255, 200, 180};

            if (mod != 0 && mod != 12 && mod != 24) {
                int randomStampIndex = (int) (Math.random() * 3.0d);
                int randomAlpha = alphas[(int) (Math.random() * 3)];
                float randomScale = (int) (Math.random() * 2.0d) != 0 ? 0.2f : 0.3f;

                stamp(randomStampIndex, randomScale, x, y, offsetX * 0.2f, offsetY * 0.2f, randomAlpha, penSize, -1);
            } else {
                // Larger burst every twelfth step
                stamp((int) (Math.random() * 3.0d) + 3, scales[(int) (Math.random() * 3)], x, y,
                        offsetX * 0.3f, offsetY * 0.3f, 255, penSize, -1);
            }
        }

        if (++stepCount > 10000) stepCount = 0;
    }

    /**
     * Replays one saved stroke onto the pen layer. Pen strokes first load their own drawable set,
     * because a Stamp's index only means something in the set it was drawn from.
     */
    private void setCanvasDrawPen(Stroke stroke) {
        if (stroke.eraser) {
            // Replay eraser stamps
            redrawErase(stroke.stamps);
        } else {
            // Load pen type-specific drawables
            setPenDrawableList(stroke.penType);

            // Replay the stamps to draw them on canvas
            replayStamps(stroke.stamps);
        }
    }

    /**
     * Makes the stored strength of type the current one; types past the table keep the current
     * effectValue.
     */
    private void setDefalutValueByType(int type) {
        if (type >= this.effectValues.length) {
            return;
        }
        this.effectValue = this.effectValues[type];
    }

    /**
     * Restores the default strength: 1.0 for type 0 and 1.22 for the rest, which reads back as
     * slider value (1.22 - 1) * 255 = 56.
     */
    private void setDefalutValueSatFilter(int type) {
        if (type >= this.effectValues.length) {
            return;
        }

        if (type == 0) {
            this.effectValues[type] = 1.0f;
        } else {
            this.effectValues[type] = 1.22f;
        }
    }

    /**
     * Loads the image bounded by maxSize, then runs prepareBlur, layoutImage and
     * initBuffersAndPaints in that order, each reading what the one before set. On a failed load
     * it reports to the AEdit context and leaves the layer bitmaps unset, so onDraw draws nothing.
     */
    private void setImage(Uri uri) {
        // Initialize max size for decoding
        this.maxSize = 3000.0f;

        // Adjust maxSize based on app memory class to avoid OOM
        int memoryClassMB = ((ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // Shrinks maxSize by tenths until maxSize squared times 32 bytes fits 30 percent of the
        // app memory class. For a 256 MB class the budget is 80,530,620 bytes, and 3000 shrinks
        // through 2700, 2430, 2187, 1968.3, 1771.5 and 1594.3 to 1434.9.
        while ((this.maxSize * this.maxSize * 4.0f * 8.0f) >
                (1048576 * memoryClassMB / 100 * 30)) {
            this.maxSize *= 0.9f;
        }

        // Recycle old bitmaps
        recycleBitmap(sourceBitmap);
        System.gc();

        savedRotation = rotation;
        anchor = new float[]{0f, 0f};

        // fromCrop on the AEdit context selects BitmapLoader.loadSaved over loading from the uri;
        // both take maxSize.
        if (((AEdit) context).fromCrop) {
            sourceBitmap = BitmapLoader.loadSaved(context, maxSize);
        } else {
            sourceBitmap = BitmapLoader.loadFromUri(context, uri, maxSize);
        }

        if (sourceBitmap != null) {
            prepareBlur();
            layoutImage();
            initBuffersAndPaints();
        } else {
            ((AEdit) context).onImageLoadFailed();
        }
    }

    /**
     * Pen 6: drawZigzag at scale 1.2 with a 2 penSize step, the same alternation and the same
     * integer-divided perpendicular offsets.
     */
    private void drawZigzagSmall(int x, int y) {
        int dx = Math.abs(lastX - x);
        int dy = Math.abs(lastY - y);
        float distance = (float) Math.sqrt((dx * dx) + (dy * dy));

        if (strokeStamps.size() == 0) {
            stampIndex++;
            if (stampIndex >= stamps.length) {
                stampIndex = 0;
            }
            stamp(stampIndex, 1.2f, x, y, 0f, 0f, 255, penSize, -1);
            alternateStep = false;

        } else if (distance > penSize * 2) {
            float offsetX;
            float offsetY;

            if (lastX == 0) {
                alternateStep = false;
            }

            if (alternateStep) {
                if (zigzagSide) {
                    offsetX = ((lastY - y) / penSize) / 2f;
                    offsetY = (x - lastX) / penSize;
                } else {
                    offsetX = ((lastY - y) / penSize * -1) / 2f;
                    offsetY = (x - lastX) / penSize * -1;
                }
                offsetY = (offsetY / 2f) * 1.1f;

                zigzagSide = !zigzagSide;
                stampIndex++;
                if (stampIndex >= stamps.length) {
                    stampIndex = 0;
                }

                stamp(stampIndex, 1.2f, x, y, offsetX, offsetY, 255, penSize, -1);
            }

            // Toggle step and store position
            alternateStep = !alternateStep;
            lastX = x;
            lastY = y;
        }
    }

    /**
     * Configures the paint eraserShape draws with; CLEAR zeroes the pen-layer pixels under the
     * oval.
     */
    private void setupEraserPaint() {
        // Get paint from ShapeDrawable
        Paint eraserPaint = this.eraserShape.getPaint();

        // Set eraser behavior
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Set eraser transparency
        eraserPaint.setAlpha(20);
    }

    /**
     * Builds the full color pipeline for one filter type: an effect matrix, a contrast matrix and
     * a hue matrix. l, m and n are luminance weights times (1 - saturation), so each row is those
     * weights plus saturation on its diagonal: saturation 1 gives the identity and 0 gives three
     * equal gray rows.
     */
    private ColorMatrix buildColorMatrix(int type, float brightness, float effectValue,
                                         float contrast, float red, float green, float blue,
                                         float saturation, float hueDegree) {
        ColorMatrix result = new ColorMatrix();
        ColorMatrix effectMatrix = new ColorMatrix();
        ColorMatrix contrastMatrix = new ColorMatrix();
        ColorMatrix hueMatrix = new ColorMatrix();

        float l = 0.212671f * (1.0f - saturation);
        float m = 0.71516f * (1.0f - saturation);
        float n = (1.0f - saturation) * 0.072169f;

        // Types 0 to 7 scale the saturation matrix's diagonal by factors derived from effectValue;
        // 8 to 15 use fixed gray-weighted rows whose red column grows with effectValue and ignore
        // saturation. Brightness plus the warmth offsets fill the offset column for every type,
        // and a type outside 0..15 leaves the effect stage as the identity.
        switch (type) {
            case 0: {
                float[] array = new float[]{
                        (l + saturation) * effectValue, m, n, 0, brightness + red,
                        l, (m + saturation) * effectValue, n, 0, brightness + green,
                        l, m, (n + saturation) * effectValue, 0, brightness + blue,
                        0, 0, 0, 1, 0
                };
                effectMatrix.set(array);
                break;
            }
            case 1: {
                // Only red and blue follow the strength, at half rate: effectValue 1.22 gives
                // 1.11.
                float factor = (effectValue - 1.0f) / 2.0f + 1.0f;
                float[] array = new float[]{
                        (l + saturation) * factor, m, n, 0, brightness + red,
                        l, m + saturation, n, 0, brightness + green,
                        l, m, (n + saturation) * factor, 0, brightness + blue,
                        0, 0, 0, 1, 0
                };
                effectMatrix.set(array);
                break;
            }
            case 2: {
                float redTint = (effectValue - 0.9f) / 2.0f + 1.0f;
                float blueTint = (effectValue - 1.0f) / 2.0f + 1.0f;
                float[] array = new float[]{
                        (l + saturation) * redTint, m, n, 0, brightness + red,
                        l, m + saturation, n, 0, brightness + green,
                        l, m, (n + saturation) * blueTint, 0, brightness + blue,
                        0, 0, 0, 1, 0
                };
                effectMatrix.set(array);
                break;
            }
            case 3: {
                float modRed = (effectValue - 0.7f) / 2.0f + 1.0f;
                float modBlueGreen = (effectValue - 0.8f) / 2.0f + 1.0f;
                float[] array = new float[]{
                        (l + saturation) * modRed, m, n, 0, brightness + red,
                        l, (m + saturation) * 0.996f, n, 0, brightness + green,
                        l, m, (n + saturation) * modBlueGreen, 0, brightness + blue,
                        0, 0, 0, 1, 0
                };
                effectMatrix.set(array);
                break;
            }
            case 4: {
                float factor = (effectValue - 0.4f) / 2.0f + 1.0f;
                float[] array = new float[]{
                        (l + saturation) * factor, m, n, 0, brightness + red,
                        l, m + saturation, n, 0, brightness + green,
                        l, m, (n + saturation) * factor, 0, brightness + blue,
                        0, 0, 0, 1, 0
                };
                effectMatrix.set(array);
                break;
            }
            case 5: {
                float modRed = (effectValue - 0.2f) / 2.0f + 1.0f;
                float modBlue = (effectValue - 0.4f) / 2.0f + 1.0f;
                float[] array = new float[]{
                        (l + saturation) * modRed, m, n, 0, brightness + red,
                        l, m + saturation, n, 0, brightness + green,
                        l, m, (n + saturation) * modBlue, 0, brightness + blue,
                        0, 0, 0, 1, 0
                };
                effectMatrix.set(array);
                break;
            }
            case 6: {
                float modRed = (effectValue - 0.2f) / 2.0f + 1.0f;
                // Green falls as strength rises: 1.22 gives 0.88 for green while red and blue get
                // 1.51 and 1.41.
                float modGreen = 2.1f - effectValue;
                float modBlue = (effectValue - 0.4f) / 2.0f + 1.0f;
                float[] array = new float[]{
                        (l + saturation) * modRed, m, n, 0, brightness + red,
                        l, (m + saturation) * modGreen, n, 0, brightness + green,
                        l, m, (n + saturation) * modBlue, 0, brightness + blue,
                        0, 0, 0, 1, 0
                };
                effectMatrix.set(array);
                break;
            }
            case 7: {
                float modRed = (effectValue - 0.1f) / 2.0f + 1.0f;
                float modGreen = 2.0f - effectValue;
                float modBlue = (effectValue - 0.1f) / 2.0f + 1.0f;
                float[] array = new float[]{
                        (l + saturation) * modRed, m, n, 0, brightness + red,
                        l, (m + saturation) * modGreen, n, 0, brightness + green,
                        l, m, (n + saturation) * modBlue, 0, brightness + blue,
                        0, 0, 0, 1, 0
                };
                effectMatrix.set(array);
                break;
            }
            case 8: {
                // gray is the red weight 0.298912 scaled by strength; at 1.22 it is 0.3647, added
                // to 0.3 on the red diagonal.
                float gray = 0.298912f * effectValue;
                float[] array = new float[]{
                        0.3f + gray, 0.586611f, 0.114478f, 0, brightness + red,
                        gray, 0.586611f, 0.114478f, 0, brightness + green,
                        gray, 0.586611f, 0.414478f, 0, brightness + blue,
                        0, 0, 0, 1, 0
                };
                effectMatrix.set(array);
                break;
            }
            case 9: {
                float gray = 0.298912f * effectValue;
                float[] array = new float[]{
                        0.3f + gray, 0.586611f, 0.114478f, 0, brightness + red,
                        gray, 0.48661098f, 0.114478f, 0, brightness + green,
                        gray, 0.586611f, 0.414478f, 0, brightness + blue,
                        0, 0, 0, 1, 0
                };
                effectMatrix.set(array);
                break;
            }
            case 10: {
                float gray = 0.298912f * effectValue;
                float[] array = new float[]{
                        gray, 0.986611f, 0.114478f, 0, brightness + red,
                        gray, 0.586611f, 0.114478f, 0, brightness + green,
                        gray, 0.586611f, 0.714478f, 0, brightness + blue,
                        0, 0, 0, 1, 0
                };
                effectMatrix.set(array);
                break;
            }
            case 11: {
                float gray = 0.298912f * effectValue;
                float[] array = new float[]{
                        0.5f + gray, 0.586611f, 0.114478f, 0, brightness + red,
                        gray, 0.586611f, 0.114478f, 0, brightness + green,
                        gray, 0.586611f, 0.314478f, 0, brightness + blue,
                        0, 0, 0, 1, 0
                };
                effectMatrix.set(array);
                break;
            }
            case 12: {
                float gray = 0.298912f * effectValue;
                float[] array = new float[]{
                        0.5f + gray, 0.586611f, 0.114478f, 0, brightness + red,
                        gray, 0.48661098f, 0.114478f, 0, brightness + green,
                        gray, 0.586611f, 0.314478f, 0, brightness + blue,
                        0, 0, 0, 1, 0
                };
                effectMatrix.set(array);
                break;
            }
            case 13: {
                float gray = 0.298912f * effectValue;
                float[] array = new float[]{
                        0.8f + gray, 0.586611f, 0.114478f, 0, brightness + red,
                        gray, 0.586611f, 0.114478f, 0, brightness + green,
                        gray, 0.586611f, 0.814478f, 0, brightness + blue,
                        0, 0, 0, 1, 0
                };
                effectMatrix.set(array);
                break;
            }
            case 14: {
                float gray = 0.298912f * effectValue;
                float[] array = new float[]{
                        0.8f + gray, 0.586611f, 0.114478f, 0, brightness + red,
                        gray, 0.48661098f, 0.114478f, 0, brightness + green,
                        gray, 0.586611f, 0.914478f, 0, brightness + blue,
                        0, 0, 0, 1, 0
                };
                effectMatrix.set(array);
                break;
            }
            case 15: {
                float gray = 0.298912f * effectValue;
                float[] array = new float[]{
                        gray, 0.586611f, 0.114478f, 0, brightness + red,
                        gray, 0.586611f, 0.114478f, 0, brightness + green,
                        gray, 0.586611f, 0.114478f, 0, brightness + blue,
                        0, 0, 0, 1, 0
                };
                effectMatrix.set(array);
                break;
            }
            default:
                break;
        }

        // Apply hue rotation
        float r = Math.max(0.0f, (float) Math.cos(hueDegree / 360f * 2f * Math.PI));
        float g = Math.max(0.0f, (float) Math.cos((hueDegree - 120f) / 360f * 2f * Math.PI));
        float b = Math.max(0.0f, (float) Math.cos((hueDegree - 240f) / 360f * 2f * Math.PI));

        // r, g and b are cosines of the hue 120 degrees apart with negatives cut to 0. The largest
        // of three such cosines is at least 0.5, so the sum never reaches zero. Hue 0 gives
        // weights 1, 0, 0 and hue 60 gives 0.5, 0.5, 0.
        float sum = r + g + b;
        float[] hue = new float[]{
                1f, 0f, 0f, 0f, 0f,
                0f, 1f, 0f, 0f, 0f,
                0f, 0f, 1f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f
        };

        float rNorm = r / sum;
        float gNorm = g / sum;
        float bNorm = b / sum;

        // The weights rotate along the rows, each row shifted one column from the one above, so
        // channels mix in a cycle; weights 1, 0, 0 leave the identity.
        hue[12] = hue[6] = hue[0] = rNorm;
        hue[10] = hue[7] = hue[1] = gNorm;
        hue[11] = hue[5] = hue[2] = bNorm;
        hueMatrix.set(hue);

        // Apply contrast
        float cIntercept = (-0.5f * contrast + 0.5f) * 255f;
        // Contrast scales around the middle value: out = contrast * in + (0.5 - 0.5 * contrast) *
        // 255, so 127.5 stays 127.5 and with contrast 1.5 a value of 200 becomes 236.25.
        float[] contrastArray = new float[]{
                contrast, 0, 0, 0, cIntercept,
                0, contrast, 0, 0, cIntercept,
                0, 0, contrast, 0, cIntercept,
                0, 0, 0, 1, 0
        };
        contrastMatrix.set(contrastArray);

        // Combine all transformations
        result.reset();
        // postConcat applies its argument after what the matrix already holds, so the effect runs
        // first, then contrast, then hue.
        result.postConcat(effectMatrix);
        result.postConcat(contrastMatrix);
        result.postConcat(hueMatrix);
        return result;
    }

    /**
     * Creates the filter state and paints before any image exists. effectValues starts at 1.0 for
     * type 0 and 1.22 elsewhere, the matrices exist for applyTransform to fill, and setFilterType
     * builds the first filters, which needs imagePaint and blurPaint created just before it.
     */
    private void initPaints() {
        this.effectValues = new float[16];

        for (int i = 0; i < this.effectValues.length; i++) {
            setDefalutValueSatFilter(i);
        }

        this.blurMatrix = new Matrix();
        this.imageMatrix = new Matrix();
        this.penMatrix = new Matrix();

        this.imagePaint = new Paint();
        this.imagePaint.setDither(true);
        this.imagePaint.setFilterBitmap(true);
        this.imagePaint.setAntiAlias(true);

        this.blurPaint = new Paint();
        this.blurPaint.setDither(true);
        this.blurPaint.setFilterBitmap(true);
        this.blurPaint.setAntiAlias(true);

        this.blendPaint = new Paint();
        this.blendPaint.setDither(true);
        this.blendPaint.setFilterBitmap(true);
        this.blendPaint.setAntiAlias(true);
        // The blend pass draws the blurred layer again with SCREEN at alpha 10; onDraw and
        // getSaveImg skip it for filter type 0.
        this.blendPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        this.blendPaint.setAlpha(10);

        setFilterType(this.filterType);

        // White outline for the eraser cursor drawn by onDraw.
        this.circlePaint = new Paint();
        this.circlePaint.setColor(Color.WHITE);
        this.circlePaint.setStyle(Paint.Style.STROKE);
        this.circlePaint.setAlpha(255);
        this.circlePaint.setAntiAlias(true);
    }

    /**
     * Draws only the stroke redo just restored, at index size - undoCount - 1, on top of the
     * current layer: with 5 strokes and undoCount dropping from 2 to 1 that is stroke 3.
     */
    private void setupAfterRedo() {
        setCanvasDrawPen((Stroke) this.strokes.get(this.strokes.size() - this.undoCount - 1));
        invalidate();
    }

    /**
     * Returns to the transform saved by layoutImage or rotateView; flip signs are kept.
     */
    public void resetTransform() {
        this.rotation = this.initRotation;
        this.scale = this.initScale;
        this.transX = this.initTransX;
        this.transY = this.initTransY;
        applyTransform();
        invalidate();
    }

    /**
     * Turns the image 90 degrees past initRotation and refits it. The new angle becomes the
     * initial transform, so resetTransform and pinch snap-back return here.
     */
    public void rotateView() {
        this.imageWidth = this.blurBitmap.getWidth();
        this.imageHeight = this.blurBitmap.getHeight();

        // When initRotation is nonzero and rotation is not 180, the fit uses the box as it is and
        // both translations come out 0. Otherwise the box is fitted turned, and the view takes the
        // image's scaled height as its width.
        if (this.initRotation != 0.0f && this.rotation != 180.0f) {
            this.rotation = this.initRotation + 90.0f;
            if (this.rotation == 360.0f) {
                this.rotation = 0.0f;
            }

            this.scale = Math.min(this.maxWidth / this.imageWidth, this.maxHeight / this.imageHeight);
            this.scaledWidth = this.imageWidth * this.scale;
            this.scaledHeight = this.imageHeight * this.scale;
            this.transX = (this.scaledWidth - (this.imageWidth * this.scale)) / 2.0f;
            this.transY = (this.scaledHeight - (this.imageHeight * this.scale)) / 2.0f;

            ((AEdit) this.context).setCanvasSize((int) this.scaledWidth, (int) this.scaledHeight);
        } else {
            this.rotation = this.initRotation + 90.0f;
            if (this.rotation == 360.0f) {
                this.rotation = 0.0f;
            }

            // A 400 by 300 layer in a 300 by 300 box gets scale min(0.75, 1) = 0.75, a view 225
            // wide and 300 tall, and translation (-37.5, 37.5), which moves the image, turned
            // about its centre (150, 112.5), onto 0..225 by 0..300.
            this.scale = Math.min(this.maxHeight / this.imageWidth, this.maxWidth / this.imageHeight);
            this.scaledHeight = this.imageWidth * this.scale;
            this.scaledWidth = this.imageHeight * this.scale;
            this.transX = (this.scaledWidth - (this.imageWidth * this.scale)) / 2.0f;
            this.transY = (this.scaledHeight - (this.imageHeight * this.scale)) / 2.0f;

            ((AEdit) this.context).setCanvasSize((int) this.scaledWidth, (int) this.scaledHeight);
        }

        ((AEdit) this.context).setCanvasSize((int) this.scaledWidth, (int) this.scaledHeight);

        this.initRotation = this.rotation;
        this.initScale = this.scale;
        this.initTransX = this.transX;
        this.initTransY = this.transY;

        applyTransform();
    }

    /**
     * The preview uses the stored strength for type and leaves effectValue to the current filter.
     */
    public ColorFilter getFilterColorFilter(int type) {
        // Types past the table use the live strength; buildColorMatrix then leaves their effect
        // stage as the identity.
        float strength = type < this.effectValues.length ? this.effectValues[type] : this.effectValue;
        return new ColorMatrixColorFilter(
                buildColorMatrix(type, this.brightness, strength, this.contrast,
                        this.warmRed, this.warmGreen, this.warmBlue, this.saturation, this.hue)
        );
    }

    /**
     * Each reset rebuilds or edits the filters in turn, so resetAlpha, last, works on a matrix
     * that already has the other three defaults.
     */
    public void resetFilters() {
        resetWarmth();
        resetBrightness();
        resetSaturation();
        resetAlpha();
    }

    /**
     * Edits the matrix left by the last updateColorFilter, which already carries the blurred
     * layer's alpha, so only the blurred paint changes.
     */
    public void resetAlpha() {
        this.blurAlpha = 0.5f;
        float[] array = this.colorMatrix.getArray();
        array[18] = this.blurAlpha;
        this.colorMatrix.set(array);

        this.colorFilter = new ColorMatrixColorFilter(this.colorMatrix);
        this.blurPaint.setColorFilter(this.colorFilter);
        invalidate();
    }

    public void resetBrightness() {
        // The default here is 20 color units added to each channel, while the field starts at 0.
        this.brightness = 20f;
        updateColorFilter(this.filterType, 20f, this.effectValue, this.contrast,
                this.warmRed, this.warmGreen, this.warmBlue, this.saturation, this.hue);
        invalidate();
    }

    /**
     * Restores the current filter type's default strength and returns it as a slider value: 0 for
     * type 0 and 56 for the others. The saturation field is left as it is.
     */
    public int resetSaturation() {
        setDefalutValueSatFilter(this.filterType);
        this.effectValue = this.effectValues[this.filterType];
        updateColorFilter(this.filterType, this.brightness, this.effectValue, this.contrast,
                this.warmRed, this.warmGreen, this.warmBlue, this.saturation, this.hue);
        invalidate();
        return (int) ((this.effectValue - 1f) * 255.0f);
    }

    public void resetWarmth() {
        this.warmRed = 0f;
        this.warmGreen = 0f;
        this.warmBlue = 0f;
        updateColorFilter(this.filterType, this.brightness, this.effectValue, this.contrast,
                0, 0, 0, this.saturation, this.hue);
    }

    /**
     * Switches type, takes up its stored strength and returns it as a slider value, (effectValue -
     * 1) * 255 truncated; setEffect maps that value back.
     */
    public int setFilterType(int type) {
        this.filterType = type;
        setDefalutValueByType(type);
        updateColorFilter(this.filterType, this.brightness, this.effectValue, this.contrast,
                this.warmRed, this.warmGreen, this.warmBlue, this.saturation, this.hue);
        invalidate();
        return (int) ((this.effectValue - 1f) * 255.0f);
    }

    /**
     * Toggles the mirror sign; applyTransform then shifts the mirrored layers back into place.
     */
    public void flipHorizontal() {
        flippedX = !flippedX;
        signX = flippedX ? -1 : 1;
        applyTransform();
        invalidate();
    }

    public void flipVertical() {
        flippedY = !flippedY;
        signY = flippedY ? -1 : 1;
        applyTransform();
        invalidate();
    }

    /**
     * Turns the live rotation to the next right angle, or snaps an odd angle to the nearest one:
     * 130 has remainder 40 and goes back to 90, while 140 has 50 and goes on to 180. A multiple of
     * 360 is folded to 0 first.
     */
    public void rotate90() {
        if (rotation % 360.0f == 0) rotation = 0.0f;

        if (isRightAngle()) {
            rotation += 90.0f;
        } else {
            // Snap to the nearest right angle
            float remainder = rotation % 90.0f;
            rotation += remainder > 45.0f ? (90.0f - remainder) : -remainder;
        }

        invalidate();
    }

    /**
     * Keeps a right-angle rotation, puts an odd one back to initRotation, and restores the saved
     * scale and translation.
     */
    public void restoreInitialTransform() {
        if (!isRightAngle()) {
            rotation = initRotation;
        }

        scale = initScale;
        transX = initTransX;
        transY = initTransY;

        applyTransform();
        invalidate();
    }

    /**
     * Reapplies the oldest undone stroke. Returns 30 while more strokes stay undone, and 40 once
     * none do or when there was nothing to redo.
     */
    public int redo() {
        if (this.undoCount > 0) {
            this.undoCount--;
            setupAfterRedo();
            return (this.undoCount != 0) ? 30 : 40;
        }
        return 40;
    }

    /**
     * Hides one more stroke and rebuilds the layer. Returns 10 while some strokes remain shown, 21
     * when this hid the last one, and 20 when nothing was left to undo.
     */
    public int undo() {
        if (this.undoCount < this.strokes.size()) {
            this.undoCount++;
            redrawAll();
            return (this.undoCount == this.strokes.size()) ? 21 : 10;
        }

        return 20;
    }

    /**
     * Erases the overlay and makes blurBitmap an unblurred copy of sourceBitmap at the blurred
     * layer's half size. Pen strokes are kept.
     */
    public void resetImage() {
        // Clear the overlay layer
        overlayBitmap.eraseColor(Color.TRANSPARENT);

        // Replace the blurred layer with a copy of the source bitmap
        recycleBitmap(blurBitmap);
        // The copy has the layer size, so blurMatrix places it exactly where the blurred bitmap
        // was.
        blurBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int) imageWidth, (int) imageHeight, true);

        // Reset any transformations (rotation, scaling, position)
        resetTransform();

        invalidate();
    }

    /**
     * Renders all layers at source resolution rather than screen size. Dividing every screen
     * measure by scaleRatio = initScale / 2 undoes the on-screen fit: with initScale 0.609 a 300
     * by 225 view exports as 986 by 740, the source size. At the initial zoom the half-size layers
     * get currentScale 2 and the source halfScale 1, drawn pixel for pixel.
     */
    public Bitmap getSaveImg() {
        try {
            float scaleRatio = initScale / 2f;

            Bitmap resultBitmap = Bitmap.createBitmap(
                    Math.round(scaledWidth / scaleRatio),
                    Math.round(scaledHeight / scaleRatio),
                    Bitmap.Config.ARGB_8888);

            Canvas saveCanvas = new Canvas(resultBitmap);

            Matrix matrixWithFlip = new Matrix();
            Matrix matrixWithoutFlip = new Matrix();

            // Pen layer: current rotation as on screen, no flip
            float currentScale = scale / scaleRatio;
            matrixWithoutFlip.preRotate(rotation, imageWidth * currentScale / 2f, imageHeight * currentScale / 2f);
            matrixWithoutFlip.preScale(currentScale, currentScale);
            matrixWithoutFlip.postTranslate(transX / scaleRatio, transY / scaleRatio);

            // Calculate flip offsets
            float flipOffsetX = 0f, flipOffsetY = 0f;

            if (signX == -1) {
                if (initRotation == 0) {
                    flipOffsetX = imageWidth;
                } else if (initRotation == 90) {
                    flipOffsetY = imageWidth;
                } else if (initRotation == 180) {
                    flipOffsetX = imageWidth * -1f;
                } else if (initRotation == 270) {
                    flipOffsetY = imageWidth * -1f;
                }
            }

            if (signY == -1) {
                if (initRotation == 0) {
                    flipOffsetY = imageHeight;
                } else if (initRotation == 90) {
                    flipOffsetX = imageHeight * -1f;
                } else if (initRotation == 180) {
                    flipOffsetY = imageHeight * -1f;
                } else if (initRotation == 270) {
                    flipOffsetX = imageHeight;
                }
            }

            // The offsets above are in half-size units and are not multiplied by scale.
            // Multiplying them by currentScale matches applyTransform's offsets of
            // imageWidth * scale on screen, at any zoom.
            flipOffsetX *= currentScale;
            flipOffsetY *= currentScale;

            // Blurred layer
            matrixWithFlip.preRotate(rotation, imageWidth * currentScale / 2f, imageHeight * currentScale / 2f);
            matrixWithFlip.preScale(signX * currentScale, signY * currentScale);
            matrixWithFlip.postTranslate(transX / scaleRatio + flipOffsetX, transY / scaleRatio + flipOffsetY);

            // Source image
            Matrix finalMatrix = new Matrix();
            float halfScale = scale / 2f / scaleRatio;
            finalMatrix.preRotate(rotation, imageWidth * currentScale / 2f, imageHeight * currentScale / 2f);
            finalMatrix.preScale(signX * halfScale, halfScale * signY);
            finalMatrix.postTranslate(transX / scaleRatio + flipOffsetX, transY / scaleRatio + flipOffsetY);

            // Same order as onDraw: filtered source, blurred layer, optional blend pass, then the
            // pen layer with its two paints.
            saveCanvas.drawBitmap(sourceBitmap, finalMatrix, imagePaint);
            saveCanvas.drawBitmap(blurBitmap, matrixWithFlip, blurPaint);
            if (filterType != 0) {
                saveCanvas.drawBitmap(blurBitmap, matrixWithFlip, blendPaint);
            }
            saveCanvas.drawBitmap(penBitmap, matrixWithoutFlip, penPaint);
            saveCanvas.drawBitmap(penBitmap, matrixWithoutFlip, penGlowPaint);

            return resultBitmap;
        } catch (OutOfMemoryError e) {
            // Fall back to a screenshot of the view
            e.getMessage();
            // When the full-size bitmap cannot be allocated, the export falls back to a capture at
            // the view's own size.
            return getViewSS();
        }
    }

    /**
     * Fitted view height from the last layoutImage or rotateView; getViewW returns the matching
     * width.
     */
    public float getViewH() {
        return this.scaledHeight;
    }

    /**
     * Copies the view's drawing cache into snapshotBitmap and returns it, or null when the cache
     * cannot be built. cacheBitmap keeps the cache bitmap so the next call can recycle it.
     */
    public Bitmap getViewSS() {
        invalidate();

        // Recycle the previous cached bitmap to free memory
        recycleBitmap(cacheBitmap);

        setDrawingCacheEnabled(true);
        Bitmap drawingCache = getDrawingCache();
        cacheBitmap = drawingCache;

        if (drawingCache == null) {
            return null;
        }

        // Copy the drawing before the cache is released
        this.snapshotBitmap = Bitmap.createBitmap(drawingCache);

        setDrawingCacheEnabled(false);

        return this.snapshotBitmap;
    }

    public float getViewW() {
        return this.scaledWidth;
    }

    /**
     * Redraws recorded stamps with the geometry stamp used, without adding to strokeStamps, so a
     * replay never grows the stroke in progress. A color other than -1 tints the drawable with
     * SRC_ATOP; -1 clears any tint left on the shared drawable.
     */
    public void replayStamps(ArrayList stamps) {
        for (Stamp stamp : (ArrayList<Stamp>) stamps) {
            Drawable drawable = this.stamps[stamp.index];
            this.stampDrawable = drawable;

            if (stamp.color != -1) {
                drawable.setColorFilter(stamp.color, PorterDuff.Mode.SRC_ATOP);
            } else {
                drawable.clearColorFilter();
            }

            int halfSize = (int) (stamp.size * stamp.scale);
            int offsetX = (int) (stamp.size * stamp.offsetX);
            int offsetY = (int) (stamp.size * stamp.offsetY);

            int left = stamp.x - halfSize - offsetX;
            int top = stamp.y - halfSize - offsetY;
            int right = stamp.x + halfSize - offsetX;
            int bottom = stamp.y + halfSize - offsetY;

            this.stampDrawable.setBounds(left, top, right, bottom);
            this.stampDrawable.setAlpha(stamp.alpha);

            this.stampDrawable.draw(this.canvas);
        }
    }

    public native void nativeBlur(Bitmap src, Bitmap dst, int radius, int mode);

    /**
     * Composites the layers through their matrices: the filtered source, the blurred copy at
     * blurAlpha, the SCREEN blend pass for nonzero filter types, and the pen layer twice. Holding
     * compare shows the plain source, but the pen layer is still drawn unless the touch mode is
     * MODE_COMPARE. An exception skips the rest of the frame.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if (this.blurBitmap != null && this.sourceBitmap != null) {
                if (this.showOriginal) {
                    // Show the unfiltered image
                    canvas.drawBitmap(this.sourceBitmap, this.imageMatrix, new Paint());
                } else {
                    // Draw base image
                    canvas.drawBitmap(this.sourceBitmap, this.imageMatrix, this.imagePaint);

                    // Draw blurred overlay
                    canvas.drawBitmap(this.blurBitmap, this.blurMatrix, this.blurPaint);

                    // Draw optional blend layer
                    if (this.filterType != 0) {
                        canvas.drawBitmap(this.blurBitmap, this.blurMatrix, this.blendPaint);
                    }

                    // Draw eraser cursor if active
                    if (this.touchMode == this.MODE_DRAW && this.eraserOn) {
                        // cursorX and cursorY are raw view coordinates from erase, so the circle
                        // is sized by scale and nudged by an eighth of the radius.
                        float cx = this.cursorX + this.eraserRadius / 8f * this.scale;
                        float cy = this.cursorY + this.eraserRadius / 8f * this.scale;
                        float radius = this.eraserRadius * this.scale;
                        canvas.drawCircle(cx, cy, radius, this.circlePaint);
                    }
                }

                // Draw pen strokes if not in compare mode
                if (this.touchMode != this.MODE_COMPARE) {
                    canvas.drawBitmap(this.penBitmap, this.penMatrix, this.penPaint);
                    canvas.drawBitmap(this.penBitmap, this.penMatrix, this.penGlowPaint);
                }
            }
        } catch (Exception e) {
        }

        super.onDraw(canvas);
    }

    /**
     * Reports the fitted image size whatever the parent's measure specs allow.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension((int) this.scaledWidth, (int) this.scaledHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Routes touches by mode and pointer count: one finger in MODE_DRAW draws, one finger
     * otherwise holds the original while compareMode is set or pans, and two fingers pinch-zoom in
     * every mode but MODE_ZOOM. A second finger clears touchActive, so once a pinch starts, the
     * remaining moves and the up of that stroke are ignored.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getActionMasked();
        int pointerCount = motionEvent.getPointerCount();
        int pointerIndex = motionEvent.getActionIndex();
        int mode = this.touchMode;

        // Single-finger drawing
        if (mode == this.MODE_DRAW && pointerCount == 1) {
            float x = motionEvent.getX();
            float y = motionEvent.getY();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // touchActive gates the move and up events, so only a stroke begun by a single
                    // finger going down is continued and saved.
                    this.touchActive = true;
                    this.moved = false;
                    beginStroke(x, y);
                    invalidate();
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (this.touchActive) {
                        continueStroke(motionEvent);
                        invalidate();
                        this.moved = true;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (this.touchActive) {
                        saveStroke();
                    }
                    invalidate();
                    break;
            }
            return true;
        }

        // Single finger: compare or pan
        if (pointerCount == 1) {
            int pointerAction = motionEvent.getAction();

            // compareMode is on by default, so single-finger panning only happens after
            // setCompareMode(false).
            if (this.compareMode) {
                switch (pointerAction) {
                    case MotionEvent.ACTION_DOWN:
                        this.showOriginal = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        this.showOriginal = false;
                        break;
                }
                invalidate();
                return true;
            }

            if (this.touchMode == this.MODE_MOVE || this.touchMode == this.MODE_COMPARE) {
                this.touchX = motionEvent.getX();
                this.touchY = motionEvent.getY();

                switch (pointerAction) {
                    case MotionEvent.ACTION_DOWN:
                        this.touchActive = true;
                        this.downX = motionEvent.getX();
                        this.downY = motionEvent.getY();
                        this.startOffsetX = this.transX - this.downX;
                        this.startOffsetY = this.transY - this.downY;
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        if (this.touchActive) {
                            // Reduces to touchX + (transX at down - downX), so the image follows
                            // the finger by the distance moved: with transX 10, a down at 100 and
                            // the finger now at 130, transX becomes 40.
                            this.transX = this.downX - (this.downX - this.touchX) + this.startOffsetX;
                            this.transY = this.downY - (this.downY - this.touchY) + this.startOffsetY;
                            applyTransform();
                            invalidate();
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        if (this.touchActive) {
                            this.downX = motionEvent.getX() - this.transX;
                            this.downY = motionEvent.getY() - this.transY;
                        }
                        break;
                }
            }
        }

        // Two-finger: zoom/pan
        else if (pointerCount == 2
                && (mode == this.MODE_MOVE || mode == this.MODE_DRAW || mode == this.MODE_COMPARE)) {

            // Two fingers end any stroke in progress; the single-finger branches check this flag.
            this.touchActive = false;
            float dx = motionEvent.getX(0) - motionEvent.getX(1);
            float dy = motionEvent.getY(0) - motionEvent.getY(1);
            float distance = (float) Math.sqrt(dx * dx + dy * dy);

            // Midpoint of the two fingers; the translation follows it.
            this.touchX = (motionEvent.getX(0) + motionEvent.getX(1)) / 2.0f;
            this.touchY = (motionEvent.getY(0) + motionEvent.getY(1)) / 2.0f;

            switch (action) {
                // Captures scale, finger distance and the offset from the midpoint at the moment
                // the second finger lands.
                case MotionEvent.ACTION_POINTER_DOWN:
                    this.downX = (motionEvent.getX(0) + motionEvent.getX(1)) / 2.0f;
                    this.downY = (motionEvent.getY(0) + motionEvent.getY(1)) / 2.0f;
                    this.startScale = this.scale;
                    this.startDist = distance;
                    this.startOffsetX = this.transX - this.downX;
                    this.startOffsetY = this.transY - this.downY;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (distance > 0 && this.startDist > 0) {
                        // Scales about the starting midpoint: with startScale 0.6, startDist 200
                        // and distance 300, scale becomes 0.9; a midpoint held at 150 with transX
                        // 0 at the start gives transX 150 - 150 * 1.5 = -75, keeping layer point
                        // 250 under the fingers.
                        float factor = distance / this.startDist;
                        this.scale = this.startScale * factor;
                        this.transX = this.downX - (this.downX - this.touchX)
                                + this.startOffsetX * factor;
                        this.transY = this.downY - (this.downY - this.touchY)
                                + this.startOffsetY * factor;
                    }
                    applyTransform();
                    invalidate();
                    break;

                // The lifting finger is still counted here, so this branch sees the end of the
                // pinch.
                case MotionEvent.ACTION_POINTER_UP:
                    this.showOriginal = false;

                    // Zooming out below the fit snaps back to the initial scale and translation;
                    // rotation is left as is.
                    if (this.scale < this.initScale) {
                        this.scale = this.initScale;
                        this.transX = this.initTransX;
                        this.transY = this.initTransY;
                        applyTransform();
                        invalidate();
                    } else {
                        // With two pointers, the one staying down is at 1 - pointerIndex.
                        int otherIndex = 1 - pointerIndex;
                        this.downX = motionEvent.getX(otherIndex) - this.transX;
                        this.downY = motionEvent.getY(otherIndex) - this.transY;
                        this.savedRotation = 0.0f;
                        invalidate();
                    }

                    // beginStroke disabled the tools when the first finger went down; the pinch
                    // turns them back on.
                    if (this.touchMode == this.MODE_DRAW) {
                        ((AEdit) this.context).setToolsEnabled(true);
                    }
                    break;
            }
        }

        return false;
    }

    @SuppressLint({"NewApi"})
    public void setBrightPaint(float value) {
        // Slider 0..255 maps to 0..100 color units: 127.5 gives 50.
        this.brightness = value / 255.0f * 100.0f;
        updateColorFilter(this.filterType, this.brightness, this.effectValue, this.contrast,
                this.warmRed, this.warmGreen, this.warmBlue, this.saturation, this.hue);
        invalidate();
    }

    public void setCompareMode(boolean compareMode) {
        this.compareMode = compareMode;
    }

    /**
     * Slider 0..100 maps to contrast 0.5..1.5, with 50 giving exactly 1.
     */
    public void setContrast(float value) {
        if (value == 50.0f) {
            this.contrast = 1.0f;
        } else {
            this.contrast = value / 100.0f + 0.5f;
        }
        updateColorFilter(this.filterType, this.brightness, this.effectValue, this.contrast,
                this.warmRed, this.warmGreen, this.warmBlue, this.saturation, this.hue);
        invalidate();
    }

    public void setEffect(float value) {
        // Slider 0..255 maps to strength 1..2, stored for the current type so switching back to it
        // restores the value.
        this.effectValue = value / 255.0f + 1.0f;
        this.effectValues[this.filterType] = this.effectValue;
        updateColorFilter(this.filterType, this.brightness, this.effectValue, this.contrast,
                this.warmRed, this.warmGreen, this.warmBlue, this.saturation, this.hue);
        invalidate();
    }

    public void setEraser(boolean eraserState) {
        this.eraserOn = eraserState;
        invalidate();
    }

    /**
     * Derives both pen size and eraser radius from basePenSize, so this slider changes stamp size
     * for every pen too. progress 0, 50 and 100 give 0.5, 1.5 and 2.5 times the base; with base 16
     * and progress 25, penSize is 16 and eraserRadius 19.2.
     */
    public void setEraserSize(int progress) {
        // Scale the base pen size by the progress value
        this.penSize = Math.round(this.basePenSize * (progress / 50.0f + 0.5f));

        // Clamp pen size
        if (this.penSize < 2) {
            this.penSize = 2;
        }

        // Eraser size scales with pen size
        this.eraserRadius = this.penSize * 1.2f;

        // Redraw if in eraser mode
        if (this.eraserOn) {
            invalidate();
        }
    }

    /**
     * Type 1 flips horizontally and type 2 vertically when initRotation is a multiple of 180; at
     * 90 or 270 the two swap. Other types do nothing.
     */
    public void setFlip(int type) {
        switch (type) {
            case 1:
                // Axis depends on the initial rotation
                if (this.initRotation % 180.0f == 0.0f) {
                    flipHorizontal();
                } else {
                    flipVertical();
                }
                break;

            case 2:
                if (this.initRotation % 180.0f == 0.0f) {
                    flipVertical();
                } else {
                    flipHorizontal();
                }
                break;
        }
    }

    public void setMenuGone(boolean status) {
        this.menuGone = status;
    }

    /**
     * Multiplies the scale and shifts the translation by half the growth so the image centre stays
     * put: width 400 going from scale 0.5 to 0.6 moves transX by -20.
     */
    public void setMoveZoom(float zoomFactor) {
        float width = this.imageWidth;
        float previousScale = this.scale;

        float height = this.imageHeight;

        // Calculate new scale
        this.scale = previousScale * zoomFactor;

        // Adjust translation to keep zoom centered
        this.transX -= (width * this.scale - width * previousScale) / 2.0f;
        this.transY -= (height * this.scale - height * previousScale) / 2.0f;

        applyTransform();
        invalidate();
    }

    public void setPaintAlpha(int alphaValue) {
        // Normalize alpha (0-255 to 0.0-1.0)
        this.blurAlpha = alphaValue / 255.0f;

        // Index 18 of the color matrix is the alpha scale
        float[] array = this.colorMatrix.getArray();
        array[18] = this.blurAlpha;
        this.colorMatrix.set(array);

        // Only the blurred paint takes the new matrix; the source keeps the filter from the last
        // updateColorFilter.
        this.colorFilter = new ColorMatrixColorFilter(this.colorMatrix);
        this.blurPaint.setColorFilter(this.colorFilter);

        invalidate();
    }

    /**
     * Stores the pen first, so setPenDrawableList finds it equal and sets samePen, which lets
     * beginStroke skip reloading.
     */
    public void setPen(int penType) {
        this.penType = penType;
        setPenDrawableList(penType);
    }

    /**
     * Loads the drawable set for penSelection: 3 for pens 0, 8, 9 and 10, 4 for 3 and 7, 6 for 1,
     * 2, 6 and 11, 10 for 4, 1 for 5, and pen 0's three for any other value. Pen routines index up
     * to fixed values, such as 5 in pens 1, 2 and 11, so a set and its routine must change
     * together. Pen 11 mixes drawables of pens 10 and 0 with its own.
     */
    public void setPenDrawableList(int penSelection) {
        // Check if the pen is the same as before
        this.samePen = this.penType == penSelection;

        // Reset stamps
        this.stamps = null;

        // Load drawables based on the selected pen
        switch (penSelection) {
            case 0:
                this.stamps = new Drawable[]{
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen0_1, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen0_2, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen0_3, null)
                };
                this.stampDrawable = this.stamps[0];
                break;
            case 1:
                this.stamps = new Drawable[]{
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen1_1, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen1_2, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen1_3, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen1_4, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen1_5, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen1_6, null)
                };
                this.stampDrawable = this.stamps[0];
                break;
            case 2:
                this.stamps = new Drawable[]{
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen2_1, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen2_2, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen2_3, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen2_4, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen2_5, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen2_6, null)
                };
                this.stampDrawable = this.stamps[0];
                break;
            case 3:
                this.stamps = new Drawable[]{
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen3_1, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen3_2, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen3_3, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen3_4, null)
                };
                this.stampDrawable = this.stamps[0];
                break;
            case 4:
                this.stamps = new Drawable[]{
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen4_1, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen4_2, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen4_3, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen4_4, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen4_5, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen4_6, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen4_7, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen4_8, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen4_9, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen4_10, null)
                };
                this.stampDrawable = this.stamps[0];
                break;
            case 5:
                this.stamps = new Drawable[]{
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen5_1, null)
                };
                this.stampDrawable = this.stamps[0];
                break;
            case 6:
                this.stamps = new Drawable[]{
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen6_1, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen6_2, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen6_3, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen6_4, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen6_5, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen6_6, null)
                };
                this.stampDrawable = this.stamps[0];
                break;
            case 7:
                this.stamps = new Drawable[]{
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen7_1, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen7_2, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen7_3, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen7_4, null)
                };
                this.stampDrawable = this.stamps[0];
                break;
            case 8:
                this.stamps = new Drawable[]{
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen8_1, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen8_2, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen8_3, null)
                };
                this.stampDrawable = this.stamps[0];
                break;
            case 9:
                this.stamps = new Drawable[]{
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen9_1, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen9_2, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen9_3, null)
                };
                this.stampDrawable = this.stamps[0];
                break;
            case 10:
                this.stamps = new Drawable[]{
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen10_1, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen10_2, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen10_3, null)
                };
                this.stampDrawable = this.stamps[0];
                break;
            case 11:
                this.stamps = new Drawable[]{
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen11_1, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen10_3, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen0_1, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen11_4, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen0_3, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen11_6, null)
                };
                this.stampDrawable = this.stamps[0];
                break;
            default:
                this.stamps = new Drawable[]{
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen0_1, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen0_2, null),
                        ResourcesCompat.getDrawable(getResources(), R.drawable.pen0_3, null)
                };
                this.stampDrawable = this.stamps[0];
                break;
        }

        this.stampDrawable.clearColorFilter();
    }

    public void setPenPaintAlpha(int alpha) {
        this.penPaint.setAlpha(alpha);
        invalidate();
    }

    /**
     * Sizes 1, 2 and 3 give half, once and twice basePenSize, the half by integer division so base
     * 5 gives 2. Other values leave penSize unchanged, and eraserRadius is not updated here.
     */
    public void setPenSize(int size) {
        switch (size) {
            case 1:
                this.penSize = this.basePenSize / 2;
                break;
            case 2:
                this.penSize = this.basePenSize;
                break;
            case 3:
                this.penSize = this.basePenSize * 2;
                break;
        }
    }

    /**
     * Slider 0..100 maps to 2 * value / 100, so 50 keeps colors at 1; above 55 the excess is
     * boosted by (value - 50) / 50, so 60 gives 1.4 and 100 gives 3.
     */
    public void setSaturation(float value) {
        if (value == 0.0f) {
            this.saturation = value;
        } else {
            this.saturation = (2.0f * value) / 100.0f;
        }

        if (this.saturation > 1.1f) {
            this.saturation += (value - 50.0f) / 50.0f;
        }

        updateColorFilter(this.filterType, this.brightness, this.effectValue, this.contrast,
                this.warmRed, this.warmGreen, this.warmBlue, this.saturation, this.hue);
        invalidate();
    }

    public void setTouchMode(int mode) {
        this.touchMode = mode;
        invalidate();
    }

    /**
     * Slider centred at 127.5: above it red and a little green rise while blue falls, below it red
     * falls while green and blue rise, so green increases on both sides. 255 gives about 40.2,
     * 10.0 and -40.2 color units.
     */
    public void setWarmth(float value) {
        float offset = value - 127.5f;

        if (offset == 0f) {
            this.warmRed = 0f;
            this.warmGreen = 0f;
            this.warmBlue = 0f;
        } else if (offset > 0f) {
            float scale = offset / 127f;
            this.warmRed = 40f * scale;
            this.warmGreen = 10f * scale;
            this.warmBlue = scale * -40f;
        } else {
            float scale = offset / 127f;
            this.warmRed = Math.abs(40f * scale) * -1f;
            this.warmGreen = Math.abs(scale * 10f);
            this.warmBlue = Math.abs(40f * scale);
        }

        updateColorFilter(this.filterType, this.brightness, this.effectValue, this.contrast,
                this.warmRed, this.warmGreen, this.warmBlue, this.saturation, this.hue);
        invalidate();
    }

    /**
     * The pen layer matches blurBitmap's size, half the source.
     */
    public void initBuffersAndPaints() {
        // Paint used to draw the pen layer
        this.penPaint = new Paint(Paint.DITHER_FLAG);
        this.penPaint.setFilterBitmap(true);
        // SCREEN blending combines the pen layer with the photo beneath it; the second paint then
        // draws the layer again at alpha 30 with normal blending.
        this.penPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        this.penPaint.setAntiAlias(true);

        // Second, faint pass over the pen layer
        this.penGlowPaint = new Paint(Paint.DITHER_FLAG);
        this.penGlowPaint.setFilterBitmap(true);
        this.penGlowPaint.setAntiAlias(true);
        this.penGlowPaint.setAlpha(30);

        // Create the pen layer bitmap for drawing
        this.penBitmap = Bitmap.createBitmap(
                (int) this.imageWidth, (int) this.imageHeight,
                Bitmap.Config.ARGB_8888
        );
        this.canvas = new Canvas(this.penBitmap);

        // Set brush size based on image resolution
        this.penSize = (int) (Math.min(imageWidth, imageHeight) / 30f);
        // penSize was just set to one thirtieth of the shorter side, a 493 by 370 layer giving 12;
        // this keeps it at least 2.
        if (this.penSize <= 1) {
            this.penSize = 2;
        }
        this.basePenSize = this.penSize;

        // Initialize data structures
        this.strokes = new ArrayList<>();
        // Fresh lists and a fresh pen bitmap mean any earlier drawing and undo history are gone.
        // The pen 0 set loaded next is a start only; samePen stays false, so the first stroke
        // reloads the set for penType unless setPen runs first.
        this.strokeStamps = new ArrayList<>();

        // Load pen stamps
        this.stamps = new Drawable[]{
                ResourcesCompat.getDrawable(getResources(), R.drawable.pen0_1, null),
                ResourcesCompat.getDrawable(getResources(), R.drawable.pen0_2, null),
                ResourcesCompat.getDrawable(getResources(), R.drawable.pen0_3, null)
        };

        // Initialize eraser as an oval shape
        OvalShape ovalShape = new OvalShape();
        this.eraserShape = new ShapeDrawable(ovalShape);
        setupEraserPaint();
    }

    /**
     * Recycles every bitmap the view holds and drops its stroke data and context; onDraw's null
     * check then draws nothing.
     */
    public void release() {
        // Clear context reference
        this.context = null;

        recycleBitmap(overlayBitmap);
        overlayBitmap = null;

        recycleBitmap(blurBitmap);
        blurBitmap = null;

        recycleBitmap(snapshotBitmap);
        snapshotBitmap = null;

        recycleBitmap(cacheBitmap);
        cacheBitmap = null;

        recycleBitmap(sourceBitmap);
        sourceBitmap = null;

        recycleBitmap(blurScratch);
        blurScratch = null;

        this.overlayCanvas = null;

        // Recycle pen drawing layer
        recycleBitmap(this.penBitmap);
        this.penBitmap = null;

        this.penPaint = null;

        // Clear stroke data
        if (this.strokes != null) {
            this.strokes.clear();
        }
        this.strokes = null;

        // Clear stamp data
        if (this.strokeStamps != null) {
            this.strokeStamps.clear();
        }
        this.strokeStamps = null;

        // Reset stamp drawables
        this.stamps = null;
        this.stampDrawable = null;
    }

    /**
     * One saved stroke: the eraser flag and pen type select how setCanvasDrawPen replays its
     * stamps.
     */
    class Stroke {
        public boolean eraser;
        public int penType;
        public float weight;
        public ArrayList stamps;

        public Stroke(boolean eraser, int penType, ArrayList stamps, float weight) {
            this.eraser = eraser;
            this.penType = penType;
            this.weight = weight;
            // Copies the list because the caller's strokeStamps is cleared when the next stroke
            // begins; the copy is shallow, so the Stamp objects are shared.
            this.stamps = new ArrayList<>(stamps);
        }
    }

    /**
     * One placed stamp in pen-layer units: centre, drawable index, scale and offsets relative to
     * size, alpha, and a tint color where -1 means none. Eraser records reuse it with size as the
     * circle radius.
     */
    class Stamp {
        public float scale;
        public int x;
        public int y;
        public float offsetX;
        public float offsetY;
        public int index;
        public int alpha;
        public int size;
        public int color;

        public Stamp(int index, float scale, int x, int y, float offsetX, float offsetY, int alpha, int size, int color) {
            this.scale = scale;
            this.x = x;
            this.y = y;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.index = index;
            this.alpha = alpha;
            this.size = size;
            this.color = color;
        }
    }
}
