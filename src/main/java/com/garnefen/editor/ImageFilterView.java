/*
 * Shows a bitmap on an OpenGL ES 2 surface and runs Android media effects over it, drawing only on
 * request. The setters queue their work onto the GL thread, where onDrawFrame reads the shared
 * fields. It creates the effect context and two texture renderers once per GL context and uploads
 * the bitmap, shrunk to fit the surface, into texture slot 0 when needed. It then bakes the base
 * effects into slot 0 in place, runs the other effects from slot 0 into slot 1, and draws
 * whichever slot holds the result. Export renders again at full bitmap size into separate
 * offscreen textures, reads the pixels back, flips the rows and hands the bitmap to an
 * OnSaveBitmap on the main thread.
 */
package com.garnefen.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.effect.Effect;
import android.media.effect.EffectContext;
import android.media.effect.EffectFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import com.garnefen.STImageManipulator;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Displays image effects
 * <p>
 * To use it, instantiate it in your layout XML, call setSourceBitmap() to
 * send it a bitmap and setFilterEffects() to apply effects to the image it's
 * displaying
 */
class ImageFilterView extends GLSurfaceView
        implements GLSurfaceView.Renderer {

    private static final String TAG = "ImageFilterView";

    // MISC
    private Bitmap mSourceBitmap;
    private PhotoFilter mCurrentEffect;
    private Effect mEffect;
    /**
     * Created on the first frame of each GL context and used by initEffect to build every effect,
     * so initEffect works only after that frame has run. It is released in onUnmount.
     */
    private EffectContext mEffectContext;

    // RENDER TARGETS
    private TextureRenderer mTexRenderer = new TextureRenderer();
    /**
     * Draws the export pass. loadTextures sizes it to the shrunk on-screen texture, and
     * loadOffscreenTextures sets it back to the bitmap's full size before each export.
     */
    private TextureRenderer mTexOffscreenRenderer = new TextureRenderer();
    /**
     * The bitmap's own pixel size, not the shrunk texture size, set by both loaders and used for
     * the offscreen effect passes.
     */
    private int mImageWidth;
    private int mImageHeight;
    /**
     * False until a frame has loaded textures. setSourceBitmap clears it so the next frame uploads
     * the new bitmap.
     */
    private boolean mInitialized = false;

    // CALLBACKS
    private OnSaveBitmap mOnSaveBitmap;

    // SAVE IMAGE
    private boolean isSaveImage = false;

    /**
     * Base effects are applied in place to slot 0 and persist there across frames. The other list
     * is rebuilt and run from slot 0 into slot 1 on every frame. Both hold the caller's list
     * object as passed, and null means no effects.
     */
    private ArrayList<EffectDescription> baseEffectsDescriptionList;
    private ArrayList<EffectDescription> effectsDescriptionList;
    /**
     * The currently assigned effect shows up as the texture in slot 1, while slot
     * 0 holds the original image as a texture
     */
    private int[] mTextures = {-1, -1};    // In-place editing in texture slot 1

    @SuppressWarnings("unused")
    float currentEffectParam = 1.0f;

    /**
     * Set when slot 0 no longer matches the bitmap plus its base effects: a new bitmap, cleared
     * filters, a new GL context, or a changed base list. onDrawFrame clears it after reloading.
     */
    boolean isBaseTextureStale = false;

    public ImageFilterView(Context context) {
        super(context);
        init();
    }

    public ImageFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * TOOLS
     */

    private void init() {

        // EffectContext and the GLES20 calls need an ES 2 context, and GLSurfaceView requires the
        // version to be set before setRenderer.
        setEGLContextClientVersion(2);
        setRenderer(this);
        // Frames are drawn only after requestRender, which is why every setter ends with it.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    void setSourceBitmap(final Bitmap sourceBitmap) {
        queueEvent(new Runnable() {
            // This method may be called from the UI thread, so we should queue
            // the work that needs the GL
            // state to be valid
            @Override
            public void run() {
                // The assignments run on the GL thread, so a frame never sees the new bitmap with
                // the old loaded flags.
                mSourceBitmap = sourceBitmap;
                mInitialized = false;
                isBaseTextureStale = true;
                requestRender();
            }
        });
    }

    /**
     * Reads the field on the caller's thread, so a setSourceBitmap still waiting in the GL queue
     * is not visible yet.
     */
    public Bitmap getSourceBitmap() {
        return mSourceBitmap;
    }
    /**
     * SURFACE CONFIG
     */
    private boolean mAreRenderersInitialized = false;
    /**
     * Both stay -1 until onSurfaceChanged, and while they do, loadTextures uploads the bitmap
     * without shrinking it.
     */
    int mSurfaceWidth = -1;
    int mSurfaceHeight = -1;
    /**
     * The size of the texture in slot 0, which may be smaller than the bitmap. It is -1 while no
     * bitmap is loaded.
     */
    int mBaseTextureWidth = -1;
    int mBaseTextureHeight = -1;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new surface comes with a new GL context, in which the effect context, programs and
        // textures of the old one do not exist: the next frame makes them again, uploads the
        // picture and runs its base effects again.
        mAreRenderersInitialized = false;
        // Both loaders generate texture names only while slot 0 is -1, so resetting these makes
        // the next load create names in the new context.
        mTextures[0] = mTextures[1] = -1;
        mOffscreenTextures[0] = mOffscreenTextures[1] = -1;
        isBaseTextureStale = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        // Only the on-screen renderer takes the new size. The texture is not re-uploaded, so its
        // shrink size stays what the surface was at the last load.
        mSurfaceWidth = w;
        mSurfaceHeight = h;
        if (mTexRenderer != null) {
            mTexRenderer.updateViewSize(mSurfaceWidth, mSurfaceHeight);
        }
    }

    public void clearFilters() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Both lists are set to null, so the next frame draws the freshly uploaded bitmap
                // with no effects.
                effectsDescriptionList = null;
                baseEffectsDescriptionList = null;
                // Base effects baked into slot 0 go only with a fresh upload of the bitmap.
                isBaseTextureStale = true;
                requestRender();
            }
        });
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Local copies keep both lists fixed for the whole frame.
        ArrayList<EffectDescription> baseEffectsDescriptionList = this.baseEffectsDescriptionList;
        ArrayList<EffectDescription> effectsDescriptionList = this.effectsDescriptionList;
        // Runs once per GL context, because onSurfaceCreated resets the flag.
        if (!mAreRenderersInitialized) {
            // If we don't have a valid GL context, we can't create the effect
            // context!
            mEffectContext = EffectContext.createWithCurrentGlContext();

            // Initialize our texture renderer
            mTexRenderer.init();
            // texture renderer to render transformed output
            mTexOffscreenRenderer.init(true);
            mAreRenderersInitialized = true;
        }
        // A stale base texture always goes through a full reload. Running base effects on the old
        // slot 0 would stack them on top of the earlier ones.
        if (!mInitialized || isBaseTextureStale) {
            // Only need to do this if we have a new image
            loadTextures();
            mInitialized = true;
        }
        if (isBaseTextureStale && baseEffectsDescriptionList != null) {
            // Base textures changed
            // rebuild the pipeline from scratch
            ArrayList<Effect> baseEffectsList = new ArrayList<>(baseEffectsDescriptionList.size());
            for (EffectDescription description : baseEffectsDescriptionList) {
                Effect effect = initEffect(description);
                // initEffect returns null when no case of its switch matches the type, and such
                // entries are skipped.
                if (effect == null) continue;
                baseEffectsList.add(effect);
            }
            applyBaseEffects(baseEffectsList);
        }
        // Cleared even when there are no base effects, since the reload alone gave slot 0 the
        // plain bitmap.
        isBaseTextureStale = false;
        // Effects are created, applied and released on every frame. Slot 1 is rebuilt from slot 0
        // each time, so edits to the list never accumulate.
        if (effectsDescriptionList != null) {
            ArrayList<Effect> effectsList = new ArrayList<>(effectsDescriptionList.size());
            for (EffectDescription description : effectsDescriptionList) {
                Effect effect = initEffect(description);
                if (effect == null) continue;
                effectsList.add(effect);
            }
            applyEffects(effectsList);
        }
        // renderResult reads the field rather than this frame's local copy.
        renderResult();

        // The capture happens after renderResult, so it reads back the frame just drawn.
        if (isSaveImage) {
            final Bitmap filterBitmap = BitmapUtil
                    .createBitmapFromGLSurface(this, gl);
            // The flag is cleared before the callback is posted, so one saveBitmap call yields one
            // capture. The callback then runs on the main thread.
            isSaveImage = false;
            // callback
            if (mOnSaveBitmap != null)
                new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                mOnSaveBitmap
                                        .onBitmapReady(filterBitmap);
                            }
                        });
        }
    }

    /**
     * A null list counts as an empty list. The lists match when they hold the same elements by
     * equals, each as many times, whatever the order.
     */
    private boolean containSameEffects(ArrayList<EffectDescription> list, ArrayList<EffectDescription> anotherList) {
        // Two identical references match, including two nulls. Example with duplicates: [A,B,B]
        // against [A,A,B] has equal sizes, but after removing A the copy is [B,B] and the second A
        // is not found, so the result is false.
        if (list == anotherList) return true;
        if (list == null) return anotherList.size() == 0;
        if (anotherList == null) return list.size() == 0;
        if (list.size() != anotherList.size()) return false;

        ArrayList<EffectDescription> tmpList = new ArrayList<>(list);
        for (EffectDescription effect : anotherList) {
            // Removing from a copy consumes each matched element, which makes counts of duplicates
            // matter.
            if (!tmpList.remove(effect)) return false;
        }
        return true;
    }

    /**
     * Leaves the base texture untouched. Only slot 1 is rebuilt on the next frame.
     */
    void setFilterEffects(final ArrayList<EffectDescription> effects) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                effectsDescriptionList = effects;
                requestRender();
            }
        });
    }

    void setBaseFilterEffects(final ArrayList<EffectDescription> baseEffects) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // The base texture is marked for a rebuild when the set of base effects actually
                // differs, so passing an equal list does not reload the bitmap. A rebuild already
                // pending, as for a new bitmap, stays.
                isBaseTextureStale = isBaseTextureStale || !containSameEffects(baseEffectsDescriptionList, baseEffects);
                baseEffectsDescriptionList = baseEffects;
                requestRender();
            }
        });
    }

    /**
     * Sets both lists in one GL-thread task, so no frame sees the new base list with the old
     * effects or the reverse.
     */
    void setFilterEffects(final ArrayList<EffectDescription> effects, final ArrayList<EffectDescription> baseEffects) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                isBaseTextureStale = isBaseTextureStale || !containSameEffects(baseEffectsDescriptionList, baseEffects);
                baseEffectsDescriptionList = baseEffects;
                effectsDescriptionList = effects;
                requestRender();
            }
        });
    }

    /**
     * CALL BACK
     **/
    void saveBitmap(
            OnSaveBitmap onFinishListener) {
        // Unlike the setters, these fields are written on the caller's thread. The next
        // onDrawFrame picks them up.
        mOnSaveBitmap = onFinishListener;
        isSaveImage = true;
        requestRender();
    }

    /**
     * TEXTURE LOADER
     */
    private void loadTextures() {
        // Reset first so that, with no bitmap, the effect passes see -1 rather than the old size.
        mBaseTextureWidth = -1;
        mBaseTextureHeight = -1;
        // Generate textures
        if (mTextures[0] == -1) {
            // Slot 1 gets no pixels here. The first effect pass writes it.
            GLES20.glGenTextures(2, mTextures, 0);
        }

        // Load input bitmap
        if (mSourceBitmap != null) {
            mImageWidth = mSourceBitmap.getWidth();
            mImageHeight = mSourceBitmap.getHeight();
            int width = mImageWidth;
            int height = mImageHeight;
            Bitmap workBitmap = mSourceBitmap;
            // Shrinks only once the surface size is known and the image is larger than the surface
            // in either dimension. For example, 4000x3000 on a 1080x1920 surface qualifies because
            // 4000 > 1080, and the target size comes from calcShrinkDimensionsWithin.
            if (mSurfaceWidth != -1 &&
                    (mImageWidth > mSurfaceWidth || mImageHeight > mSurfaceHeight)) {
                int[] dimensions =
                        STImageManipulator.calcShrinkDimensionsWithin(
                                mImageWidth, mImageHeight, mSurfaceWidth, mSurfaceHeight);
                width = dimensions[0];
                height = dimensions[1];
                workBitmap = STImageManipulator.resizeBitmapWithCache(mSourceBitmap, width, height);
            }
            // Effect passes run on the uploaded texture, so they use this shrunk size and not
            // mImageWidth/mImageHeight.
            mBaseTextureWidth = width;
            mBaseTextureHeight = height;

            // Update the on-screen and off-screen texture renderers with the new size
            mTexRenderer.updateTextureSize(width, height);
            mTexOffscreenRenderer.updateTextureSize(width, height);
            mTexOffscreenRenderer.updateViewSize(width, height);

            // Upload to texture
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[0]);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, workBitmap, 0);

            // Set texture parameters
            GLToolbox.initTexParams();
        }
    }

    /**
     * TEXTURE LOADER
     */
    private int[] mOffscreenTextures = {-1, -1};

    /**
     * The export counterpart of loadTextures. It always uploads the bitmap at full size into its
     * own texture pair and re-uploads it on every call, so base effects start from the plain
     * bitmap each time.
     */
    private void loadOffscreenTextures() {

        // Generate textures
        if (mOffscreenTextures[0] == -1) {
            GLES20.glGenTextures(2, mOffscreenTextures, 0);
        }
        // Load input bitmap
        if (mSourceBitmap != null) {

            mImageWidth = mSourceBitmap.getWidth();
            mImageHeight = mSourceBitmap.getHeight();

            // Update the off-screen texture renderer with the new size
            mTexOffscreenRenderer.updateTextureSize(mImageWidth, mImageHeight);
            mTexOffscreenRenderer.updateViewSize(mImageWidth, mImageHeight);

            // Upload to texture
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mOffscreenTextures[0]);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mSourceBitmap, 0);
            // Set texture parameters
            GLToolbox.initTexParams();
        }
    }


    /**
     * Builds one configured effect from a description using mEffectContext, so it needs the first
     * frame to have run. The caller must release the returned effect.
     */
    private Effect initEffect(EffectDescription effectDescription) {
        PhotoFilter effectId = effectDescription.getEffectType();
        float effectParam = effectDescription.getFloatParameter();

        Effect effect = null;
        // Initialize the correct effect based on the effect type
        EffectFactory effectFactory = mEffectContext.getFactory();

        switch (effectId) {
            case AUTO_FIX:
                effect = effectFactory.createEffect(EffectFactory.EFFECT_AUTOFIX);
                effect.setParameter("scale", effectParam);
                break;
            case BRIGHTNESS:
                effect = effectFactory
                        .createEffect(EffectFactory.EFFECT_BRIGHTNESS);
                effect.setParameter("brightness", effectParam);
                break;
            case CONTRAST:
                effect = effectFactory.createEffect(EffectFactory.EFFECT_CONTRAST);
                effect.setParameter("contrast", effectParam);
                break;
            case BLACK_WHITE:
                effect = effectFactory
                        .createEffect(EffectFactory.EFFECT_BLACKWHITE);
                // For example, a parameter of -0.2 gives black 0 and white 0.8, and 0.3 gives
                // black 0.3 and white 1, so black never drops below 0 and white never goes above
                // 1.
                float black = Math.max(0,effectParam);
                float white = Math.min(1f,1f+effectParam);
                effect.setParameter("black", black);
                effect.setParameter("white",white );
                break;
            case CROSS_PROCESS:
                effect = effectFactory
                        .createEffect(EffectFactory.EFFECT_CROSSPROCESS);
                break;
            case DOCUMENTARY:
                effect = effectFactory
                        .createEffect(EffectFactory.EFFECT_DOCUMENTARY);
                break;
            case DUO_TONE:
                effect = effectFactory.createEffect(EffectFactory.EFFECT_DUOTONE);
                int secondColor = effectDescription.getIntParameter();
                // The first colour is always black. Only the second comes from the description's
                // int parameter.
                effect.setParameter("first_color", Color.BLACK);
                effect.setParameter("second_color", secondColor);
                break;
            case FILL_LIGHT:
                effect = effectFactory
                        .createEffect(EffectFactory.EFFECT_FILLLIGHT);
                effect.setParameter("strength", effectParam);
                break;
            case FISH_EYE:
                effect = effectFactory
                        .createEffect(EffectFactory.EFFECT_FISHEYE);
                effect.setParameter("scale", effectParam);
                break;
            case FLIP_HORIZONTAL:
                effect = effectFactory.createEffect(EffectFactory.EFFECT_FLIP);
                effect.setParameter("horizontal", true);
                break;
            case FLIP_VERTICAL:
                effect = effectFactory.createEffect(EffectFactory.EFFECT_FLIP);
                effect.setParameter("vertical", true);
                break;
            case GRAIN:
                effect = effectFactory.createEffect(EffectFactory.EFFECT_GRAIN);
                effect.setParameter("strength", effectParam);
                break;
            case GRAY_SCALE:
                effect = effectFactory
                        .createEffect(EffectFactory.EFFECT_GRAYSCALE);
                break;
            case LOMOISH:
                effect = effectFactory
                        .createEffect(EffectFactory.EFFECT_LOMOISH);
                break;
            case NEGATIVE:
                effect = effectFactory
                        .createEffect(EffectFactory.EFFECT_NEGATIVE);
                break;
            case POSTERIZE:
                effect = effectFactory
                        .createEffect(EffectFactory.EFFECT_POSTERIZE);
                break;
            case ROTATE:
                effect = effectFactory.createEffect(EffectFactory.EFFECT_ROTATE);
                // Rounds by adding 0.5 before truncating, so 89.6 becomes 90 and is set. Values
                // that are negative or not a multiple of 90, such as 45, leave the angle unset.
                int angle = (int) (effectParam + 0.5);
                if (angle >= 0 && (angle % 90) == 0)
                    effect.setParameter("angle", angle);
                break;
            case SATURATE:
                effect = effectFactory
                        .createEffect(EffectFactory.EFFECT_SATURATE);
                effect.setParameter("scale", effectParam);
                break;
            case SEPIA:
                effect = effectFactory.createEffect(EffectFactory.EFFECT_SEPIA);
                break;
            case SHARPEN:
                effect = effectFactory
                        .createEffect(EffectFactory.EFFECT_SHARPEN);
                effect.setParameter("scale", effectParam);
                break;

            case TEMPERATURE:
                effect = effectFactory
                        .createEffect(EffectFactory.EFFECT_TEMPERATURE);
                effect.setParameter("scale", effectParam);
                break;
            case TINT:
                effect = effectFactory.createEffect(EffectFactory.EFFECT_TINT);
                int tintColor = effectDescription.getIntParameter();
                effect.setParameter("tint", tintColor);
                break;

            case VIGNETTE:
                effect = effectFactory
                        .createEffect(EffectFactory.EFFECT_VIGNETTE);
                effect.setParameter("scale", effectParam);
                break;
        }
        return effect;
    }

    @SuppressWarnings("ForLoopReplaceableByForEach")
    private void applyEffects(ArrayList<Effect> effectList) {
        // The first pass reads slot 0 and writes slot 1, and later passes work in place on slot 1.
        // Slot 0 keeps the base image for the next frame.
        boolean firstPass = true;
        for (Effect effect : effectList) {
            applyEffect(effect, firstPass);
            effect.release();
            firstPass = false;
        }
    }

    private void applyEffect(Effect effect, boolean firstPass) {
        applyEffect(effect, firstPass, mTextures, mBaseTextureWidth, mBaseTextureHeight);
    }

    /**
     * textureBuffer holds the source and destination pair, and width and height are the size of
     * those textures.
     */
    private void applyEffect(Effect effect, boolean firstPass, int[] textureBuffer, int width, int height) {
        if (firstPass) effect.apply(textureBuffer[0], width, height, textureBuffer[1]);
        else effect.apply(textureBuffer[1], width, height, textureBuffer[1]);
    }

    @SuppressWarnings("ForLoopReplaceableByForEach")
    private void applyBaseEffects(ArrayList<Effect> baseEffectsList) {
        for (Effect effect : baseEffectsList) {
            applyBaseEffect(effect);
            effect.release();
        }
    }

    private void applyBaseEffect(Effect effect) {
        applyBaseEffect(effect, mTextures, mBaseTextureWidth, mBaseTextureHeight);
    }

    private void applyBaseEffect(Effect effect, int[] textureBuffer, int width, int height) {
        effect.apply(textureBuffer[0], width, height, textureBuffer[0]);
    }

    private void renderResult() {
        // Slot 1 holds fresh output only when at least one effect ran this frame. With an empty or
        // null list, slot 1 may hold an older result, so slot 0 is drawn instead.
        if (effectsDescriptionList != null && effectsDescriptionList.size() > 0) {
            // render the result of applyEffect()
            mTexRenderer.renderTexture(mTextures[1]);
        } else {
            // if no effect is chosen, just render the base texture
            mTexRenderer.renderTexture(mTextures[0]);
        }
    }

    /**
     * Runs on the GL thread from getTextureAsBitmap. It repeats the on-screen pipeline (base
     * effects in place on slot 0, then slot 0 to slot 1) on the full-size offscreen textures,
     * using the current lists.
     */
    private void renderFullTextureOffscreen() {
        // return full texture with all filters applied
        loadOffscreenTextures();
        ArrayList<Effect> baseEffectsList = new ArrayList<>();
        if (baseEffectsDescriptionList != null) {
            for (EffectDescription description : baseEffectsDescriptionList) {
                Effect effect = initEffect(description);
                if (effect == null) continue;
                baseEffectsList.add(effect);
            }
        }

        ArrayList<Effect> effectsList = new ArrayList<>();
        if (effectsDescriptionList != null) {
            for (EffectDescription description : effectsDescriptionList) {
                Effect effect = initEffect(description);
                if (effect == null) continue;
                effectsList.add(effect);
            }
        }

        for (Effect baseEffect :
                baseEffectsList) {
            applyBaseEffect(baseEffect, mOffscreenTextures, mImageWidth, mImageHeight);
            baseEffect.release();
        }

        boolean firstPass = true;

        for (Effect effect :
                effectsList) {
            applyEffect(effect, firstPass, mOffscreenTextures, mImageWidth, mImageHeight);
            effect.release();
            firstPass = false;
        }

        // The same choice as renderResult: slot 1 holds output only when the effect list is
        // non-empty.
        if (effectsDescriptionList != null && effectsDescriptionList.size() > 0) {
            // render the result of applyEffect()
            mTexOffscreenRenderer.renderTexture(mOffscreenTextures[1]);
        } else {
            // if no effect is chosen, just render the base texture
            mTexOffscreenRenderer.renderTexture(mOffscreenTextures[0]);
        }
    }

    /**
     * The callback runs on the main thread. setSourceBitmap and clearFilters queue in that order,
     * so the next frame uploads the exported bitmap with its effects baked in and no effects
     * pending.
     */
    public void applyFilterEffectsToSourceBitmap(
            final OnSaveBitmap onSaveBitmap) {


        getTextureAsBitmap(new OnSaveBitmap() {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                setSourceBitmap(bitmap);
                clearFilters();
                requestRender();

                onSaveBitmap.onBitmapReady(bitmap);
            }

            @Override
            public void onFailure(Exception exp) {
                onSaveBitmap.onFailure(exp);
            }
        });
    }

    public void onUnmount() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Runs on the GL thread, where the context owning the effect context and the
                // textures is current.
                if (mEffectContext != null) mEffectContext.release();
                GLES20.glDeleteTextures(2, mTextures, 0);
                GLES20.glDeleteTextures(2, mOffscreenTextures, 0);
            }
        });
    }

    // Swaps fixed-size blocks end for end, i.e. flips the rows of the read pixels vertically
    private static void reverseBlocks(ByteBuffer byteBuffer, int blockBytes) {
        // Each block is one pixel row. Example: 3 rows of 2 pixels give 8-byte blocks and 3
        // blocks, so the loop runs once and swaps rows 0 and 2 while row 1 stays in place.
        byte[] tmpUpBfr = new byte[blockBytes];
        byte[] tmpDnBfr = new byte[blockBytes];

        int blocks = byteBuffer.capacity() / blockBytes;
        for (int i = 0; i < blocks / 2; i++) {
            ((Buffer) byteBuffer).position(i * blockBytes);
            byteBuffer.get(tmpUpBfr);
            ((Buffer) byteBuffer).position((blocks - i - 1) * blockBytes);
            byteBuffer.get(tmpDnBfr);
            ((Buffer) byteBuffer).position((blocks - i - 1) * blockBytes);
            byteBuffer.put(tmpUpBfr);
            ((Buffer) byteBuffer).position(i * blockBytes);
            byteBuffer.put(tmpDnBfr);
        }
        ((Buffer) byteBuffer).rewind();
    }

    public void getTextureAsBitmap(
            final OnSaveBitmap onSaveBitmap) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Draws the full-size result with the offscreen renderer. The glReadPixels below
                // reads back what it drew.
                renderFullTextureOffscreen();
                // Four bytes per RGBA pixel. For example, 1000x800 needs 3,200,000 bytes.
                int imageBytes = mSourceBitmap.getWidth() * mSourceBitmap.getHeight() * 4;

                try {
                    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(imageBytes);
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    GLES20.glReadPixels(0, 0,
                            mSourceBitmap.getWidth(), mSourceBitmap.getHeight(),
                            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                            byteBuffer);
                    // Flips the rows from the bottom-first order of glReadPixels to the top-first
                    // order of Bitmap.
                    reverseBlocks(byteBuffer, 4 * mSourceBitmap.getWidth());
                    final Bitmap bitmap = Bitmap.createBitmap(
                            mSourceBitmap.getWidth(),
                            mSourceBitmap.getHeight(),
                            Bitmap.Config.ARGB_8888);

                    // ARGB_8888 uses four bytes per pixel, matching the size of the buffer read
                    // back above.
                    bitmap.copyPixelsFromBuffer(byteBuffer);
                    new Handler(Looper.getMainLooper())
                            .post(new Runnable() {
                                @Override
                                public void run() {
                                    onSaveBitmap.onBitmapReady(bitmap);
                                }
                            });
                } catch (final Exception exp) {
                    // Any exception in the readback or bitmap creation goes to onFailure on the
                    // main thread, so both outcomes reach the listener on the same thread.
                    new Handler(Looper.getMainLooper())
                            .post(new Runnable() {
                                @Override
                                public void run() {
                                    onSaveBitmap.onFailure(exp);
                                }
                            });
                }
            }
        });
    }
}
