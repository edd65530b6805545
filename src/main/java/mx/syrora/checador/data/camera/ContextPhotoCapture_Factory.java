/*
 * Provides ContextPhotoCapture instances for Dagger, each constructed from the Context the
 * provider returns at get() time.
 */
package mx.syrora.checador.data.camera;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ContextPhotoCapture_Factory implements Factory<ContextPhotoCapture> {
  private final Provider<Context> contextProvider;

  public ContextPhotoCapture_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ContextPhotoCapture get() {
    return newInstance(contextProvider.get());
  }

  public static ContextPhotoCapture_Factory create(Provider<Context> contextProvider) {
    return new ContextPhotoCapture_Factory(contextProvider);
  }

  /**
   * Lets code that already holds a Context build a ContextPhotoCapture without going through a
   * provider.
   */
  public static ContextPhotoCapture newInstance(Context context) {
    return new ContextPhotoCapture(context);
  }
}
