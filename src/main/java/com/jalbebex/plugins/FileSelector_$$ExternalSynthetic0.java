/*
 * Declares an empty public class with no fields or methods.
 */
package com.jalbebex.plugins;

public class FileSelector_$$ExternalSynthetic0 {
}
