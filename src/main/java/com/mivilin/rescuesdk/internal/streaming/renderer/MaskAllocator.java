/*
 * Builds a GL program from vertex and fragment source and checks that it linked. It then leaves
 * the program in use, with samplers rgb_tex, blurred_tex and mask_tex bound to texture units 0, 1
 * and 2. It must run on a thread with a current GL context.
 */
package com.mivilin.rescuesdk.internal.streaming.renderer;

import android.opengl.GLES20;

class MaskAllocator extends AbstractAllocator {

    private final String vertex;
    private final String fragment;

    MaskAllocator(final String vertex, final String fragment) {
        this.vertex = vertex;
        this.fragment = fragment;
    }

    @Override
    public int alloc() {
        int program = GLES20.glCreateProgram();
        ShaderUtils.addShaderTo(GLES20.GL_VERTEX_SHADER, vertex, program);
        ShaderUtils.addShaderTo(GLES20.GL_FRAGMENT_SHADER, fragment, program);
        GLES20.glLinkProgram(program);
        // Starts as GL_FALSE, so a status the query does not write counts as a failed link.
        int[] linkStatus = {GLES20.GL_FALSE};
        linkStatus[0] = GLES20.GL_FALSE;
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        ShaderUtils.abortUnless(linkStatus[0] == GLES20.GL_TRUE,
                () -> GLES20.glGetProgramInfoLog(program));

        GLES20.glUseProgram(program);

        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "rgb_tex"), 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "blurred_tex"), 1);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "mask_tex"), 2);

        return program;
    }


}
