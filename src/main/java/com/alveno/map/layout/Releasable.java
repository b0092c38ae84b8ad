/*
 * One-method contract letting holders free their resources on demand.
 */
package com.alveno.map.layout;

public interface Releasable {

    void release();
}
