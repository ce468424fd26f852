/*
 * Declares one file-private integer constant, set to 4096.
 */
package com.welrenor.watch.core

private const val INITIAL_BUFFER_CAPACITY = 4096
