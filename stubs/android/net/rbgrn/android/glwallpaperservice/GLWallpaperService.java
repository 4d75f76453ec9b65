// Stand-in for the GLWallpaperService library (a GL thread and EGL surface for live wallpapers),
// which can't be had here. There is no GL: the engine hands its renderer a GL10 proxy that draws
// nothing (every call returns 0, false or null; glGenTextures hands out increasing ids). The
// renderer's callbacks run on the engine's own thread (the main thread here): onSurfaceCreated and
// onSurfaceChanged pass straight through, and requestRender() calls onDrawFrame at once while a
// surface exists. The EGL config and render mode are accepted and ignored; RENDERMODE_CONTINUOUSLY
// does not start a draw loop.
package net.rbgrn.android.glwallpaperservice;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public abstract class GLWallpaperService extends WallpaperService {

    public interface Renderer extends GLSurfaceView.Renderer {
    }

    public class GLEngine extends WallpaperService.Engine {
        public static final int RENDERMODE_WHEN_DIRTY = 0;
        public static final int RENDERMODE_CONTINUOUSLY = 1;

        private final GL10 gl = newGL();
        private Renderer renderer;
        private boolean hasSurface = false;

        public GLEngine() {
            super();
        }

        public void setEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize,
                int depthSize, int stencilSize) {
        }

        public void setRenderer(Renderer renderer) {
            this.renderer = renderer;
        }

        public void setRenderMode(int renderMode) {
        }

        public void requestRender() {
            if (renderer != null && hasSurface)
                renderer.onDrawFrame(gl);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            hasSurface = true;
            if (renderer != null)
                renderer.onSurfaceCreated(gl, null);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            if (renderer != null)
                renderer.onSurfaceChanged(gl, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            hasSurface = false;
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onDestroy() {
            hasSurface = false;
            super.onDestroy();
        }
    }

    /** A GL10 that draws nothing. */
    private static GL10 newGL() {
        InvocationHandler handler = new InvocationHandler() {
            private int nextTextureId = 1;

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                if (name.equals("glGenTextures") && args[1] instanceof int[]) {
                    int[] ids = (int[]) args[1];
                    for (int i = 0; i < (Integer) args[0]; i++)
                        ids[(Integer) args[2] + i] = nextTextureId++;
                    return null;
                }
                if (name.equals("toString"))
                    return "GL10 stand-in";
                if (name.equals("hashCode"))
                    return System.identityHashCode(proxy);
                if (name.equals("equals"))
                    return proxy == args[0];
                Class<?> type = method.getReturnType();
                if (type == boolean.class)
                    return false;
                if (type == int.class)
                    return 0;
                if (type == float.class)
                    return 0f;
                return null;
            }
        };
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
                new Class<?>[] { GL10.class }, handler);
    }
}
