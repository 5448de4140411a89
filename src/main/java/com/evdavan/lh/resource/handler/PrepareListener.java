/*
 * Package-private hook for a preparation step that returns a flag and may throw.
 */
package com.evdavan.lh.resource.handler;

interface PrepareListener {

	boolean prepare() throws Exception;

}
