package com.calrovia.ble.broadcast.parse;

/**
 * A part of a parse pattern: one field, a list or a map of them.
 */
public interface DataStructure {
}
