/*
 * Draws a watermark image over the recorded frame with OpenGL ES 2.0. The constructor loads the
 * image named in user settings, turns it into a texture and sizes and places a sprite in pixel
 * coordinates of a width × height frame. draw blends the sprite onto the current GL target and
 * release frees the shader program. draw issues GL calls, so it needs a current GL context.
 */
package com.rallaria.pandora.srp.media.record;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.media.gles.Drawable2d;
import com.rallaria.pandora.srp.media.gles.GlUtil;
import com.rallaria.pandora.srp.media.gles.Sprite2d;
import com.rallaria.pandora.srp.media.gles.Texture2dProgram;
import com.rallaria.pandora.srp.util.PathUtil;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.log.LogUtil;

public class WaterMarkTexture {
	
	private static final boolean DEBUG = false;

	private static final String TAG = "PSR WaterMarkTexture";
	
	private float[] mDisplayProjectionMatrix = new float[16];
	private Texture2dProgram mTexture2dProgram;
	private Sprite2d mSprite2d;
	private int mTextureHandle;

	public WaterMarkTexture(int width, int height) {
		Bitmap bitmap = null;
		String srcUrl = UserSettings.getString(UserSettings.KEY_WATER_MARK_SRC);

		// Position as fractions of the frame. Values outside 0..1 fall back to 1, the top-right
		// corner, since the projection below puts y upward.
		float cusX = UserSettings.getFloat(UserSettings.KEY_WATER_MARK_X, 1.0f);
		float cusY = UserSettings.getFloat(UserSettings.KEY_WATER_MARK_Y, 1.0f);
		if (cusX < 0f || cusX > 1f) {
			cusX = 1.0f;
		}
		if (cusY < 0f || cusY > 1f) {
			cusY = 1.0f;
		}

		if (srcUrl != null && !srcUrl.isEmpty()) {
			// Looked up on external storage first, then among the app's assets.
			bitmap = PathUtil.getImageFromExtStorage(SRCommon.getContext(), srcUrl);
			if (bitmap == null) {
				bitmap = PathUtil.getImageFromAsset(SRCommon.getContext(), srcUrl);
			}
		}
		
		// Without an image the constructor returns early, leaving mSprite2d null, so draw does
		// nothing.
		if (bitmap == null) {
			LogUtil.e(TAG, "getBitmapFromAsset failed.");
			return;
		}
		mTextureHandle = GlUtil.createImageTexture(bitmap);
        
        mTexture2dProgram = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D);
        Drawable2d mRectDrawable = new Drawable2d(Drawable2d.Prefab.RECTANGLE);
        mSprite2d = new Sprite2d(mRectDrawable);
        
        LogUtil.d(TAG, "width:" + width + ", height:" + height);
        LogUtil.d(TAG, "Bitmap Size:" + bitmap.getWidth() + ", " + bitmap.getHeight());
        
        // 按照960宽度为基准进行缩放一下
        float scaleRatio = width / 960.0f;
        float w = bitmap.getWidth()  * scaleRatio;
        float h = bitmap.getHeight() * scaleRatio;
        
        mSprite2d.setScale(w, h);
        
        w = w / 2;
        h = h / 2;
        
        float x = width * cusX;
        float y = height * cusY;

        // The anchor is moved back by half the scaled size when it lies beyond that half-size, and
        // forward otherwise. Example: width 1920, height 1080, half-size 100 × 40 at (1, 1) gives
        // (1820, 1040).
        mSprite2d.setPosition((x > w ? (x - w) : (x + w)), (y > h ? (y - h) : (y + h)));
        mSprite2d.setTexture(mTextureHandle);
        
        // Maps x 0..width and y 0..height (y up) to clip space, so the sprite's size and position
        // are in pixels.
        Matrix.orthoM(mDisplayProjectionMatrix, 0, 0f, width, 0f, height, -1f, 1f);
        
        // The bitmap is not used again after the texture is made from it.
        bitmap.recycle();
	}
	
	public void draw() {
	    if (mSprite2d != null) {
	        // GL_ONE with GL_ONE_MINUS_SRC_ALPHA blends premultiplied-alpha colour. Blending is
	        // switched off again after drawing, so later draws are unaffected.
	        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	        GLES20.glEnable(GLES20.GL_BLEND);
	        mSprite2d.draw(mTexture2dProgram, mDisplayProjectionMatrix);
	        GLES20.glDisable(GLES20.GL_BLEND);
	    }
    }
	
	public void release() {
		LogUtil.d(TAG, "release");
        if (mTexture2dProgram != null) {
            mTexture2dProgram.release();
        }
        mTexture2dProgram = null;
        // -1 marks the handle as released.
        mTextureHandle = -1;
    }
}
