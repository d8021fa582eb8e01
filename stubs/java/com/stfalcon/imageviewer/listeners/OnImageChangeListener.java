// Stand-in for StfalconImageViewer's com.stfalcon.imageviewer.listeners.OnImageChangeListener (not served here).
package com.stfalcon.imageviewer.listeners;

public interface OnImageChangeListener {
    void onImageChange(int position);
}
