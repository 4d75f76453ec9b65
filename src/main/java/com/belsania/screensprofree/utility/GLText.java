/*
 * Builds a glyph atlas once per load() and then draws strings as textured quads from it. load()
 * must run on the GL thread with a current context; it sets the cell and texture sizes that draw()
 * reads. Each frame goes begin(), any number of draw() calls, then end(): begin enables the
 * texture, blending and client arrays, and end turns them off again. The vertex and
 * texture-coordinate buffers are kept between draws and only ever grown.
 */
package com.belsania.screensprofree.utility;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws text with GL 1.x: load() renders printable ASCII (32..126) from a font asset into one
 * glyph atlas texture, draw() lays out one textured quad per character in pixel units (y up).
 */
public class GLText {

    private static final int CHAR_START = 32, CHAR_END = 126;
    /**
     * 95 characters laid out 16 to a row give (95 + 15) / 16 = 6 rows.
     */
    private static final int CHAR_COUNT = CHAR_END - CHAR_START + 1;
    private static final int COLUMNS = 16;

    private final GL10 gl;
    private final AssetManager assets;
    private final float[] charWidths = new float[CHAR_COUNT];
    private final int[] textureIds = new int[1];
    /**
     * Tells load() whether a previous atlas exists to delete.
     */
    private boolean hasTexture = false;
    private int cellWidth, cellHeight, textureWidth, textureHeight;
    private FloatBuffer vertices, texCoords;

    public GLText(GL10 gl, AssetManager assets) {
        this.gl = gl;
        this.assets = assets;
    }

    public void load(String fontFile, int size, int padX, int padY) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(size);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.createFromAsset(assets, fontFile));

        Paint.FontMetrics fm = paint.getFontMetrics();
        // The cell height spans the font's full top-to-bottom extent; the descent is kept to raise
        // the baseline so tails such as g and y stay inside their cell.
        int fontHeight = (int) Math.ceil(Math.abs(fm.bottom) + Math.abs(fm.top));
        int fontDescent = (int) Math.ceil(Math.abs(fm.descent));

        char[] chars = new char[CHAR_COUNT];
        for (int i = 0; i < CHAR_COUNT; i++)
            chars[i] = (char) (CHAR_START + i);
        // Advance width of each character, used both to size the widest cell and to move the pen
        // in draw().
        paint.getTextWidths(chars, 0, CHAR_COUNT, charWidths);
        float maxWidth = 0;
        for (float w : charWidths)
            maxWidth = Math.max(maxWidth, w);

        // Every cell is as wide as the widest glyph plus padding on both sides, so glyphs stay
        // apart in the atlas.
        cellWidth = (int) Math.ceil(maxWidth) + 2 * padX;
        cellHeight = fontHeight + 2 * padY;
        int rows = (CHAR_COUNT + COLUMNS - 1) / COLUMNS;
        // GL ES 1.x textures need power-of-two sides: with 20 px cells, 16 × 20 = 320 rounds up to
        // 512, and 6 rows of 30 px (180) round up to 256.
        textureWidth = powerOfTwo(COLUMNS * cellWidth);
        textureHeight = powerOfTwo(rows * cellHeight);

        Bitmap bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < CHAR_COUNT; i++) {
            // Character i sits in column i % 16 and row i / 16, so 'A' (65 − 32 = 33) lands in
            // column 1, row 2; y is the baseline, lifted from the cell's bottom by the padding and
            // the descent.
            float x = (i % COLUMNS) * cellWidth + padX;
            float y = (i / COLUMNS + 1) * cellHeight - padY - fontDescent;
            canvas.drawText(chars, i, 1, x, y, paint);
        }

        // Loading again (on every surface change) replaces the previous atlas.
        if (hasTexture)
            gl.glDeleteTextures(1, textureIds, 0);
        gl.glGenTextures(1, textureIds, 0);
        hasTexture = true;
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
        // Linear filtering smooths scaled text; clamping keeps samples at the atlas edge from
        // wrapping to the opposite side.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        // texImage2D has already copied the pixels into GL, so the bitmap's memory can be freed.
        bitmap.recycle();
    }

    public void begin(float r, float g, float b, float a) {
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glColor4f(r, g, b, a);
        // Binds the atlas from the last load(); the colour set above tints the white glyphs, since
        // the default texture mode multiplies texel by colour.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    /** Draws text with the bottom left of its first cell at x,y. */
    public void draw(String text, float x, float y) {
        // Six vertices of two floats each per character; an empty string needs 0 floats and draws
        // nothing.
        int floats = text.length() * 12;
        // Buffers are replaced only when too small, so they keep the largest size seen so far.
        if (vertices == null || vertices.capacity() < floats) {
            vertices = newBuffer(floats);
            texCoords = newBuffer(floats);
        }
        vertices.clear();
        texCoords.clear();

        float du = (float) cellWidth / textureWidth, dv = (float) cellHeight / textureHeight;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Anything outside 32..126, such as accented letters, is drawn as '?'.
            if (c < CHAR_START || c > CHAR_END)
                c = '?';
            int index = c - CHAR_START;
            float u = (index % COLUMNS) * du, v = (index / COLUMNS) * dv;
            float x2 = x + cellWidth, y2 = y + cellHeight;
            // Two triangles; the atlas row 0 is the top of the bitmap, so the quad's top uses v.
            vertices.put(new float[] { x, y, x2, y, x2, y2, x, y, x2, y2, x, y2 });
            texCoords.put(new float[] { u, v + dv, u + du, v + dv, u + du, v, u, v + dv, u + du, v, u, v });
            // The pen moves by the glyph's own advance, not the cell width, so neighbouring quads
            // overlap by their padding and spacing matches normal text.
            x += charWidths[index];
        }
        // flip() sets the limit to what was written and rewinds to 0, where GL starts reading.
        vertices.flip();
        texCoords.flip();

        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, text.length() * 6);
    }

    public void end() {
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        gl.glDisable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }

    private static int powerOfTwo(int value) {
        int p = 1;
        // Smallest power of two that is at least value: 320 gives 512, 256 stays 256, and 0 or 1
        // give 1.
        while (p < value)
            p *= 2;
        return p;
    }

    private static FloatBuffer newBuffer(int floats) {
        // GL reads client arrays from direct buffers in native byte order, at 4 bytes per float.
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
}
