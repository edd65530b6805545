/*
 * Builds PunchViewModel instances for Dagger. The constructor or create stores six providers, and
 * each get call pulls one value from every provider and passes them to newInstance, which calls
 * the PunchViewModel constructor. Nothing is cached here, so whether dependencies are shared
 * between view models depends on how each provider is scoped.
 */
package mx.syrora.checador.ui.punch;

import dagger.internal.Factory;
import dagger.internal.Provider;

import mx.syrora.checador.data.biometric.FaceRecognitionCapture;
import mx.syrora.checador.data.remote.StorageApi;
import mx.syrora.checador.domain.port.FaceCapturePort;
import mx.syrora.checador.domain.port.PunchApiPort;
import mx.syrora.checador.domain.port.SessionPort;
import mx.syrora.checador.domain.usecase.RegisterPunchUseCase;

public final class PunchViewModel_Factory implements Factory<PunchViewModel> {
  private final Provider<RegisterPunchUseCase> registerProvider;

  private final Provider<StorageApi> storageProvider;

  private final Provider<FaceCapturePort> faceCaptureProvider;

  private final Provider<PunchApiPort> apiProvider;

  private final Provider<SessionPort> sessionProvider;

  private final Provider<FaceRecognitionCapture> faceCameraProvider;

  public PunchViewModel_Factory(Provider<RegisterPunchUseCase> registerProvider,
      Provider<StorageApi> storageProvider, Provider<FaceCapturePort> faceCaptureProvider,
      Provider<PunchApiPort> apiProvider, Provider<SessionPort> sessionProvider,
      Provider<FaceRecognitionCapture> faceCameraProvider) {
    this.registerProvider = registerProvider;
    this.storageProvider = storageProvider;
    this.faceCaptureProvider = faceCaptureProvider;
    this.apiProvider = apiProvider;
    this.sessionProvider = sessionProvider;
    this.faceCameraProvider = faceCameraProvider;
  }

  @Override
  public PunchViewModel get() {
    // Arguments are passed by position, so their order must match the PunchViewModel constructor
    // parameters: use case, storage, face capture, API, session, face camera.
    return newInstance(registerProvider.get(), storageProvider.get(), faceCaptureProvider.get(), apiProvider.get(), sessionProvider.get(), faceCameraProvider.get());
  }

  /**
   * Returns a new factory on every call rather than a shared instance, since each factory holds
   * its own providers.
   */
  public static PunchViewModel_Factory create(Provider<RegisterPunchUseCase> registerProvider,
      Provider<StorageApi> storageProvider, Provider<FaceCapturePort> faceCaptureProvider,
      Provider<PunchApiPort> apiProvider, Provider<SessionPort> sessionProvider,
      Provider<FaceRecognitionCapture> faceCameraProvider) {
    return new PunchViewModel_Factory(registerProvider, storageProvider, faceCaptureProvider, apiProvider, sessionProvider, faceCameraProvider);
  }

  /**
   * Lets callers that already hold the six dependencies build the view model without going through
   * providers.
   */
  public static PunchViewModel newInstance(RegisterPunchUseCase register, StorageApi storage,
      FaceCapturePort faceCapture, PunchApiPort api, SessionPort session,
      FaceRecognitionCapture faceCamera) {
    return new PunchViewModel(register, storage, faceCapture, api, session, faceCamera);
  }
}
