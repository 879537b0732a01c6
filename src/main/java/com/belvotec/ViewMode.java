/*
 * Names the screens that RenderThread switches on to choose drawing.
 */
package com.belvotec;

public enum ViewMode {
    EXPORT,
    EDIT,
    VIEW,
    HOME,
    OFFSCREEN_RENDERING,
    PROJECT_LOAD
}
