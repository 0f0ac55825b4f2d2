/*
 * Stand-in for OffsetType of the library com.jama:carouselview, which is not served here: where
 * the current page sits, at the start of the carousel or in its centre.
 */
package com.jama.carouselview.enums;

public enum OffsetType {
    START,
    CENTER
}
