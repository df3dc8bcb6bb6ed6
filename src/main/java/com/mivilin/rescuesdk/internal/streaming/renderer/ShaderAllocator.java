/*
 * Contract for building a shader program and passing its handle to a Callback registered through
 * withCallback.
 */
package com.mivilin.rescuesdk.internal.streaming.renderer;

interface ShaderAllocator {
	
	interface Callback {
		void onAllocated(int programHandle);
	}
	
	void allocateProgram();
	ShaderAllocator withCallback(Callback callback);
	
}
