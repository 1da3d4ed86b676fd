/*
 * Declares an empty public class with no fields or methods.
 */
package com.ralnozo.android;

public class CKGCMClient {
}
