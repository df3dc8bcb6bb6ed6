/*
 * Builds a GL program from vertex and fragment shader source, links it, and points the y_tex,
 * u_tex and v_tex samplers at texture units 0, 1 and 2. It needs a current GL context on the
 * calling thread and leaves the new program in use.
 */
package com.mivilin.rescuesdk.internal.streaming.renderer;

import android.opengl.GLES20;

class YuvToRgbAllocator extends AbstractAllocator {
	
	final String vertex;
	final String fragment;
	
	YuvToRgbAllocator(String vertex, String fragment) {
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
	    // glUniform1i sets values on the program in use, so this must come before the sampler
	    // assignments.
	    GLES20.glUseProgram(program);
	    // Sampler values are texture unit indices, so when drawing, the textures for y_tex, u_tex
	    // and v_tex must be bound on GL_TEXTURE0, GL_TEXTURE1 and GL_TEXTURE2.
	    GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "y_tex"), 0);
	    GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_tex"), 1);
	    GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "v_tex"), 2);
	    
	    return program;
	}

}
