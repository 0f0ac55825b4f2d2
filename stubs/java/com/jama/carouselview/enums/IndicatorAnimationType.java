/*
 * Stand-in for IndicatorAnimationType of the library com.jama:carouselview, which is not served
 * here. Only the type the app uses: THIN_WORM, a thin bar that stretches from one dot to the next
 * while the pages scroll.
 */
package com.jama.carouselview.enums;

public enum IndicatorAnimationType {
    THIN_WORM
}
