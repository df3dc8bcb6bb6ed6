/*
 * An empty open Activity subclass with no behavior of its own.
 */
package com.garvimex.sdk.support.test

import android.app.Activity

open class TestActivity : Activity()
