/*
 * Stand-in for CarouselViewListener of the library com.jama:carouselview, which is not served
 * here: binds the data of one page to the view inflated for it.
 */
package com.jama.carouselview;

import android.view.View;

public interface CarouselViewListener {
    void onBindView(View view, int position);
}
