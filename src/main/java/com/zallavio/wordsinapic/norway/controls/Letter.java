/*
 * Letter declares an empty public class with no fields or methods.
 */
package com.zallavio.wordsinapic.norway.controls;

public class Letter {
}
