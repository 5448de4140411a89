/*
 * Common contract for resource task steps, each started through run().
 */
package com.evdavan.lh.resource.action;

public interface IResourceAction {

    boolean run();
}
