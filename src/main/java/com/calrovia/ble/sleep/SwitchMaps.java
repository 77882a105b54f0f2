/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.calrovia.ble.sleep;

class SwitchMaps {

}
