/*
 * Lists the kinds of tip; the constants carry no data or behavior.
 */
package com.belvotec;

enum TipType {
    BETA_FEEDBACK,
    VIEW_GRID_FIRST_TIME,
    VIEW_GRID,
    VIEW_EDIT,
    VIEW_VIEW,
    FINISH,
    CROP,
    AUTOCUT,
    AUTOCUT_REFINE,
    FIRST_TIME,
    IMAGE_UPLOAD_SUCCESS,
    IMAGE_UPLOAD_FAIL,
    LOG_UPLOAD_SUCCESS,
    LOG_UPLOAD_FAIL
}
