/*
 * Dagger factory that builds a FaceNetCapture from a Context provider; get() reads the provider on
 * every call, so each call yields a new FaceNetCapture.
 */
package mx.syrora.checador.data.biometric;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class FaceNetCapture_Factory implements Factory<FaceNetCapture> {
  private final Provider<Context> contextProvider;

  public FaceNetCapture_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public FaceNetCapture get() {
    return newInstance(contextProvider.get());
  }

  public static FaceNetCapture_Factory create(Provider<Context> contextProvider) {
    return new FaceNetCapture_Factory(contextProvider);
  }

  /**
   * Static path for callers that already have a Context and need no provider.
   */
  public static FaceNetCapture newInstance(Context context) {
    return new FaceNetCapture(context);
  }
}
