/*
 * An empty marker type with no fields, so only its class carries meaning.
 */
package com.evdavan.lh.event;

public class PreviewImageBackEvent {
}
