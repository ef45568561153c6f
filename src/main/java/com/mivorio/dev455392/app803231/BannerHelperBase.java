package com.mivorio.dev455392.app803231;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * One banner network: puts its banner into the screen's ad container.
 */
public abstract class BannerHelperBase {
    protected abstract boolean isVisible();

    protected abstract boolean attach(Activity activity, View view);

    public abstract boolean show(Activity activity, ViewGroup container, int index);

    protected abstract int getPriority();
}
