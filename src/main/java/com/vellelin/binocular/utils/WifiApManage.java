/*
 * Declares an empty public class that holds no state or behavior.
 */
package com.vellelin.binocular.utils;

public class WifiApManage {
}
