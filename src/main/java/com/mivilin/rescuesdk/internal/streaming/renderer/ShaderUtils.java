/*
 * Compiles one shader, attaches it to a program, and turns GL failures into RuntimeExceptions
 * carrying the GL log or error code.
 */
package com.mivilin.rescuesdk.internal.streaming.renderer;

import android.opengl.GLES20;

import com.annimon.stream.function.Supplier;

public class ShaderUtils {

  public static void addShaderTo(int shaderType, String source, int program) {
    int[] result = {
        GLES20.GL_FALSE
    };
    int shader = GLES20.glCreateShader(shaderType);
    GLES20.glShaderSource(shader, source);
    GLES20.glCompileShader(shader);
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, result, 0);
    // A compile failure throws with the shader log and the source text.
    abortUnless(result[0] == GLES20.GL_TRUE,
        () -> GLES20.glGetShaderInfoLog(shader) + ", source: " + source);

    GLES20.glAttachShader(program, shader);
    // GL only flags an attached shader for deletion and frees it once it is detached, so the
    // program keeps it while the shader name is released.
    GLES20.glDeleteShader(shader);

    checkNoGLES2Error();
  }

  static void abortUnless(boolean predicate, Supplier<String> message) {
    if (!predicate) {
      throw new RuntimeException(message.get());
    }
  }

  static void checkNoGLES2Error() {
    // glGetError returns and clears one pending error flag, so older errors can make this throw.
    int error = GLES20.glGetError();
    abortUnless(error == GLES20.GL_NO_ERROR, () -> "GLES20 error: " + error);
  }
}
