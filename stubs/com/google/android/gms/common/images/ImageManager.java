/*
 * Stand-in for Play services' ImageManager (com.google.android.gms.common.images), under both
 * its name sets: it loads an image Uri (a player's icon, a cover image) through the content
 * resolver and hands the drawable, or null when it can't be had, to the listener on the main
 * thread.
 */
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.games.PlayGamesServer;

import java.io.InputStream;

public final class ImageManager {

  public interface a {
    void a(Uri uri, Drawable drawable, boolean isRequestedDrawable);
  }

  public interface OnImageLoadedListener extends a {
    void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);

    default void a(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
      onImageLoaded(uri, drawable, isRequestedDrawable);
    }
  }

  private final Context context;

  private ImageManager(Context context) {
    this.context = context;
  }

  public static ImageManager a(Context context) {
    return new ImageManager(context);
  }

  public static ImageManager create(Context context) {
    return a(context);
  }

  public void a(final a listener, final Uri uri) {
    Drawable drawable = null;
    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
      Bitmap bitmap = BitmapFactory.decodeStream(in);
      if (bitmap != null) {
        drawable = new BitmapDrawable(context.getResources(), bitmap);
      }
    } catch (Exception e) {
      // no image: the listener gets null
    }
    final Drawable loaded = drawable;
    PlayGamesServer.post(new Runnable() {
      public void run() {
        listener.a(uri, loaded, loaded != null);
      }
    });
  }

  public void loadImage(OnImageLoadedListener listener, Uri uri) {
    a(listener, uri);
  }

}
