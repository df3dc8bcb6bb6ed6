/*
 * Builds a GL program from vertex and fragment shader source, links it, and points its rgb_tex
 * sampler at texture unit 4. It issues GLES20 calls, so it needs a current GL context on the
 * calling thread, and it leaves the new program in use.
 */
package com.mivilin.rescuesdk.internal.streaming.renderer;

import android.opengl.GLES20;

class RgbRendererAllocator extends AbstractAllocator {
	
	private final String vertex;
	private final String fragment;
	
	RgbRendererAllocator(String vertex, String fragment) {
		this.vertex = vertex;
		this.fragment = fragment;
	}

	@Override
	public int alloc() {
		final int program = GLES20.glCreateProgram();
		ShaderUtils.addShaderTo(GLES20.GL_VERTEX_SHADER, vertex, program);
		ShaderUtils.addShaderTo(GLES20.GL_FRAGMENT_SHADER, fragment, program);
		
		GLES20.glLinkProgram(program);
	    int[] result = {GLES20.GL_FALSE};
	    result[0] = GLES20.GL_FALSE;
	    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, result, 0);
	    // A failed link throws a RuntimeException carrying the program info log.
	    ShaderUtils.abortUnless(result[0] == GLES20.GL_TRUE,
	        () -> GLES20.glGetProgramInfoLog(program));
	    // glUniform1i sets values on the program in use, so this must come first.
	    GLES20.glUseProgram(program);
	    // The value is a texture unit index: the texture read through rgb_tex must be bound on
	    // GL_TEXTURE4.
	    GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "rgb_tex"), 4);
	    
	    return program;
	}
	
}
