/*
 * Extends the AndroidX FileProvider without overriding or adding anything, so all behaviour is
 * inherited.
 */
package com.callaza.utils.io;

public class FileProvider extends androidx.core.content.FileProvider {
}
