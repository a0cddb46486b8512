/*
 * Sets up an EGL display, an RGBA 8-bit OpenGL ES 2 context and two surfaces: a draw surface,
 * either a window surface on a given Surface or a 320x240 pbuffer, and an optional preview window
 * surface on a SurfaceTexture. It compiles a shader program that samples an external OES texture
 * through a texture-coordinate matrix. It also computes viewports that fit a source of one aspect
 * ratio into a destination of another. Only tryMakeCurrent and releasePreviewSurface take
 * renderLock, so destroying the preview surface cannot overlap binding it. Callers run initEgl
 * first, bind with makeCurrent or tryMakeCurrent before GL calls, and call destroy last.
 */
package com.telsavia.obsdroidcam;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class PreviewGlRenderer {

	// 1 = fit the whole source into the destination using scaleX / scaleY
	public int fitMode = 0;

	/**
	 * Written only by computeViewport. In fit mode 1, scaled is true when the aspect ratios differ
	 * by 0.001 or more, and scaleX or scaleY holds the stretch factor, which is at least 1. Other
	 * modes clear scaled and leave scaleX and scaleY untouched.
	 */
	public boolean scaled = false;
	public float scaleX;
	public float scaleY;

	/**
	 * viewport* fields come from computeViewport and are used by applyViewport; preview* fields
	 * come from computePreviewViewport and are used by applyPreviewViewport.
	 */
	public int viewportX;
	public int viewportY;
	public int previewX;
	public int previewY;
	public int viewportWidth;
	public int viewportHeight;
	public int previewWidth;
	public int previewHeight;

	/**
	 * Attribute list that holds only the terminator, so window surfaces are created with default
	 * attributes.
	 */
	public static int [] eglNoneAttribs = {EGL14.EGL_NONE};
	public EGLConfig eglConfig = null;
	public EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
	public EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
	public EGLSurface drawSurface = EGL14.EGL_NO_SURFACE;
	public EGLSurface previewSurface = EGL14.EGL_NO_SURFACE;
	/**
	 * A single permit that keeps destroying previewSurface from overlapping binding it in
	 * tryMakeCurrent.
	 */
	public Semaphore renderLock = new Semaphore(1);

	public PreviewGlRenderer() { 	}
	/**
	 * eglGetError reports the last EGL call on this thread, so this must follow the call it
	 * checks. Any error is logged in hex.
	 */
	public static boolean checkEglError(String msg) {
		int error = EGL14.eglGetError();
		if(error != EGL14.EGL_SUCCESS) {
			CryptoUtils.logError(msg + ": EGL14 error: 0x" + Integer.toHexString(error) );
			return false;
		}
		return true;
	}

	/**
	 * GL can hold several error flags and each glGetError call returns one, so a true result does
	 * not mean no other flags are pending.
	 */
	public static boolean checkGlError(String msg) {
		boolean b = true;
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR) {
			CryptoUtils.logError(msg + ": GLES20 error: 0x" + Integer.toHexString(error) );
			b = false;
		}
		return b;
	}

	/**
	 * Returns the shader handle, or 0 after logging the info log and deleting the shader when
	 * compilation fails. A GL context must be current.
	 */
	public final int compileShader(int shaderType, String source) {
		int shader = GLES20.glCreateShader(shaderType);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		if (compiled[0] == 0) {
			CryptoUtils.logError("Could not compile shader " + shaderType);
			CryptoUtils.logError("InfoLog: " + GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}

	/**
	 * The vertex shader transforms positions by uMVPMatrix and texture coordinates by uSTMatrix,
	 * keeping xy. The fragment shader samples a samplerExternalOES, so the bound texture must be
	 * an external OES texture. Every failure path returns 0 instead of a program handle.
	 */
	public int createProgram() {

		String kVertexShader =
				"uniform mat4 uMVPMatrix;\n" +
				"uniform mat4 uSTMatrix;\n" +
				"attribute vec4 aPosition;\n" +
				"attribute vec4 aTextureCoord;\n" +
				"varying vec2 vTextureCoord;\n" +
				"void main() {\n" +
				"    gl_Position = uMVPMatrix * aPosition;\n" +
				"    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
				"}\n";

		String kFragmentShader =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"uniform samplerExternalOES sTexture;\n" +
			"void main() {\n" +
			"    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
			"}\n";

			int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, kVertexShader);
			if (vertexShader == 0) return 0;

			int pixelShader = compileShader(GLES20.GL_FRAGMENT_SHADER, kFragmentShader);
			if (pixelShader == 0) return 0;

			int program = GLES20.glCreateProgram();
			if (program == 0) {
				CryptoUtils.logError("Could not create program");
				return 0;
			}

			GLES20.glAttachShader(program, vertexShader);
			if(!checkGlError("glAttachVertexShader")) {
				GLES20.glDeleteProgram(program);
				return 0;
			}

			GLES20.glAttachShader(program, pixelShader);
			if(!checkGlError("glAttachFragmentShader")) {
				GLES20.glDeleteProgram(program);
				return 0;
			}

			// Link shaders
			GLES20.glLinkProgram(program);
			int[] linkStatus = new int[1];
			GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
			// A failed link logs the program info log and deletes the program.
			if(linkStatus[0] != GLES20.GL_TRUE) {
				CryptoUtils.logError("Could not link program:");
				CryptoUtils.logError(GLES20.glGetProgramInfoLog(program));
				GLES20.glDeleteProgram(program);
				return 0;
			}

			return program;
	}

	/**
	 * Binds the preview surface as both draw and read target, waiting at most 20 ms on renderLock.
	 * Returns false when renderLock is not had in time, there is no preview surface or
	 * eglMakeCurrent throws.
	 */
	public boolean tryMakeCurrent() {
        boolean success = false;
		try {
            if (!renderLock.tryAcquire(20, TimeUnit.MILLISECONDS))
                return false;
        }
        catch(Exception e){
            return false;
        }

        // Read only after the permit is held, so releasePreviewSurface cannot destroy this surface
        // while it is being bound.
        EGLSurface s = previewSurface;
        if(s != EGL14.EGL_NO_SURFACE) {
            try {
                EGL14.eglMakeCurrent(eglDisplay, s, s, eglContext);
                success = true;
            } catch (Exception e ) {}
        }
        // Released on both the bound and unbound paths; success is true only if eglMakeCurrent
        // returned without throwing.
        renderLock.release();
        return success;
    }

	/**
	 * Destroys any existing preview surface first. A new one is created only if initEgl has set a
	 * config and tex is non-null; otherwise previewSurface stays EGL_NO_SURFACE.
	 */
	public void createPreviewSurface(SurfaceTexture tex) {
        releasePreviewSurface();
		if(previewSurface == EGL14.EGL_NO_SURFACE && eglConfig != null && tex != null)
			previewSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, tex, eglNoneAttribs, 0);
	}

    /**
     * Does nothing when no preview surface exists. Waits on renderLock before destroying the
     * surface.
     */
    public void releasePreviewSurface() {
        if(previewSurface == EGL14.EGL_NO_SURFACE) return;

        // Blocks without interruption until any tryMakeCurrent in progress returns the permit.
        renderLock.acquireUninterruptibly();
        EGL14.eglDestroySurface(eglDisplay, previewSurface);
        previewSurface = EGL14.EGL_NO_SURFACE;
        renderLock.release();
    }


	/**
	 * Offscreen surface of width x height using the config chosen in initEgl.
	 */
	public EGLSurface createPbufferSurface(int width, int height) {
		int[] attribs =  {
				EGL14.EGL_WIDTH, width,
				EGL14.EGL_HEIGHT, height,
				EGL14.EGL_NONE
		};

		EGLSurface bufferSurface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig, attribs,0);
		if (bufferSurface == null) {
			// The exception is caught by initEgl, which then returns false.
			throw new RuntimeException("bufferSurface failed");
		}
		return bufferSurface;
	}

	public boolean initEgl(SurfaceTexture previewSurfaceTexture, Surface defaultSurface) {

		// Initialize
		this.eglDisplay = EGL14.	eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		if (this.eglDisplay == EGL14.EGL_NO_DISPLAY) {
			CryptoUtils.logError("unable to get EGL14 display");
			return false;
		}

		int[] version = new int[2];
		// EGL writes the major version to index 0 and the minor version to index 1.
		if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
			this.eglDisplay = EGL14.EGL_NO_DISPLAY;
			CryptoUtils.logError("unable to initialize EGL14");
			return false;
		}

		// Config
		int[] attribList = {
				EGL14.EGL_RED_SIZE, 8,
				EGL14.EGL_GREEN_SIZE, 8,
				EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL14.EGL_NONE
		};

		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		// Requests at most one matching config; a failure is only logged.
		EGL14.eglChooseConfig(this.eglDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0);
        checkEglError("eglChooseConfig");

        // Stays null if no config matched, and createPreviewSurface then creates no surface.
        this.eglConfig = configs[0];

		// Context
		int[] contextAttribs = {
			EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
			EGL14.EGL_NONE
		};

		// Client version 2 matches the GLSL ES 1.0 shaders; no context is shared.
		eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
		checkEglError("eglCreateContext");

        try {
            // Without a window Surface, a 320x240 pbuffer keeps the context bindable offscreen.
            if (defaultSurface != null)
                drawSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, defaultSurface, eglNoneAttribs, 0);
            else
                drawSurface = createPbufferSurface( 320,240 );

            if (previewSurfaceTexture != null) createPreviewSurface(previewSurfaceTexture);
        } catch (Exception ex ) {
            CryptoUtils.logError(ex.toString());
            return false;
        }

		// Reports only the EGL error state left by the most recent EGL call.
		return checkEglError("eglCreateWindowSurface");
	}

	/**
	 * Example for mode 1 with a 1920x1080 source (1.778) and a 640x480 destination (1.333): the
	 * viewport covers all of 640x480, scaleX = 1.333 and scaleY = 1.
	 */
	public void computeViewport(int sw, int sh, int dw, int dh) {

		float srcRatio = ((float)sw) / sh;
		float dstRatio = ((float)dw) / dh;

		if(fitMode == 1) {
			viewportY = 0;
			viewportX = 0;
			viewportWidth = dw;
			viewportHeight = dh;
			if(Math.abs(srcRatio - dstRatio) < 0.001f) {
				scaleX = 1.f;
				scaleY = 1.f;
				scaled = false;
			} else {
				if(dstRatio < srcRatio) {
					scaleX = srcRatio / dstRatio;
					scaleY = 1;
				} else {
					scaleX = 1;
					scaleY = dstRatio / srcRatio;
				}
				scaled = true;
			}
		} else {
			scaled = false;
			if(Math.abs(srcRatio - dstRatio) < 0.001f) {
				viewportY = 0;
				viewportX = 0;
				viewportWidth = dw;
				viewportHeight = dh;
			} else {
				// Fit nearest side
				int heightDiff = (sh - dh);
				int widthDiff = (sw - dw);

				// The branch compares size differences, not ratios. For a 720x1280 source and an
				// 800x800 destination, heightDiff = 480 and widthDiff = -80, so the viewport is
				// 450x800 at x = 175. Integer division truncates odd margins.
				if(heightDiff > widthDiff)  { 	// fit vertically
					viewportHeight = dh;
					viewportWidth = dh * sw / sh;
					viewportX = (dw - viewportWidth) / 2;
					viewportY = 0;
				} else {    		// fit horizontally
					// Example: a 1280x720 source on 800x800 gives 800x450 at y = (800 - 450) / 2 =
					// 175.
					viewportWidth = dw;
					viewportHeight = dw * sh / sw;
					viewportX = 0;
					viewportY = (dh - viewportHeight) / 2;
				}
			}
		}
	}

	/**
	 * Picks a centered rectangle within sw x sh that has the destination's aspect ratio. Example:
	 * sw x sh = 1920x1080 and dw x dh = 1000x1000 give dh - sh = -80 > dw - sw = -920, so the
	 * rectangle is 1080x1080 at x = 420.
	 */
	public void computePreviewViewport(int sw, int sh, int dw, int dh) {

		float srcRatio = ((float)sw) / sh;
		float dstRatio = ((float)dw) / dh;

		if(Math.abs(dstRatio - srcRatio) < 0.001f) {
			previewY = 0;          // Full blit
			previewX = 0;
			previewWidth = sw;
			previewHeight = sh;
		} else {
			// Fit nearest side
			if((dh - sh) > (dw - sw)) { // fit vertically

				previewHeight = sh;
				previewWidth = sh * dw / dh;
				previewX = (sw - previewWidth) / 2;
				previewY = 0;
			} else { // fit horizontally

				previewWidth = sw;
				previewHeight = sw * dh / dw;
				previewX = 0;
				previewY = (sh - previewHeight) / 2;
			}

		}
	}

	/**
	 * Applies to whichever surface is current on the calling thread.
	 */
	public void applyViewport() {
        GLES20.glViewport(viewportX, viewportY, viewportWidth, viewportHeight);
    }

    public void applyPreviewViewport() {
        GLES20.glViewport(previewX, previewY, previewWidth, previewHeight);
    }

    /**
     * Binds the draw surface without taking renderLock.
     */
    public void makeCurrent() { EGL14.eglMakeCurrent(eglDisplay, drawSurface, drawSurface, eglContext); }
	public void swapPreviewBuffers() { EGL14.eglSwapBuffers(eglDisplay, previewSurface); }

    public void swapBuffers() { EGL14.eglSwapBuffers(eglDisplay, drawSurface); }
	public boolean hasPreviewSurface() { return previewSurface != EGL14.EGL_NO_SURFACE; }

	/**
	 * Unbinds the context first, then destroys both surfaces and the context, and terminates the
	 * display. eglConfig keeps its value.
	 */
	public void destroy() {
		if(eglDisplay != EGL14.EGL_NO_DISPLAY) { 		// Cleanup GL surfaces
			EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);

			// Destroy draw surface
			if(drawSurface != EGL14.EGL_NO_SURFACE) {
				EGL14.eglDestroySurface(eglDisplay, drawSurface);
				drawSurface = EGL14.EGL_NO_SURFACE;
			}

			// Destroy preview surface
			if(previewSurface != EGL14.EGL_NO_SURFACE) {
				EGL14.eglDestroySurface(eglDisplay, previewSurface);
				previewSurface = EGL14.EGL_NO_SURFACE;
			}

			EGL14.eglDestroyContext(eglDisplay, eglContext);
			EGL14.eglReleaseThread();
			EGL14.eglTerminate(eglDisplay);
		}
		// With the display reset, a repeated call skips all EGL work.
		eglDisplay = EGL14.EGL_NO_DISPLAY;
		eglContext = EGL14.EGL_NO_CONTEXT;
	}
}
