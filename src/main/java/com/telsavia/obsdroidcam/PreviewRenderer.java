/*
 * Draws camera frames that arrive on a SurfaceTexture bound to an external OES texture as a
 * full-screen quad, and can blend a rule-of-thirds grid and a text layer on top. initSurfaces
 * builds the shader program, the textures and their SurfaceTextures, and paints the grid and text
 * once through a hardware Canvas. setupGl must run after it, because its blending choice, program
 * and bound texture all come from that setup. drawFrame and drawPreview latch the newest frame and
 * draw through drawTexture, which reads the shared mvpMatrix and stMatrix. Each pass stacks
 * transforms onto mvpMatrix and resets it to identity afterwards, and glUtil handles making
 * contexts current, viewports and buffer swaps.
 */
package com.telsavia.obsdroidcam;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import static android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
import static android.opengl.GLES20.*;

public class PreviewRenderer {

    /**
     * Holds two texture names, or three when diagnostics are shown: index 0 is the camera, 1 the
     * grid and 2 the text. It is null before initSurfaces and after release.
     */
    public int textureIds[] = null;
    public int textTextureId;
    public int overlayTextureId;
    public int externalTextureId;

    /**
     * Interleaved VERTICES in a direct buffer whose position drawTexture moves to 0 and then 3 to
     * point each attribute at its offset.
     */
    public FloatBuffer vertexBuffer;

    public int textureCoordLocation;
    public int positionLocation;
    public int mvpMatrixLocation;
    public int stMatrixLocation;

    /**
     * Transforms are post-multiplied onto the current contents, so this must be identity before a
     * pass builds its transform.
     */
    public float[] mvpMatrix;
    public float[] stMatrix;

    public int programHandle;

    public SurfaceTexture surfaceTexture;

    public SurfaceTexture overlaySurfaceTexture;
    public SurfaceTexture textSurfaceTexture;

    /**
     * Set once a skipped drawPreview has cleared the target, and reset by the next unskipped frame
     * or by release.
     */
    public boolean previewCleared = false;

    public PreviewGlRenderer glUtil;

    /**
     * Four vertices in triangle-strip order that cover clip space from -1 to 1, with UVs from 0 to
     * 1. The stride is 5 floats, which is 20 bytes.
     */
    public static final float[] VERTICES = {
            // X, Y, Z, U, V
            -1.0f, -1.0f, 0, 0.f, 0.f,
            1.0f, -1.0f, 0, 1.f, 0.f,
            -1.0f, 1.0f, 0, 0.f, 1.f,
            1.0f, 1.0f, 0, 1.f, 1.f,
    };

    public PreviewRenderer(PreviewGlRenderer glHelper) {
        glUtil = glHelper;
        // 20 floats times 4 bytes gives an 80-byte buffer in native order, the form GL reads
        // client arrays from.
        vertexBuffer = ByteBuffer.allocateDirect(VERTICES.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // put advances the position to 20, so it is rewound to 0.
        vertexBuffer.put(VERTICES).position(0);
        mvpMatrix = new float[16];
        stMatrix = new float[16];
        Matrix.setIdentityM(stMatrix, 0);
        Matrix.setIdentityM(mvpMatrix, 0);
        programHandle = 0;

        externalTextureId = -1;

        overlayTextureId = -1;
        textTextureId = -1;

        surfaceTexture = null;
        overlaySurfaceTexture = null;
        textSurfaceTexture = null;
    }

    public SurfaceTexture getSurfaceTexture() { return surfaceTexture; }

    /**
     * If the context cannot be made current, the frame is still latched but nothing is drawn or
     * swapped. When skip is true the target is only cleared and then swapped.
     */
    public void drawFrame(boolean skip, boolean swap_dims, boolean overlay) {
        surfaceTexture.updateTexImage();

        if (!glUtil.tryMakeCurrent())
            return;

        glClear(GL_COLOR_BUFFER_BIT);
        if (!skip) {
            if (glUtil.scaled) {
                // Because each call post-multiplies, the final matrix is S·R, so a vertex is
                // rotated first and then scaled.
                Matrix.scaleM(mvpMatrix, 0, glUtil.scaleX, glUtil.scaleY, 1.0f);
            }

            if (swap_dims) {
                Matrix.rotateM(mvpMatrix, 0, 90.0f, 0, 0, 1.0f);
            }

            drawTexture(surfaceTexture);
            // The reset lets the grid draw without scale or rotation and gives the next frame an
            // identity start.
            Matrix.setIdentityM(mvpMatrix, 0);

            if (overlay && overlaySurfaceTexture != null) {
                overlaySurfaceTexture.updateTexImage();
                glBindTexture(GL_TEXTURE_EXTERNAL_OES, overlayTextureId);
                drawTexture(overlaySurfaceTexture);

                // drawTexture samples whatever is bound, so the camera binding from setupGl is
                // restored for later draws.
                glBindTexture(GL_TEXTURE_EXTERNAL_OES, externalTextureId);
            }
        }

        glUtil.swapPreviewBuffers();
    }

    public void initSurfaces(SurfaceTexture.OnFrameAvailableListener listener,
                             String text_fallback, String text, boolean show_diag,
                             int text_x, int text_y, int width, int height) throws Exception {
        // Needs a current GL context. A result of 0 means the program could not be built, and
        // initSurfaces aborts.
        programHandle = glUtil.createProgram();
        if (programHandle == 0)
            throw new Exception();

        // These names must match the shader built by createProgram. A name the shader lacks yields
        // -1.
        positionLocation = GLES20.glGetAttribLocation(programHandle, "aPosition");
        textureCoordLocation = GLES20.glGetAttribLocation(programHandle, "aTextureCoord");
        mvpMatrixLocation = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix");
        stMatrixLocation = GLES20.glGetUniformLocation(programHandle, "uSTMatrix");

        textureIds = new int[show_diag ? 3 : 2];
        glGenTextures(textureIds.length, textureIds, 0);
        if (textureIds == null)
            throw new Exception();

        externalTextureId = textureIds[0];
        setupTexture(externalTextureId);
        surfaceTexture = new SurfaceTexture(externalTextureId);
        surfaceTexture.setDefaultBufferSize(width, height);
        surfaceTexture.setOnFrameAvailableListener(listener);

        // Overlay - Gridlines
        if (textureIds == null)
            throw new Exception();
        overlayTextureId = textureIds[1];

        setupTexture(overlayTextureId);
        overlaySurfaceTexture = new SurfaceTexture(overlayTextureId);
        overlaySurfaceTexture.setDefaultBufferSize(width, height);

        // The grid is drawn once. Integer division places the lines, so for 1920x1080 they sit at
        // x=640 and x=1280, and at y=360 and y=720.
        Surface surface = new Surface(overlaySurfaceTexture);
        Canvas canvas = surface.lockHardwareCanvas();
        Paint paint = new Paint();
        paint.setStrokeWidth(2);
        paint.setColor(0xCFFFFFFF);

        // Clearing to transparent leaves alpha only on the lines, so blending shows the camera
        // through the rest.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.drawLine(0, height / 3, width, height / 3, paint);
        canvas.drawLine(0, height * 2 / 3, width, height * 2 / 3, paint);
        canvas.drawLine(width / 3, 0, width / 3, height, paint);
        canvas.drawLine(width * 2 / 3, 0, width * 2 / 3, height, paint);
        surface.unlockCanvasAndPost(canvas);

        // Latches the posted canvas buffer into the overlay texture. The Surface was needed only
        // for this post.
        overlaySurfaceTexture.updateTexImage();
        surface.release();

        // Text
        if (!show_diag)
            return;
        if (textureIds == null)
            throw new Exception();
        textTextureId = textureIds[2];

        setupTexture(textTextureId);
        textSurfaceTexture = new SurfaceTexture(textTextureId);
        textSurfaceTexture.setDefaultBufferSize(width, height);

        surface = new Surface(textSurfaceTexture);
        canvas = surface.lockHardwareCanvas();
        paint = new Paint();
        paint.setColor(0xEFEFEFEF);
        paint.setLetterSpacing(0.3f);

        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        // A height of 1080 gets size 32, while 1440 gets 56.
        paint.setTextSize( height > 1084 ? 56 : 32);

        // text is used only when it is non-null, at least 16 characters long and has no leading or
        // trailing whitespace. For example, " ABCDEFGHIJKLMNOP" falls back. The drawing starts
        // with its baseline at text_x, text_y.
        if (text != null && text.length() >= 16 && text.trim().equals(text)) {
            canvas.drawText(text, text_x, text_y, paint);
        } else {
            canvas.drawText(text_fallback, text_x, text_y, paint);
            // The fallback text keeps the camera texture's listener, so new frames still signal.
            surfaceTexture.setOnFrameAvailableListener(listener);
        }

        surface.unlockCanvasAndPost(canvas);

        textSurfaceTexture.updateTexImage();
        surface.release();
    }

    /**
     * Leaves texId bound with nearest filtering and edge clamping, so after initSurfaces the last
     * texture set up stays bound until setupGl rebinds the camera.
     */
    public void setupTexture(int texId) {
        glBindTexture(GL_TEXTURE_EXTERNAL_OES, texId);
        PreviewGlRenderer.checkGlError("glBindTexture " + texId);

        glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        PreviewGlRenderer.checkGlError("glTexParameters " + texId);
    }

    /**
     * Runs two passes. The first draws into the target that tryMakeCurrent selects, using
     * applyViewport, and may add the grid. The second returns to the preview through makeCurrent
     * and applyPreviewViewport, draws the camera again, adds optional text and calls swapBuffers.
     */
    public void drawPreview(boolean skip, boolean mirroring_h, boolean mirroring_v,
                            boolean swap_dims, boolean overlay, boolean text_enabled) {
        // Stays true unless the preview pass drew the frame with its own transforms
        boolean resetMatrix = true;

        if (surfaceTexture == null)
            return;

        surfaceTexture.updateTexImage();

        // While skipping, this pass runs once to clear its target. previewCleared then blocks
        // further clears until a frame that is not skipped arrives.
        if ((!skip || !previewCleared) && glUtil.tryMakeCurrent()) {
            if (skip) {
                glClear(GL_COLOR_BUFFER_BIT);
                previewCleared = true;
            } else {
                if (previewCleared) {
                    previewCleared = false;
                }

                // Mirroring is multiplied in before scale and rotation, so a vertex is rotated,
                // then scaled, then mirrored.
                if (mirroring_h) {
                    Matrix.scaleM(mvpMatrix, 0, -1, 1, 1);
                }
                if (mirroring_v) {
                    Matrix.scaleM(mvpMatrix, 0, 1, -1, 1);
                }
                if (glUtil.scaled) {
                    Matrix.scaleM(mvpMatrix, 0, glUtil.scaleX, glUtil.scaleY, 1.0f);
                }
                if (swap_dims) {
                    Matrix.rotateM(mvpMatrix, 0, 90.0f, 0, 0, 1.0f);
                }

                glUtil.applyViewport();
                glClear(GL_COLOR_BUFFER_BIT);
                drawTexture(surfaceTexture);

                if (overlay && overlaySurfaceTexture != null) {
                    if (glUtil.scaled) {
                        // When scaled, the grid is drawn unscaled across the target. Otherwise it
                        // inherits the mirroring and rotation.
                        Matrix.setIdentityM(mvpMatrix, 0);
                    }
                    overlaySurfaceTexture.updateTexImage();
                    glBindTexture(GL_TEXTURE_EXTERNAL_OES, overlayTextureId);
                    drawTexture(overlaySurfaceTexture);

                    glBindTexture(GL_TEXTURE_EXTERNAL_OES, externalTextureId);
                }
                // The first pass ran, so its matrix can carry over to the second pass unless it
                // was scaled.
                resetMatrix = false;
            }

            glUtil.swapPreviewBuffers();
            glUtil.makeCurrent();
            glUtil.applyPreviewViewport();
        }

        // The matrix is rebuilt without scale when the first pass did not draw or when it was
        // scaled. For example, scaled with mirroring_h gives the preview the mirror only.
        if (resetMatrix || glUtil.scaled) {
            Matrix.setIdentityM(mvpMatrix, 0);
            if (mirroring_h) {
                Matrix.scaleM(mvpMatrix, 0, -1, 1, 1);

            }
            if (mirroring_v) {
                Matrix.scaleM(mvpMatrix, 0, 1, -1, 1);
            }
            if (swap_dims) {
                Matrix.rotateM(mvpMatrix, 0, 90.0f, 0, 0, 1.0f);
            }
        }

        // The preview is drawn even while skip is true, because only the first pass honours skip.
        drawTexture(surfaceTexture);
        // The reset keeps the text from being mirrored or rotated.
        Matrix.setIdentityM(mvpMatrix, 0);


        if (text_enabled && textSurfaceTexture != null) {
            textSurfaceTexture.updateTexImage();
            glBindTexture(GL_TEXTURE_EXTERNAL_OES, textTextureId);
            drawTexture(textSurfaceTexture);

            glBindTexture(GL_TEXTURE_EXTERNAL_OES, externalTextureId);
        }

        glUtil.swapBuffers();
    }

    /**
     * Samples the texture currently bound to the external target on unit 0. The argument only
     * supplies stMatrix, which is why callers bind the overlay or text texture first. The position
     * attribute reads 3 floats from offset 0 and the UV attribute reads 2 floats from offset 3,
     * both with a 20-byte stride.
     */
    public final void drawTexture(SurfaceTexture texture) {
        texture.getTransformMatrix(stMatrix);

        vertexBuffer.position(0);
        glVertexAttribPointer(positionLocation, 3, GL_FLOAT, false,
                5 * 4, vertexBuffer);
        glEnableVertexAttribArray(positionLocation);

        vertexBuffer.position(3);
        glVertexAttribPointer(textureCoordLocation, 2, GL_FLOAT, false,
                5 * 4, vertexBuffer);
        glEnableVertexAttribArray(textureCoordLocation);

        glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
        glUniformMatrix4fv(stMatrixLocation, 1, false, stMatrix, 0);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * The SurfaceTextures are released before the GL names. The null and zero checks make a
     * repeated call do nothing.
     */
    public void release() {
        previewCleared = false;

        if (textSurfaceTexture != null) {
            textSurfaceTexture.release();
            textSurfaceTexture = null;
        }

        if (overlaySurfaceTexture != null) {
            overlaySurfaceTexture.release();
            overlaySurfaceTexture = null;
        }

        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }

        if (programHandle != 0) {
            glDeleteProgram(programHandle);
            programHandle = 0;
        }

        if (textureIds != null) {
            glDeleteTextures(textureIds.length , textureIds, 0);
            externalTextureId = -1;
            overlayTextureId = -1;
            textTextureId = -1;
            textureIds = null;
        }
    }

    public void setupGl() {
        // Clears to a dark grey of about 27/255 per channel.
        glClearColor(0.105882354f, 0.105882354f, 0.105882354f, 1.0f);
        if (textSurfaceTexture != null || overlaySurfaceTexture != null) {
            // Straight-alpha blending is enabled only when a grid or text layer exists.
            glEnable(GL_BLEND);
            glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        } else {
            glDisable(GL_BLEND);
        }

        glUseProgram(programHandle);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_EXTERNAL_OES, externalTextureId);
    }
}
