package com.mimerel.lockscreen.news;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads story images off the UI thread and keeps each one, so an image is fetched only once.
 */
public class DrawableManager
{
    private final Map<String, Drawable> drawables = new HashMap<String, Drawable>();
    private final Handler               handler   = new Handler(Looper.getMainLooper());

    /**
     * Fetches the image at url on a thread of its own and sets it on the view on the UI thread. A
     * drawable already loaded is set at once.
     */
    public void fetchDrawableOnThread(final String url, final ImageView imageView)
    {
        Drawable loaded = drawables.get(url);
        if (loaded != null)
        {
            imageView.setImageDrawable(loaded);
            return;
        }
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    InputStream in = new URL(url).openStream();
                    final Drawable drawable = Drawable.createFromStream(in, url);
                    in.close();
                    if (drawable == null)
                        return;
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            drawables.put(url, drawable);
                            imageView.setImageDrawable(drawable);
                        }
                    });
                }
                catch (IOException e)
                {
                    Log.w("DrawableManager", "Cannot load " + url, e);
                }
            }
        }.start();
    }
}
