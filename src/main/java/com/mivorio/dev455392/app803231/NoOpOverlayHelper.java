/*
 * Backs an overlay slot with nothing: isVisible, attach and show all return false, and getPriority
 * gives zero, so callers treat every overlay request as not shown.
 */
package com.mivorio.dev455392.app803231;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpOverlayHelper extends BannerHelperBase
   {
       @Override
       protected final boolean isVisible()
         {
         return false;
         }

@Override
protected final boolean attach(Activity activity, View view)
	     {
	     return false;
	     }
	 
 @Override
 public final boolean show(Activity activity, ViewGroup container, int index)
     {
     return false;
     }


       @Override
       protected final int getPriority() {
		return 0;
       }
   }
