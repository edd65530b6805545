/*
 * Creates a FaceRecognitionCapture from a Context and an MlKitFaceAnalyzer, both pulled from
 * providers on each get() call. Whether captures share one analyzer depends on how its provider is
 * bound, since MlKitFaceAnalyzer_Factory itself returns a new analyzer per call.
 */
package mx.syrora.checador.data.biometric;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class FaceRecognitionCapture_Factory implements Factory<FaceRecognitionCapture> {
  private final Provider<Context> contextProvider;

  private final Provider<MlKitFaceAnalyzer> analyzerProvider;

  public FaceRecognitionCapture_Factory(Provider<Context> contextProvider,
      Provider<MlKitFaceAnalyzer> analyzerProvider) {
    this.contextProvider = contextProvider;
    this.analyzerProvider = analyzerProvider;
  }

  @Override
  public FaceRecognitionCapture get() {
    return newInstance(contextProvider.get(), analyzerProvider.get());
  }

  public static FaceRecognitionCapture_Factory create(Provider<Context> contextProvider,
      Provider<MlKitFaceAnalyzer> analyzerProvider) {
    return new FaceRecognitionCapture_Factory(contextProvider, analyzerProvider);
  }

  /**
   * Argument order matches the FaceRecognitionCapture constructor: context first, then analyzer.
   */
  public static FaceRecognitionCapture newInstance(Context context, MlKitFaceAnalyzer analyzer) {
    return new FaceRecognitionCapture(context, analyzer);
  }
}
