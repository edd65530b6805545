/*
 * Factory for MlKitFaceAnalyzer, which needs no dependencies, so one shared factory instance
 * serves every caller of create().
 */
package mx.syrora.checador.data.biometric;

import dagger.internal.Factory;

public final class MlKitFaceAnalyzer_Factory implements Factory<MlKitFaceAnalyzer> {
  @Override
  public MlKitFaceAnalyzer get() {
    return newInstance();
  }

  public static MlKitFaceAnalyzer_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static MlKitFaceAnalyzer newInstance() {
    return new MlKitFaceAnalyzer();
  }

  /**
   * The holder class defers creating the shared factory until create() first runs.
   */
  private static final class InstanceHolder {
    static final MlKitFaceAnalyzer_Factory INSTANCE = new MlKitFaceAnalyzer_Factory();
  }
}
